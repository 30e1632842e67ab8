/*
 * Holds the configuration for an adapter that sends notifications. The constructor hands the
 * connection configs and flags to the SpiritAdapter base, along with a fixed 4 and several nulls.
 * It keeps the PDQ domain, the ID-adding flags and the child forward domain names locally, and
 * logs how many child names were given. getPdqDst and getParentDst return the base's PIX query and
 * feed configs under PDQ and parent names.
 */
package com.lanbelor.adapter.config;

import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import org.apache.log4j.Category;

public class SpiritAdapterNotify extends SpiritAdapter {
	private String domainForPdq = null;

	private String extraIDsType = null;
	private boolean addLGId = false;
	private boolean addExtraIds = false;

	/**
	 * The constructor always overwrites this default with its argument.
	 */
	private boolean groupIdsFromPDQ = true;

	private String[] childHl7FwDomainNames = null;
	/**
	 * Stays null until setChildsHl7FwDomains is called, because the constructor fills only the
	 * names array. Nothing keeps these objects in step with childHl7FwDomainNames.
	 */
	private SpiritHl7ForwardDomain[] childsHl7FwDomains = null;

	private static Category sysLog = Category.getInstance("spirit.cfg.ADACFG");

	/**
	 * @return Returns the extraIDsType.
	 */
	public String getExtraIDsType() {
		return extraIDsType;
	}

	/**
	 * @param extraIDsType The extraIDsType to set.
	 */
	public void setExtraIDsType(String extraIDsType) {
		this.extraIDsType = extraIDsType;
	}

	/**
	 * @return Returns the addLGId.
	 */
	public boolean isAddLGId() {
		return addLGId;
	}

	/**
	 * @param addLGId The addLGId to set.
	 */
	public void setAddLGId(boolean addLGId) {
		this.addLGId = addLGId;
	}

	/**
	 * @return Returns the addExtraIds.
	 */
	public boolean isAddExtraIds() {
		return addExtraIds;
	}

	/**
	 * @param addExtraIds The addExtraIds to set.
	 */
	public void setAddExtraIds(boolean addExtraIds) {
		this.addExtraIds = addExtraIds;
	}

	public void setDomainForPdq(String domainForPdq) {
		this.domainForPdq = domainForPdq;
	}

	public SpiritAdapterNotify(String adapterName, String sndAppName, String sndFacility, String threadGroup,
			boolean notifyFwQueue, SpiritHL7ConnectionCfg pdqQueryCfg, SpiritHL7ConnectionCfg parendFeedCfg,
			String domainForPdq, boolean addLGId, boolean addExtraIds, String extraIDsType, boolean groupIdsFromPDQ,
			String[] childHl7FwDomainNames, boolean useAdapterSndInfo, boolean syncAdapter) throws Exception {
		// pdqQueryCfg and parendFeedCfg go into the base's PIX query and feed positions, and
		// getPdqDst and getParentDst read them back from there.
		super(adapterName, sndAppName, sndFacility, threadGroup, notifyFwQueue, pdqQueryCfg, parendFeedCfg, null, null,
				null, 4,
				null, useAdapterSndInfo, syncAdapter);
		this.domainForPdq = domainForPdq;
		this.addLGId = addLGId;
		this.addExtraIds = addExtraIds;
		this.extraIDsType = extraIDsType;
		this.groupIdsFromPDQ = groupIdsFromPDQ;
		this.childHl7FwDomainNames = childHl7FwDomainNames;
		// A null array and a zero-length array both take the "no child forward" log branch. The
		// array reference is stored as given, so later changes by the caller show through here.
		if (this.childHl7FwDomainNames != null && this.childHl7FwDomainNames.length != 0) {
			sysLog.info("SpiritHl7AdapterNotify " + this.childHl7FwDomainNames.length
					+ " SpiritHl7ForwardDomains found !!!");
			for (int i = 0; i < this.childHl7FwDomainNames.length; i++) {
				sysLog.info("Name " + this.childHl7FwDomainNames[i]);
			}
		} else {
			sysLog.info("SpiritAdapterNotify SpiritHl7ForwardDomain NULL or empty !! no child forward !!!");
		}
	}

	public String getDomainForPdq() {
		return this.domainForPdq;
	}

	public SpiritHL7ConnectionCfg getPdqDst() {
		// The PDQ destination is the base's PIX query config.
		return this.getPixQueryCfg();
	}

	public SpiritHL7ConnectionCfg getParentDst() {
		return this.getPixFeedCfg();
	}

	/**
	 * @return Returns the groupIdsFromPDQ.
	 */
	public boolean isGroupIdsFromPDQ() {
		return groupIdsFromPDQ;
	}

	/**
	 * @param groupIdsFromPDQ The groupIdsFromPDQ to set.
	 */
	public void setGroupIdsFromPDQ(boolean groupIdsFromPDQ) {
		this.groupIdsFromPDQ = groupIdsFromPDQ;
	}

	public String[] getChildHl7FwDomainNames() {
		return childHl7FwDomainNames;
	}

	public void setChildHl7FwDomainNames(String[] childHl7FwDomainNames) {
		// Replaces only the names. It neither relogs them nor changes childsHl7FwDomains.
		this.childHl7FwDomainNames = childHl7FwDomainNames;
	}

	public SpiritHl7ForwardDomain[] getChildsHl7FwDomains() {
		return childsHl7FwDomains;
	}

	public void setChildsHl7FwDomains(SpiritHl7ForwardDomain[] childsHl7FwDomains) {
		this.childsHl7FwDomains = childsHl7FwDomains;
	}
}
