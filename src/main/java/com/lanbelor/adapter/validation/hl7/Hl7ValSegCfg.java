/*
 * Collects the rules for one segment field, given by a segment name, a field number and a
 * repetition range. Validation tags go into a list. Contains rules go both into a list and into a
 * map keyed for lookup. Hl7ValidationReader fills one instance per segment element, and the two
 * isContains methods answer queries against that map.
 */
package com.lanbelor.adapter.validation.hl7;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * represents a segment validations contains one or more tag
 * 
 */
public class Hl7ValSegCfg {

	
	public Hl7ValSegCfg(String seqment, int field, int minRep, int maxRep) {
		this.seqment = seqment;
		this.field = field;
		this.minRep = minRep;
		this.maxRep = maxRep;
	}

	public String toString() {
		return "seqment >" + seqment + ", field >" + field + ", minRep >" + minRep + 
		 ", maxRep >" + maxRep + listValidations + listContains + "\n";
	}

	/**
	 * Matches the second key stored by addContainsTagValue, the tag id with the value appended.
	 * For a rule on 1.2.3 with value A, the value A gives true and B gives false.
	 */
	public boolean isContainsTagValue(Hl7ValidationTag tag, String value) {
		return mapValContainsTag.containsKey(tag.getTagId() + value);
	}
	
	/**
	 * True once any contains rule has been added for this tag id, whatever its value.
	 */
	public boolean isContainsTag(Hl7ValidationTag tag) {
		return mapValContainsTag.containsKey(tag.getTagId());
	}
	
	
	public void addValidationTag(Hl7ValidationTag tag) {
		listValidations.add(tag);
	}

	public void addContainsTagValue(Hl7ValTagContains tag) {
		// Each rule is stored under two keys, the bare tag id and the tag id plus value. A later
		// rule with the same key replaces the earlier one in the map, while the list keeps both.
		mapValContainsTag.put(tag.getValidationTag().getTagId(), tag);
		mapValContainsTag.put(tag.getValidationTag().getTagId() + tag.getVal(), tag);
		listContains.add(tag);
	}

	
	private ArrayList listValidations = new ArrayList();
	private ArrayList listContains = new ArrayList();
	private HashMap mapValContainsTag = new HashMap();
	
	/**
	 * the field number
	 */
	private int field;
	public int getField() {
		return field;
	}
	public void setField(int field) {
		this.field = field;
	}
	public int getMaxRep() {
		return maxRep;
	}
	public void setMaxRep(int maxRep) {
		this.maxRep = maxRep;
	}
	public int getMinRep() {
		return minRep;
	}
	public void setMinRep(int minRep) {
		this.minRep = minRep;
	}
	private String seqment;
	private int minRep;
	private int maxRep;
	public String getSeqment() {
		return seqment;
	}
	public void setSeqment(String sequence) {
		this.seqment = sequence;
	}
	/**
	 * Returns the list held by this object, so changes made by callers show up here.
	 */
	public ArrayList getListValidations() {
		return listValidations;
	}
	public ArrayList getListContains() {
		return listContains;
	}
	public HashMap getMapValContainsTag() {
		return mapValContainsTag;
	}
	public void setListValidations(ArrayList listValidations) {
		this.listValidations = listValidations;
	}
	
}
