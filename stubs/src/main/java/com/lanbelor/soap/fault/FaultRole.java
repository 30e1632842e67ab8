/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.fault.FaultRole: the role the
 * faulting SOAP node was acting in.
 */
package com.lanbelor.soap.fault;

public class FaultRole {

    final String role;

    public FaultRole(String role) {
        this.role = role;
    }
}
