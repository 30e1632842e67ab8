/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.manager.XdsSourceManager:
 * lists the XDS sources of the device file (read when made).
 */
package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.DeviceEntry;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import java.util.Map;

public class XdsSourceManager {

    private final Map<String, Map<String, String>> devices = DeviceEntry.read("xdssource");

    public XdsSource[] getDevicesList() {
        return devices.entrySet().stream().map(e -> new XdsSource(e.getKey(), e.getValue())).toArray(XdsSource[]::new);
    }
}
