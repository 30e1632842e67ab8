/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.codes.mapping.CodeMap: a named
 * code map, key -> CodeItem, read from the code-map file <name>.properties (see CodeItem for the
 * line form).
 */
package com.lanbelor.xds.codes.mapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.TreeSet;

public class CodeMap extends LinkedHashMap<String, CodeItem> {

    private final String name;

    public CodeMap(String name) {
        this.name = name;
    }

    /** Reads one code-map file (UTF-8 properties); the items are kept in key order. */
    static CodeMap load(String name, File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        CodeMap map = new CodeMap(name);
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            map.put(key, CodeItem.parse(key, p.getProperty(key)));
        }
        return map;
    }

    public String getName() {
        return name;
    }

    public CodeItem getCodeItem(String key) {
        return get(key);
    }

    /** The value (code) of an item, or the default when the item is missing. */
    public String getCIValue(String key, String defaultValue) {
        CodeItem ci = get(key);
        return ci == null || ci.getValue() == null ? defaultValue : ci.getValue();
    }

    /** The value of an item as a boolean ("true", any case), or the default when the item is missing. */
    public boolean getCIValueBool(String key, boolean defaultValue) {
        String v = getCIValue(key, null);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    /** The value of an item; throws when it is missing or empty. */
    public String getNotNull(String key) {
        String v = getCIValue(key, null);
        if (v == null || v.isEmpty()) {
            throw new IllegalStateException("code map '" + name + "' has no value for '" + key + "'");
        }
        return v;
    }
}
