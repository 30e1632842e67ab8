/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.Location: the named place
 * (healthCareFacility/location/name) of an encounter.
 */
package com.lanbelor.cda.base.data;

public class Location {

    private final String strName;

    public Location(String strName) {
        this.strName = strName;
    }

    public String getName() {
        return strName;
    }

    @Override
    public String toString() {
        return "Location[name=" + strName + "]";
    }
}
