/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.io.XdsAEndpoint: an XDS.a target,
 * plain SOAP 1.1 without WS-Addressing or security header.
 */
package com.lanbelor.xds.io;

import com.lanbelor.soap.io.SoapEndpoint;

import javax.xml.soap.SOAPConstants;

public class XdsAEndpoint extends SoapEndpoint {

    public XdsAEndpoint(String url) {
        super(url, SOAPConstants.SOAP_1_1_PROTOCOL);
    }

    @Override
    public boolean isAddressing() {
        return false;
    }
}
