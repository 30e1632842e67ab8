/*
 * Holds a constant value for one key of a mapping config; the reader passes the value attribute,
 * which is an empty string when the attribute is absent.
 */
package com.lanbelor.adapter.mapping.mdmss;

/**
 * A fixed value, e.g. <default name="dm.ClassCode.schema" value="2.16.840.1.113883.6.1"/>.
 */
public class MdmXdsMapTagDefault {

	private String name;
	private Object defValue;

	public MdmXdsMapTagDefault(String name, Object defValue) {
		this.name = name;
		this.defValue = defValue;
	}

	@Override
	public String toString() {
		return "MdmXdsMapTagDefault '" + name + "' = " + defValue;
	}

	public Object getDefValue() {
		return defValue;
	}
}
