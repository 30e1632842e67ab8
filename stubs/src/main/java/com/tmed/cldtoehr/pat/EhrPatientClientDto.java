/*
 * Stand-in for the maker's absent framework class com.tmed.cldtoehr.pat.EhrPatientClientDto: a
 * patient as the CDA documents get it (demographics and the patient's ids).
 */
package com.tmed.cldtoehr.pat;

import java.util.ArrayList;

public class EhrPatientClientDto {

    private String familyName;
    private String givenName;
    private String birthdate;
    private String sex;
    private String accountNumber;
    private String streetAddress;
    private String state;
    private String birthPlace;
    private String citizenship;
    private int subsetPatIdBehavior;
    private boolean allowRemoteSubmit;
    private ArrayList<EhrPIDClientDto> pid = new ArrayList<>();

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String v) {
        familyName = v;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String v) {
        givenName = v;
    }

    /** Birth date as HL7 TS text. */
    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String v) {
        birthdate = v;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String v) {
        sex = v;
    }

    public void setAccountNumber(String v) {
        accountNumber = v;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String v) {
        streetAddress = v;
    }

    public String getState() {
        return state;
    }

    public void setState(String v) {
        state = v;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String v) {
        birthPlace = v;
    }

    public void setCitizenship(String v) {
        citizenship = v;
    }

    public void setSubsetPatIdBehavior(int v) {
        subsetPatIdBehavior = v;
    }

    public void setAllowRemoteSubmit(boolean v) {
        allowRemoteSubmit = v;
    }

    /** The patient's ids (the live list). */
    public ArrayList<EhrPIDClientDto> getPid() {
        return pid;
    }

    public void setPid(ArrayList<EhrPIDClientDto> v) {
        pid = v == null ? new ArrayList<>() : v;
    }
}
