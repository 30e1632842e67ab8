/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.source.io.XdsSourceRequest: sends a
 * submission of an XDS document source. With documents it is a Provide and Register Document Set-b
 * (ITI-41; documents inline as base64 xds:Document elements), without documents a Register Document
 * Set-b (ITI-42) carrying only the SubmitObjectsRequest. To an XDS.a endpoint the SubmitObjectsRequest
 * is the body and the documents are SOAP-with-attachments parts (Content-ID = document id). The SOAP
 * form (1.1/1.2, WS-Addressing, WS-Security SAML header) follows the endpoint; https uses the
 * source's keystores. The outcome is reported to the listeners (RegistryResponse status Success,
 * error answer, or exception), audited, and the answer returned (null after an exception).
 */
package com.lanbelor.xds.source.io;

import static com.lanbelor.xds.metadata.Identifier.NS_XDS;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsAEndpoint;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.ResultParser;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsSourceRequest {

    public static final String ACTION_PROVIDE_AND_REGISTER = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
    public static final String ACTION_REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";

    private final XdsSource source;
    private final List<SoapResponseListener> listeners = new ArrayList<>();
    private OutputStream logStream;

    public XdsSourceRequest(XdsSource source) {
        this.source = source;
    }

    /** Receives a copy of each request message as sent. */
    public void setLogOutputStream(OutputStream logStream) {
        this.logStream = logStream;
    }

    public void addSoapResponseListener(SoapResponseListener listener) {
        listeners.add(listener);
    }

    public SOAPMessage request(XdsAuditParameter audit, Document submitObjectsRequest, SourceDocumentItem[] docs,
            SoapEndpoint endpoint) throws Exception {
        boolean withDocs = docs != null && docs.length > 0;
        String transaction = withDocs ? "ITI-41" : "ITI-42";
        SOAPMessage answer;
        try {
            if (submitObjectsRequest == null) {
                throw new IllegalArgumentException("no SubmitObjectsRequest to send");
            }
            boolean swa = endpoint instanceof XdsAEndpoint;
            Document body = withDocs && !swa ? provideAndRegister(submitObjectsRequest, docs) : submitObjectsRequest;
            SOAPMessage req = new SoapMessageCreator().createSoap(new SoapParameter(endpoint,
                    withDocs ? ACTION_PROVIDE_AND_REGISTER : ACTION_REGISTER, null, null, null, null), body);
            for (int i = 0; withDocs && swa && i < docs.length; i++) {
                AttachmentPart part = req.createAttachmentPart();
                byte[] content = docs[i].getContent();
                part.setRawContentBytes(content, 0, content.length, "application/octet-stream");
                part.setContentId("<" + docs[i].getDocumentID() + ">");
                req.addAttachmentPart(part);
                req.saveChanges();
            }
            if (logStream != null) {
                req.writeTo(logStream);
            }
            answer = endpoint.send(req, endpoint.getEndpoint().startsWith("https") ? SoapEndpoint.tls(
                    source.getXdsPrivateKeystoreBinary(), source.getXdsPrivateKeystorePassword(),
                    source.getXdsTrustedKeystoreBinary(), source.getXdsTrustedKeystorePassword()) : null);
        } catch (Exception e) {
            audit(audit, transaction, endpoint, false);
            listeners.forEach(l -> l.onSoapConnectionError(e, submitObjectsRequest, docs));
            return null;
        }
        String text = SoapMessageCreator.toText(answer);
        Exception error;
        try {
            Element rsp = SoapMessageCreator.bodyElement(answer);
            String status = rsp.getAttribute("status");
            error = !"RegistryResponse".equals(rsp.getLocalName())
                    ? new SOAPException("no RegistryResponse but " + rsp.getLocalName())
                    : status.equals("Success") || status.endsWith(":Success") ? null
                    : new Exception("registry answered " + status + ": " + ResultParser.errors(rsp));
        } catch (SOAPException e) {
            error = e;
        }
        audit(audit, transaction, endpoint, error == null);
        for (SoapResponseListener l : listeners) {
            if (error == null) {
                l.onSoapSuccessResponse(text);
            } else {
                l.onSoapErrorResponse(error, text);
            }
        }
        return answer;
    }

    private static void audit(XdsAuditParameter audit, String transaction, SoapEndpoint endpoint, boolean ok) {
        if (audit != null) {
            audit.audit(transaction, endpoint == null ? null : endpoint.getEndpoint(), ok);
        }
    }

    private static Document provideAndRegister(Document submitObjectsRequest, SourceDocumentItem[] docs)
            throws Exception {
        Document d = SoapMessageCreator.newDocument();
        Element req = d.createElementNS(NS_XDS, "xds:ProvideAndRegisterDocumentSetRequest");
        d.appendChild(req);
        req.appendChild(d.importNode(submitObjectsRequest.getDocumentElement(), true));
        for (SourceDocumentItem doc : docs) {
            Element e = d.createElementNS(NS_XDS, "xds:Document");
            e.setAttribute("id", doc.getDocumentID());
            e.setTextContent(Base64.getEncoder().encodeToString(doc.getContent()));
            req.appendChild(e);
        }
        return d;
    }
}
