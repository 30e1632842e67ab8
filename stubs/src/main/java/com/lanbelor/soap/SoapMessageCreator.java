/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.SoapMessageCreator: builds a SAAJ
 * SOAPMessage in the endpoint's SOAP version with WS-Addressing headers (or a SOAPAction header for
 * plain SOAP 1.1), a WS-Security header holding the endpoint's SAML assertions, and the given
 * document's root element as body content.
 */
package com.lanbelor.soap;

import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;

import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapMessageCreator {

    public static final String WSA = "http://www.w3.org/2005/08/addressing";
    public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    public SOAPMessage createSoap(SoapParameter p, Document body) throws SOAPException {
        SoapEndpoint ep = p.getEndpoint();
        SOAPMessage m = MessageFactory.newInstance(ep.getProtocol()).createMessage();
        SOAPPart part = m.getSOAPPart();
        SOAPHeader header = m.getSOAPHeader();
        if (ep.isAddressing()) {
            part.getEnvelope().addNamespaceDeclaration("wsa", WSA);
            wsa(header, "Action", p.getAction()).setMustUnderstand(true);
            wsa(header, "MessageID", p.getMessageID());
            if (p.getRelatesTo() != null) {
                wsa(header, "RelatesTo", p.getRelatesTo());
            }
            wsa(header, "ReplyTo", null).addChildElement("Address", "wsa").addTextNode(p.getReplyTo());
            if (p.getFaultTo() != null) {
                wsa(header, "FaultTo", null).addChildElement("Address", "wsa").addTextNode(p.getFaultTo());
            }
            wsa(header, "To", ep.getEndpoint()).setMustUnderstand(true);
        }
        if (SOAPConstants.SOAP_1_1_PROTOCOL.equals(ep.getProtocol()) && p.getAction() != null) {
            m.getMimeHeaders().setHeader("SOAPAction", "\"" + p.getAction() + "\"");
        }
        Element[] assertions = ep.getSecurityAssertions();
        if (assertions != null && assertions.length > 0) {
            SOAPHeaderElement sec = header.addHeaderElement(new QName(WSSE, "Security", "wsse"));
            sec.setMustUnderstand(true);
            for (Element a : assertions) {
                if (a != null) {
                    sec.appendChild(part.importNode(a, true));
                }
            }
        }
        if (body != null) {
            m.getSOAPBody().appendChild(part.importNode(body.getDocumentElement(), true));
        }
        m.saveChanges();
        return m;
    }

    /** An empty namespace-aware DOM document. */
    public static Document newDocument() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first element in the body of an answer; a SOAP fault is thrown as SOAPException. */
    public static Element bodyElement(SOAPMessage answer) throws SOAPException {
        SOAPBody body = answer.getSOAPBody();
        if (body.hasFault()) {
            throw new SOAPException("SOAP fault: " + body.getFault().getFaultString());
        }
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                return e;
            }
        }
        throw new SOAPException("empty SOAP body");
    }

    /** The SOAP envelope of a message as XML text. */
    public static String toText(SOAPMessage m) throws TransformerException {
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(m.getSOAPPart()),
                new StreamResult(w));
        return w.toString();
    }

    private static SOAPHeaderElement wsa(SOAPHeader header, String name, String text) throws SOAPException {
        SOAPHeaderElement e = header.addHeaderElement(new QName(WSA, name, "wsa"));
        if (text != null) {
            e.addTextNode(text);
        }
        return e;
    }
}
