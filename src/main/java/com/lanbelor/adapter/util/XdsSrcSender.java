/*
 * Sends an XDS submission over SOAP to either a repository or a registry endpoint taken from a
 * connection configuration, and reports failure by throwing. send first asks isRep which device to
 * target, then picks that device's secure or plain URL and, within it, an XDS.b (WSDL) URL over an
 * XDS.a one; XDS.b also needs a SAML assertion. The sender registers itself as the request's
 * response listener, and the three callbacks write the shared error flag and text that send checks
 * once the request returns. The static helpers check keystore settings, check a response string
 * for success, and serialize a SOAP message.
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
import com.lanbelor.xml.reader.XmlReader;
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
import org.w3c.dom.NodeList;

public class XdsSrcSender implements SoapResponseListener
    {
    /**
     * Starts true, so a send during which no listener callback fires is treated as failed; only
     * the callbacks change it, and send does not reset it.
     */
    private boolean xdsSndError = true;
    /**
     * Holds the raw error response, a condensed list of registry errors, or an exception stack
     * text, depending on which callback set it last.
     */
    private String xdsSndErrorTxt = "";
    private ArchiveLogMessage log;
    /**
     * SAML assertion used for XDS.b endpoints; when still null at send time it is filled from the
     * dummy token holder and kept for later sends on this instance.
     */
    private Element[] assertion = null;
    /**
     * Only consulted when an XDS.b send finds no assertion.
     */
    private MXUADummyTokenCfg dummyTokenCfg = null;

    public XdsSrcSender(ArchiveLogMessage log)
        {
        this.log = log;
        }
    public XdsSrcSender(ArchiveLogMessage log, Element[] assertion)
        {
        this.log = log;
        this.assertion = assertion;
        }

    public XdsSrcSender(ArchiveLogMessage log, MXUADummyTokenCfg dummyTokenCfg)
        {
        this.log = log;
        this.dummyTokenCfg = dummyTokenCfg;
        }
    /**
     * A source counts as secure only when both keystore binaries are present and both passwords
     * are non-blank; a password of "  " trims to length 0 and makes the source insecure.
     */
    public static boolean isSecure(XdsSource source)
        {
        return source.getXdsPrivateKeystoreBinary() != null
                && source.getXdsPrivateKeystorePassword() != null
                && source.getXdsPrivateKeystorePassword().trim().length() != 0
                && source.getXdsTrustedKeystoreBinary() != null
                && source.getXdsTrustedKeystorePassword() != null
                && source.getXdsTrustedKeystorePassword().trim().length() != 0;
        }

    public SOAPMessage send(XdsAuditParameter audit_parameter,
            Document sor, SourceDocumentItem[] items,
            SpiritXdsSourceConnectionCfg xdsCfg) throws Exception
        {
        // Start timestamp; both info log lines report elapsed milliseconds from it, the first
        // covering URL selection and the second the whole request.
        long stop = System.currentTimeMillis();
        XdsSource source = xdsCfg.getXdsSourceDevice();
        boolean is_secure_source = isSecure(source);
        // Must run before the branch below, because with no items it can throw when the chosen
        // repository URL is null.
        boolean isRep = isRep(items, xdsCfg, is_secure_source);
        boolean useXdsB = false;
        String xdsUrl = null;
        if (isRep)
            {
            if (xdsCfg.getXdsRepositoryDevice().isXdsSecureMode()
                    && is_secure_source)
                {
                if (!isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice()
                        .getXdsRepositoryWsdlSecureURLTranslated()))
                    {
                    useXdsB = true;
                    xdsUrl = xdsCfg.getXdsRepositoryDevice()
                            .getXdsRepositoryWsdlSecureURLTranslated();
                    log.addFine("XSrcSnd, is a secure rep connection Xds B ............."
                                    + xdsUrl);
                    }
                else
                    {
                    // The XDS.a URL is used without a blank check, unlike the WSDL URL above.
                    xdsUrl = xdsCfg.getXdsRepositoryDevice()
                            .getXdsRepositorySecureURLTranslated();
                    log.addFine("XSrcSnd, is a secure rep connection Xds A ............."
                                    + xdsUrl);
                    }

                }
            else
                {// is weak xds rep send
                if (!isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice()
                        .getXdsRepositoryWsdlURLTranslated()))
                    {
                    useXdsB = true;
                    xdsUrl = xdsCfg.getXdsRepositoryDevice()
                            .getXdsRepositoryWsdlURLTranslated();
                    log.addFine("XSrcSnd, is a rep connection Xds B ............."
                            + xdsUrl);
                    }
                else
                    {
                    xdsUrl = xdsCfg.getXdsRepositoryDevice()
                            .getXdsRepositoryURLTranslated();
                    log.addFine("XSrcSnd, is a rep connection Xds A............."
                            + xdsUrl);
                    }
                }
            }
        else
            {// is reg document
            if (xdsCfg.getXdsRegistryDevice().isXdsSecureMode()
                    && is_secure_source)
                {
                if (!isUrlNullOrEmpty(xdsCfg.getXdsRegistryDevice()
                        .getXdsRegistryWsdlSecureURLTranslated()))
                    {
                    useXdsB = true;
                    xdsUrl = xdsCfg.getXdsRegistryDevice()
                            .getXdsRegistryWsdlSecureURLTranslated();
                    log.addFine("XSrcSnd, is a secure reg connection Xds B............."
                            + xdsUrl);
                    }
                else
                    {
                    xdsUrl = xdsCfg.getXdsRegistryDevice()
                            .getXdsRegistrySecureURLTranslated();
                    log.addFine("XSrcSnd, is a secure reg connection Xds A............."
                            + xdsUrl);
                    }
                }
            else
                {// is weak xds reg send
                if (!isUrlNullOrEmpty(xdsCfg.getXdsRegistryDevice()
                        .getXdsRegistryWsdlURLTranslated()))
                    {
                    useXdsB = true;
                    xdsUrl = xdsCfg.getXdsRegistryDevice()
                            .getXdsRegistryWsdlURLTranslated();
                    log.addFine("XSrcSnd, is a reg connection Xds B............."
                            + xdsUrl);
                    }
                else
                    {
                    xdsUrl = xdsCfg.getXdsRegistryDevice()
                            .getXdsRegistryURLTranslated();
                    log.addFine("XSrcSnd, is a reg connection Xds A............."
                            + xdsUrl);
                    }
                }

            }

        // Logs whether an assertion or a dummy token configuration is present, which shows which
        // path the XDS.b assertion lookup will take.
        log.addInfo("XSrcSnd, try to send to Xds '"
                + xdsUrl
                + "', useXdsB :"
                + useXdsB
                + ", ' patId '"
                + audit_parameter.getPatientID()
                + ", assertionNull :"
                + (assertion == null ? "true" : "false")
                + ", dummyTokenCfgNull :"
                + (dummyTokenCfg == null ? "true" : "false")
                + ", URL found in :" + (System.currentTimeMillis() - stop));
 
        XdsSourceRequest soap = new XdsSourceRequest(source);
        ByteArrayOutputStream out = null;
        // The request bytes are only captured when FINE logging is enabled, so nothing is buffered
        // otherwise.
        if (log.shouldLog(Level.FINE))
            {
            out = new ByteArrayOutputStream();
            soap.setLogOutputStream(out);
            }
        // Registering before the request is what lets the callbacks update xdsSndError and
        // xdsSndErrorTxt for the check after the request.
        soap.addSoapResponseListener(this);
        SoapEndpoint soapEndpoint = null;
        if (useXdsB)
            {

            if (assertion == null)
                {
                log.addFine("assertion == null, try to get getDummyAssertion ......... ");
                // The fetched assertion replaces the field, so later XDS.b sends on this instance
                // reuse it instead of fetching again.
                assertion = MXUADummyTokenHolder.instnace().getDummyAssertion(
                        dummyTokenCfg, log);
                }
            else
                {
                log.addFine("received assertion NOT null, use it ......... ");
                }
            soapEndpoint = new XdsB12Endpoint(xdsUrl, assertion);
            }
        else
            soapEndpoint = new XdsAEndpoint(xdsUrl);

        // The returned message comes back to the caller only if the flag check below passes.
        SOAPMessage resp = soap.request(audit_parameter, sor, items,
                soapEndpoint);

        log.addInfo("XSrcSnd,  request done in :"
                + (System.currentTimeMillis() - stop) + ", to :" + xdsUrl
                + "\n");
        if (out != null)
            log.addFine("XSrcSnd,  RQ :" + new String(out.toByteArray()) + "\n");
        // An error from any callback, or no callback at all, turns into an exception carrying the
        // stored error text.
        if (xdsSndError)
            {
            throw new Exception("XdsSourceSoap send error :" + xdsSndErrorTxt);
            }
        return resp;
        }

    /**
     * Whitespace-only strings count as empty, the same rule isSecure applies to passwords.
     */
    public static boolean isUrlNullOrEmpty(String url)
        {
        if (url == null || url.trim().length() == 0)
            return true;

        return false;
        }

    /**
     * Any non-empty item array means a repository send. With no items, the repository URL is
     * chosen with the same secure and WSDL precedence as send, and the send still goes to the
     * repository only when that URL points at the adapter's own path.
     */
    public boolean isRep(SourceDocumentItem[] items,
            SpiritXdsSourceConnectionCfg xdsCfg, boolean is_secure_source)
            throws Exception
        {
        if (items != null && items.length > 0)
            {
            log.addFine("XSrcSnd, isrRep -> (items != null && items.length > 0) isRep ..");
            return true;
            }
        else
            {
            if (xdsCfg.getXdsRepositoryDevice().isXdsSecureMode()
                    && is_secure_source)
                {// is secure xds repository send
                if (!isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice()
                        .getXdsRepositoryWsdlSecureURLTranslated()))
                    return checkUrl(xdsCfg.getXdsRepositoryDevice()
                            .getXdsRepositoryWsdlSecureURLTranslated());
                else
                    return checkUrl(xdsCfg.getXdsRepositoryDevice()
                            .getXdsRepositorySecureURLTranslated());
                }
            else
                {// is weak xds repository send
                if (!isUrlNullOrEmpty(xdsCfg.getXdsRepositoryDevice()
                        .getXdsRepositoryWsdlURLTranslated()))
                    return checkUrl(xdsCfg.getXdsRepositoryDevice()
                            .getXdsRepositoryWsdlURLTranslated());
                else
                    return checkUrl(xdsCfg.getXdsRepositoryDevice()
                            .getXdsRepositoryURLTranslated());
                }
            }
        }

    private boolean checkUrl(String xdsUrl) throws Exception
        {
        if (xdsUrl == null)
            throw new Exception("xdsUrl == null");
        if (xdsUrl.trim().indexOf("/SpiritXdsAdapter/") != -1)
            {
            log.addFine("XSrcSnd, found own ADAPTER dst !!! (/SpiritXdsAdapter/) send to REP and not to REG !!!");
            return true;
            }
        else
            log.addFine("XSrcSnd, found NO own ADAPTER dst !!! (/SpiritXdsAdapter/) send to REG !!!");
        return false;
        }

    /**
     * Success is found by literal text search for either the short or the full ebXML status value
     * in a double-quoted status attribute; any other text throws with the whole response and the
     * configuration name.
     */
    public static void checkXdsRsp(String rspStr, ArchiveLogMessage log,
            SpiritXdsSourceConnectionCfg cfg) throws Exception
        {
        if (rspStr.indexOf("status=\"Success\"") == -1
                && rspStr.indexOf(
                        "status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"") == -1)
            throw new Exception("not success rsp from " + rspStr + ",  cfg :"
                    + cfg.getName());
        log.addInfo("XSrcSnd, checkXdsRsp, SUCCESS rsp from :" + cfg.getName()
                + "\n");
        if (log.shouldLog(Level.FINE))
            {
            log.addFine("XSrcSnd, checkXdsRsp, SUCCESS rsp: " + rspStr + " ,"
                    + cfg.getName());
            }
        return;
        }

    public void onSoapSuccessResponse(String response)
        {
        // Clearing both fields here is what lets send return normally.
        xdsSndError = false;
        xdsSndErrorTxt = "";
        log.addFine("XSrcSnd, received onSoapSuccessResponse ");
    }

    public void onSoapErrorResponse(Exception e, String response)
        {
        // The raw response is stored first, so it stays as the error text if parsing below fails.
        xdsSndError = true;
        xdsSndErrorTxt = response;
        try
            {
            // A null or unparsable response ends in the catch block, leaving the raw text in
            // place.
            Document soap = new XmlReader().read(response.trim().getBytes());
            NodeList errors = soap.getElementsByTagNameNS(
                    "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0",
                    "RegistryError");
            String newErr = "";
            for (int i = 0; i < errors.getLength(); i++)
                {
                Element rE = (Element) errors.item(i);

                String severity = rE.getAttribute("severity");
                String code = rE.getAttribute("errorCode");
                String txt = rE.getAttribute("codeContext");
                String location = rE.getAttribute("location");
                // Strips the ebXML severity prefix, so
                // "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error" becomes "Error".
                severity = (severity + "").replaceAll(
                        "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:",
                        "");

                // Entries are joined with no separator between errors; one error with code "C1",
                // context "bad id" and location "L" gives "Error C1 bad id L".
                newErr += severity + " " + code + " " + txt + " " + location;
                }
            // The condensed text replaces the raw response only when at least one RegistryError
            // produced more than one non-blank character.
            if (newErr.trim().length() > 1)
                {
                xdsSndErrorTxt = newErr;
                log.addError("return optimized error :" + xdsSndErrorTxt);
                }
            }
        catch (Exception e2)
            {
            e2.printStackTrace();
            }
        log.addError("received onSoapErrorResponse : responseErr:  .. '"
                + response + "'", e);
        }

    public void onSoapConnectionError(Exception e, Document submission_set,
            SourceDocumentItem[] items)
        {
        // Without an exception a placeholder text is stored, so the error text is never left empty
        // here.
        xdsSndError = true;
        if (e != null)
            xdsSndErrorTxt = log.getSb(e).toString();
        else
            xdsSndErrorTxt = "(Exception e) == null ??";
        log.addError("received onSoapConnectionError .... : responseErr:  .. "
                + (e != null ? e.getMessage() : null), e);
        }

    public boolean isXdsSndError()
        {
        return xdsSndError;
        }

    public String getXdsSndErrorTxt()
        {
        return xdsSndErrorTxt;
        }

    public ArchiveLogMessage getLog()
        {
        return log;
        }

    /**
     * Serializes the owner document of the SOAP body, which is the whole document the body belongs
     * to, not just the body; on an IOException the trace is printed and whatever was written so
     * far, possibly an empty string, is returned.
     */
    public static String formatSoapMsg(SOAPMessage responsemessage,
            ArchiveLogMessage log) throws SOAPException
        {
        long stop = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmlSerializer serializer = new XmlSerializer();
        try
            {
            serializer.serialize(responsemessage.getSOAPBody()
                    .getOwnerDocument(), baos);
            }
        catch (IOException e)
            {
            e.printStackTrace();
            }
        String s = baos.toString();
        log.addFine("XSrcSnd, formatSoapMsg in :"
                + (System.currentTimeMillis() - stop) + ", len >" + s.length());
        return s;
        }

    public static void main(String[] args) throws Exception
        {
        // Reloads the log4j configuration when the file changes, checking every 60000 ms (1000 *
        // 60).
        DOMConfigurator.configureAndWatch("log4j.xml",
                1000 * 60);
        XdsSrcSender snd = new XdsSrcSender(new ArchiveLogMessage(
                new Action("test"), "test"));
        XdsSource xdsSrc = new XdsSource("device");
        XdsRepository rep = new XdsRepository("deviceName");
        rep.setXdsRepositoryWsdlURL("http://myRep");
        XdsRegistry reg = new XdsRegistry("deviceName");
        reg.setXdsRegistryWsdlURL("http://myReg");
        SpiritXdsSourceConnectionCfg srcCfg = new SpiritXdsSourceConnectionCfg(
                "MySrc", xdsSrc, rep, reg);
        // Sends with a null submission document and null items, so isRep falls through to the URL
        // check and the send goes out as a registry submission.
        snd.send(new XdsAuditParameter("devic",
                "user_id", "user_name", "patientID"), null, null, srcCfg);
        }
    }
