/*
 * Stand-in for the maker's absent framework class com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl:
 * the system-wide settings, read from settings.properties (StandInSettings).
 */
package com.lanbelor.generalpurpose.utils.cfg;

import com.lanbelor.system.StandInSettings;

public class SSysCfgImpl {

    private static final SSysCfgImpl INSTANCE = new SSysCfgImpl();

    public static SSysCfgImpl instance() {
        return INSTANCE;
    }

    /** Character encoding of written XML (setting system.encoding, default UTF-8). */
    public String getEncoding() {
        return StandInSettings.get("system.encoding", "UTF-8");
    }
}
