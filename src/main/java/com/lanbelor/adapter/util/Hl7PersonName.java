/*
 * Holds a person name as last name, first name and degree, and renders it in the
 * LASTNAME^FIRSTNAME^^^DEGREE layout. Instances are built from plain values or from a
 * PixPatientDto, with each present value trimmed.
 */
package com.lanbelor.adapter.util;

import com.tmed.dto.pix.PixPatientDto;

public class Hl7PersonName {

	/**
	 * Empty defaults make an unset part render as nothing, e.g. only last name "Doe" gives
	 * "Doe^^^^".
	 */
	private String lastName = "";
	private String firstName = "";
	private String degree = "";
	
	public static final String FORMAT_CONVENTION = "LASTNAME^FIRSTNAME^^^DEGREE";
	
	public Hl7PersonName() {}
	
	/**
	 * Stores the arguments untrimmed; a null argument renders as "null".
	 */
	public Hl7PersonName(String lastName, String firstName, String degree) {
		this.lastName = lastName;
		this.firstName = firstName;
		this.degree = degree;
	}
	
	public Hl7PersonName(PixPatientDto pixPat) {

		if( pixPat.getDegree() != null )
			this.degree = pixPat.getDegree().trim();
		if( pixPat.getGivenName() != null )
			this.firstName = pixPat.getGivenName().trim();
		if( pixPat.getFamilyName() != null )
			this.lastName = pixPat.getFamilyName().trim();
	}
	
	public String getHl7PersonName() {
		return new String(this.lastName + "^" + this.firstName + "^^^" + this.degree);
	}
	
	/**
	 * Does the same as the PixPatientDto constructor, but through setters.
	 */
	public static Hl7PersonName createHl7PersonNameFromPixPat(PixPatientDto pixPat) {

		Hl7PersonName persName = new Hl7PersonName();
		if( pixPat.getDegree() != null )
			persName.setDegree(pixPat.getDegree().trim());
		if( pixPat.getGivenName() != null )
			persName.setFirstName(pixPat.getGivenName().trim());
		if( pixPat.getFamilyName() != null )
			persName.setLastName(pixPat.getFamilyName().trim());
		
		return persName;
	}
	
	public String toString() {
		return this.getHl7PersonName();
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	public String getDegree() {
		return degree;
	}
}
