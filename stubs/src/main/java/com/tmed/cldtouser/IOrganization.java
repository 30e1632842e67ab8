/*
 * Stand-in for the maker's absent framework interface com.tmed.cldtouser.IOrganization: an
 * organisation (OID with extension, name, address, telephone numbers, e-mail).
 */
package com.tmed.cldtouser;

public interface IOrganization extends IAddr {

    String getOid();

    void setOid(String v);

    String getOidExt();

    void setOidExt(String v);

    String getOrganisationName();

    void setOrganisationName(String v);

    String[] getTelephoneNumber();

    void setTelephoneNumber(String[] v);

    String getEmail();

    void setEmail(String v);
}
