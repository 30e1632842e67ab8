/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.dataobjects.XdsRepository:
 * an XDS repository of the device file (kind xdsrepository; attributes registry = its registry's
 * name, secure, url, secureUrl, wsdlUrl, wsdlSecureUrl).
 */
package com.lanbelor.configuration.xds.dataobjects;

import com.lanbelor.configuration.DeviceEntry;
import java.util.Map;

public class XdsRepository extends DeviceEntry {

    /** A repository with no attributes (not from the device file). */
    public XdsRepository(String name) {
        this(name, Map.of());
    }

    public XdsRepository(String name, Map<String, String> attributes) {
        super(name, attributes);
    }

    public String getXdsDeviceName() {
        return name();
    }

    public String getXdsPreferredRegistry() {
        return attr("registry");
    }

    public boolean isXdsSecureMode() {
        return flag("secure");
    }

    public String getXdsRepositoryURLTranslated() {
        return translated("url");
    }

    public String getXdsRepositorySecureURLTranslated() {
        return translated("secureUrl");
    }

    public String getXdsRepositoryWsdlURLTranslated() {
        return translated("wsdlUrl");
    }

    public String getXdsRepositoryWsdlSecureURLTranslated() {
        return translated("wsdlSecureUrl");
    }

    public void setXdsRepositoryWsdlURL(String url) {
        set("wsdlUrl", url);
    }
}
