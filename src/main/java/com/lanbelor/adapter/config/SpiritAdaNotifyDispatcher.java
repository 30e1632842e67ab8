/*
 * Holds the settings of a notify-dispatcher adapter. The constructor passes name, sender
 * application and facility, the PIX query connection and the sync flag to SpiritAdapter with type
 * ADAPTER_NOTIFY_DISPATCHER and no feed or XDS connections. It then keeps the child forward-domain
 * names, a send-back policy string and a set of message types parsed from a comma list. The
 * resolved child forward-domain objects stay null until setChildsHl7FwDomains is called, because
 * the constructor only stores their names.
 */
package com.lanbelor.adapter.config;

import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.HashMap;

import org.apache.log4j.Category;

public class SpiritAdaNotifyDispatcher extends SpiritAdapter {
	private String[] childHl7FwDomainNames = null;
	private SpiritHl7ForwardDomain[] childsHl7FwDomains = null;
	/**
	 * The two policy values that doNotSendBackToSenderImpl can be compared against; the field
	 * starts at SEND_TO_ALL.
	 */
	public static final String doNotSendBackToSenderImpl_SEND_TO_ALL = "SEND_TO_ALL";
	public static final String doNotSendBackToSenderImpl_NOT_IF_SINGLE_PI_DOM_EQUALS_RECEIVER_DOM = "NOT_IF_MSG_PI_DOM_EQUALS_RECEIVER_DOM";
	private String doNotSendBackToSenderImpl = doNotSendBackToSenderImpl_SEND_TO_ALL;
	/**
	 * Used as a set: keys are message types and every value put by the constructor is null, so
	 * callers test with containsKey.
	 */
	private HashMap usePreviousPixQResultForMsgType = new HashMap();

	private static Category sysLog = Category
			.getInstance("spirit.cfg.ADACFG");
	
	private boolean hasAutoDispatchToChilds = false;

	public SpiritAdaNotifyDispatcher(String adapterName,
			String[] childHl7FwDomainNames, SpiritHL7ConnectionCfg pixQueryCfg,
			String doNotSendBackToSenderImpl, String sndApp, String sndFac,boolean syncAdapter,
		String  usePreviousPixQResultForMsgType) throws Exception {
		super(adapterName, sndApp, sndFac, null, false, pixQueryCfg, null,
				null, null, null, SpiritAdapter.ADAPTER_NOTIFY_DISPATCHER,null,false,syncAdapter);

		this.childHl7FwDomainNames = childHl7FwDomainNames;
		// Overwrites the SEND_TO_ALL default with the argument as given, so a null argument leaves
		// the policy null.
		this.doNotSendBackToSenderImpl = doNotSendBackToSenderImpl;
		
		if (usePreviousPixQResultForMsgType != null) {

			// Splits on commas without trimming, so "ADT^A08,ORM" gives keys "ADT^A08" and "ORM",
			// while "A, B" gives "A" and " B"; duplicates collapse into one key.
			String[] sa = usePreviousPixQResultForMsgType.split(",");
			for (int i=0;i<sa.length;i++) {
				this.usePreviousPixQResultForMsgType.put(sa[i], null);
			}
		}

		// Only logs the child domain names; nothing here looks them up or checks that they exist.
		if (childHl7FwDomainNames != null && childHl7FwDomainNames.length != 0) {
			sysLog.info("SpiritAdapterDispatch " + childHl7FwDomainNames.length
					+ " SpiritHl7ForwardDomains found !!!");
			for (int i = 0; i < childHl7FwDomainNames.length; i++) {
				sysLog.info("Name " + childHl7FwDomainNames[i]);
			}
		} else
			sysLog
					.info("SpiritAdapterDispatch SpiritHl7ForwardDomain NULL or empty !! no child forward !!!");
	}


	public SpiritHL7ConnectionCfg getPixQCfg() {
		return super.getPixQueryCfg();
	}

	/**
	 * Reads the base PIX feed slot, which this class's constructor fills with null, so it returns
	 * null unless setPixFeedCfg is called.
	 */
	public SpiritHL7ConnectionCfg getPdqCfg() {
		return super.getPixFeedCfg();
	}

	public String[] getChildHl7FwDomainNames() {
		return childHl7FwDomainNames;
	}

	public void setChildHl7FwDomainNames(String[] childHl7FwDomainNames) {
		this.childHl7FwDomainNames = childHl7FwDomainNames;
	}

	public SpiritHl7ForwardDomain[] getChildsHl7FwDomains() {
		return childsHl7FwDomains;
	}

	public void setChildsHl7FwDomains(SpiritHl7ForwardDomain[] childsHl7FwDomains) {
		this.childsHl7FwDomains = childsHl7FwDomains;
	}

	public String getDoNotSendBackToSenderImpl() {
		return doNotSendBackToSenderImpl;
	}

	public void setDoNotSendBackToSenderImpl(String doNotSendBackToSenderImpl) {
		this.doNotSendBackToSenderImpl = doNotSendBackToSenderImpl;
	}


	public HashMap getUsePreviousPixQResultForMsgType() {
		return usePreviousPixQResultForMsgType;
	}


	public void setUsePreviousPixQResultForMsgType(
			HashMap usePreviousPixQResultForMsgType) {
		this.usePreviousPixQResultForMsgType = usePreviousPixQResultForMsgType;
	}
	
	public void setHasAutoDispatchToChilds(boolean hasAutoDispatchToChilds) {
		this.hasAutoDispatchToChilds = hasAutoDispatchToChilds;
	}

	public boolean isHasAutoDispatchToChilds() {
		return hasAutoDispatchToChilds;
	}
}
