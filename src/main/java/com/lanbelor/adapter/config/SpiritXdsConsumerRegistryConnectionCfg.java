package com.lanbelor.adapter.config;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;

/**
 * 
 * Class to provide all configuration values for one SPIRIT configured XDS-Consumer
 * connection to an XDS registry.
 * 
 *
 */
public class SpiritXdsConsumerRegistryConnectionCfg extends SpiritXdsConsumerConnectionCfgBase
{
	/**
	 * Device that holds all configuration paramters for
	 * the registry that is the target of this connection
	 */
	private XdsRegistry _xdsRegistry;
	/**
	 * true marks a per-domain config created by _addRegConnCfgsToMap; such configs skip building
	 * their own domain map.
	 */
	private boolean selfXca = false;	
	
	public SpiritXdsConsumerRegistryConnectionCfg(String name, XdsConsumer consumer, XdsRegistry registry, boolean isXdsb, boolean isSecure, boolean selfXca) throws Exception
	{
		super (name, consumer, isXdsb, isSecure);
		this._xdsRegistry = registry;
		this.selfXca = selfXca;
    	
    	if (_xdsRegistry == null)
    		throw new Exception("xdsRegistryDevice==null"+this);
    	
    	// The map entry built here is a separate config for the same registry, created with
    	// selfXca true so this step does not repeat.
    	if (!selfXca)
    	   super._createXdsDomRegConnCfgMap(registry);
	}

	public XdsRegistry getXdsRegistryDevice()
	{
		return _xdsRegistry;
	}

	public boolean isSelfXca() {
		return selfXca;
	}
	
	
}
