/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.hl7.dataobjects.HL7Device:
 * an HL7 v2 device of the device file (kind hl7device; attributes dn, applications, facility,
 * messageTypes, connections = names of its hl7connection entries).
 */
package com.lanbelor.configuration.hl7.dataobjects;

import com.lanbelor.configuration.DeviceEntry;
import java.util.Map;

public class HL7Device extends DeviceEntry {

    private final HL7NetworkConnection[] connections;

    public HL7Device(String name, Map<String, String> attributes, HL7NetworkConnection[] connections) {
        super(name, attributes);
        this.connections = connections;
    }

    /** The distinguished name (attribute dn, else "cn=<name>"). */
    public String getDN() {
        return attr("dn") != null ? attr("dn") : "cn=" + name();
    }

    public String[] getHL7ApplicationName() {
        return list("applications");
    }

    public String getHL7FacilityName() {
        return attr("facility");
    }

    public String[] getHL7MessageTypes() {
        return list("messageTypes");
    }

    public HL7NetworkConnection[] getNetworkConnectionList() {
        return connections;
    }
}
