/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xca.manager.XcaInitiatingGatewayManager:
 * finds an XCA initiating gateway of the device file by name (read when made).
 */
package com.lanbelor.configuration.xca.manager;

import com.lanbelor.configuration.DeviceEntry;
import com.lanbelor.configuration.xca.dataobjects.XcaInitiatingGateway;
import java.util.Map;

public class XcaInitiatingGatewayManager {

    private final Map<String, Map<String, String>> devices = DeviceEntry.read("xcainitiatinggateway");

    /** The gateway of that name, or null. */
    public XcaInitiatingGateway getDeviceForName(String name) {
        Map<String, String> attrs = devices.get(name);
        return attrs == null ? null : new XcaInitiatingGateway(name, attrs);
    }
}
