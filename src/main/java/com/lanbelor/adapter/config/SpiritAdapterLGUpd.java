/*
 * Settings for the ADAPTER_LG_UPD type. The PDQ connection goes into the base PIX query slot, the
 * feed connection into the PIX feed slot and the update-notify feed into the XDS feed slot, and
 * each has its own getter. Child adapter names and the add-before-original flag go to the base,
 * while useChildsForA28OnA40 and namespace mapping are fixed false. The class also keeps a flag
 * for taking group ids from PDQ and a string that picks which message goes to the children.
 */
package com.lanbelor.adapter.config;

import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

public class SpiritAdapterLGUpd extends SpiritAdapter {
	private boolean groupIdsFromPDQ= false;
	/**
	 * Candidate values for useChildsImp; the constructor stores whatever string it is given, so a
	 * value outside these three, or null, is kept as is.
	 */
	public static String useChildsImpl_FEED = "FEED_MSG";
	public static String useChildsImpl_ORG = "ORG_MSG";
	public static String useChildsImpl_FEED_ORG= "FEED_MSG+ORG_MSG";
	private String useChildsImp= useChildsImpl_FEED;

	public SpiritAdapterLGUpd(String adapterName, String sndApp, String sndFac
			, boolean useAdapterSndInfo,boolean notifyFwQueue,String threadGroup
			, SpiritHL7ConnectionCfg pdqCfg
			, SpiritHL7ConnectionCfg feedCfg
			, SpiritHL7ConnectionCfg updNotifyFeedCfg
			, boolean addChildBeforeOrgMsg
			, String[] childAdapters,boolean groupIdsFromPDQLG,String UseChildsImp,boolean syncAdapter) throws Exception {
		// Uses the long base constructor, which is needed to pass child adapters and
		// addChildBeforeOrgMsg; the short one would force both off.
		super(adapterName, sndApp, sndFac, threadGroup, notifyFwQueue, pdqCfg, feedCfg,
				updNotifyFeedCfg, null, null,SpiritAdapter.ADAPTER_LG_UPD,null
				,childAdapters,false,addChildBeforeOrgMsg,useAdapterSndInfo,false,syncAdapter);
		
		groupIdsFromPDQ = groupIdsFromPDQLG;
		useChildsImp = UseChildsImp;
	}

	/**
	 * @return Returns the lgUpdPDQCfg.
	 */
	public SpiritHL7ConnectionCfg getPdqCfg() {
		return super.getPixQueryCfg();
	}
	/**
	 * @return Returns the pixFeedCfg.
	 */
	@Override
	public SpiritHL7ConnectionCfg getPixFeedCfg() {
		// gespeichert im Hl7Feed
		return super.getPixFeedCfg();
	}

	/**
	 * @return Returns the updNotifyFeedCfg.
	 */
	public SpiritHL7ConnectionCfg getUpdNotifyFeedCfg() {
		// liegt in xdsFeedCfg
		return super.getXdsFeedCfg();
	}

	public boolean isGroupIdsFromPDQ() {
		return groupIdsFromPDQ;
	}

	public void setGroupIdsFromPDQ(boolean groupIdsFromPDQ) {
		this.groupIdsFromPDQ = groupIdsFromPDQ;
	}

	public String getUseChildsImp() {
		return useChildsImp;
	}

	public void setUseChildsImp(String useChildsImp) {
		this.useChildsImp = useChildsImp;
	}

}
