/*
 * Stand-in for the maker's absent framework class
 * com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection: one named HL7 v2 (MLLP) network
 * connection of a device: host and port (device file kind hl7connection, attributes host, port).
 */
package com.lanbelor.configuration.hl7.dataobjects;

import com.lanbelor.configuration.DeviceEntry;
import java.util.Map;

public class HL7NetworkConnection extends DeviceEntry {

    public HL7NetworkConnection(String name, Map<String, String> attributes) {
        super(name, attributes);
    }

    public String getName() {
        return name();
    }

    public String getHostname() {
        return attr("host");
    }

    public int getPort() {
        return Integer.parseInt(attr("port"));
    }
}
