/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.fault.FaultNode: the URI or host
 * name of the SOAP node that raised the fault.
 */
package com.lanbelor.soap.fault;

public class FaultNode {

    final String node;

    public FaultNode(String node) {
        this.node = node;
    }
}
