/*
 * Passes the shared adapter settings to SpiritAdapter with the fixed type ADAPTER_CDA and null for
 * the arguments a CDA adapter does not use, then keeps only the CDA adapter type, which the getter
 * returns.
 */
package com.lanbelor.adapter.config;

import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * Configuration for a CDA adapter (ADAPTER_CDA). The CDA adapter type selects the document the
 * message is turned into (CCD, C32, LAB, BPPC, ITK_NCC or ELGA_CDAL1) before it is submitted with
 * the XDS source config.
 */
public class SpiritCdaAdapter extends SpiritAdapter {
	private CdaAdapterTypes cdaAdapterType;

	public SpiritCdaAdapter(String adapterName, String sndAppName, String sndFacility, String threadGroup,
			boolean notifyFwQueue, SpiritHL7ConnectionCfg pixQueryCfg, SpiritHL7ConnectionCfg pixFeedCfg,
			SpiritXdsSourceConnectionCfg xdsSourceCfg, SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg,
			CdaAdapterTypes cdaAdapterType, boolean useAdapterSndInfo, boolean syncAdapter) throws Exception {
		super(adapterName, sndAppName, sndFacility, threadGroup, notifyFwQueue, pixQueryCfg, pixFeedCfg, null,
				xdsSourceCfg, xdsConsumerCfg, ADAPTER_CDA, null, useAdapterSndInfo, syncAdapter);
		// Checked after super has run, so a missing CDA type fails construction with the adapter
		// name in the message.
		if (cdaAdapterType == null)
			throw new Exception("SpiritCdaAdapter " + adapterName + " cdaAdapterType == null");
		this.cdaAdapterType = cdaAdapterType;
	}

	public CdaAdapterTypes getCdaAdapterType() {
		return cdaAdapterType;
	}
}
