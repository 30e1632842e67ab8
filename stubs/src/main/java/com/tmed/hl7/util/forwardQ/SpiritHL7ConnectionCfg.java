/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg: one
 * outbound HL7 v2 MLLP destination, built from an HL7 device, one of its network connections (host, port)
 * and the receiving application / facility names ($VARIABLEs in them are replaced through CfgMapper).
 */
package com.tmed.hl7.util.forwardQ;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;

public class SpiritHL7ConnectionCfg {

    /** Application name used for a device that has none. */
    private static final String NO_APP = "NoApp";

    private final HL7Device hl7Device;
    private final HL7NetworkConnection hl7Conn;
    private final String appName;
    private final String facilityName;

    public SpiritHL7ConnectionCfg(HL7Device hl7Device, HL7NetworkConnection hl7Conn, String appName,
            String facilityName) {
        this.hl7Device = hl7Device;
        this.hl7Conn = hl7Conn;
        this.appName = appName;
        this.facilityName = facilityName;
    }

    /** Unique name: connection name + "_" + application name. */
    public String getConnCfgName() {
        return (hl7Conn == null ? "" : hl7Conn.getName()) + "_" + appName;
    }

    /** Receiving application (MSH-5) with $VARIABLEs replaced; empty for a device without one. */
    public String getAppNameTranslated() {
        return appName == null || NO_APP.equals(appName) ? "" : CfgMapper.rplc(appName);
    }

    /** Receiving facility (MSH-6) with $VARIABLEs replaced. */
    public String getRecFacTranslated() {
        return facilityName == null ? "" : CfgMapper.rplc(facilityName);
    }

    public HL7Device getHl7Device() {
        return hl7Device;
    }

    public HL7NetworkConnection getHl7Conn() {
        return hl7Conn;
    }

    /** Peer host name of the network connection. */
    public String getHost() {
        if (hl7Conn == null) {
            throw new IllegalStateException("HL7 connection config " + getConnCfgName() + " has no network connection");
        }
        return hl7Conn.getHostname();
    }

    /** Peer port of the network connection. */
    public int getPort() {
        if (hl7Conn == null) {
            throw new IllegalStateException("HL7 connection config " + getConnCfgName() + " has no network connection");
        }
        return hl7Conn.getPort();
    }

    @Override
    public String toString() {
        return "SpiritHL7ConnectionCfg<" + getConnCfgName() + ", "
                + (hl7Conn == null ? "no connection" : hl7Conn.getHostname() + ":" + hl7Conn.getPort())
                + ", device " + (hl7Device == null ? null : hl7Device.getDN())
                + ", app " + appName + ", facility " + facilityName + ">";
    }
}
