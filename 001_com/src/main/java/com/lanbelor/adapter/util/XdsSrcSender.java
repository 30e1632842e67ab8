/*
 * Picks an XDS target URL (repository or registry, secure or plain, WSDL-based B endpoint or A
 * endpoint) from a source connection config, then sends a submission through XdsSourceRequest. The
 * request reports its outcome back through this object's SoapResponseListener callbacks, which set
 * the shared error flag and text. send reads that flag after the request returns, and either
 * returns the response or throws. Static helpers check a response string for a success status and
 * serialize a SOAP message to text for logging.
 */
package com.lanbelor.adapter.util;

import com.lanbelor.adapter.config.SpiritXdsSourceConnectionCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenHolder;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsAEndpoint;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xml.writer.XmlSerializer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsSrcSender implements SoapResponseListener {
	
	/**
	 * Starts true, so a request that ends without any callback counts as failed; only
	 * onSoapSuccessResponse sets it false. The value stays on the instance, so it holds the last
	 * callback's outcome until another callback overwrites it.
	 */
	private boolean xdsSndError = true;
	private String xdsSndErrorTxt = "";
	private ArchiveLogMessage log;
	/**
	 * When a B endpoint is used and this is null, send fills it from MXUADummyTokenHolder and
	 * keeps it for later sends on the same instance.
	 */
	private Element[] assertion = null;
	private MXUADummyTokenCfg dummyTokenCfg = null;
	
	
	public XdsSrcSender(ArchiveLogMessage log) {
		this.log = log;
	}
	
	public XdsSrcSender(ArchiveLogMessage log, Element[] assertion) {
		this.log = log;
		this.assertion = assertion;
	}
	
	public XdsSrcSender(ArchiveLogMessage log, MXUADummyTokenCfg dummyTokenCfg){
		this.log = log;
		this.dummyTokenCfg = dummyTokenCfg;
	}	
	
	/**
	 * True only when both keystore binaries are present and both passwords are non-null and
	 * non-blank; for example a trusted password of "  " makes the source not secure.
	 */
	public static boolean isSecure(XdsSource source){
		if(source.getXdsPrivateKeystoreBinary() != null &&
				source.getXdsPrivateKeystorePassword() != null &&
				source.getXdsPrivateKeystorePassword().trim().length() != 0 &&
				source.getXdsTrustedKeystoreBinary() != null &&
				source.getXdsTrustedKeystorePassword() != null &&
				source.getXdsTrustedKeystorePassword().trim().length() != 0){
			return true;
		} else {
			return false;
		}
	}
	
	public SOAPMessage send(XdsAuditParameter audit_parameter,
			Document sor,
			SourceDocumentItem[] items,
			SpiritXdsSourceConnectionCfg xdsCfg) throws Exception {

		// Start time of the send; every elapsed time in the log messages is measured from here.
		long stop = System.currentTimeMillis();
		
		XdsSource source = xdsCfg.getXdsSourceDevice();
		
		boolean is_secure_source = isSecure(source);
		
		String xdsUrl = null;
		boolean useXdsB = false;

		// Repository versus registry is decided first, because the URL choice below depends on it.
		boolean isRep = isRep(items, xdsCfg, is_secure_source);
		if(isRep){
			// Secure URLs are used only when the device is in secure mode and the source has
			// complete keystores. Within each branch a non-blank WSDL URL selects the B endpoint;
			// otherwise the A URL is taken as-is and may itself be blank or null.
			if(xdsCfg.getXdsRepositoryDevice().isXdsSecureMode() && 
					is_secure_source){
				// secure
				
				if(!isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice().getXdsRepositoryWsdlSecureURLTranslated())){
					useXdsB = true;
					xdsUrl = xdsCfg.getXdsRepositoryDevice().getXdsRepositoryWsdlSecureURLTranslated();
					log.addFine("XSrcSnd, is a secure rep connection Xds B ............." + xdsUrl);
				} else {
					xdsUrl = xdsCfg.getXdsRepositoryDevice().getXdsRepositorySecureURLTranslated();
					log.addFine("XSrcSnd, is a secure rep connection Xds A ............." + xdsUrl);
				}
			} else {
				// not sec
				
				if(!isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice().getXdsRepositoryWsdlURLTranslated())){
					useXdsB = true;
					xdsUrl = xdsCfg.getXdsRepositoryDevice().getXdsRepositoryWsdlURLTranslated();
					log.addFine("XSrcSnd, is a rep connection Xds B ............." + xdsUrl);
				} else {
					xdsUrl = xdsCfg.getXdsRepositoryDevice().getXdsRepositoryURLTranslated();
					log.addFine("XSrcSnd, is a rep connection Xds A............." + xdsUrl);
				}
			}
		} else {
			
			// send to reg
			if(xdsCfg.getXdsRegistryDevice().isXdsSecureMode() &&
					is_secure_source){
				
				if(!isUrlNullOrEmpty(xdsCfg.getXdsRegistryDevice().getXdsRegistryWsdlSecureURLTranslated())){
					useXdsB = true;
					xdsUrl = xdsCfg.getXdsRegistryDevice().getXdsRegistryWsdlSecureURLTranslated();
					log.addFine("XSrcSnd, is a secure reg connection Xds B............." + xdsUrl);
				} else {
					xdsUrl = xdsCfg.getXdsRegistryDevice().getXdsRegistrySecureURLTranslated();
					log.addFine("XSrcSnd, is a secure reg connection Xds A............." + xdsUrl);
				}
			} else {
				
				if(!isUrlNullOrEmpty(xdsCfg.getXdsRegistryDevice().getXdsRegistryWsdlURLTranslated())){
					useXdsB = true;
					xdsUrl = xdsCfg.getXdsRegistryDevice().getXdsRegistryWsdlURLTranslated();
					log.addFine("XSrcSnd, is a reg connection Xds B............." + xdsUrl);
				} else {
					xdsUrl = xdsCfg.getXdsRegistryDevice().getXdsRegistryURLTranslated();
					log.addFine("XSrcSnd, is a reg connection Xds A............." + xdsUrl);
				}
			}
		}
		
		
		log.addInfo("XSrcSnd, try to send to Xds '" +  xdsUrl + "', useXdsB :" + useXdsB + 
				", ' patId '" + audit_parameter.getPatientID() + 
				", assertionNull :" + ((assertion == null)? "true" : "false") + 
				", dummyTokenCfgNull :" + ((dummyTokenCfg == null)? "true" : "false") + 
				", URL found in :" + (System.currentTimeMillis() - stop));
		
		XdsSourceRequest soap = new XdsSourceRequest(source);
		
		ByteArrayOutputStream out = null;
		// Request bytes are captured only when FINE logging is on; otherwise out stays null and
		// nothing is buffered.
		if (log.shouldLog(Level.FINE)) {
			out = new ByteArrayOutputStream();
			soap.setLogOutputStream(out);

		}
		// Registering this listener before the request is what lets the callbacks update
		// xdsSndError and xdsSndErrorTxt, which send checks afterwards.
		soap.addSoapResponseListener(this);
		
		SoapEndpoint soapEndpoint = null;

		if(useXdsB){
			
			// A caller-supplied assertion wins, and the dummy token config is used only when none
			// was given.
			if(assertion == null){
				log.addFine("assertion == null, try to get getDummyAssertion ......... ");
				assertion = MXUADummyTokenHolder.instnace().getDummyAssertion(dummyTokenCfg, log);
			} else {
				log.addFine("received assertion NOT null, use it ......... ");
			}
			soapEndpoint = new XdsB12Endpoint(xdsUrl,assertion);
		} else {
			soapEndpoint = new XdsAEndpoint(xdsUrl);
		}
		
		SOAPMessage resp = soap.request(audit_parameter, sor, items, soapEndpoint);
		
		log.addInfo("XSrcSnd,  request done in :" + (System.currentTimeMillis() - stop) + ", to :" + xdsUrl + "\n");
		
		if (out != null) {
			log.addFine("XSrcSnd,  RQ :" + new String(out.toByteArray()) + "\n");
		}

		// The error text comes from whichever callback ran last: the raw error response, or the
		// exception stack text for a connection error.
		if(xdsSndError){
			throw new Exception("XdsSourceSoap send error :" + xdsSndErrorTxt);	
		} else {
			return resp;
		}
	}
	
	
	/**
	 * Returns true for null, "" and whitespace-only strings such as "  ", and false for anything
	 * with a visible character.
	 */
	public static boolean isUrlNullOrEmpty(String url){
		if(url != null && url.trim().length() != 0)	{
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * Any non-empty items array routes to the repository. Without items, it reads the same
	 * repository URL that send would choose for that security mode and routes to the repository
	 * only if checkUrl finds the adapter path in it. Otherwise the registry is used, so the
	 * repository device must be configured even for registry-only sends.
	 */
	public boolean isRep(SourceDocumentItem[] items, 
			SpiritXdsSourceConnectionCfg xdsCfg, 
			boolean is_secure_source) throws Exception{
		
		if (items != null && items.length > 0) {
			log.addFine("XSrcSnd, isrRep -> (items != null && items.length > 0) isRep ..");
			return true;
		} else {
			
			if(xdsCfg.getXdsRepositoryDevice().isXdsSecureMode() &&
					is_secure_source){
				// secure
				
				if(!isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice().getXdsRepositoryWsdlSecureURLTranslated())){
					return checkUrl(xdsCfg.getXdsRepositoryDevice().getXdsRepositoryWsdlSecureURLTranslated());
				} else {
					return checkUrl(xdsCfg.getXdsRepositoryDevice().getXdsRepositorySecureURLTranslated());
				}
			} else {
				// not sec
				
				if(!isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice().getXdsRepositoryWsdlURLTranslated()))	{
					return checkUrl(xdsCfg.getXdsRepositoryDevice().getXdsRepositoryWsdlURLTranslated());
				} else {
					return checkUrl(xdsCfg.getXdsRepositoryDevice().getXdsRepositoryURLTranslated());
				}
			}
		}
	}
	
	
	private boolean checkUrl(String xdsUrl) throws Exception{
		if(xdsUrl == null){
			throw new Exception("xdsUrl == null");
		}
		if(xdsUrl.trim().indexOf("/SpiritXdsAdapter/") != -1){
			log.addFine("XSrcSnd, found own ADAPTER dst !!! (/SpiritXdsAdapter/) send to REP and not to REG !!!");
			return true;
		} 
		
		log.addFine("XSrcSnd, found NO own ADAPTER dst !!! (/SpiritXdsAdapter/) send to REG !!!");
		return false;		
	}
	
	
	public static void checkXdsRsp(String rspStr,
			ArchiveLogMessage log, 
			SpiritXdsSourceConnectionCfg cfg)
			throws Exception {
		// Success is a substring match on either the short or the full ebXML status attribute. Any
		// other response throws with the whole response text and the config name, and a null
		// rspStr throws NullPointerException.
		if (rspStr.indexOf("status=\"Success\"") == -1 && 
				rspStr.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"") == -1) {
			throw new Exception("not success rsp from " + rspStr + ",  cfg :" + cfg.getName());
		}
		log.addInfo("XSrcSnd, checkXdsRsp, SUCCESS rsp from :" + cfg.getName() + "\n");
		if (log.shouldLog(Level.FINE)) {
			log.addFine("XSrcSnd, checkXdsRsp, SUCCESS rsp: " +  rspStr  + " ," + cfg.getName());
		}
	}

	
	/**
	 * Clears any earlier error text so a successful send reports none.
	 */
	public void onSoapSuccessResponse(String response) {
		xdsSndError = false;
		xdsSndErrorTxt = "";
		log.addFine("XSrcSnd, received onSoapSuccessResponse ");
	}

	
	/**
	 * Stores the raw response as the error text that send puts into its exception.
	 */
	public void onSoapErrorResponse(Exception e, String response) {
		xdsSndError = true;
		xdsSndErrorTxt = response;
		log.addError("received onSoapErrorResponse .... : responseErr:  .. '" + response + "'",e);		
	}

	
	/**
	 * Stores the exception's text from log.getSb, or a fixed placeholder when no exception was
	 * passed.
	 */
	public void onSoapConnectionError(Exception e,
			Document submission_set,
			SourceDocumentItem[] items) {
		xdsSndError = true;
		if(e != null){
			xdsSndErrorTxt = log.getSb(e).toString();
		} else {
			xdsSndErrorTxt = "(Exception e) == null ??";
		}
		log.addError("received onSoapConnectionError .... : responseErr:  .. " + (e != null ? e.getMessage() : null),e);
	}

	
	public boolean isXdsSndError() {
		return xdsSndError;
	}


	public String getXdsSndErrorTxt() {
		return xdsSndErrorTxt;
	}


	public ArchiveLogMessage getLog() {
		return log;
	}

	
	/**
	 * Serializes the whole document that owns the SOAP body, not only the body. On an IOException
	 * the stack trace is printed and whatever was written so far is returned, possibly an empty
	 * string.
	 */
	public static String formatSoapMsg(SOAPMessage responsemessage,ArchiveLogMessage log) throws SOAPException{
		long stop = System.currentTimeMillis();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlSerializer serializer = new XmlSerializer();
		try {
			serializer.serialize(responsemessage.getSOAPBody().getOwnerDocument(), baos);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String s = baos.toString();
		log.addFine("XSrcSnd, formatSoapMsg in :" + (System.currentTimeMillis() - stop) + ", len >" + s.length());
		return s;
	}
	
	
	/**
	 * Builds a config whose devices have only plain WSDL URLs set, then sends no items and a null
	 * document. Routing is therefore decided by isRep's URL check. The log4j file is re-read every
	 * 60000 ms.
	 */
	public static void main(String[] args) throws Exception{
		DOMConfigurator.configureAndWatch("log4j.xml", 60000L);
		XdsSrcSender snd = new XdsSrcSender(new ArchiveLogMessage(new Action("test"), "test"));
		
		XdsSource xdsSrc = new XdsSource("device");
		
		XdsRepository rep = new XdsRepository("deviceName");
		rep.setXdsRepositoryWsdlURL("http://myRep");
		XdsRegistry reg = new XdsRegistry("deviceName");
		reg.setXdsRegistryWsdlURL("http://myReg");
		SpiritXdsSourceConnectionCfg srcCfg = 
			new SpiritXdsSourceConnectionCfg("MySrc",xdsSrc,rep,reg);
		snd.send(new XdsAuditParameter("devic","user_id","user_name","patientID"),
				null,null, srcCfg);
	}
}
