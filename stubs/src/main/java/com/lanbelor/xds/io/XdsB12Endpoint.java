/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.io.XdsB12Endpoint: an XDS.b target
 * spoken in SOAP 1.2 with WS-Addressing; the SAML assertions (may be null) go into WS-Security.
 */
package com.lanbelor.xds.io;

import com.lanbelor.soap.io.SoapEndpoint;

import javax.xml.soap.SOAPConstants;

import org.w3c.dom.Element;

public class XdsB12Endpoint extends SoapEndpoint {

    public XdsB12Endpoint(String url, Element[] assertions) {
        super(url, SOAPConstants.SOAP_1_2_PROTOCOL, assertions);
    }
}
