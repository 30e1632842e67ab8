/*
 * Stand-in for the maker's absent framework class com.tmed.cldtoehr.pat.EhrDomainClientDto: the
 * assigning authority of a patient id, client side.
 */
package com.tmed.cldtoehr.pat;

public class EhrDomainClientDto {

    private String authUniversalID;
    private String authUniversalIDType;
    private String authNamespaceID;

    public String getAuthUniversalID() {
        return authUniversalID;
    }

    public void setAuthUniversalID(String v) {
        authUniversalID = v;
    }

    public String getAuthUniversalIDType() {
        return authUniversalIDType;
    }

    public void setAuthUniversalIDType(String v) {
        authUniversalIDType = v;
    }

    public String getAuthNamespaceID() {
        return authNamespaceID;
    }

    public void setAuthNamespaceID(String v) {
        authNamespaceID = v;
    }

    @Override
    public String toString() {
        return (authNamespaceID == null ? "" : authNamespaceID) + "&" + authUniversalID + "&" + authUniversalIDType;
    }
}
