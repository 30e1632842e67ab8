/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.exception.XuaSecurityAssertionException: thrown when
 * an XUA assertion needed for a request is missing or refused.
 */
package com.lanbelor.xds.exception;

public class XuaSecurityAssertionException extends Exception {

    public XuaSecurityAssertionException(String message) {
        super(message);
    }
}
