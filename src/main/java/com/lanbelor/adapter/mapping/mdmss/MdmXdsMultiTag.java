/*
 * Holds a delimiter and the keys of other tags for one multi element. resolve, which the reader
 * calls after the whole file is read, turns the keys into tag objects, and getListTagRefs returns
 * those in configured order.
 */
package com.lanbelor.adapter.mapping.mdmss;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the values of other tags with a delimiter, e.g.
 * <multi name="dm.AuthorPerson" delim="^" tags="txa.orig.id,txa.orig.family,txa.orig.given"/>.
 * The references are resolved to the tag objects once the whole file is read.
 */
public class MdmXdsMultiTag {

	private String name;
	private String delim;
	private String[] tagRefs;
	private List<Object> listTagRefs = new ArrayList<Object>();

	public MdmXdsMultiTag(String name, String delim, String tagRefs) {
		this.name = name;
		// This makes getDelim never return null.
		this.delim = delim == null ? "" : delim;
		this.tagRefs = tagRefs.split(",");
	}

	/**
	 * Replaces the referenced keys by their tags; an unknown key is an error.
	 */
	void resolve(MdmToXdsMapCfg cfg) throws Exception {
		// Cleared first, so a repeated resolve does not append the tags twice.
		listTagRefs.clear();
		for (int i = 0; i < tagRefs.length; i++) {
			// Keys are trimmed, so "a, b" looks up "a" and "b".
			Object tag = cfg.getMdmXdsMapTag(tagRefs[i].trim());
			if (tag == null)
				throw new Exception("MdmXdsMultiTag " + name + " references unknown tag " + tagRefs[i]);
			listTagRefs.add(tag);
		}
	}

	@Override
	public String toString() {
		return "MdmXdsMultiTag '" + name + "' delim '" + delim + "' " + String.join(",", tagRefs);
	}

	public String getName() {
		return name;
	}

	public List getListTagRefs() {
		return listTagRefs;
	}

	public String getDelim() {
		return delim;
	}
}
