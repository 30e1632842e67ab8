package com.lanbelor.adapter.config;

import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * Configuration for a PDQ adapter. It holds the wait values and the parent fallback and forwarding
 * flags on top of the superclass.
 */
public class SpiritAdapterPDQ extends SpiritAdapter {
	/**
	 * These defaults are always replaced by the constructor arguments. The values are not range
	 * checked, so zero or negative waits are stored unchanged.
	 */
	private int pdqWait = 1000;
	private int pdqParentWait = 1000;
	private boolean parentOnError = false;
	private boolean timoutOnlyForConnect = false;
	private boolean useTimeoutsOnlyForConnectQ = false;
	private boolean forwardIfCountryExists = true;

	public SpiritAdapterPDQ(String adapterName, String sndAppName, String sndFacility, SpiritHL7ConnectionCfg pdqQueryCfg,
			SpiritHL7ConnectionCfg parendPDQCfg, boolean useAdapterSndInfo, boolean parentOnError, int pdqWait,
			int pdqParentWait, boolean useTimeoutsOnlyForConnectQ, boolean forwardIfCountryExists) throws Exception {
		// Unlike the notify adapter, this passes no thread group, false for the forward queue flag
		// and always true for the last flag.
		super(adapterName, sndAppName, sndFacility, null, false, pdqQueryCfg, parendPDQCfg, null, null, null, 7,
				null, useAdapterSndInfo, true);
		this.pdqWait = pdqWait;
		this.pdqParentWait = pdqParentWait;
		this.parentOnError = parentOnError;
		// The useTimeoutsOnlyForConnectQ argument is what sets timoutOnlyForConnect, which
		// isTimoutOnlyForConnect returns.
		this.timoutOnlyForConnect = useTimeoutsOnlyForConnectQ;
		this.forwardIfCountryExists = forwardIfCountryExists;
	}

	public SpiritHL7ConnectionCfg getPdqCfg() {
		return super.getPixQueryCfg();
	}

	public SpiritHL7ConnectionCfg getParentPdqCfg() {
		return super.getPixFeedCfg();
	}

	/**
	 * @return Returns the parentOnError.
	 */
	public boolean isParentOnError() {
		return parentOnError;
	}

	/**
	 * @param parentOnError The parentOnError to set.
	 */
	public void setParentOnError(boolean parentOnError) {
		this.parentOnError = parentOnError;
	}

	/**
	 * @return Returns the pdqWait.
	 */
	public int getPdqWait() {
		return pdqWait;
	}

	/**
	 * @param pdqWait The pdqWait to set.
	 */
	public void setPdqWait(int pdqWait) {
		this.pdqWait = pdqWait;
	}

	/**
	 * @return Returns the pdqParentWait.
	 */
	public int getPdqParentWait() {
		return pdqParentWait;
	}

	/**
	 * @param pdqParentWait The pdqParentWait to set.
	 */
	public void setPdqParentWait(int pdqParentWait) {
		this.pdqParentWait = pdqParentWait;
	}

	/**
	 * @return Returns the timoutOnlyForConnect.
	 */
	public boolean isTimoutOnlyForConnect() {
		return timoutOnlyForConnect;
	}

	/**
	 * @param timoutOnlyForConnect The timoutOnlyForConnect to set.
	 */
	public void setTimoutOnlyForConnect(boolean timoutOnlyForConnect) {
		this.timoutOnlyForConnect = timoutOnlyForConnect;
	}

	/**
	 * @return the forwardIfCountryExists
	 */
	public boolean isForwardIfCountryExists() {
		return forwardIfCountryExists;
	}

	/**
	 * @param forwardIfCountryExists the forwardIfCountryExists to set
	 */
	public void setForwardIfCountryExists(boolean forwardIfCountryExists) {
		this.forwardIfCountryExists = forwardIfCountryExists;
	}
}
