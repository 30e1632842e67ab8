/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.dataobjects.XdsRegistry:
 * an XDS registry of the device file (kind xdsregistry; attributes domain, secure, url, secureUrl,
 * wsdlUrl, wsdlSecureUrl). A wsdlUrl marks an XDS.b endpoint, url an XDS.a one.
 */
package com.lanbelor.configuration.xds.dataobjects;

import com.lanbelor.configuration.DeviceEntry;
import java.util.Map;

public class XdsRegistry extends DeviceEntry {

    /** A registry with no attributes (not from the device file). */
    public XdsRegistry(String name) {
        this(name, Map.of());
    }

    public XdsRegistry(String name, Map<String, String> attributes) {
        super(name, attributes);
    }

    public String getXdsDeviceName() {
        return name();
    }

    /** The affinity domain, or null when none is configured. */
    public XdsDomain getXdsDomainObject() {
        return attr("domain") == null ? null : new XdsDomain(attr("domain"));
    }

    public boolean isXdsSecureMode() {
        return flag("secure");
    }

    public String getXdsRegistryURLTranslated() {
        return translated("url");
    }

    public String getXdsRegistrySecureURLTranslated() {
        return translated("secureUrl");
    }

    public String getXdsRegistryWsdlURLTranslated() {
        return translated("wsdlUrl");
    }

    public String getXdsRegistryWsdlSecureURLTranslated() {
        return translated("wsdlSecureUrl");
    }

    public void setXdsRegistryWsdlURL(String url) {
        set("wsdlUrl", url);
    }
}
