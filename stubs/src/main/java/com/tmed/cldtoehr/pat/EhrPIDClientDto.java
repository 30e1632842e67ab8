/*
 * Stand-in for the maker's absent framework class com.tmed.cldtoehr.pat.EhrPIDClientDto: one patient
 * id, client side, with its domain and flags saying what the id is: PI (a patient id), local PI (the
 * sender's local id), XDS / local XDS (the XDS affinity domain id), HC (a health card / social
 * insurance number).
 */
package com.tmed.cldtoehr.pat;

public class EhrPIDClientDto {

    private String patientID;
    private String patientIDType;
    private EhrDomainClientDto domain;
    private boolean flagPI;
    private boolean flagLocalPI;
    private boolean flagXDS;
    private boolean flagLocalXDS;
    private boolean flagHC;

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String v) {
        patientID = v;
    }

    public String getPatientIDType() {
        return patientIDType;
    }

    public void setPatientIDType(String v) {
        patientIDType = v;
    }

    public EhrDomainClientDto getDomain() {
        return domain;
    }

    public void setDomain(EhrDomainClientDto v) {
        domain = v;
    }

    public void setFlagPI() {
        flagPI = true;
    }

    public void setFlagLocalPI() {
        flagLocalPI = true;
    }

    public void setFlagXDS() {
        flagXDS = true;
    }

    public void setFlagLocalXDS() {
        flagLocalXDS = true;
    }

    public void setFlagHC() {
        flagHC = true;
    }

    @Override
    public String toString() {
        return patientID + "^^^" + domain + (patientIDType == null ? "" : "^" + patientIDType)
                + (flagPI ? " PI" : "") + (flagLocalPI ? " localPI" : "") + (flagXDS ? " XDS" : "")
                + (flagLocalXDS ? " localXDS" : "") + (flagHC ? " HC" : "");
    }
}
