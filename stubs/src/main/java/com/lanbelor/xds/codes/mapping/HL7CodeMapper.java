/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.codes.mapping.HL7CodeMapper: the
 * HL7 code maps (content maps, *_HL7V2Mapping, domain mappings), read once from the code-map folder
 * (setting codemaps.dir, default <config>/codemaps), and the place of configured folders: a named
 * setting, else a default name, relative paths taken inside the config folder.
 */
package com.lanbelor.xds.codes.mapping;

import com.lanbelor.system.StandInSettings;
import java.io.File;

public class HL7CodeMapper {

    private static final HL7CodeMapper INSTANCE = new HL7CodeMapper();
    private CodeMapper mapper;

    public static HL7CodeMapper instance() {
        return INSTANCE;
    }

    static File codeMapDir() {
        return inConfig(StandInSettings.get("codemaps.dir", "codemaps"));
    }

    private static File inConfig(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(StandInSettings.configDir(), path);
    }

    public synchronized CodeMapper getMapper() {
        if (mapper == null) {
            mapper = CodeMapper.load(codeMapDir());
        }
        return mapper;
    }

    public File getCodeMapDir() {
        return codeMapDir();
    }

    /**
     * The file named by the setting prop, else by one of the settings named in alternatives
     * ('|'-separated), else defaultName; relative paths lie in the config folder.
     */
    public File getPropFile(String prop, String defaultName, String alternatives) {
        String v = StandInSettings.get(prop);
        for (String alt : alternatives == null ? new String[0] : alternatives.split("\\|")) {
            if (v == null && !alt.isEmpty()) {
                v = StandInSettings.get(alt);
            }
        }
        return inConfig(v == null ? defaultName : v);
    }

    /** As getPropFile, for a folder, made when create is set and it is missing. */
    public File getPropDir(String prop, String defaultName, boolean create) {
        File dir = getPropFile(prop, defaultName, null);
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }
}
