/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.fault.FaultReason: one reason text
 * of a SOAP 1.2 fault with its language (English when none is given).
 */
package com.lanbelor.soap.fault;

public class FaultReason {

    final String lang;
    final String text;

    public FaultReason(String lang, String text) {
        this.lang = lang == null ? "en" : lang;
        this.text = text == null ? "" : text;
    }
}
