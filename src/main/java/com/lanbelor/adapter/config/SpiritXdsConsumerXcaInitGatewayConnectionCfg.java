package com.lanbelor.adapter.config;

import com.lanbelor.configuration.xca.dataobjects.XcaInitiatingGateway;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;

/**
 * 
 * Class to provide all configuration values for one SPIRIT configured XDS-Consumer
 * connection to an XCA initiating gateway.
 * 
 *
 */
public class SpiritXdsConsumerXcaInitGatewayConnectionCfg extends SpiritXdsConsumerConnectionCfgBase
{
	/**
	 * Device that holds all configuration paramters for
	 * the initiating gateway that is the target of this connection
	 */
	private XcaInitiatingGateway _xcaInitGateway;
	
	public SpiritXdsConsumerXcaInitGatewayConnectionCfg(String name, XdsConsumer consumer, XcaInitiatingGateway xcaInitGateway, boolean isSecure) throws Exception
	{
		// XCA always runs as Xds.b, because XCA endpoints are only built on the Xds.b path.
		super (name, consumer, true, isSecure);
		this._xcaInitGateway = xcaInitGateway;
    	
    	if (_xcaInitGateway == null)
    		throw new Exception("XcaInitiatingGatewayDevice==null"+this);
    	
    	// Runs after the null check, since it reads the gateway's preferred registries and
    	// responding gateways.
    	super._createXdsDomRegConnCfgMap(xcaInitGateway);
	}

	public XcaInitiatingGateway getXcaInitGatewayDevice()
	{
		return _xcaInitGateway;
	}
}
