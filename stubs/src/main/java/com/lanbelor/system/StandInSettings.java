/*
 * Stand-in support (not a class of the maker's framework): the settings that the stand-ins read.
 * The config folder is the system property adapter.config.dir, else the environment variable
 * ADAPTER_CONFIG_DIR, else ./config. Values come from settings.properties in that folder; a system
 * property of the same name overrides a value, and ${name} in a value is replaced by another setting
 * (config.dir is the folder itself).
 */
package com.lanbelor.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInSettings {

    private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");
    private static Properties props;

    private StandInSettings() {
    }

    public static synchronized File configDir() {
        String dir = System.getProperty("adapter.config.dir");
        if (dir == null || dir.isEmpty()) {
            dir = System.getenv("ADAPTER_CONFIG_DIR");
        }
        return new File(dir == null || dir.isEmpty() ? "config" : dir).getAbsoluteFile();
    }

    /** A file in the config folder. */
    public static File configFile(String name) {
        return new File(configDir(), name);
    }

    private static synchronized Properties props() {
        if (props == null) {
            Properties p = new Properties();
            File f = configFile("settings.properties");
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + f, e);
                }
            }
            props = p;
        }
        return props;
    }

    /** Forgets the loaded settings, so that the next call reads them again (after the config folder changed). */
    public static synchronized void reload() {
        props = null;
    }

    public static String get(String key, String defaultValue) {
        String v = System.getProperty(key);
        if (v == null) {
            v = props().getProperty(key);
        }
        return v == null ? defaultValue : expand(v);
    }

    /** Replaces each ${name} in a value by that setting (config.dir is the folder itself); null stays null. */
    public static String expand(String v) {
        if (v == null) {
            return null;
        }
        Matcher m = REF.matcher(v);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String r = "config.dir".equals(name) ? configDir().getPath() : get(name, "");
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String get(String key) {
        return get(key, null);
    }

    public static int getInt(String key, int defaultValue) {
        String v = get(key, null);
        return v == null || v.trim().isEmpty() ? defaultValue : Integer.parseInt(v.trim());
    }
}
