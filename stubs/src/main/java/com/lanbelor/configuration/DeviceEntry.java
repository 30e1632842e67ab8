/*
 * Stand-in support (not a class of the maker's framework): base of the device data objects and
 * reader of the device file devices.properties in the config folder. A line there is
 * "<kind>.<device name>.<attribute>=<value>" (kind e.g. hl7device, xdsregistry); ${name} in a value
 * is replaced by that setting when read, $VARIABLEs by CfgMapper in the "...Translated" getters.
 */
package com.lanbelor.configuration;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.system.StandInSettings;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public abstract class DeviceEntry {

    private final String name;
    private final Map<String, String> attributes;

    protected DeviceEntry(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = new HashMap<>(attributes);
    }

    /** The devices of one kind in the device file: device name -> (attribute -> value). */
    public static Map<String, Map<String, String>> read(String kind) {
        File f = StandInSettings.configFile("devices.properties");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read device file " + f, e);
        }
        Map<String, Map<String, String>> devices = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            int first = key.indexOf('.');
            int last = key.lastIndexOf('.');
            if (first > 0 && last > first + 1 && key.substring(0, first).equals(kind)) {
                devices.computeIfAbsent(key.substring(first + 1, last), n -> new HashMap<>())
                        .put(key.substring(last + 1), StandInSettings.expand(p.getProperty(key).trim()));
            }
        }
        return devices;
    }

    protected String name() {
        return name;
    }

    /** The attribute as written (settings replaced), or null. */
    protected String attr(String key) {
        return attributes.get(key);
    }

    /** The attribute after $VARIABLE replacement, or null. */
    protected String translated(String key) {
        return CfgMapper.rplc(attributes.get(key));
    }

    protected void set(String key, String value) {
        attributes.put(key, value);
    }

    /** A comma-separated attribute as an array (empty when missing). */
    protected String[] list(String key) {
        String v = attributes.get(key);
        return v == null || v.trim().isEmpty() ? new String[0]
                : Arrays.stream(v.split(",")).map(String::trim).toArray(String[]::new);
    }

    protected boolean flag(String key) {
        return Boolean.parseBoolean(attributes.get(key));
    }

    /** The content of the file the attribute names (relative to the config folder), or null when unset. */
    protected byte[] binary(String key) {
        String path = attributes.get(key);
        if (path == null || path.isEmpty()) {
            return null;
        }
        File f = new File(path).isAbsolute() ? new File(path) : StandInSettings.configFile(path);
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + f + " of device " + name, e);
        }
    }

    @Override
    public String toString() {
        Map<String, String> shown = new TreeMap<>(attributes);
        shown.keySet().removeIf(k -> k.toLowerCase().contains("password"));
        return getClass().getSimpleName() + " " + name + " " + shown;
    }
}
