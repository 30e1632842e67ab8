/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xca.dataobjects.XcaRespondingGateway:
 * an XCA responding gateway of the device file (kind xcarespondinggateway; attributes
 * homeCommunityId, registries, respondingGateways (comma-separated names)).
 */
package com.lanbelor.configuration.xca.dataobjects;

import com.lanbelor.configuration.DeviceEntry;
import java.util.Map;

public class XcaRespondingGateway extends DeviceEntry {

    public XcaRespondingGateway(String name, Map<String, String> attributes) {
        super(name, attributes);
    }

    public String getXdsDeviceName() {
        return name();
    }

    public String getXcaHomeCommunityIdTranslated() {
        return translated("homeCommunityId");
    }

    public String[] getXcaPreferredXdsRegistry() {
        return list("registries");
    }

    public String[] getXcaPreferredRespondingGateway() {
        return list("respondingGateways");
    }
}
