/*
 * Holds one named validation configuration. It keeps its segment configurations in the order they
 * were added, and groups doc-exists checks by their onlyIf condition string. Hl7ValidationReader
 * builds one per XML file and registers it under its name.
 */
package com.lanbelor.adapter.validation.hl7;

import com.lanbelor.adapter.validation.xds.DocExistsCheck;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * represents the hl7 validation configuration 
 * 
 */
public class Hl7ValidationCfg {

	private ArrayList listSegments = new ArrayList();
	private String name;
	private HashMap docExistsChecks = new HashMap();
	
	public Hl7ValidationCfg(String name) {
		this.name = name; 
	}
	
	public String toString() {
		return "Hl7ValidationCfg " + name + " \n" + listSegments + "\n" + docExistsChecks;
	}
	
	public void addSegment(Hl7ValSegCfg seg) {
		listSegments.add(seg);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList getListSegments() {
		return listSegments;
	}
	
	
	/**
	 * Checks that share an onlyIf key are appended to one list in call order. Duplicates are kept,
	 * and a null key is rejected.
	 */
	public void addDocExistsCheck(String onlyIf, DocExistsCheck docExistsCheck) throws Exception {
		if (onlyIf == null) throw new Exception("addDocExistsCheck onlyIf can not be null !!!");
		ArrayList list = (ArrayList) docExistsChecks.get(onlyIf);
		if (list == null) {
			list = new ArrayList();
			docExistsChecks.put(onlyIf, list);
		}
		list.add(docExistsCheck);
	}

	public HashMap getDocExistsChecks() {
		return docExistsChecks;
	}
}
