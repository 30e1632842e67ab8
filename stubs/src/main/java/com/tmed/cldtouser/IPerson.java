/*
 * Stand-in for the maker's absent framework interface com.tmed.cldtouser.IPerson: a person (user
 * ids, name parts, telecom) and the organisation the person acts for.
 */
package com.tmed.cldtouser;

public interface IPerson {

    String[] getUid();

    void setUid(String[] v);

    String[] getSurname();

    void setSurname(String[] v);

    String[] getGivenName();

    void setGivenName(String[] v);

    String[] getTitle();

    void setTitle(String[] v);

    /** Work telephone numbers. */
    String[] getTelephoneNumber();

    void setTelephoneNumber(String[] v);

    String[] getHomePhone();

    void setHomePhone(String[] v);

    String[] getPager();

    void setPager(String[] v);

    String[] getMail();

    void setMail(String[] v);

    IOrganization getLoginOrganisation();

    void setLoginOrganisation(IOrganization v);
}
