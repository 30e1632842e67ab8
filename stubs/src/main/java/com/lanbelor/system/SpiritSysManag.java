/*
 * Stand-in for the maker's absent framework class com.lanbelor.system.SpiritSysManag: the system
 * manager singleton, here only the holder of the HL7 forward helper.
 */
package com.lanbelor.system;

public class SpiritSysManag {

    private static final SpiritSysManag INSTANCE = new SpiritSysManag();
    private final SpiritSysHl7FwHelper hl7FwHelper = new SpiritSysHl7FwHelper();

    public static SpiritSysManag getInstance() {
        return INSTANCE;
    }

    public SpiritSysHl7FwHelper getSystemHl7FwHelper() {
        return hl7FwHelper;
    }
}
