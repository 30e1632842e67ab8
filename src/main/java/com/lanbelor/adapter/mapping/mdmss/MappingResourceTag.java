/*
 * Parses one mapping-resource setting of the form type.field. Given a CodeItem found for that
 * type, it returns the chosen field of the item, and Hl7Mapper chains several of these to
 * translate a value.
 */
package com.lanbelor.adapter.mapping.mdmss;

import com.lanbelor.xds.codes.mapping.CodeItem;

public class MappingResourceTag {
	private String mappingType;
	private String mappingReturnValue;
	public MappingResourceTag(String oneMappingResource) throws Exception{
		// The text is split at the first dot, so x.display gives type x and field display. With no
		// dot, substring gets index -1 and throws. With a.b.code, the field is b.code and fails
		// the check.
		mappingType = oneMappingResource.substring(0, oneMappingResource.indexOf("."));
		mappingReturnValue = oneMappingResource.substring(oneMappingResource.indexOf(".")+1, oneMappingResource.length());
		checkMappingReturnValue();
	}

	public String getMappingReturnValue() {
		return mappingReturnValue;
	}
	public void setMappingReturnValue(String mappingReturnValue) {
		this.mappingReturnValue = mappingReturnValue;
	}
	public String getMappingType() {
		return mappingType;
	}
	public void setMappingType(String mappingType) {
		this.mappingType = mappingType;
	}
	
	@Override
	public String toString() {
		return mappingType+"."+mappingReturnValue;
	}
	/**
	 * A missing code item gives null, which makes Hl7Mapper end its chain and keep the previous
	 * value. The field names are compared ignoring case.
	 */
	public String getMappedValue(CodeItem codeItem) throws Exception{
		if (codeItem==null)
			return null;
		if ("code".equalsIgnoreCase(mappingReturnValue))
			return codeItem.getCode();
		if ("display".equalsIgnoreCase(mappingReturnValue))
			return codeItem.getDisplay();
		if ("codingScheme".equalsIgnoreCase(mappingReturnValue))
			return codeItem.getCodingScheme();
		if ("classCode".equalsIgnoreCase(mappingReturnValue))
			return codeItem.getClassCode();
		// The setter skips the constructor's check, so an unknown field is still rejected here
		// when a value is requested.
		throw new Exception("Unknown MappingResourceTag.mappingReturnValue :"+mappingReturnValue);
	}
	private void checkMappingReturnValue() throws Exception {
		if (!( mappingReturnValue.equalsIgnoreCase("code")|| mappingReturnValue.equalsIgnoreCase("display")
				||mappingReturnValue.equalsIgnoreCase("codingScheme")
				||mappingReturnValue.equalsIgnoreCase("classCode"))){
			throw new Exception("Unknown MappingResourceTag.mappingReturnValue :"+mappingReturnValue);
		}
		
	}
	
}
