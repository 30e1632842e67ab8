/*
 * Holds the tags of one named mapping config in file order; the reader adds each parsed element by
 * its key, and later lookups resolve references and fetch tags by key.
 */
package com.lanbelor.adapter.mapping.mdmss;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One named mapping config: key -> MdmXdsMapTag, MdmXdsMapTagDefault, MdmXdsMapTagInfoList or
 * MdmXdsMultiTag. Read by MdmXdsMappingReader.
 */
public class MdmToXdsMapCfg {

	private String name;
	private Map<String, Object> mapTags = new LinkedHashMap<String, Object>();

	public MdmToXdsMapCfg(String name) {
		this.name = name;
	}

	/**
	 * A blank key and a key already present are both rejected, so each name maps to exactly one
	 * tag; a second element with the same name fails the read.
	 */
	void addTag(String key, Object tag) throws Exception {
		if (key == null || key.trim().length() == 0)
			throw new Exception("MdmToXdsMapCfg " + name + " tag without name");
		if (mapTags.containsKey(key))
			throw new Exception("MdmToXdsMapCfg " + name + " tag allready added >" + key);
		mapTags.put(key, tag);
	}

	Iterable<Object> getTags() {
		return mapTags.values();
	}

	/**
	 * The tag for the key, null if the key is not configured.
	 */
	public Object getMdmXdsMapTag(String key) {
		return mapTags.get(key);
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "MdmToXdsMapCfg '" + name + "' tags :" + mapTags.keySet();
	}
}
