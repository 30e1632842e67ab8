/*
 * Stand-in for the maker's absent framework interface com.tmed.cldtouser.IAddr: a postal address,
 * each part possibly repeated.
 */
package com.tmed.cldtouser;

public interface IAddr {

    String[] getStreet();

    void setStreet(String[] v);

    String[] getLocality();

    void setLocality(String[] v);

    String[] getState();

    void setState(String[] v);

    String[] getPostalCode();

    void setPostalCode(String[] v);
}
