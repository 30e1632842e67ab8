/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.manager.XdsRepositoryManager:
 * finds an XDS repository of the device file by name (read when made).
 */
package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.DeviceEntry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import java.util.Map;

public class XdsRepositoryManager {

    private final Map<String, Map<String, String>> devices = DeviceEntry.read("xdsrepository");

    /** The repository of that name, or null. */
    public XdsRepository getDeviceForName(String name) {
        Map<String, String> attrs = devices.get(name);
        return attrs == null ? null : new XdsRepository(name, attrs);
    }
}
