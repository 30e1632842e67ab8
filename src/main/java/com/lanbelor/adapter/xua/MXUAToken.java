/*
 * Wraps the SAML assertions found in a SOAP request's header so a proxy can validate them, persist
 * them to a directory and rebuild them later. The SOAP constructor detects an assertion and, only
 * then, builds a ServerXUAHandler whose result container holds the Authn, Authz, TRC and PoT
 * assertions. The other methods read through that container and need hasAssertion to be true.
 * Validation either checks an assertion locally with the configured trusted certificates or asks a
 * remote service; on failure it rethrows or returns a SOAP 1.2 fault. writeTokensToDir and
 * readTokensFromDir share fixed file names, and reading wraps the stored elements into a new SOAP
 * message so the same constructor path rebuilds the token.
 */
package com.lanbelor.adapter.xua;

import com.lanbelor.authentication.AuthenticationUtilsClient;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.saml.utils.ServerXUAHandler;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.fault.Fault;
import com.lanbelor.soap.fault.FaultCode;
import com.lanbelor.soap.fault.FaultNode;
import com.lanbelor.soap.fault.FaultReason;
import com.lanbelor.soap.fault.FaultRole;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.dto.base.DtoOutputListner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MXUAToken
{

	/**
	 * Labels used in the validation log lines and in the assertion summary built by getAssertions.
	 */
	public final static String ASSERTION_MXUAToken = "MXUAToken";

	public final static String ASSERTION_Authn = "Authn";

	public final static String ASSERTION_Authz = "Authz";

	public final static String ASSERTION_TRC = "TRC";
	
	public final static String ASSERTION_POT ="POT";

	/**
	 * Created only when the constructor finds an assertion and stays null otherwise, so code that
	 * dereferences it must run after hasAssertion has been checked.
	 */
	private ServerXUAHandler xuaHandler = null;

	/**
	 * Set once by the SOAP constructor; it stays false for the no-argument constructor and for a
	 * null message.
	 */
	private boolean hasAssertion = false;

	/**
	 * Becomes true only after one of the validate methods succeeds; a failed validation leaves it
	 * unchanged.
	 */
	private boolean validated = false;

	/**
	 * Changed only through setDummyToken; no other method in this class reads it.
	 */
	private boolean isDummyToken = false;
	
   public static final String ASSERTION_ReIssuedAuthn = "ReIssuedAuthn";

   public static final String ASSERTION_ReIssuedAuthz ="ReIssuedAuthz";

	public MXUAToken(SOAPMessage soapMessage, ArchiveLogMessage log) throws Exception
	{
		// A null message, as createSoapMessageWithAssertions returns for an empty array, leaves
		// hasAssertion false and skips handler creation.
		if (soapMessage != null)
		{
			hasAssertion = SAML2Utils.hasAssertion(soapMessage);
		}
		if (hasAssertion)
		{
			log.addInfo("MXUAToken, hasAssertion==TRUE -> create ServerXUAHandler and createSAMLResultContainer ....");
			TransactionTimer timer = log.addOrCreateTransactionTimer("ExtractAssertions");
			// The handler must be built and its result container filled before getSamResult, the
			// validate methods or writeTokensToDir can read any assertion.
			xuaHandler = new ServerXUAHandler(soapMessage);
			xuaHandler.createSAMLResultContainer();
			timer.stopTimer();
		}
		else
		{
			log.addInfo("MXUAToken, hasAssertion==FALSE -> do nothing ....");
		}
	}

	

	/**
	 * Produces a token with no assertion; readTokensFromDir returns it when none of the four files
	 * exist.
	 */
	public MXUAToken()
	{

	}

	/**
	 * 
	 * @param request_message
	 *            needed to create SOAP fault !
	 * @param remoteAddr
	 *            needed to create SOAP fault !
	 * @param throwError
	 * true throw exception if token not valid, 
	 * false return FAULT as soap message, if validation failes
	 * @throws Exception
	 */
	public SOAPMessage validateAuthnAssertion( SOAPMessage request_message, String remoteAddr, boolean throwError , ArchiveLogMessage log) throws Exception
	{
		// Runs before the container lookup, so a missing token throws here, outside
		// validateAssertion's try block, even when throwError is false.
		checkHasToken();
		return validateAssertion(request_message, remoteAddr, throwError, getSamResult().getAuthnAssertion(), ASSERTION_Authn, log );
	}
	
	public SOAPMessage validateAuthzAssertion( SOAPMessage request_message, String remoteAddr, boolean throwError , ArchiveLogMessage log) throws Exception
	{
		checkHasToken();
		return validateAssertion(request_message, remoteAddr, throwError, getSamResult().getAuthzAssertion(), ASSERTION_Authz, log );
	}
	
	
	/**
	 * Shared by the Authn and Authz checks. It returns null on success; on failure it either
	 * rethrows (throwError true) or returns a SOAP 1.2 fault message. The what argument only
	 * labels the log lines.
	 */
	private SOAPMessage validateAssertion( SOAPMessage request_message, String remoteAddr, boolean throwError ,Element ass,String what, ArchiveLogMessage log) throws Exception
	{
		TransactionTimer timer = log.addOrCreateTransactionTimer("ValidateXUA-Token");
		log.addInfo("MXuaToken validateAssertion [" + what + "] start to validate XUA token, remoteAddr :" + remoteAddr);
		try
		{
			ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
			// Checks the given assertion against the trusted certificates from the server
			// configuration; any exception it throws is the failure handled below.
			xuaHandler.checkAssertion(ass, log, conf.getTrusted_certs(), false);
			log.addInfo("MXuaToken validateAssertion [" + what + "] XUAToken valid !! for remoteAddr :" + remoteAddr);
			validated = true;
		}
		catch (Exception e)
		{
			log.addError("MXuaToken validateAssertion [" + what + "] Error validateXUAToken :" + e.getMessage(), e);
			if (throwError)
			{
				// Rethrown unchanged; the finally block still stops the timer.
				throw e;
			}
			try
			{
				Fault fault = new Fault();
				fault.addCode(new FaultCode("XUA failed"));
				fault.addReason(new FaultReason(null, e.getMessage()));		
				// The fault names this host and carries the validation error's message as its
				// reason.
				fault.addNode(new FaultNode(InetAddress.getLocalHost().getHostName()));
				fault.addRole(new FaultRole("Spirit proxy"));
				
				SoapEndpoint endpoint = new SoapEndpoint(remoteAddr, "SOAP 1.2 Protocol");
				// The request's WS-Addressing MessageID is passed along with the fault; it is null
				// when the request has no header or no MessageID.
				SoapParameter soap_parameter = new SoapParameter(endpoint, "http://www.w3.org/2005/08/addressing/fault", null, getRequestMessageID(request_message), null, null);
				SOAPMessage message = new SoapMessageCreator().createSoap(soap_parameter, fault.getDocument());
				return message;
			}
			catch (Exception ex)
			{
				log.addError("MXuaToken validateAssertion [" + what + "] Error creating XUA fault :" + ex.getMessage(), ex);
				// A failure while building the fault surfaces as an IOException that carries only
				// the message text.
				throw new IOException(ex.getMessage());
			}

		}
		finally
		{
			timer.stopTimer();
		}
		// Reached only after successful validation, so null here means there is no fault to send.
		return null;
	}
	
	/**
	 * 
	 * @param request_message
	 *            needed to create SOAP fault !
	 * @param remoteAddr
	 *            needed to create SOAP fault !
	 * @param throwError
	 * true throw exception if token not valid, 
	 * false return FAULT as soap message, if validation failes
	 * @throws Exception
	 */
	public SOAPMessage validateAuthnAssertionRemote( SOAPMessage request_message, String remoteAddr, boolean throwError , ArchiveLogMessage log) throws Exception
	{
		// Same contract as validateAssertion, but the Authn assertion is validated by a remote
		// service instead of a local certificate check.
		TransactionTimer timer = log.addOrCreateTransactionTimer("ValidateXUA-Token");
		log.addInfo("MXuaToken, start to validate XUA token remotely, remoteAddr :" + remoteAddr);
		try
		{		
			// Unlike in validateAuthnAssertion, the token check sits inside the try block, so a
			// missing token becomes a fault message when throwError is false.
			checkHasToken();
			AuthenticationUtilsClient auc = new AuthenticationUtilsClient(log, "SPIRIT_IDP");
			// Passes the OpenSAML form of the Authn assertion from the result container to a
			// client created for the SPIRIT_IDP setting.
			auc.validate(getSamResult().getAuthnAssertionOpensaml());
			log.addInfo("MXuaToken, XUAToken validated remotely (success) !! for remoteAddr :" + remoteAddr);
			validated = true;
		}
		catch (Exception e)
		{
			log.addError("MXuaToken, Error validateXUAToken :" + e.getMessage(), e);
			if (throwError)
			{
				throw e;
			}
			try
			{
				Fault fault = new Fault();
				fault.addCode(new FaultCode("XUA failed"));
				fault.addReason(new FaultReason(null, e.getMessage()));		
				fault.addNode(new FaultNode(InetAddress.getLocalHost().getHostName()));
				fault.addRole(new FaultRole("Spirit proxy"));
				
				SoapEndpoint endpoint = new SoapEndpoint(remoteAddr, "SOAP 1.2 Protocol");
				SoapParameter soap_parameter = new SoapParameter(endpoint, "http://www.w3.org/2005/08/addressing/fault", null, getRequestMessageID(request_message), null, null);
				SOAPMessage message = new SoapMessageCreator().createSoap(soap_parameter, fault.getDocument());
				return message;
			}
			catch (Exception ex)
			{
				log.addError("MXuaToken, Error creating XUA fault :" + ex.getMessage(), ex);
				throw new IOException(ex.getMessage());
			}

		}
		finally
		{
			timer.stopTimer();
		}
		return null;
	}

	public void checkHasToken() throws Exception
	{
		if (!hasAssertion)
		{
			throw new Exception("ERROR MXuaToken, NO token found (hasXuaToken == false)");
		}
	}

	public boolean isValidated()
	{
		return validated;
	}

	public boolean hasAssertion()
	{
		return hasAssertion;
	}

	/**
	 * Writes each non-null assertion of the container to its own file in dir, under the names
	 * readTokensFromDir looks for.
	 */
	public void writeTokensToDir(File dir, ArchiveLogMessage log) throws Exception
	{
		if (!hasAssertion)
		{
			throw new Exception("ERROR writeTokenToDir, hasXuaToken == false");
		}
		// At least one of Authn or Authz must be present; TRC and PoT alone are not enough to
		// write anything.
		if (xuaHandler.getSAMLResultContainer().getAuthnAssertion() == null && xuaHandler.getSAMLResultContainer().getAuthzAssertion()== null)
		{
			throw new Exception("ERROR writeTokenToDir, AuthnAssertion and AuthzAssertion are NULL");
		}
		TransactionTimer tm = log.addOrCreateTransactionTimer("MXUAToken.writeAssertionsToDisc");
		if (xuaHandler.getSAMLResultContainer().getAuthnAssertion() != null)		{
			File f = new File(dir, "MXUATokenAuthnAssertion");
			log.addInfo("MXUAToken write AuthnAssertion to :" + f.getAbsolutePath());
			// Each stream is closed in finally because serializeWithMassi leaves closing to its
			// caller.
			FileOutputStream out = new FileOutputStream(f);
			try
			{				
				serializeWithMassi(out, xuaHandler.getSAMLResultContainer().getAuthnAssertion());
			}
			finally
			{
				out.close();
			}
		}
		if (xuaHandler.getSAMLResultContainer().getAuthzAssertion() != null)
		{
			File f = new File(dir, "MXUATokenAuthzAssertion");
			log.addInfo("MXUAToken write AuthzAssertion to :" + f.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(f);
			try
			{
				serializeWithMassi(out, xuaHandler.getSAMLResultContainer().getAuthzAssertion());
			}
			finally
			{
				out.close();
			}
		}
		if (xuaHandler.getSAMLResultContainer().getTrcAssertion() != null)
		{
			File f = new File(dir, "MXUATokenTrcAssertion");
			log.addInfo("MXUAToken write TrcAssertion to :" + f.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(f);
			try
			{
				serializeWithMassi(out, xuaHandler.getSAMLResultContainer().getTrcAssertion());
			}
			finally
			{
				out.close();
			}
		}
		
		if (xuaHandler.getSAMLResultContainer().getPoTAssertion() != null)
		{
			File f = new File(dir, "MXUATokenPotAssertion");
			log.addInfo("MXUAToken write PotAssertion to :" + f.getAbsolutePath());			
			FileOutputStream out = new FileOutputStream(f);
			try
			{
				serializeWithMassi(out, xuaHandler.getSAMLResultContainer().getPoTAssertion());
			}
			finally
			{
				out.close();
			}
		}
		tm.stopTimer();
	}

	/**
	 * Reverse of writeTokensToDir: reads whichever of the four fixed-name files exist and rebuilds
	 * a token through the SOAP constructor.
	 */
	public static MXUAToken readTokensFromDir(File dir, ArchiveLogMessage log) throws Exception
	{
		File fn = new File(dir, "MXUATokenAuthnAssertion");
		File fz = new File(dir, "MXUATokenAuthzAssertion");
		File ft = new File(dir, "MXUATokenTrcAssertion");
		File fp = new File(dir, "MXUATokenPotAssertion");		
		// With no file present, an empty token is returned before any timer is started.
		if ((!fn.exists()) && (!fz.exists()) && (!ft.exists()) && (!fp.exists()))
		{
			log.addInfo("MXUAToken, NO XUAToken found in DIR ( AuthnAssertion & AuthzAssertion & TrcAssertion ) :" + dir.getAbsolutePath()+", ");
			return new MXUAToken();
		}
		
		TransactionTimer tm = log.addOrCreateTransactionTimer("MXUAToken.readAssertionsFromDiscAndReCreateMXUAToken");
		ArrayList<Element>assertions = new ArrayList<Element>();
		if (fn.exists())
		{			 
			log.addInfo("MXUAToken read AuthnAssertion from :" + fn.getAbsolutePath());			
			// Each file's root element is taken as one assertion, in the order Authn, Authz, TRC,
			// PoT, which matches the write order.
			assertions.add(  deSerializeWithMassi(fn));
		}
		if (fz.exists())
		{
			log.addInfo("MXUAToken read AuthzAssertion from :" + fz.getAbsolutePath());
			assertions.add(deSerializeWithMassi(fz));
		}

		if (ft.exists())
		{
			log.addInfo("MXUAToken read TrcAssertion from :" + ft.getAbsolutePath());
			assertions.add(  deSerializeWithMassi(ft));
		}
		if (fp.exists())
		{
			log.addInfo("MXUAToken read PotAssertion from :" + fp.getAbsolutePath());
			assertions.add(  deSerializeWithMassi(fp));
		}
		// The list has at least one element here, so createSoapMessageWithAssertions returns a
		// real message and the constructor re-extracts the assertions from its wsse:Security
		// header.
		MXUAToken token = new MXUAToken(createSoapMessageWithAssertions(assertions.toArray(new Element[assertions.size()])), log);
		tm.stopTimer();
		return token;
	}

	/**
	 * may return null or the SAMLResultsContainer
	 */
	public SAMLResultsContainer getSamResult() throws Exception
	{
		// Throws when there is no token, which guards the dereference of xuaHandler on the next
		// line.
		checkHasToken();
		return xuaHandler.getSAMLResultContainer();
	}

	/**
	 * Returns the present assertions in the order Authn, Authz, TRC, PoT. It returns null when
	 * there is no token, no container or no assertion at all, so callers never get an empty array.
	 */
	public Element[] getAssertions(DtoOutputListner l)
	{

		if (hasAssertion && xuaHandler.getSAMLResultContainer() != null)
		{

			SAMLResultsContainer samResult = xuaHandler.getSAMLResultContainer();
			// Summary used only for the log line; for example, with Authn and TRC present it reads
			// "Authn, TRC ".
			String assertStr = "";
			ArrayList<Element> list = new ArrayList<Element>();
			if (samResult.getAuthnAssertion() != null)
			{
				assertStr += ASSERTION_Authn+", ";
				l.fine("MXUAToken, getAssertions AuthnAssertion NOT NULL, add it .. ");
				list.add(samResult.getAuthnAssertion());
			}
			if (samResult.getAuthzAssertion() != null)
			{
				assertStr += ASSERTION_Authz+", ";
				l.fine("MXUAToken, getAssertions AuthzAssertion NOT NULL, add it .. ");
				list.add(samResult.getAuthzAssertion());
			}
			if (samResult.getTrcAssertion() != null)
			{
				assertStr += ASSERTION_TRC+" ";
				l.fine("MXUAToken, getAssertions TrcAssertion NOT NULL, add it .. ");
				list.add(samResult.getTrcAssertion());
			}
			if (samResult.getPoTAssertion() != null)
			{
				assertStr += ASSERTION_POT+" ";
				l.fine("MXUAToken, getAssertions PotAssertion NOT NULL, add it .. ");
				list.add(samResult.getPoTAssertion());
			}
			l.info("MXUAToken, getAssertions return '" + list.size() + "' assertions :" + assertStr);
			if(list.size() == 0){
			   return null;
			}
			return list.toArray(new Element[list.size()]);
		}
		l.info("MXUAToken, getAssertions has NO hasXuaToken or samResult == null -> return null ");
		return null;
	}
	
	/**
	 * Does nothing unless FINEST logging is enabled; when it is, getSamResult throws if there is
	 * no token.
	 */
	public void logToken(String what, ArchiveLogMessage log) throws Exception
	{
		if (log.shouldLog(Level.FINEST))
		{
			log.addFinest("MXUAToken logToken for '" + what + "'");
			// Collects all four assertions, or a null marker for each missing one, into one buffer
			// and logs it as a single entry; the header text uses the platform default charset.
			ByteArrayOutputStream outB = new ByteArrayOutputStream();
			if (getSamResult().getAuthnAssertion() != null)
			{
				outB.write("\nAuthnAssertion :\n".getBytes());
				serializeWithMassi(outB, getSamResult().getAuthnAssertion());
			}
			else
			{
				outB.write("\nAuthnAssertion == null :\n".getBytes());
			}
			if (getSamResult().getAuthzAssertion() != null)
			{
				outB.write("\nAuthzAssertion :\n".getBytes());
				serializeWithMassi(outB, getSamResult().getAuthzAssertion());
			}
			else
			{
				outB.write("\nAuthzAssertion == null :\n".getBytes());
			}
			if (getSamResult().getTrcAssertion() != null)
			{
				outB.write("\nTrcAssertion :\n".getBytes());
				serializeWithMassi(outB, getSamResult().getTrcAssertion());
			}
			else
			{
				outB.write("\nTrcAssertion == null :\n".getBytes());
			}
			if (getSamResult().getPoTAssertion() != null)
			{
				outB.write("\nPotAssertion :\n".getBytes());
				serializeWithMassi(outB, getSamResult().getPoTAssertion());
			}
			else
			{
				outB.write("\nPotAssertion == null :\n".getBytes());
			}
			log.addFinest(new String(outB.toByteArray()));
		}
	}



	public boolean isDummyToken()
	{
		return isDummyToken;
	}

	public void setDummyToken(boolean isDummyToken)
	{
		this.isDummyToken = isDummyToken;
	}

	/**
	 * Reads the text of the first WS-Addressing MessageID element in the request header;
	 * request_message must not be null.
	 */
	private String getRequestMessageID(SOAPMessage request_message) throws SOAPException
	{
		if(request_message.getSOAPHeader() == null){
			return null;
		}
		NodeList nl =  request_message.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "MessageID");
		if(nl != null && nl.getLength() > 0){
			return nl.item(0).getFirstChild().getNodeValue();
		}
		return null;
	}
	
	/**
	 * Builds a SOAP 1.2 message whose header holds one wsse:Security element with deep copies of
	 * the given assertions; null or empty input yields null.
	 */
	static SOAPMessage createSoapMessageWithAssertions(Element[] assiertions) throws Exception
	{
		if(assiertions == null || assiertions.length == 0){
			return null;
		}
		MessageFactory messageFactory = new SOAPMessageFactory1_2Impl();
		SOAPMessage message = messageFactory.createMessage();
		// put the assertions into a wsse:Security element of the SOAP header
		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
		SOAPHeader soapHeader = envelope.getHeader();
		soapHeader.addNamespaceDeclaration("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		SOAPElement Security = soapHeader.addChildElement("Security", "wsse");
		for (int i = 0; i < assiertions.length; i++)
		{
			// importNode is required because the assertions belong to other DOM documents and
			// cannot be appended directly to the message's document.
			Node imported_node = Security.getOwnerDocument().importNode(assiertions[i], true);
			Security.appendChild(imported_node);
		}
		return message;
	}


	/**
	 * Writes elem as XML through an identity Transformer and leaves the stream open for the caller
	 * to close.
	 */
	private static void serializeWithMassi(OutputStream out, Element elem) throws Exception
	{
		Source source = new DOMSource(elem);
		Result result = new StreamResult(out);
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.transform(source, result);
	}
	
	/**
	 * Null when the token has no assertion.
	 */
	public ServerXUAHandler getXuaHandler()
	{
		return xuaHandler;
	}



	/**
	 * Parses the whole file and returns its root element, the counterpart of serializeWithMassi's
	 * output.
	 */
	private static Element deSerializeWithMassi(File f) throws Exception
	{
		return new XmlReader().read(f).getDocumentElement();
	}
	

}
