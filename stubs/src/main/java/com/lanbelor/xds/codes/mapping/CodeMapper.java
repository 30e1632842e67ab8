/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.codes.mapping.CodeMapper: the
 * code maps of one folder, one map per file <map name>.properties.
 */
package com.lanbelor.xds.codes.mapping;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CodeMapper {

    private final File dir;
    private final Map<String, CodeMap> maps;

    private CodeMapper(File dir, Map<String, CodeMap> maps) {
        this.dir = dir;
        this.maps = maps;
    }

    /** Reads every code-map file of the folder (none when the folder is missing). */
    static CodeMapper load(File dir) {
        Map<String, CodeMap> maps = new TreeMap<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".properties"));
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName().substring(0, f.getName().length() - ".properties".length());
            try {
                maps.put(name, CodeMap.load(name, f));
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read code map " + f, e);
            }
        }
        return new CodeMapper(dir, maps);
    }

    /** The map of that name, or null. */
    public CodeMap getCodeMap(String name) {
        return maps.get(name);
    }

    public CodeMap getCodeMapNotNull(String name) {
        CodeMap map = maps.get(name);
        if (map == null) {
            throw new IllegalStateException("no code map '" + name + "' in " + dir);
        }
        return map;
    }

    /** The maps whose names match one of the regular expressions. */
    public CodeMapper getFilteredCodeMaps(String[] regex) {
        Map<String, CodeMap> found = new TreeMap<>();
        maps.forEach((name, map) -> {
            if (Arrays.stream(regex).anyMatch(name::matches)) {
                found.put(name, map);
            }
        });
        return new CodeMapper(dir, found);
    }

    public int size() {
        return maps.size();
    }

    /** Map name -> map. */
    public Map<String, CodeMap> getMapCodes() {
        return maps;
    }

    /** Iterates the map names. */
    public Iterator<String> getKeySetIterator() {
        return maps.keySet().iterator();
    }

    /** The item of that key in that map, or null when the map or the key is missing. */
    public CodeItem getCodeItem(String mapName, String key) {
        CodeMap map = maps.get(mapName);
        return map == null ? null : map.get(key);
    }

    /** The item of a patient-id domain in the map IDDomainCodes (Classification = namespace extension). */
    public CodeItem getIDDomain(String domainId) {
        return getCodeItem("IDDomainCodes", domainId);
    }
}
