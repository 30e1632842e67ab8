/*
 * Holds one XDS source connection with its repository and registry, and builds the SOAP endpoint a
 * send should use. The constructor requires a repository, a registry and a registry domain object.
 * getEndPoint asks isRep whether to target the repository, then picks one of four URLs of that
 * device by secure mode and by whether a WSDL URL is set. A WSDL URL yields an XDS.b endpoint
 * carrying the security tokens and any other URL an XDS.a endpoint. isRep goes by the caller's
 * flag first, otherwise by whether the repository URL chosen the same way contains
 * /SpiritXdsAdapter/.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.adapter.util.XdsSrcSender;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.xds.io.XdsAEndpoint;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.tmed.archive.log.ArchiveLogMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class SpiritXdsSourceConnectionCfg {

	/**
	 * Name of the source connection
	 */
	private String name;

	// just source data
	private XdsSource xdsSource;

	private XdsRepository xdsRepository;

	private XdsRegistry xdsRegistry;

	private static final Logger sysLog = Logger
			.getLogger(SpiritXdsSourceConnectionCfg.class);

	public SpiritXdsSourceConnectionCfg(String name,
			XdsSource source, XdsRepository repository,
			XdsRegistry registry) throws Exception {

		this.name = name;
		this.xdsSource = source;
		this.xdsRepository = repository;
		this.xdsRegistry = registry;

		// The source device is not checked; the messages use toString, which shows only the name.
		if (xdsRepository == null) {
			throw new Exception("xdsRepositoryDevice==null " + this);
		}

		if (xdsRegistry == null) {
			throw new Exception("xdsRegistryDevice==null " + this);
		}

		if (xdsRegistry.getXdsDomainObject() == null) {
			throw new Exception("XdsDomain of xdsRegistry is NULL" + this);
		}

	}

	/**
	 * Returns the registry domain's translated universal ID, or null when the registry currently
	 * has no domain object.
	 */
	public String getXdsDomainID() {
		// the domain id is taken from the registry
		if (xdsRegistry.getXdsDomainObject() == null) {
			return null;
		}
		return xdsRegistry.getXdsDomainObject().getXdsDomainUniversalIDTranslated();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(
				"\r\n------------------------ SpiritXdsConnectionCfg ------------------------\r\n");
		sb.append("XdsSourceConnectionName = " + this.name + "\r\n");

		return sb.toString();

	}

	/**
	 * logSettings
	 * 
	 */
	public void logSettings(ArchiveLogMessage log) {
		// The log is used without a null check, so callers must pass one.
		log
				.addFine(" ------------------------------- SpiritXdsConnectionCfg --------------------------");
		log.addFine(" XdsSourceConnectionName = " + this.name);

	}

	public XdsSource getXdsSourceDevice() {
		return this.xdsSource;
	}

	public XdsRegistry getXdsRegistryDevice() {
		return this.xdsRegistry;
	}

	public XdsRepository getXdsRepositoryDevice() {
		return this.xdsRepository;
	}

	public String getName() {
		return name;
	}

	/**
	 * Secure URLs are used only when the chosen device is in secure mode and XdsSrcSender reports
	 * the source as secure; a blank WSDL URL falls back to the plain URL, which reaches
	 * XdsAEndpoint unchecked.
	 */
	public SoapEndpoint getEndPoint(boolean sourceDocsExists, Element[] security_tokens) throws Exception {
		
		SoapEndpoint soapEndpoint = null;
		
		boolean is_secure_source = XdsSrcSender
				.isSecure(getXdsSourceDevice());

		// isRep reads the repository URLs even when it ends up choosing the registry, so a null
		// repository URL makes this call throw.
		boolean isRep = isRep(sourceDocsExists, this, is_secure_source);

		boolean useXdsB = false;
		
		String xdsUrl = null;

		// Example: sourceDocsExists false, repository not secure, WSDL URL blank and plain URL
		// containing /SpiritXdsAdapter/: isRep returns true, this branch takes the plain URL and
		// an XdsAEndpoint is built.
		if (isRep) {

			if (getXdsRepositoryDevice().isXdsSecureMode()
					&& is_secure_source) {

				if (isUrlNullOrEmpty(getXdsRepositoryDevice()
						.getXdsRepositoryWsdlSecureURLTranslated()) == false) {

					useXdsB = true;
					xdsUrl = getXdsRepositoryDevice().getXdsRepositoryWsdlSecureURLTranslated();
					sysLog.debug("XSrcSnd, is a secure rep connection Xds B ............." + xdsUrl);
				} else {
					xdsUrl = getXdsRepositoryDevice().getXdsRepositorySecureURLTranslated();
					sysLog.debug("XSrcSnd, is a secure rep connection Xds A ............." + xdsUrl);
				}

			} else {

				if (isUrlNullOrEmpty(getXdsRepositoryDevice()
						.getXdsRepositoryWsdlURLTranslated()) == false) {
					useXdsB = true;
					xdsUrl = getXdsRepositoryDevice().getXdsRepositoryWsdlURLTranslated();
					sysLog.debug("XSrcSnd, is a rep connection Xds B ............." + xdsUrl ); 
				} else {
					xdsUrl = getXdsRepositoryDevice().getXdsRepositoryURLTranslated();
					sysLog.debug("XSrcSnd, is a rep connection Xds A............." + xdsUrl); 
				}
			}
		} else { // else reg
			if (getXdsRegistryDevice().isXdsSecureMode()
					&& is_secure_source) {
				if (isUrlNullOrEmpty(getXdsRegistryDevice()
						.getXdsRegistryWsdlSecureURLTranslated()) == false) {
					useXdsB = true;
					xdsUrl = getXdsRegistryDevice()
							.getXdsRegistryWsdlSecureURLTranslated();
					sysLog.debug("XSrcSnd, is a secure reg connection Xds B............." + xdsUrl);
				} else {
					xdsUrl = getXdsRegistryDevice()
							.getXdsRegistrySecureURLTranslated();
					sysLog.debug("XSrcSnd, is a secure reg connection Xds A............." + xdsUrl);
				}
			} else {
				if (isUrlNullOrEmpty(getXdsRegistryDevice()
						.getXdsRegistryWsdlURLTranslated()) == false) {
					useXdsB = true;
					xdsUrl = getXdsRegistryDevice()
							.getXdsRegistryWsdlURLTranslated();
					sysLog.debug("XSrcSnd, is a reg connection Xds B............." + xdsUrl);
				} else {
					xdsUrl = getXdsRegistryDevice()
							.getXdsRegistryURLTranslated();
					sysLog.debug("XSrcSnd, is a reg connection Xds A............." + xdsUrl);
				}
			}
		}

		// Only the XDS.b endpoint receives the security tokens.
		if (useXdsB)
			soapEndpoint = new XdsB12Endpoint(xdsUrl, security_tokens);
		else
			soapEndpoint = new XdsAEndpoint(xdsUrl);
		
		return soapEndpoint;
		
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	public static boolean isUrlNullOrEmpty(String url) {
		if (url == null || url.trim().length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * isRep
	 * 
	 * @param sourceDocsExists
	 * @param xdsCfg
	 * @param is_secure_source
	 * @return
	 * @throws Exception
	 */
	public boolean isRep(boolean sourceDocsExists,
			SpiritXdsSourceConnectionCfg xdsCfg, boolean is_secure_source)
			throws Exception {

		// When source documents exist the repository is always targeted, without looking at any
		// URL.
		if (sourceDocsExists) {

			return true;

		}

		// Otherwise the repository URL is picked with the same precedence getEndPoint uses (secure
		// WSDL, secure, WSDL, plain), and only its text decides.
		if (xdsCfg.getXdsRepositoryDevice().isXdsSecureMode()
				&& is_secure_source) {

			if (isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice()
					.getXdsRepositoryWsdlSecureURLTranslated()) == false) {

				return checkUrl(xdsCfg.getXdsRepositoryDevice()
						.getXdsRepositoryWsdlSecureURLTranslated());
			}

			return checkUrl(xdsCfg.getXdsRepositoryDevice()
					.getXdsRepositorySecureURLTranslated());
		}

		// now not SecureXDS
		if (isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice()
				.getXdsRepositoryWsdlURLTranslated()) == false) {
			return checkUrl(xdsCfg.getXdsRepositoryDevice()
					.getXdsRepositoryWsdlURLTranslated());
		}
		return checkUrl(xdsCfg.getXdsRepositoryDevice().getXdsRepositoryURLTranslated());
	}

	/**
	 * checkUrl
	 * 
	 * @param xdsUrl
	 * @return
	 * @throws Exception
	 */
	private boolean checkUrl(String xdsUrl) throws Exception {
		// A null URL throws rather than defaulting to the registry; /SpiritXdsAdapter/ anywhere in
		// the URL selects the repository.
		if (xdsUrl == null) {
			throw new Exception("xdsUrl == null");
		}
		if (xdsUrl.trim().indexOf("/SpiritXdsAdapter/") != -1) {
			sysLog
					.debug("found own ADAPTER dst !!! (/SpiritXdsAdapter/) send to REP and not to REG !!!");
			return true;
		}
		sysLog
				.debug("found NO own ADAPTER dst !!! (/SpiritXdsAdapter/) send to REG !!!");
		return false;
	}

}
