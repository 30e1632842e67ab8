/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.fault.FaultCode: the subcode of a
 * SOAP 1.2 fault (the main code is env:Sender).
 */
package com.lanbelor.soap.fault;

public class FaultCode {

    final String subcode;

    public FaultCode(String subcode) {
        this.subcode = subcode;
    }
}
