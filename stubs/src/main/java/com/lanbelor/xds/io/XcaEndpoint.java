/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.io.XcaEndpoint: an XCA initiating
 * gateway (SOAP 1.2, WS-Addressing, SAML assertions) with the gateway's home community id, which
 * retrieve requests carry when the document names none.
 */
package com.lanbelor.xds.io;

import com.lanbelor.soap.io.SoapEndpoint;

import javax.xml.soap.SOAPConstants;

import org.w3c.dom.Element;

public class XcaEndpoint extends SoapEndpoint {

    private final String homeCommunityId;

    public XcaEndpoint(String url, Element[] assertions, String homeCommunityId) {
        super(url, SOAPConstants.SOAP_1_2_PROTOCOL, assertions);
        this.homeCommunityId = homeCommunityId;
    }

    public String getHomeCommunityId() {
        return homeCommunityId;
    }
}
