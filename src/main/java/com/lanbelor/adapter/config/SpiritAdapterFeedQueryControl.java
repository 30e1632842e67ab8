/*
 * Settings for the feed/query control adapter type. The PIX query and PIX feed connections go to
 * the base in their own slots, and the PDQ connection goes into the base XDS feed slot, which
 * getPdqCfg reads back. The class adds return domains and an allowed feed domain, both stored as
 * raw strings and not parsed here. It also adds a flag for local patient search that defaults to
 * true, but the constructor always overwrites it.
 */
package com.lanbelor.adapter.config;

import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

public class SpiritAdapterFeedQueryControl extends SpiritAdapter {
	private String returnDomains = null;
	private String allowedFeedDomain = null;
	private boolean useReturnDomainForLocalPatSearch = true;

	public SpiritAdapterFeedQueryControl(String adapterName, String sndAppName,
			String sndFacility, String threadGr, boolean notifyFq,
			SpiritHL7ConnectionCfg pixFeedCfg, SpiritHL7ConnectionCfg pixQCfg,
			SpiritHL7ConnectionCfg pDQCfg, boolean useAdapterSndInfo,String returnDomains,String allowedFeedDomain,boolean useReturnDomainForLocalPatSearch,boolean isSyncAdapter) throws Exception {
		// This constructor takes pixFeedCfg before pixQCfg, while the base expects the query
		// connection first, so the two are swapped here to land in the right slots; pDQCfg takes
		// the XDS feed position.
		super(adapterName, sndAppName, sndFacility, threadGr, notifyFq, pixQCfg, pixFeedCfg,
				pDQCfg, null, null, SpiritAdapter.ADAPTER_FEED_QUERY_CONTROL_ADAPTER,null,
				useAdapterSndInfo,isSyncAdapter);
		
		this.returnDomains = returnDomains;
		this.allowedFeedDomain = allowedFeedDomain;
		this.useReturnDomainForLocalPatSearch = useReturnDomainForLocalPatSearch;
		
	}

	/**
	 * @return Returns the pdqCfg.
	 */
	public SpiritHL7ConnectionCfg getPdqCfg() {
		// liegt in xdsFeedCfg
		return super.getXdsFeedCfg();
	}
	
	public String getReturnDomains() {
		return returnDomains;
	}

	public void setReturnDomains(String returnDomains) {
		this.returnDomains = returnDomains;
	}

	public String getAllowedFeedDomain() {
		return allowedFeedDomain;
	}

	public void setAllowedFeedDomain(String allowedFeedDomain) {
		this.allowedFeedDomain = allowedFeedDomain;
	}

	public boolean isUseReturnDomainForLocalPatSearch() {
		return useReturnDomainForLocalPatSearch;
	}

	public void setUseReturnDomainForLocalPatSearch(
			boolean useReturnDomainForLocalPatSearch) {
		this.useReturnDomainForLocalPatSearch = useReturnDomainForLocalPatSearch;
	}

	
}
