/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.dataobjects.XdsConsumer:
 * an XDS document consumer of the device file (kind xdsconsumer; attributes registries,
 * initiatingGateways (comma-separated names), privateKeystore, trustedKeystore (files, relative to
 * the config folder) and their passwords privateKeystorePassword, trustedKeystorePassword: the TLS
 * identity).
 */
package com.lanbelor.configuration.xds.dataobjects;

import com.lanbelor.configuration.DeviceEntry;
import java.util.Map;

public class XdsConsumer extends DeviceEntry {

    /** A consumer with no attributes (not from the device file). */
    public XdsConsumer(String name) {
        this(name, Map.of());
    }

    public XdsConsumer(String name, Map<String, String> attributes) {
        super(name, attributes);
    }

    public String getXdsDeviceName() {
        return name();
    }

    public String[] getXdsPreferredRegistry() {
        return list("registries");
    }

    public String[] getXdsPreferredInitiatingGateway() {
        return list("initiatingGateways");
    }

    /** The private keystore file's bytes, or null when none is configured. */
    public byte[] getXdsPrivateKeystoreBinary() {
        return binary("privateKeystore");
    }

    public String getXdsPrivateKeystorePassword() {
        return attr("privateKeystorePassword");
    }

    /** The trusted keystore file's bytes, or null when none is configured. */
    public byte[] getXdsTrustedKeystoreBinary() {
        return binary("trustedKeystore");
    }

    public String getXdsTrustedKeystorePassword() {
        return attr("trustedKeystorePassword");
    }
}
