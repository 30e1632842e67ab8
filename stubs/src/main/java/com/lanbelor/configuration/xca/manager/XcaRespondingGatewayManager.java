/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xca.manager.XcaRespondingGatewayManager:
 * finds an XCA responding gateway of the device file by name (read when made).
 */
package com.lanbelor.configuration.xca.manager;

import com.lanbelor.configuration.DeviceEntry;
import com.lanbelor.configuration.xca.dataobjects.XcaRespondingGateway;
import java.util.Map;

public class XcaRespondingGatewayManager {

    private final Map<String, Map<String, String>> devices = DeviceEntry.read("xcarespondinggateway");

    /** The gateway of that name, or null. */
    public XcaRespondingGateway getDeviceForName(String name) {
        Map<String, String> attrs = devices.get(name);
        return attrs == null ? null : new XcaRespondingGateway(name, attrs);
    }
}
