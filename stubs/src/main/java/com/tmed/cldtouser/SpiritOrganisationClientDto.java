/*
 * Stand-in for the maker's absent framework class com.tmed.cldtouser.SpiritOrganisationClientDto: an
 * organisation, client side (OID with extension, name, address, telephone numbers, e-mail).
 */
package com.tmed.cldtouser;

public class SpiritOrganisationClientDto implements IOrganization, IAddr {

    private String oid;
    private String oidExt;
    private String organisationName;
    private String email;
    private String[] telephoneNumber;
    private String[] street;
    private String[] locality;
    private String[] state;
    private String[] postalCode;

    public String getOid() {
        return oid;
    }

    public void setOid(String v) {
        oid = v;
    }

    public String getOidExt() {
        return oidExt;
    }

    public void setOidExt(String v) {
        oidExt = v;
    }

    public String getOrganisationName() {
        return organisationName;
    }

    public void setOrganisationName(String v) {
        organisationName = v;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String v) {
        email = v;
    }

    public String[] getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber(String[] v) {
        telephoneNumber = v;
    }

    public String[] getStreet() {
        return street;
    }

    public void setStreet(String[] v) {
        street = v;
    }

    public String[] getLocality() {
        return locality;
    }

    public void setLocality(String[] v) {
        locality = v;
    }

    public String[] getState() {
        return state;
    }

    public void setState(String[] v) {
        state = v;
    }

    public String[] getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String[] v) {
        postalCode = v;
    }

    @Override
    public String toString() {
        return organisationName + " (" + oid + (oidExt == null ? "" : "/" + oidExt) + ")";
    }
}
