/*
 * Stand-in for the maker's absent framework class
 * com.tmed.hl7.util.forwardQ.SpiritHl7ConnectionCfgRegionMapper: a connection slot that is a marker only;
 * the adapter picks the real connection by the patient's country (code map <COUNTRY>_CFG, item PDQ_V2).
 */
package com.tmed.hl7.util.forwardQ;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;

public class SpiritHl7ConnectionCfgRegionMapper extends SpiritHL7ConnectionCfg {

    public SpiritHl7ConnectionCfgRegionMapper(HL7Device hl7Device, HL7NetworkConnection hl7Conn, String appName,
            String facilityName) {
        super(hl7Device, hl7Conn, appName, facilityName);
    }
}
