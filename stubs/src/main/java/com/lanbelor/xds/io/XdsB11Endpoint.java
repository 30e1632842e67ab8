/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.io.XdsB11Endpoint: an XDS.b target
 * spoken in SOAP 1.1 with WS-Addressing; the SAML assertions (may be null) go into WS-Security.
 */
package com.lanbelor.xds.io;

import com.lanbelor.soap.io.SoapEndpoint;

import javax.xml.soap.SOAPConstants;

import org.w3c.dom.Element;

public class XdsB11Endpoint extends SoapEndpoint {

    public XdsB11Endpoint(String url, Element[] assertions) {
        super(url, SOAPConstants.SOAP_1_1_PROTOCOL, assertions);
    }
}
