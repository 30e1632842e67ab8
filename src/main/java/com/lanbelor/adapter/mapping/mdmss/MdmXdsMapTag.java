/*
 * Parses one tag element into numbers ready for lookup. The tag and onlyIf paths become field,
 * component and subcomponent ints, groupRep becomes an int with -1 standing for all repetitions,
 * and mappingResource becomes MappingResourceTag objects. The reader creates it and checks its
 * ifNull reference, and the getters expose the parsed parts.
 */
package com.lanbelor.adapter.mapping.mdmss;

import java.util.StringTokenizer;

/**
 * One mapped HL7 value, e.g. <tag name="dm.CreationTime" seg="TXA" tag="6.1.1" ifNull="msh.time"/>.
 * tag is field.component.subcomponent; the repetitions of the field are searched and the first
 * value is taken (with onlyIf only one whose onlyIf field in the same repetition equals
 * onlyIfValue).
 */
public class MdmXdsMapTag {

	private String name;
	private String seg;
	private int field;
	private int a;
	private int b;
	private int c;
	private String group;
	private int groupRep = -1;
	private String onlyIfTag;
	private String onlyIfValue;
	/**
	 * Left at 0 when there is no onlyIf tag, so read them only when getOnlyIfTag is non-null.
	 */
	private int aOnlyIf;
	private int bOnlyIf;
	private int cOnlyIf;
	private String ifNullTag;
	private Object ifNullValue;
	private boolean mandatory;
	/**
	 * Stays null when mappingResource is absent, so callers must check for null rather than for an
	 * empty array.
	 */
	private MappingResourceTag[] mappingResources = null;

	/**
	 * Optional arguments may be null; field null means the field of tag, groupRep null means all
	 * repetitions of the group. mappingResource is a comma list of "codeMap.returnValue".
	 */
	public MdmXdsMapTag(String name, String seg, String tag, String field, String group, String groupRep,
			String onlyIfTag, String onlyIfValue, String ifNullTag, String ifNullValue, boolean mandatory,
			String mappingResource) throws Exception {
		// Without seg or tag there is nothing to look up, while every other argument is optional.
		if (seg == null || tag == null)
			throw new Exception("MdmXdsMapTag " + name + " needs seg and tag");
		this.name = name;
		this.seg = seg.trim();
		int[] abc = parseTag(tag);
		a = abc[0];
		b = abc[1];
		c = abc[2];
		// Without a field argument the field is the first part of tag, so tag "6.1.1" gives field
		// 6.
		this.field = field != null ? Integer.parseInt(field.trim()) : a;
		this.group = group;
		if (groupRep != null)
			this.groupRep = Integer.parseInt(groupRep.trim());
		if (onlyIfTag != null) {
			// An onlyIf path that has no value to compare against is rejected here, when the
			// config is read.
			if (onlyIfValue == null)
				throw new Exception("MdmXdsMapTag " + name + " onlyIf without onlyIfValue");
			int[] oi = parseTag(onlyIfTag);
			aOnlyIf = oi[0];
			bOnlyIf = oi[1];
			cOnlyIf = oi[2];
		}
		this.onlyIfTag = onlyIfTag;
		this.onlyIfValue = onlyIfValue;
		this.ifNullTag = ifNullTag;
		this.ifNullValue = ifNullValue;
		this.mandatory = mandatory;
		if (mappingResource != null) {
			// "a.x, b.y" gives two MappingResourceTag objects, built from "a.x" and "b.y".
			String[] res = mappingResource.split(",");
			mappingResources = new MappingResourceTag[res.length];
			for (int i = 0; i < res.length; i++)
				mappingResources[i] = new MappingResourceTag(res[i].trim());
		}
	}

	/**
	 * "6" gives 6.1.1, "6.2" gives 6.2.1.
	 */
	private static int[] parseTag(String tag) {
		int[] abc = { 0, 1, 1 };
		StringTokenizer strtk = new StringTokenizer(tag, ".");
		for (int i = 0; i < 3 && strtk.hasMoreTokens(); i++)
			abc[i] = Integer.parseInt(strtk.nextToken().trim());
		return abc;
	}

	@Override
	public String toString() {
		return "MdmXdsMapTag '" + name + "' " + seg + "-" + a + "." + b + "." + c
				+ (group != null ? " group " + group + "[" + groupRep + "]" : "")
				+ (onlyIfTag != null ? " onlyIf " + onlyIfTag + "=" + onlyIfValue : "")
				+ (ifNullTag != null ? " ifNull " + ifNullTag : "")
				+ (ifNullValue != null ? " ifNullValue " + ifNullValue : "")
				+ (mandatory ? " mandatory" : "");
	}

	public String getName() {
		return name;
	}

	public String getSeg() {
		return seg;
	}

	public int getField() {
		return field;
	}

	public int getA() {
		return a;
	}

	public int getB() {
		return b;
	}

	public int getC() {
		return c;
	}

	public String getGroup() {
		return group;
	}

	public int getGroupRep() {
		return groupRep;
	}

	public String getOnlyIfTag() {
		return onlyIfTag;
	}

	public String getOnlyIfValue() {
		return onlyIfValue;
	}

	public int getAOnlyIf() {
		return aOnlyIf;
	}

	public int getBOnlyIf() {
		return bOnlyIf;
	}

	public int getCOnlyIf() {
		return cOnlyIf;
	}

	public String getIfNullTag() {
		return ifNullTag;
	}

	public Object getIfNullValue() {
		return ifNullValue;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public MappingResourceTag[] getMappingResources() {
		return mappingResources;
	}
}
