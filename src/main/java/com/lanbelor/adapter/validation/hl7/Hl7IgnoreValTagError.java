/*
 * Holds one comparison rule: a tag, the operator = or !=, and a value. Hl7ValidationTag builds one
 * of these through the string constructor for each comma-separated entry of its ignoreerr setting.
 */
package com.lanbelor.adapter.validation.hl7;

/**
 * 
 * Represents a validation ignore error rule, e.g. ignore error if PV1.1.2 = I 
 * 
 */
public class Hl7IgnoreValTagError {

	public Hl7IgnoreValTagError(String value, String equalOrNot, Hl7ValidationTag tag) throws Exception {
		this.value = value;
		this.equalOrNot = equalOrNot;
		// Only = and != are accepted, and a null operator fails with NullPointerException from
		// equals.
		if (! (equalOrNot.equals("=") || equalOrNot.equals("!=")) ) throw new Exception("Hl7ValIgnoreTagError equalOrNot must '=' or '!='");
		this.tag = tag;
	}
	
	
	public String toString() {
		return "Hl7IgnoreValTagError tag >" + tag + ", value >" + value + ", equalOrNot >" + equalOrNot;
	}
	
	public Hl7IgnoreValTagError(String cfg) throws Exception {
		if (cfg.indexOf("!=") > -1) equalOrNot = "!="; 
		else 
		if (cfg.indexOf("=") > -1) equalOrNot = "="; 
		else throw new Exception("Hl7IgnoreValTagError unknown cfg >" + cfg);
		String tag = cfg.substring(0, cfg.indexOf(equalOrNot));
		value = cfg.substring(cfg.indexOf(equalOrNot) + equalOrNot.length()).trim();
		// The value is trimmed but the tag text is not. The tag gets a length range of 0 to 1000
		// and no oneof, ignore or mapping settings, so building it cannot recurse back into this
		// class.
		this.tag = new Hl7ValidationTag(tag, tag, 0, 1000, null, null, null);
	}

	public boolean isEqual() {
		return equalOrNot.equals("=");
	}
	
	private String value;
	private String equalOrNot;
	private Hl7ValidationTag tag;
	
	
	public String getEqualOrNot() {
		return equalOrNot;
	}
	public void setEqualOrNot(String equalOrNot) {
		this.equalOrNot = equalOrNot;
	}
	public Hl7ValidationTag getTag() {
		return tag;
	}
	public void setTag(Hl7ValidationTag tag) {
		this.tag = tag;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	
}
