/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.Addr: a postal address
 * (AD) of a device: street address line, postal code, city, state and country.
 */
package com.lanbelor.cda.base.data;

public class Addr {

    private String strStreetAddress;
    private String strPostalCode;
    private String strCity;
    private String strState;
    private String strCountry;

    public String getStreetAddress() {
        return strStreetAddress;
    }

    public void setStreetAddress(String strStreetAddress) {
        this.strStreetAddress = strStreetAddress;
    }

    public String getPostalCode() {
        return strPostalCode;
    }

    public void setPostalCode(String strPostalCode) {
        this.strPostalCode = strPostalCode;
    }

    public String getCity() {
        return strCity;
    }

    public void setCity(String strCity) {
        this.strCity = strCity;
    }

    public String getState() {
        return strState;
    }

    public void setState(String strState) {
        this.strState = strState;
    }

    public String getCountry() {
        return strCountry;
    }

    public void setCountry(String strCountry) {
        this.strCountry = strCountry;
    }

    @Override
    public String toString() {
        return "Addr[street=" + strStreetAddress + ", postalCode=" + strPostalCode + ", city=" + strCity
                + ", state=" + strState + ", country=" + strCountry + "]";
    }
}
