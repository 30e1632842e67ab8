/*
 * Base configuration for message adapters. It stores identity strings (name, sending application
 * and facility, thread group), up to five connection settings (PIX query, PIX feed, XDS feed, XDS
 * source, XDS consumer), an integer type from the ADAPTER_* codes, and flags for child forwarding
 * and sender handling. Both constructors delegate to init. The long one passes every option; the
 * short one fixes no children, both child flags false and namespace mapping true. init passes the
 * name strings through CfgMapper.rplc, splits an optional three-part parent-domain string and
 * rejects a forward adapter without a PIX feed connection. Subclasses reuse the generic connection
 * slots under their own getter names.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.cfgmapper.CfgMapper;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

public class SpiritAdapter {
    /**
     * Integer type codes stored in adapterType; adapterTypeToString has a label only for codes 0
     * to 9.
     */
    public static final int ADAPTER_FORWARD = 0;
	public static final int ADAPTER_MDM = 1;
	public static final int ADAPTER_ADT = 2;
	public static final int ADAPTER_QUERY = 3;
	public static final int ADAPTER_NOTIFY = 4;
	public static final int ADAPTER_NOTIFY_DISPATCHER = 5;
	public static final int ADAPTER_LG_UPD = 6;
	
	public static final int ADAPTER_PDQ = 7;
	
	public static final int ADAPTER_RESEND = 8;
	
	public static final int ADAPTER_LAB_RESULT_TRACKER_XD_LAB = 9;
	
	public static final int ADAPTER_FEED_QUERY_CONTROL_ADAPTER = 10;
	
	public static final int ADAPTER_CDA = 11;
	

	private String adapterName;
	private String SndAppName;
	private String SndFacility;
	private String ThreadGroup;
	private String parentDomainID;
	private String parentDomainType;
	private String parentIDType;
    private String adapterTypeStr;
	
	/**
	 * Child forward names come in through the constructor; the matching SpiritHl7Forward objects
	 * in childHl7fFw are only set through setChildHl7fFw.
	 */
	private String[] childHl7FwNames = null;
	private SpiritHl7Forward[] childHl7fFw = null;
	private boolean useAdapterSndInfo = false;

	private boolean NotifyFwQueue = false;
	private boolean useChildsForA28OnA40 = false;
	private boolean addChildBeforeOrgMsg = false;
	private boolean useNameSpaceMapping = false;
	private boolean syncAdapter = false;
	
	/**
	 * Never set by a constructor; stays null unless setDummyTokenCfg is called.
	 */
	private MXUADummyTokenCfg dummyTokenCfg = null ;
	
	private int adapterType = ADAPTER_FORWARD;

	private SpiritHL7ConnectionCfg PixQueryCfg;
	private SpiritHL7ConnectionCfg PixFeedCfg;

	private SpiritHL7ConnectionCfg XdsFeedCfg;
	private SpiritXdsSourceConnectionCfg XdsSourceCfg;
	private SpiritXdsConsumerRegistryConnectionCfg XdsConsumerCfg;
	
	/**
	 * No constructor touches this flag, so it is true unless setFeedXdsID(false) is called.
	 */
	private boolean feedXdsID = true;


	public SpiritAdapter(String adapterName, String sndAppName,
			String sndFacility, String threadGroup, boolean notifyFwQueue,
			SpiritHL7ConnectionCfg pixQueryCfg, SpiritHL7ConnectionCfg pixFeedCfg,
			SpiritHL7ConnectionCfg xdsFeedCfg,
			SpiritXdsSourceConnectionCfg xdsSourceCfg,
			SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg,
			int adapterType, String addtionalDomainSrc, String[] childAdapters, boolean UseChildsForA28OnA40,
			boolean addChildBeforeOrgMsg,boolean useAdapterSndInfo,boolean useNameSpaceMapping,boolean syncAdapter) throws Exception {
		init(adapterName, sndAppName, sndFacility, threadGroup, notifyFwQueue,
				pixQueryCfg, pixFeedCfg, xdsFeedCfg, xdsSourceCfg,
				xdsConsumerCfg, adapterType,addtionalDomainSrc,childAdapters,UseChildsForA28OnA40,addChildBeforeOrgMsg,useAdapterSndInfo,useNameSpaceMapping,syncAdapter);
	}

	/**
	 * Unlike the long constructor, this one does not let the caller choose namespace mapping: it
	 * is always true, with no child adapters and both child flags false.
	 */
	public SpiritAdapter(String adapterName, String sndAppName,
			String sndFacility, String threadGroup, boolean notifyFwQueue,
			SpiritHL7ConnectionCfg pixQueryCfg, SpiritHL7ConnectionCfg pixFeedCfg,
			SpiritHL7ConnectionCfg xdsFeedCfg,
			SpiritXdsSourceConnectionCfg xdsSourceCfg,
			SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg,
			int adapterType, String addtionalDomainSrc,
			boolean useAdapterSndInfo,boolean syncAdapter) throws Exception {
		init(adapterName, sndAppName, sndFacility, threadGroup, notifyFwQueue,
				pixQueryCfg, pixFeedCfg, xdsFeedCfg, xdsSourceCfg,
				xdsConsumerCfg, adapterType,addtionalDomainSrc,null,false,false,useAdapterSndInfo,true,syncAdapter);
	}

	/**
	 * Shared by both constructors, so every field set here gets the same treatment whichever
	 * constructor is used.
	 */
	private void init(String adapterName, String sndAppName,
			String sndFacility, String threadGroup, boolean notifyFwQueue,
			SpiritHL7ConnectionCfg pixQueryCfg, SpiritHL7ConnectionCfg pixFeedCfg,
			SpiritHL7ConnectionCfg xdsFeedCfg,
			SpiritXdsSourceConnectionCfg xdsSourceCfg,
			SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg,
			int adapterType, String addtionalDomainSrc, String[] childHl7FwNames, boolean UseChildsForA28OnA40,
			boolean addChildBeforeOrgMsg,boolean useAdapterSndInfo,boolean useNameSpaceMapping,boolean syncAdapter) throws Exception {
		
		
		this.syncAdapter = syncAdapter;
		
		this.useNameSpaceMapping = useNameSpaceMapping;
		// Only values that pass through init get CfgMapper.rplc; the setters below store their
		// arguments unchanged.
		this.adapterName = CfgMapper.rplc(adapterName);
		this.SndAppName = CfgMapper.rplc(sndAppName);
		this.SndFacility = CfgMapper.rplc(sndFacility);
		this.ThreadGroup = CfgMapper.rplc(threadGroup);
		this.NotifyFwQueue = notifyFwQueue;
		this.PixQueryCfg = pixQueryCfg;
		this.PixFeedCfg = pixFeedCfg;
		this.XdsFeedCfg = xdsFeedCfg;
		this.XdsSourceCfg = xdsSourceCfg;
		this.XdsConsumerCfg = xdsConsumerCfg;
		this.adapterType = adapterType;
        // Must follow the adapterType assignment because adapterTypeToString reads that field;
        // there is no setter for adapterType, so the cached string cannot go stale.
        this.adapterTypeStr = adapterTypeToString();
		this.childHl7FwNames = childHl7FwNames;
		this.useChildsForA28OnA40 = UseChildsForA28OnA40;
		this.addChildBeforeOrgMsg = addChildBeforeOrgMsg;
		this.useAdapterSndInfo = useAdapterSndInfo;
		// rplc runs before the blank test, so the check applies to the mapped value.
		addtionalDomainSrc = CfgMapper.rplc(addtionalDomainSrc);
		// format: parentDomainID,parentDomainType,parentIDType
		if(addtionalDomainSrc != null && addtionalDomainSrc.trim().length() > 0) {
			// For example "1.2.3,ISO,PI" gives parentDomainID "1.2.3", parentDomainType "ISO" and
			// parentIDType "PI". Parts are not trimmed and extra parts are ignored. Fewer than
			// three parts throws ArrayIndexOutOfBoundsException, and that includes "X,," because
			// split drops trailing empty strings.
			String[] sta = addtionalDomainSrc.split(",");
			parentDomainID = sta[0];
			parentDomainType = sta[1];
			parentIDType = sta[2];
		}
		else {
			parentDomainID = null;
			parentDomainType = null;
			parentIDType = null;
		}


		// The only type-specific check: every other adapter type accepts null connection settings.
		if (adapterType==ADAPTER_FORWARD && PixFeedCfg == null)
			throw new Exception("SpiritAdapter onlyForward == true but PixFeedCfg== null !!!");
	}

	/**
	 * Returns the main settings of this
	 * <code>SpiritAdapter</code>.
	 * 
	 * @return a string representation of this object.
	 */
	@Override
	public String toString() {

		// Lists identity and connection settings separated by CRLF; parent domain fields, child
		// settings and flags are not included.
		StringBuffer sb = new StringBuffer(
				"\r\n------------------------ SpiritAdapter ------------------------\r\n");

		sb.append("adapterName = " + adapterName + "\r\n");
		sb.append("SndAppName = " + SndAppName + "\r\n");
		sb.append("SndFacility = " + SndFacility + "\r\n");
		sb.append("ThreadGroup = " + ThreadGroup + "\r\n");
		sb.append("NotifyFwQueue = " + NotifyFwQueue + "\r\n");
		sb.append("PixQueryCfg = " + PixQueryCfg + "\r\n");
		sb.append("PixFeedCfg = " + PixFeedCfg + "\r\n");
		sb.append("XdsFeedCfg = " + XdsFeedCfg + "\r\n");
		sb.append("XdsCfg = " + XdsSourceCfg + "\r\n");
		sb.append("XdsConsumerCfg = " + XdsConsumerCfg + "\r\n");

		return sb.toString();
	}

	/**
	 * Writes the name at fine level and the remaining settings at finest level, so they show only
	 * when finest logging is enabled.
	 */
	public void logSettings(ArchiveLogMessage log) {

		log.addFine(" ------------------------------- SpiritAdapter adapterName = "+adapterName);

		log.addFinest(" SndAppName = " + SndAppName);
		log.addFinest(" SndFacility = " + SndFacility);
		log.addFinest(" ThreadGroup = " + ThreadGroup);
		log.addFinest(" ThreadGroup = " + ThreadGroup);
		log.addFinest(" NotifyFwQueue = " + NotifyFwQueue);
		log.addFinest(" PixQueryCfg = " + PixQueryCfg);
		log.addFinest(" PixFeedCfg = " + PixFeedCfg);
		log.addFinest(" XdsFeedCfg = " + XdsFeedCfg);
		log.addFinest(" XdsCfg = " + XdsSourceCfg);
		log.addFinest(" XdsConsumerCfg = " + XdsConsumerCfg);
	}
	
	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	public boolean isNotifyFwQueue() {
		return NotifyFwQueue;
	}

	public void setNotifyFwQueue(boolean notifyFwQueue) {
		NotifyFwQueue = notifyFwQueue;
	}

	public SpiritHL7ConnectionCfg getPixFeedCfg() {
		return PixFeedCfg;
	}

	public void setPixFeedCfg(SpiritHL7ConnectionCfg pixFeedCfg) {
		PixFeedCfg = pixFeedCfg;
	}

	/**
	 * @return Returns the pixQueryCfg.
	 */
	public SpiritHL7ConnectionCfg getPixQueryCfg() {
		// Subclasses read this slot under their own names, for example as the PDQ connection in
		// SpiritAdapterLGUpd.
		return PixQueryCfg;
	}

	/**
	 * @param pixQueryCfg
	 *            The pixQueryCfg to set.
	 */
	public void setPixQueryCfg(SpiritHL7ConnectionCfg pixQueryCfg) {
		PixQueryCfg = pixQueryCfg;
	}

	public String getSndAppName() {
		return SndAppName;
	}

	public void setSndAppName(String sndAppName) {
		SndAppName = sndAppName;
	}

	public String getSndFacility() {
		return SndFacility;
	}

	public void setSndFacility(String sndFacility) {
		SndFacility = sndFacility;
	}

	public String getThreadGroup() {
		return ThreadGroup;
	}

	public void setThreadGroup(String threadGroup) {
		ThreadGroup = threadGroup;
	}

	/**
	 * @return Returns the xdsCfg.
	 */
	public SpiritXdsSourceConnectionCfg getXdsSourceCfg() {
		return XdsSourceCfg;
	}

	/**
	 * @param xdsCfg
	 *            The xdsCfg to set.
	 */
	public void setXdsSourceCfg(SpiritXdsSourceConnectionCfg xdsCfg) {
		XdsSourceCfg = xdsCfg;
	}

	public SpiritXdsConsumerRegistryConnectionCfg getXdsConsumerCfg() {
		return XdsConsumerCfg;
	}

	public void setXdsConsumerCfg(SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg) {
		XdsConsumerCfg = xdsConsumerCfg;
	}
	
	public SpiritHL7ConnectionCfg getXdsFeedCfg() {
		return XdsFeedCfg;
	}

	public void setXdsFeedCfg(SpiritHL7ConnectionCfg xdsFeedCfg) {
		XdsFeedCfg = xdsFeedCfg;
	}

	/**
	 * Read-only after construction, which keeps adapterTypeStr consistent with it.
	 */
	public int getAdapterType() {
		return adapterType;
	}

	public String getParentDomainID() {
		return parentDomainID;
	}

	public void setParentDomainID(String parentDomainID) {
		this.parentDomainID = parentDomainID;
	}

	public String getParentDomainType() {
		return parentDomainType;
	}

	public void setParentDomainType(String parentDomainType) {
		this.parentDomainType = parentDomainType;
	}

	public String getParentIDType() {
		return parentIDType;
	}

	/**
	 * Names only; the resolved forward objects are in childHl7fFw.
	 */
	public String[] getChildHl7FwNames() {
		return childHl7FwNames;
	}

	public void setChildHl7FwNames(String[] childHl7FwName) {
		this.childHl7FwNames = childHl7FwName;
	}

	public SpiritHl7Forward[] getChildHl7fFw() {
		return childHl7fFw;
	}

	public void setChildHl7fFw(SpiritHl7Forward[] jmsJob) {
		this.childHl7fFw = jmsJob;
	}

	public boolean isUseChildsForA28OnA40() {
		return useChildsForA28OnA40;
	}

	public void setUseChildsForA28OnA40(boolean useChildsForA28OnA40) {
		this.useChildsForA28OnA40 = useChildsForA28OnA40;
	}

	/**
	 * Reads and writes the addChildBeforeOrgMsg field.
	 */
	public boolean isAddChildBevoreOrgMsg() {
		return addChildBeforeOrgMsg;
	}

	public void setAddChildBevoreOrgMsg(boolean addChildBevoreOrgMsg) {
		this.addChildBeforeOrgMsg = addChildBevoreOrgMsg;
	}

	public boolean isUseAdapterSndInfo() {
		return useAdapterSndInfo;
	}

	public void setUseAdapterSndInfo(boolean useAdapterSndInfo) {
		this.useAdapterSndInfo = useAdapterSndInfo;
	}
	
	public boolean isUseNameSpaceMapping() {
		return useNameSpaceMapping;
	}

	public void setUseNameSpaceMapping(boolean useNameSpaceMapping) {
		this.useNameSpaceMapping = useNameSpaceMapping;
	}

	public boolean isSyncAdapter() {
		return syncAdapter;
	}

	public void setSyncAdapter(boolean syncAdapter) {
		this.syncAdapter = syncAdapter;
	}

	/**
	 * Compares the code against each constant in turn. Codes 10
	 * (ADAPTER_FEED_QUERY_CONTROL_ADAPTER), 11 (ADAPTER_CDA) and any value outside 0 to 9 fall
	 * through to "unknowen".
	 */
	private String adapterTypeToString() {
		if(adapterType == ADAPTER_FORWARD) return "ADAPTER_FORWARD";
		if(adapterType == ADAPTER_MDM) return "ADAPTER_MDM";
		if(adapterType == ADAPTER_ADT) return "ADAPTER_ADT";
		if(adapterType == ADAPTER_QUERY) return "ADAPTER_QUERY";
		if(adapterType == ADAPTER_NOTIFY) return "ADAPTER_NOTIFY";
		if(adapterType == ADAPTER_NOTIFY_DISPATCHER) return "ADAPTER_NOTIFY_DISPATCHER";
		if(adapterType == ADAPTER_LG_UPD) return "ADAPTER_LG_UPD";
		if(adapterType == ADAPTER_PDQ) return "ADAPTER_PDQ";
		if(adapterType == ADAPTER_RESEND) return "ADAPTER_RESEND";
		if(adapterType == ADAPTER_LAB_RESULT_TRACKER_XD_LAB) return "ADAPTER_LAB_RESULT_TRACKER_XD_LAB";
		return "unknowen";
		
	}

	/**
	 * Computed once in init from adapterType.
	 */
	public String getAdapterTypeStr() {
		return adapterTypeStr;
	}

	public MXUADummyTokenCfg getDummyTokenCfg() {
		return dummyTokenCfg;
	}

	public void setDummyTokenCfg(MXUADummyTokenCfg dummyTokenCfg) {
		this.dummyTokenCfg = dummyTokenCfg;
	}

	public boolean isFeedXdsID() {
		return feedXdsID;
	}

	public void setFeedXdsID(boolean feedXdsID) {
		this.feedXdsID = feedXdsID;
	}
}
