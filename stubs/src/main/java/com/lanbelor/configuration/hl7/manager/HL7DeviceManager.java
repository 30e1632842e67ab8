/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.hl7.manager.HL7DeviceManager:
 * the HL7 devices of the device file, with their network connections.
 */
package com.lanbelor.configuration.hl7.manager;

import com.lanbelor.configuration.DeviceEntry;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HL7DeviceManager {

    private final List<HL7Device> devices = new ArrayList<>();

    public HL7DeviceManager() {
        Map<String, Map<String, String>> conns = DeviceEntry.read("hl7connection");
        DeviceEntry.read("hl7device").forEach((name, attrs) -> {
            List<HL7NetworkConnection> list = new ArrayList<>();
            String names = attrs.get("connections");
            for (String c : names == null || names.isBlank() ? new String[0] : names.split(",")) {
                Map<String, String> a = conns.get(c.trim());
                if (a == null) {
                    throw new IllegalStateException("HL7 device " + name + ": no hl7connection " + c.trim());
                }
                list.add(new HL7NetworkConnection(c.trim(), a));
            }
            devices.add(new HL7Device(name, attrs, list.toArray(new HL7NetworkConnection[0])));
        });
    }

    public HL7Device[] getDeviceList() {
        return devices.toArray(new HL7Device[0]);
    }

    /** The device with that distinguished name, or null. */
    public HL7Device getDeviceForDN(String dn) {
        return devices.stream().filter(d -> d.getDN().equalsIgnoreCase(dn)).findFirst().orElse(null);
    }
}
