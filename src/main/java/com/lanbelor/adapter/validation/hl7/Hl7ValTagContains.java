/*
 * Describes a contains rule: a tag with a repetition range from cntMin to cntMax that is compared
 * either with a fixed value or with another validation tag. When another tag is used, the rule
 * also holds the segment configuration that tag belongs to. The constructor requires exactly one
 * of the fixed value and the value tag, but the setters do not recheck this.
 */
package com.lanbelor.adapter.validation.hl7;

/**
 * 
 * hl7 validation contains: defines for an validation tag how often or with which value 
 * a tags must apears
 * 
 */
public class Hl7ValTagContains {

	public Hl7ValTagContains(int cntMin, int cntMax, Hl7ValidationTag valTag, String val, Hl7ValidationTag valueTag, Hl7ValSegCfg valueSeq) throws Exception {
		this.val = val;
		this.cntMin = cntMin;
		this.cntMax = cntMax;
		this.valueTag = valueTag;
		this.validationTag = valTag;
		this.valueSeq = valueSeq;
		// The fields are set before these checks run, but a failing check throws, so no half-valid
		// object reaches the caller.
		if (val != null && valueTag != null) throw new Exception("valueTag or value must be null !!!!") ;
		if (val == null && valueTag == null) throw new Exception("valueTag and value are null  !!!!") ;
	}

	public String toString() {
		return "Hl7ValTagContains " + validationTag + 
			" cntMin = " + cntMin + " cntMax = " + cntMax + " val = " + val; 
	}
	
	private int cntMin;
	private int cntMax;
	private Hl7ValidationTag validationTag;
	private Hl7ValidationTag valueTag;
	private String val;
	/**
	 * The segment configuration that owns valueTag, as resolved by Hl7ValidationReader. It is null
	 * when a fixed value is used.
	 */
	private Hl7ValSegCfg valueSeq;
	
	public int getCntMax() {
		return cntMax;
	}
	public void setCntMax(int cntMax) {
		this.cntMax = cntMax;
	}
	public int getCntMin() {
		return cntMin;
	}
	public void setCntMin(int cntMin) {
		this.cntMin = cntMin;
	}
	public String getVal() {
		return val;
	}
	public void setVal(String val) {
		this.val = val;
	}
	public Hl7ValidationTag getValidationTag() {
		return validationTag;
	}
	public void setValidationTag(Hl7ValidationTag valTag) {
		this.validationTag = valTag;
	}
	public Hl7ValidationTag getValueTag() {
		return valueTag;
	}
	public void setValueTag(Hl7ValidationTag valueTag) {
		this.valueTag = valueTag;
	}
	public Hl7ValSegCfg getValueSeq() {
		return valueSeq;
	}
	public void setValueSeq(Hl7ValSegCfg valueSeq) {
		this.valueSeq = valueSeq;
	}
	
}
