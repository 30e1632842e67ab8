/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xca.dataobjects.XcaInitiatingGateway:
 * an XCA initiating gateway of the device file (kind xcainitiatinggateway; attributes
 * homeCommunityId, registries, respondingGateways (comma-separated names), queryUrl,
 * querySecureUrl, retrieveUrl, retrieveSecureUrl, imagingRetrieveUrl, imagingRetrieveSecureUrl).
 */
package com.lanbelor.configuration.xca.dataobjects;

import com.lanbelor.configuration.DeviceEntry;
import java.util.Map;

public class XcaInitiatingGateway extends DeviceEntry {

    public XcaInitiatingGateway(String name, Map<String, String> attributes) {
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

    public String getXcaGatewayQueryURLTranslated() {
        return translated("queryUrl");
    }

    public String getXcaGatewayQuerySecureURLTranslated() {
        return translated("querySecureUrl");
    }

    public String getXcaGatewayRetrieveURLTranslated() {
        return translated("retrieveUrl");
    }

    public String getXcaGatewayRetrieveSecureURLTranslated() {
        return translated("retrieveSecureUrl");
    }

    /** The imaging-document-set (RAD-75) retrieve URL, as written. */
    public String getRetrieveImagimgDocumentSetUrl() {
        return attr("imagingRetrieveUrl");
    }

    public String getRetrieveImagimgDocumentSetSSLUrl() {
        return attr("imagingRetrieveSecureUrl");
    }
}
