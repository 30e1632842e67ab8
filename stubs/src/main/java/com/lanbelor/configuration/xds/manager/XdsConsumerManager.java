/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.manager.XdsConsumerManager:
 * lists the XDS consumers of the device file (read when made).
 */
package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.DeviceEntry;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import java.util.Map;

public class XdsConsumerManager {

    private final Map<String, Map<String, String>> devices = DeviceEntry.read("xdsconsumer");

    public XdsConsumer[] getDevicesList() {
        return devices.entrySet().stream().map(e -> new XdsConsumer(e.getKey(), e.getValue())).toArray(XdsConsumer[]::new);
    }
}
