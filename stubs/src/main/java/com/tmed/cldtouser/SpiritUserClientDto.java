/*
 * Stand-in for the maker's absent framework class com.tmed.cldtouser.SpiritUserClientDto: a user or
 * other person, client side, with an address and the organisation the person acts for.
 */
package com.tmed.cldtouser;

public class SpiritUserClientDto implements IPerson, IAddr {

    private String[] uid;
    private String[] surname;
    private String[] givenName;
    private String[] title;
    private String[] telephoneNumber;
    private String[] homePhone;
    private String[] pager;
    private String[] mail;
    private String[] street;
    private String[] locality;
    private String[] state;
    private String[] postalCode;
    private IOrganization loginOrganisation;

    public String[] getUid() {
        return uid;
    }

    public void setUid(String[] v) {
        uid = v;
    }

    public String[] getSurname() {
        return surname;
    }

    public void setSurname(String[] v) {
        surname = v;
    }

    public String[] getGivenName() {
        return givenName;
    }

    public void setGivenName(String[] v) {
        givenName = v;
    }

    public String[] getTitle() {
        return title;
    }

    public void setTitle(String[] v) {
        title = v;
    }

    public String[] getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber(String[] v) {
        telephoneNumber = v;
    }

    public String[] getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String[] v) {
        homePhone = v;
    }

    public String[] getPager() {
        return pager;
    }

    public void setPager(String[] v) {
        pager = v;
    }

    public String[] getMail() {
        return mail;
    }

    public void setMail(String[] v) {
        mail = v;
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

    public IOrganization getLoginOrganisation() {
        return loginOrganisation;
    }

    public void setLoginOrganisation(IOrganization v) {
        loginOrganisation = v;
    }
}
