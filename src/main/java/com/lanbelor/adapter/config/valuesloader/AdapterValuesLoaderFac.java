/*
 * Builds name-keyed maps of connection configurations from the XDS, XCA and HL7 device managers,
 * which the value loaders list as choices. If caching is requested and the last rebuild was under
 * ten seconds ago, each public getter returns its cached map. Otherwise it rebuilds the map by
 * walking the devices and the devices they reference by name. The three caches and their
 * timestamps are static and shared by every caller, and only calls that request caching refresh
 * them.
 */
package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.adapter.config.SpiritXdsConsumerConnectionCfgBase;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsConsumerXcaInitGatewayConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsSourceConnectionCfg;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.configuration.xca.dataobjects.XcaInitiatingGateway;
import com.lanbelor.configuration.xca.manager.XcaInitiatingGatewayManager;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.manager.XdsConsumerManager;
import com.lanbelor.configuration.xds.manager.XdsRegistryManager;
import com.lanbelor.configuration.xds.manager.XdsRepositoryManager;
import com.lanbelor.configuration.xds.manager.XdsSourceManager;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AdapterValuesLoaderFac
{
	/**
	 * Cache lifetime in milliseconds: 10 * 1000 = 10 seconds, used by all three caches.
	 */
	private static int cacheTime=10*1000;
	/**
	 * Time of the last cached consumer rebuild; starting at 0 makes the first cached call rebuild,
	 * since now minus 0 is far above 10000.
	 */
	private static long lastXdsConnSearch=0;
	/**
	 * Time of the last cached source rebuild, with the same 0 start as the consumer timestamp.
	 */
	private static long lastXdsASrcSearch=0;
	/**
	 * Cached source connections, replaced only by getMapXdsSourceConnections(true).
	 */
	private static HashMap mapXdsSourceConnectionCfg=new HashMap();
	/**
	 * A LinkedHashMap, so cached consumer entries keep the order in which they were built.
	 */
	private static Map mapXdsConsumerConnectionCfg=new LinkedHashMap();
	private static HashMap mapHl7ConnCfg=new HashMap();
	/**
	 * Time of the last cached HL7 rebuild; 0 forces a rebuild on the first cached call.
	 */
	private static long lastHl7ConnSearch=0;
	private static final Logger sysLog=Logger.getLogger(AdapterValuesLoaderFac.class);

	/**
	 * Returns source -> repository -> registry connections, keyed by the three device names joined
	 * with " -> ", e.g. "src1 -> rep1 -> reg1". A dangling repository or registry name only skips
	 * that pair with a warning. A duplicate key throws, and the cache stays untouched.
	 */
	public static HashMap getMapXdsSourceConnections(boolean useChache) throws Exception
	{
		// All checks must hold to serve the cache: a call 9999 ms after the last rebuild gets the
		// cached map, a call at 10000 ms rebuilds.
		if (useChache)
			if (mapXdsSourceConnectionCfg!=null)
				if (System.currentTimeMillis()-lastXdsASrcSearch<cacheTime) // less 10 sec.
				{
					sysLog.info("getMapXdsSourceConnections return from chache .. size >>>"+mapXdsSourceConnectionCfg.size());
					return mapXdsSourceConnectionCfg;
				}

		HashMap map=new HashMap();
		XdsSourceManager source_manager=new XdsSourceManager();
		XdsRegistryManager registry_manager=new XdsRegistryManager();
		XdsRepositoryManager repository_manager=new XdsRepositoryManager();

		XdsSource []sources=source_manager.getDevicesList();
		for (int i=0;i<sources.length;++i)
		{
			// Each preferred repository gives at most one entry, linked through that repository's
			// single preferred registry.
			String []repositories=sources[i].getXdsPreferredRepository();
			for (int x=0;x<repositories.length;++x)
			{
				XdsRepository repository=repository_manager.getDeviceForName(repositories[x]);
				if (repository==null)
				{
					System.err.println("#AY# ValuesLoaderFac.getMapXdsSourceConnections: WARNING: a XdsRepository ("+repositories[x]+") referrenced by the XdsSource is no more existing");
					continue;
				}

				XdsRegistry registry=registry_manager.getDeviceForName(repository.getXdsPreferredRegistry());
				if (registry==null)
				{
					System.err.println("#AY# ValuesLoaderFac.getMapXdsSourceConnections: WARNING: the XdsRegistry ("+repository.getXdsPreferredRegistry()+") referrenced by the XdsRepository which is referrenced by the XdsSource is no more existing");
					continue;
				}

				addXdsSourceConnectionCfg(
						sources[i].getXdsDeviceName()+
						" -> "+repository.getXdsDeviceName()+
						" -> "+registry.getXdsDeviceName(),
						sources[i],repository,registry,map);
			}
		}

		sysLog.info("getMapXdsSourceConnections return NOT from chache, new size >>>"+map.size());
		
		// Only a cached call publishes the new map and timestamp; an uncached call returns its own
		// map and leaves the cache as it was.
		if (useChache)
		{
			mapXdsSourceConnectionCfg=map;
			lastXdsASrcSearch=System.currentTimeMillis();
			return mapXdsSourceConnectionCfg;
		}
		else
			return map;
	}

	/**
	 * Returns consumer connections in build order: for each consumer, its registry entries come
	 * first, then its XCA initiating gateway entries. A referenced device that is missing is
	 * skipped with a warning, and a duplicate name throws.
	 */
	public static Map getMapXdsConsumerConnections(boolean useChache) throws Exception
	{
		if (useChache)
			if (mapXdsConsumerConnectionCfg!=null)
				if (System.currentTimeMillis()-lastXdsConnSearch<cacheTime) // less 10 sec.
				{
					sysLog.info("getMapXdsConsumerConnections return from chache .. size >>>"+mapXdsConsumerConnectionCfg.size());
					return mapXdsConsumerConnectionCfg;
				}

		Map map=new LinkedHashMap();
		XdsConsumerManager consumer_manager=new XdsConsumerManager();
		XdsRegistryManager registry_manager=new XdsRegistryManager();
		XcaInitiatingGatewayManager gateway_manager=new XcaInitiatingGatewayManager();

		XdsConsumer []consumers=consumer_manager.getDevicesList();
		for (int i=0;i<consumers.length;++i)
		{
			String []registries=consumers[i].getXdsPreferredRegistry();
			for (int x=0;x<registries.length;++x)
			{
				XdsRegistry registry=registry_manager.getDeviceForName(registries[x]);
				if (registry==null)
				{
					System.err.println("#AY# ValuesLoaderFac.getMapXdsConsumerConnections: WARNING: a XdsRegistry ("+registries[x]+") referrenced by the XdsConsumer is no more existing");
					continue;
				}
				// Each non-empty translated URL adds its own entry, so one registry yields up to
				// four: the Xds.a plain and secure URLs, then the Xds.b WSDL plain and secure
				// URLs. For example, a registry with only a plain URL and a WSDL URL gives "c1 ->
				// r1 (Xds.a, nonSecure)" and "c1 -> r1 (Xds.b, nonSecure)".
				if (registry.getXdsRegistryURLTranslated()!=null)
					if (registry.getXdsRegistryURLTranslated().length()>0)
						_addXdsConsumerConnectionCfg(
								consumers[i].getXdsDeviceName()+
								" -> "+registry.getXdsDeviceName()+" (Xds.a, nonSecure)",
								consumers[i],registry,false,false,map);

				if (registry.getXdsRegistrySecureURLTranslated()!=null)
					if (registry.getXdsRegistrySecureURLTranslated().length()>0)
						_addXdsConsumerConnectionCfg(
								consumers[i].getXdsDeviceName()+
								" -> "+registry.getXdsDeviceName()+" (Xds.a, Secure)",
								consumers[i],registry,false,true,map);
					
				if (registry.getXdsRegistryWsdlURLTranslated()!=null)
					if (registry.getXdsRegistryWsdlURLTranslated().length()>0)
						_addXdsConsumerConnectionCfg(
								consumers[i].getXdsDeviceName()+
								" -> "+registry.getXdsDeviceName()+" (Xds.b, nonSecure)",
								consumers[i],registry,true,false,map);
			
				if (registry.getXdsRegistryWsdlSecureURLTranslated()!=null)
					if (registry.getXdsRegistryWsdlSecureURLTranslated().length()>0)		
						_addXdsConsumerConnectionCfg(
							consumers[i].getXdsDeviceName()+
							" -> "+registry.getXdsDeviceName()+" (Xds.b, Secure)",
							consumers[i],registry,true,true,map);
			}

			String []xcaGateways=consumers[i].getXdsPreferredInitiatingGateway();
			for (int x=0;x<xcaGateways.length;++x)
			{
				XcaInitiatingGateway gateway=gateway_manager.getDeviceForName(xcaGateways[x]);
				if (gateway==null)
				{
					System.err.println("#AY# ValuesLoaderFac.getMapXdsConsumerConnections: WARNING: a XcaInitiatingGateway ("+xcaGateways[x]+") referrenced by the XdsConsumer is no more existing");
					continue;
				}
				// A gateway yields up to two entries, one for the plain query URL and one for the
				// secure query URL. The isXdsb value true passed here is not used for gateways by
				// _addXdsConsumerConnectionCfg.
				if (gateway.getXcaGatewayQueryURLTranslated()!=null)
					if (gateway.getXcaGatewayQueryURLTranslated().length()>0)
						_addXdsConsumerConnectionCfg(consumers[i].getXdsDeviceName()+
								" -> "+gateway.getXdsDeviceName()+" (nonSecure)",
								consumers[i],gateway,true,false,map);

				if (gateway.getXcaGatewayQuerySecureURLTranslated()!=null)
					if (gateway.getXcaGatewayQuerySecureURLTranslated().length()>0)
						_addXdsConsumerConnectionCfg(consumers[i].getXdsDeviceName()+
								" -> "+gateway.getXdsDeviceName()+" (Secure)",
								consumers[i],gateway,true,true,map);
			}				
		}
		
		sysLog.info("getMapXdsConsumerConnections return NOT from chache, new size >>>"+map.size());
		
		if (useChache)
		{
			mapXdsConsumerConnectionCfg=map;
			lastXdsConnSearch=System.currentTimeMillis();
			return mapXdsConsumerConnectionCfg;
		}
		else
			return map;
	}

	/**
	 * Wraps the three devices in one config and stores it under the config's own name. An existing
	 * name throws, which aborts the whole rebuild.
	 */
	private static void addXdsSourceConnectionCfg(String name, XdsSource source,
			XdsRepository repository, XdsRegistry registry,HashMap map) throws Exception
	{
		SpiritXdsSourceConnectionCfg cfg=new SpiritXdsSourceConnectionCfg(name,source,repository,registry);
		if (map.containsKey(cfg.getName()))
			throw new Exception("ValuesLoaderFac.addXdsConnectionCfg name exists :"+cfg.getName());
		
		map.put(cfg.getName(),cfg);
	}

	/**
	 * Picks the registry or gateway config type from the runtime class of registry_OR_gateway; the
	 * callers here pass only those two types. The registry config gets isXdsb, isSecure and a
	 * fixed false, while the gateway config gets only isSecure. Duplicate names throw, as in the
	 * source variant.
	 */
	private static void _addXdsConsumerConnectionCfg(String name, XdsConsumer consumer,
			Object registry_OR_gateway, boolean isXdsb, boolean isSecure, Map map) throws Exception
	{
		SpiritXdsConsumerConnectionCfgBase cfg =null;
		if (registry_OR_gateway instanceof XdsRegistry)
		{
			cfg =new SpiritXdsConsumerRegistryConnectionCfg (name, consumer,
					(XdsRegistry)registry_OR_gateway, isXdsb, isSecure, false);
		}
		else if (registry_OR_gateway instanceof XcaInitiatingGateway)
			cfg =new SpiritXdsConsumerXcaInitGatewayConnectionCfg (name, consumer,
					(XcaInitiatingGateway)registry_OR_gateway, isSecure);
		
		if (map.containsKey(cfg.getName()))
			throw new Exception("XdsConsumerConnectionCfg name exists :"+cfg.getName());
		
		map.put(cfg.getName(),cfg);
	}

	/**
	 * Returns HL7 connection configs keyed by getConnCfgName(), one for each pairing of network
	 * connection and application name on each device. Caching works as for the XDS maps.
	 */
	public static HashMap getMapHl7Connections(boolean useChache) throws Exception
	{
		if (useChache)
			if (mapHl7ConnCfg!=null)
				if (System.currentTimeMillis()-lastHl7ConnSearch<cacheTime) // less 10 sec.
				{
					sysLog.info("ValuesLoaderFac.getMapHl7Connections: return from cache .. size >>>"+mapHl7ConnCfg.size());
					return mapHl7ConnCfg;
				}

		sysLog.info("ValuesLoaderFac.getMapHl7Connections: return not from cache >>>");
		HashMap map=new HashMap();

		HL7DeviceManager manager = new HL7DeviceManager();
		HL7Device[] devices = manager.getDeviceList();

		for (int i=0;i<devices.length;++i)
		{
			// Application names, the facility name and the connections are read from the device
			// fetched again by its DN, not from the list entry.
			HL7Device device = manager.getDeviceForDN(devices[i].getDN());
			String [] applName=device.getHL7ApplicationName();

			HL7NetworkConnection [] connections=device.getNetworkConnectionList();
			for (int x=0;x<connections.length;++x)
			{
				// Builds every pairing, so a device with 2 connections and 3 application names
				// gives 6 entries.
				for (int a=0;a<applName.length;++a)
				{
					SpiritHL7ConnectionCfg cfg=new SpiritHL7ConnectionCfg(device,connections[x],
							applName[a],device.getHL7FacilityName());
					if (map.containsKey(cfg.getConnCfgName())) 
						throw new Exception("ValuesLoaderFac.getMapHl7Connections: name ("+cfg.getConnCfgName()+") exists !!!");

					map.put(cfg.getConnCfgName(),cfg);
				}
				// A device without application names still gets one entry per connection, with
				// "NoApp" as the application name.
				if (applName.length==0)
				{
					SpiritHL7ConnectionCfg cfg=
							new SpiritHL7ConnectionCfg(device,connections[x],"NoApp",device.getHL7FacilityName());
					if (map.containsKey(cfg.getConnCfgName()))
						throw new Exception("ValuesLoaderFac.getMapHl7Connections: name ("+cfg.getConnCfgName()+") exists !!!");

					map.put(cfg.getConnCfgName(),cfg);
				}
			}
		}
		
		if (useChache)
		{
			mapHl7ConnCfg = map;
			lastHl7ConnSearch = System.currentTimeMillis();
			return mapHl7ConnCfg;
		}
		else
			return map;
	}	
}
