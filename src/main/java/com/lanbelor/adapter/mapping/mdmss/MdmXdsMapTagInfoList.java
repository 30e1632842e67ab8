/*
 * Collects the info segments of one infoList element in file order; the reader adds one
 * MdmXdsInfoTag per nested info element before it stores the list in the config.
 */
package com.lanbelor.adapter.mapping.mdmss;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives every repetition of the listed fields as "SEG-n|value" (XDS sourcePatientInfo form), e.g.
 * <infoList name="dm.SourceRecordTargetInfo"><info seg="PID" fields="3,5,7,8"/></infoList>.
 */
public class MdmXdsMapTagInfoList {

	private String key;
	private List<MdmXdsInfoTag> listInfoTags = new ArrayList<MdmXdsInfoTag>();

	public MdmXdsMapTagInfoList(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return "MdmXdsMapTagInfoList '" + key + "' " + listInfoTags;
	}

	void addInfoTag(MdmXdsInfoTag infoTag) {
		listInfoTags.add(infoTag);
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the live list with a raw type; its elements are always MdmXdsInfoTag.
	 */
	public List getListInfoTags() {
		return listInfoTags;
	}
}
