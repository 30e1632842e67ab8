/*
 * Holds the configuration of one XDS consumer connection and builds the SOAP endpoint and stored
 * query that requests go through. The constructor records name, consumer and the Xds.b and secure
 * flags; the subclass constructors then call _createXdsDomRegConnCfgMap, which resolves registry
 * names through XdsRegistryManager and follows responding gateways through
 * XcaRespondingGatewayManager, filling two maps keyed by translated XDS domain id. At request time
 * the static create methods build an XdsQualifiedQuery and pick its endpoint: Xds.b goes through
 * _getWsdlParam, which chooses a registry WSDL URL or an XCA gateway URL by subclass type, request
 * kind, SOAP version and secure flag, and Xds.a goes through _getRegistryUrl.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.configuration.xca.dataobjects.XcaInitiatingGateway;
import com.lanbelor.configuration.xca.dataobjects.XcaRespondingGateway;
import com.lanbelor.configuration.xca.manager.XcaRespondingGatewayManager;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.manager.XdsRegistryManager;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.io.XcaEndpoint;
import com.lanbelor.xds.io.XdsAEndpoint;
import com.lanbelor.xds.io.XdsB11Endpoint;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * 
 * Class to provide all configuration values for one SPIRIT configured XDS-Consumer
 * connection.
 * 
 *
 */
public class SpiritXdsConsumerConnectionCfgBase
{
	/**
	 * Connection name; it is the only value that toString and logSettings print.
	 */
	private String _name;
	/**
	 * Consumer device of this connection
	 */
	private XdsConsumer _xdsConsumer;
	/**
	 * true: use xds.b, false: use xds.a
	 */
	private boolean _xdsb = false;
	/**
	 * true: use secure urls, false: use plain urls
	 */
	private boolean _secure = false;

	/**
	 * all XdsDomains (and matching registry connection cfgs) for this XdsConsumer
	 */
	private HashMap<String, SpiritXdsConsumerRegistryConnectionCfg> _xdsDomRegConnCfgMap = new HashMap<String, SpiritXdsConsumerRegistryConnectionCfg>();
	/**
	 * all XdsDomain ids for this XdsConsumer
	 */
	private HashMap<String, String> _xdsDomainsMap = new HashMap<String, String>();
	/**
	 * enables the use of an application specific external object
	 * that is allowed to be assigned to the ConnectionCfg.
	 * default is null
	 */
    private Object extObj = null;
	
	/**
	 * Shared log4j category for the whole class; query creation logs the chosen endpoint here at
	 * info level, and domain collection logs at info and debug.
	 */
	private static Category sysLog = Category.getInstance("spirit.cfg.ADACFG");

	/**
	 * Only stores the fields and checks security; both domain maps stay empty until a subclass
	 * constructor calls _createXdsDomRegConnCfgMap after this returns.
	 */
	public SpiritXdsConsumerConnectionCfgBase (String name, XdsConsumer consumer, boolean isXdsb, boolean isSecure) throws Exception
	{
		_name = name;
		_xdsConsumer = consumer;
		_xdsb = isXdsb;
		_secure = isSecure;
    		
    	// The braceless nested if binds the throw to the keystore check, so the consumer is only
    	// inspected when isSecure is true; with isSecure false any consumer, even null, passes
    	// here.
    	if (isSecure)
    		if (!this._hasXdsConsumerSecureSettings(consumer)) 
    			throw new Exception ("no SecuritySettings for this Consumer found: "+consumer.getXdsDeviceName() +" (check TB)");
	}

	
	/**
	 * Creates the configured XdsStoredQuery for retrieve requests.
	 */
    public static XdsStoredQuery createXdsStoredQueryForRetrieve(SpiritXdsConsumerConnectionCfgBase xdsConsumerConnCfg, String soapVersion, Element securityAssertion[]) throws Exception
    {
    	// Retrieve flags matter only for an XCA gateway, where they select the retrieve URL;
    	// registry and Xds.a endpoints ignore them.
    	return _createXdsStoredQuery(true, false, xdsConsumerConnCfg, soapVersion, securityAssertion);
    }
	

	/**
	 * Creates the configured XdsStoredQuery for imaging retrieve requests.
	 */
    public static XdsStoredQuery createXdsStoredQueryForRetrieveImaging(SpiritXdsConsumerConnectionCfgBase xdsConsumerConnCfg, String soapVersion, Element securityAssertion[]) throws Exception
    {
    	// Both flags true select the imaging retrieve URL of an XCA initiating gateway.
    	return _createXdsStoredQuery(true, true, xdsConsumerConnCfg, soapVersion, securityAssertion);
    }
	
    
	/**
	 * Creates the configured XdsStoredQuery for query requests.
	 */

    public static XdsStoredQuery createXdsStoredQuery(SpiritXdsConsumerConnectionCfgBase xdsConsumerConnCfg, String soapVersion, Element securityAssertion[]) throws Exception
    {
    	// Both flags false select the query URL on an XCA gateway.
    	return _createXdsStoredQuery(false, false, xdsConsumerConnCfg, soapVersion, securityAssertion);
    }
    
    
    
    /**
     * Creates the query with the consumer (or a dummy consumer when not secure)
     * and sets the Xds.b/XCA or Xds.a endpoint.
     */
    
    private static XdsStoredQuery _createXdsStoredQuery(boolean isRetrieve, boolean isRetrieveImaging, SpiritXdsConsumerConnectionCfgBase xdsConsumerConnCfg, String soapVersion, Element securityAssertion[]) throws Exception
    {
    	XdsStoredQuery q = null;
    	// Rejected before any logging or endpoint work, because every later step dereferences the
    	// cfg.
    	if (xdsConsumerConnCfg == null)
    		throw new Exception("found NULL SpiritXdsConsumerConnectionCfgBase ");
    	
       XdsQualifiedQuery query;
        
       // When secure, the configured consumer device (whose four keystore values the constructor
       // required) is handed to the query; otherwise a new XdsConsumer built from a fixed name
       // alone is used.
       if (xdsConsumerConnCfg.isSecure())
       {
            query = new XdsQualifiedQuery(xdsConsumerConnCfg.getXdsConsumerDevice());
            sysLog.info("#AY# SpiritXdsConsumerConnectionCfgBase._createXdsStoredQuery: ### Setting TLS-Certificates of XdsConsumer(from TB) to XdsStoredQuery ###");
       }
       else
       {
        	query = new XdsQualifiedQuery(new XdsConsumer("SpiritEHR-XdsConsumer_DummyForNonSecure"));
       }

       // soapVersion and securityAssertion feed only the Xds.b branch; on the Xds.a branch the
       // assertion is merely reported as null or not null in the log.
       if (xdsConsumerConnCfg.isXdsb())
       {
          query.setSoapEndpoint(_getWsdlParam(isRetrieve,isRetrieveImaging,xdsConsumerConnCfg,soapVersion,securityAssertion));
        
           sysLog.info("#AY# SpiritXdsConsumerConnectionCfgBase._createXdsStoredQuery: ### USING Xds.b ###, "+(securityAssertion == null ? "securityAssertion IS NULL" :"securityAssertion NOT NULL"));
           sysLog.info("#AY# SpiritXdsConsumerConnectionCfgBase._createXdsStoredQuery: used WsdlXdsRegUrl= " + query.getSoapEndpoint().getEndpoint());
           sysLog.info("#AY# SpiritXdsConsumerConnectionCfgBase._createXdsStoredQuery: used WsdlSOAP-Protocol= "+query.getSoapEndpoint().getProtocol());
       }
       else
       {
            // Xds.a endpoint, chosen only by the secure flag of the connection.
            query.setSoapEndpoint(_getRegistryUrl(xdsConsumerConnCfg));
            sysLog.info("#AY# SpiritXdsConsumerConnectionCfgBase._createXdsStoredQuery: ### USING Xds.a ###, "+(securityAssertion == null ? "securityAssertion IS NULL" :"securityAssertion NOT NULL"));
            sysLog.info("#AY# SpiritXdsConsumerConnectionCfgBase._createXdsStoredQuery: used XdsRegUrl= " + query.getSoapEndpoint());
        }

        return query;
    }
    
    /**
     * Same endpoint choice as query creation but always with both request flags false, so for an
     * XCA gateway this returns the query URL and never a retrieve URL.
     */
    public SoapEndpoint getEndPoint(Element securityAssertion[], String soapVersion) throws Exception
    {
        if (this.isXdsb())
        {
          return _getWsdlParam(false,false,this,soapVersion,securityAssertion);
        }
        else
        {
          return _getRegistryUrl(this);
        }     	
    }

    
    /**
     * Wraps the registry's own name in a one-element array, so the map gets exactly one entry,
     * keyed by that registry's domain, and that name is reported as the root device on conflicts.
     */
    protected void _createXdsDomRegConnCfgMap(XdsRegistry xdsRegistry) throws Exception
    {
    	String[] regs = {xdsRegistry.getXdsDeviceName()};
    	
    	_addRegConnCfgsToMap(regs,xdsRegistry.getXdsDeviceName());    	
    }

    
    /**
     * Preferred registries are added before responding gateways are followed, so registries
     * reached through gateways are checked for domain conflicts against these, and the empty-map
     * test in _handleRespGW sees them.
     */
    protected void _createXdsDomRegConnCfgMap(XcaInitiatingGateway xcaInitGateway) throws Exception
    {
    	String[] regs = xcaInitGateway.getXcaPreferredXdsRegistry();
    	
    	_addRegConnCfgsToMap(regs,xcaInitGateway.getXdsDeviceName());    	
 
    	//-------- follow gateway-refs ----------//
    	String respGWs[] = xcaInitGateway.getXcaPreferredRespondingGateway();
    	this._handleRespGW(respGWs, xcaInitGateway.getXdsDeviceName());
   }
    
    
    /**
     * Walks a list of responding gateway names depth first; every name must resolve to a device or
     * an Exception is thrown. rootDevName is passed down unchanged so conflicts name the starting
     * device.
     */
    private void _handleRespGW(String respGWs[], String rootDevName) throws Exception
    {
    	XcaRespondingGatewayManager respGWMng = new XcaRespondingGatewayManager();
    	
    	// Per call: set when at least one gateway in this array lacks all three explicit settings;
    	// each recursive call keeps its own flag and makes its own fallback decision.
    	boolean useXdsDomainsFromCodeMap = false;
    	for (int i=0;  i< respGWs.length; i++)
    	{
    		String regName = respGWs[i];
    		
    	   XcaRespondingGateway respGW = respGWMng.getDeviceForName(regName);
    	   if (respGW == null)
      		 throw new Exception ("No RespondingGateway found with name '"+regName+"'");
    	   
    	   // if respGW has explicit-values(XCA-HomeComIdTranslated/PreferredRegistryes/RespGWs) then use it
    	   // if respGW is not `fully-configured` then simply use XdsDomain-Codemap
    	   if ((respGW.getXcaHomeCommunityIdTranslated() != null  && respGW.getXcaHomeCommunityIdTranslated().trim().length() != 0) 
    	    || (respGW.getXcaPreferredXdsRegistry() != null && respGW.getXcaPreferredXdsRegistry().length != 0)
    	    || (respGW.getXcaPreferredRespondingGateway() != null && respGW.getXcaPreferredRespondingGateway().length != 0))
    	   {    	   //is `fully-configured`
    		   // A gateway counts as configured if any one of the three settings is present; for
    		   // example one with only a translated home community id adds no registries and
    		   // recurses nowhere, because the null arrays are skipped by the next two checks.
    		   sysLog.info("SpiritXdsConsumerConnectionCfgBase._handleRespGW: found 'NORMAL-RSP-GATEWAY' "+respGW.getXdsDeviceName());
             	String regs2[] = respGW.getXcaPreferredXdsRegistry();
             	if (regs2 != null)
             		this._addRegConnCfgsToMap(regs2, rootDevName);
                 //-------- recursively follow gateway-refs ---------//
             	String respGWs_OF_respGW[] = respGW.getXcaPreferredRespondingGateway();
             	if (respGWs_OF_respGW != null)
             		this._handleRespGW(respGWs_OF_respGW, rootDevName);
    	   }
    	   else
    	   {  // use global setting, simply ignore preferredRegistry
    		   // Such a gateway contributes nothing directly; its domains come from the global
    		   // code map below.
    		   useXdsDomainsFromCodeMap = true;
    		   sysLog.info("SpiritXdsConsumerConnectionCfgBase._handleRespGW: found 'GLOBAL-RSP-GATEWAY' "+respGW.getXdsDeviceName());
    	   }
    	}
    	
    	// Fallback runs if any gateway here was unconfigured, or if no domain at all has been
    	// collected so far, e.g. an initiating gateway with no preferred registries and an empty
    	// gateway list.
    	if (useXdsDomainsFromCodeMap || _xdsDomRegConnCfgMap.size() == 0)
    	{   // add all domains of the XdsDomains CodeMap that are not yet in the map
		   // The keys of the XdsDomains code map are taken as domain ids; its values are not read.
		   CodeMap map= GlobalCodeMapper.getCodeMapper().getCodeMap("XdsDomains");
    	   sysLog.info("SpiritXdsConsumerConnectionCfgBase._handleRespGW: found 'GLOBAL-INIT/RSP-GATEWAY' XdsDomains-CodeMap.size: "+map.size());
    	   Iterator it = map.keySet().iterator();
			while (it.hasNext())
			{
				String domId = (String)it.next();
				// Domains already mapped to a registry cfg keep that cfg; only missing domain ids
				// are added.
				if (!_xdsDomRegConnCfgMap.containsKey(domId))
				{
					sysLog.debug("SpiritXdsConsumerConnectionCfgBase._handleRespGW: found 'GLOBAL-INIT/RSP-GATEWAY' addDom '"+domId+"'");
					// A null value marks a domain reached through the code map with no registry
					// cfg of its own, so readers of getXdsDomRegConnCfgMap must allow null values.
					_xdsDomRegConnCfgMap.put(domId, null); // domain without own registry cfg
					_xdsDomainsMap.put(domId, null);
				}
				else
				{
					sysLog.debug("SpiritXdsConsumerConnectionCfgBase._handleRespGW: found 'GLOBAL-INIT/RSP-GATEWAY' DO NOT addDom '"+domId+"' already added !!");
				}
			}    		
    	}
    	
    }
	
    /**
     * Each name must resolve to a registry with a domain object or an Exception is thrown. The
     * same registry seen twice for a domain is skipped with a warning; a different registry for an
     * already mapped domain throws. Example: {A, A} adds A once, while {A, B} with both in domain
     * D throws naming A, B and D.
     */
    private void _addRegConnCfgsToMap(String[] regs, String rootDevName) throws Exception {
    	
    	XdsRegistryManager regMng = new XdsRegistryManager();

    	for (int i=0; i< regs.length; i++)
    	{
    		String regName = regs[i];
    		XdsRegistry reg = regMng.getDeviceForName(regName);
    		
    		if (reg == null )
    			throw new Exception ("XdsRegistry for name '"+regName+"' is NULL ");
    		else
    			if (reg.getXdsDomainObject() == null)
    				throw new Exception ("XdsDomain for XdsRegistry '"+regName+"' is NULL ");
    			
    		
    		String dom = reg.getXdsDomainObject().getXdsDomainUniversalIDTranslated();
    		
    		SpiritXdsConsumerRegistryConnectionCfg regCfg_IN_Map = this._xdsDomRegConnCfgMap.get(dom);
    		
    		if (regCfg_IN_Map != null)
    		{
    			// Identity is decided by comparing device names, not by comparing the registry
    			// objects.
    			String reg_IN_MapName = regCfg_IN_Map.getXdsRegistryDevice().getXdsDeviceName();
    			
    			if (regName.equals(reg_IN_MapName))
    			{
    				System.err.println("#AY# SpiritXdsConsumerConnectionCfgBase._addRegConnCfgsToMap: [WARN] map already containes this XdsRegConnCfg");
    				System.err.println("#AY# SpiritXdsConsumerConnectionCfgBase._addRegConnCfgsToMap:  XdsDomain= "+dom);
    				System.err.println("#AY# SpiritXdsConsumerConnectionCfgBase._addRegConnCfgsToMap:  XdsRegDevName= "+reg_IN_MapName);
    				System.err.println("#AY# SpiritXdsConsumerConnectionCfgBase._addRegConnCfgsToMap:  found on Device= "+rootDevName);
   
    				continue; //cfg already in map -- skip it
    			}
    			
    			
    			throw new Exception ("Different XdsRegistries (" + regName +", "+reg_IN_MapName+") with same Domain (" + dom + ") found on Device: "+rootDevName);
    		}	
    		
			// The nested cfg is built with selfXca true so its constructor does not build its own
			// domain map; it copies this connection's consumer and flags, and with secure set its
			// constructor repeats the keystore check.
			SpiritXdsConsumerRegistryConnectionCfg selfXcaRegConnCfg = 
				new SpiritXdsConsumerRegistryConnectionCfg("selfXcaReg_"+reg.getXdsDeviceName(),this._xdsConsumer,reg,this._xdsb,this._secure, true);
			this._xdsDomRegConnCfgMap.put(dom, selfXcaRegConnCfg);
			// The domain id map mirrors the keys; its values are always null as filled here.
			this._xdsDomainsMap.put(dom, null);
    	}		
	}


	/**
     * function used to create the Xds.b registry or XCA gateway endpoint
     */
    private static SoapEndpoint _getWsdlParam(boolean isRetrieve, boolean isRetrieveImaging, SpiritXdsConsumerConnectionCfgBase xdsConsumerConnCfg, String soapVersion, Element securityAssertion[]) throws Exception
    {
            // Guards the direct call from getEndPoint as well as the one from query creation.
            if (!xdsConsumerConnCfg.isXdsb())
                throw new Exception("XdsConsumerConnectionCfg is not of type Xds.b !!");

            // Null or blank versions are rejected; afterwards only the exact string "SOAP 1.1
            // Protocol" selects SOAP 1.1, and any other non-blank value, e.g. "SOAP 1.2", falls
            // through to SOAP 1.2.
            if ((soapVersion == null) || (soapVersion.trim().length() == 0))
            	throw new Exception("try to use XdsB but soapVersion == null use soap 1.1 or soap 1.2");
                
            // Type is decided by the runtime subclass; _isXca throws for anything that is neither
            // subclass.
            if (!_isXca(xdsConsumerConnCfg))
            {
             // _isXca returns false only for a SpiritXdsConsumerRegistryConnectionCfg, so this
             // cast matches it.
             XdsRegistry xdsRegCfg = ((SpiritXdsConsumerRegistryConnectionCfg) xdsConsumerConnCfg).getXdsRegistryDevice();

             if (soapVersion.equals("SOAP 1.1 Protocol"))
             {
              if (xdsConsumerConnCfg.isSecure())
              {
                  return new XdsB11Endpoint(xdsRegCfg.getXdsRegistryWsdlSecureURLTranslated(), securityAssertion);
              }
              else
              {
                  return new XdsB11Endpoint(xdsRegCfg.getXdsRegistryWsdlURLTranslated(), securityAssertion);
              }
             } 
             else
             {      //use SOAP 1.2
              if (xdsConsumerConnCfg.isSecure())
              {
                  return new XdsB12Endpoint(xdsRegCfg.getXdsRegistryWsdlSecureURLTranslated(), securityAssertion);
              }
              else
              {
                  return new XdsB12Endpoint(xdsRegCfg.getXdsRegistryWsdlURLTranslated(), securityAssertion);
              }
             }           
            }
            else
            {   // choose XCA url according to request type
            	// The URL comes from three booleans: isRetrieveImaging is only consulted when
            	// isRetrieve is true, and the secure flag picks the SSL or plain variant. Example:
            	// retrieve, not imaging, secure gives the translated secure retrieve URL.
            	XcaInitiatingGateway xcaInitGatewayCfg = ((SpiritXdsConsumerXcaInitGatewayConnectionCfg) xdsConsumerConnCfg).getXcaInitGatewayDevice();
            	
            	
            	sysLog.info("#AY# SpiritXdsConsumerConnectionCfgBase._getWsdlParam: having XcaEndpoint, isRetrieve= "+isRetrieve);
            	String url = null;
            	if (isRetrieve)
            	{
            		if (isRetrieveImaging)
            		{
	                  if (xdsConsumerConnCfg.isSecure())
	                  {   
	                	  url = xcaInitGatewayCfg.getRetrieveImagimgDocumentSetSSLUrl();
	                  }
	                  else
	                  {
	                	  url = xcaInitGatewayCfg.getRetrieveImagimgDocumentSetUrl();
	                  }   
            		}
            		else
            		{
	                  if (xdsConsumerConnCfg.isSecure())
	                  {   
	          	        	url = xcaInitGatewayCfg.getXcaGatewayRetrieveSecureURLTranslated();
	                  }
	                  else
	                  {
	          	          url = xcaInitGatewayCfg.getXcaGatewayRetrieveURLTranslated();
	                  } 
            		}
            		
            	}
            	else
            	{
	               if (xdsConsumerConnCfg.isSecure())
	               {   
	       	        url = xcaInitGatewayCfg.getXcaGatewayQuerySecureURLTranslated();
	               }
	               else
	               {
	       	         url = xcaInitGatewayCfg.getXcaGatewayQueryURLTranslated();
	               } 
            	}
            	
            

            	sysLog.info("#AY# SpiritXdsConsumerConnectionCfgBase._getWsdlParam: used XcaEndpoint-Url= "+url + ", InitGWXcaHomeCommunityId :"+ xcaInitGatewayCfg.getXcaHomeCommunityIdTranslated());
            	// For XCA the SOAP version only had to pass the blank check; the endpoint takes
            	// the URL, the assertion and the initiating gateway's translated home community
            	// id.
            	return new XcaEndpoint(url, securityAssertion, xcaInitGatewayCfg.getXcaHomeCommunityIdTranslated());
            }
    }

    /**
     * function used to create the Xds.a registry endpoint
     */
    private static SoapEndpoint _getRegistryUrl(SpiritXdsConsumerConnectionCfgBase xdsConsumerConnCfg)
    {
       // Reached only for Xds.a connections and casts to the registry subclass; no security
       // assertion is attached.
       if (xdsConsumerConnCfg.isSecure())
       {
            return new XdsAEndpoint(((SpiritXdsConsumerRegistryConnectionCfg) xdsConsumerConnCfg).getXdsRegistryDevice().getXdsRegistrySecureURLTranslated());
       }
       else
       {
            return new XdsAEndpoint(((SpiritXdsConsumerRegistryConnectionCfg) xdsConsumerConnCfg).getXdsRegistryDevice().getXdsRegistryURLTranslated());
       }
    }
    
    /**
     * Checks the registry subclass first; the base class itself or any other subclass ends in the
     * Exception below.
     */
    private static boolean _isXca(SpiritXdsConsumerConnectionCfgBase xdsConsumerConnCfg) throws Exception
    {
    	if (xdsConsumerConnCfg instanceof SpiritXdsConsumerRegistryConnectionCfg)
    		return false;
    	else
    		if (xdsConsumerConnCfg instanceof SpiritXdsConsumerXcaInitGatewayConnectionCfg)
    			return true;
    	
    	throw new Exception("Undefined SpiritXdsConsumerConnectionCfg-Type");

    }
    
    /**
     * Only null is checked, so empty keystore bytes or an empty password still count as present;
     * all four values are required.
     */
    private boolean _hasXdsConsumerSecureSettings(XdsConsumer xdsCons)
    {
    	if ((xdsCons.getXdsPrivateKeystoreBinary() != null)  && (xdsCons.getXdsPrivateKeystorePassword() != null) 
    			&& (xdsCons.getXdsTrustedKeystoreBinary() != null) && (xdsCons.getXdsTrustedKeystorePassword() != null) )
    		return true;
    	else
    		return false;
    }
    

    /**
     * Lists only the connection name under a CRLF-delimited header, not the flags or maps.
     */
    @Override
    public String toString()
    {
      StringBuffer sb = new StringBuffer("\r\n------------------------ SpiritXdsConsumerConnectionCfg ------------------------\r\n");
      sb.append("XdsConsumerConnectionName = " + _name + "\r\n");

      return sb.toString();
    }

    /**
     * Writes the same single field as toString at fine level to the caller's archive log message.
     */
    public void logSettings(ArchiveLogMessage log)
    {
      log.addFine(" ------------------------------- SpiritXdsConsumerConnectionCfg --------------------------");
      log.addFine(" XdsConsumerConnectionName = " + _name );
    	
    }
    
    public XdsConsumer getXdsConsumerDevice()
    {
        return _xdsConsumer;
    }

	public String getName() {
		return _name;
	}

	public boolean isXdsb() {
		return _xdsb;
	}

	public boolean isSecure() {
		return _secure;
	}

	/**
	 * Returns the live map, not a copy, so caller changes affect this connection; values may be
	 * null for domains taken from the code map.
	 */
	public HashMap<String, SpiritXdsConsumerRegistryConnectionCfg> getXdsDomRegConnCfgMap(){
		return _xdsDomRegConnCfgMap;
	}


	/**
	 * @return the extObj
	 */
	public Object getExtObj() {
		return extObj;
	}


	/**
	 * @param extObj the extObj to set
	 */
	public void setExtObj(Object extObj) {
		// Not read by any code here; the object is stored and returned as given.
		this.extObj = extObj;
	}


	/**
	 * @param xdsDomainsMap the xdsDomainsMap to set
	 */
	public void setXdsDomainsMap(HashMap<String, String> xdsDomainsMap) {
		// Replaces the reference; later additions by _addRegConnCfgsToMap or _handleRespGW go into
		// the new map, while _xdsDomRegConnCfgMap is left as it is, so the two maps can then
		// differ.
		_xdsDomainsMap = xdsDomainsMap;
	}


	/**
	 * @return the xdsDomainsMap
	 */
	public HashMap<String, String> getXdsDomainsMap() {
		// Returns the live map; entries added by this class carry null values, so only the keys
		// hold information.
		return _xdsDomainsMap;
	}

	
}
