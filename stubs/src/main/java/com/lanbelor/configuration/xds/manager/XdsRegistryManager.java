/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.manager.XdsRegistryManager:
 * finds an XDS registry of the device file by name (read when made).
 */
package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.DeviceEntry;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import java.util.Map;

public class XdsRegistryManager {

    private final Map<String, Map<String, String>> devices = DeviceEntry.read("xdsregistry");

    /** The registry of that name, or null. */
    public XdsRegistry getDeviceForName(String name) {
        Map<String, String> attrs = devices.get(name);
        return attrs == null ? null : new XdsRegistry(name, attrs);
    }
}
