package com.lanbelor.adapter.forward.proxy;

import com.tmed.archive.log.ArchiveLogMessage;

import java.util.HashMap;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Response Handler
 * checks a response to determine if it is an ok or an error
 */
public abstract class ProxyRspHandler {
    public static final String EVALUATE_ITKSubmitFqHandler = "ITKSubmitFqHandler";
    public static final String EVALUATE_XdsSubmitFqHandler = "XdsSubmitFqHandler";
    public static final String EVALUATE_Hl7V3FeedFqHandler = "Hl7V3FeedFqHandler";
    public static final String EVALUATE_Hl7V3PixQRspHandler = "Hl7V3PixQRspHandler";
    public static final String EVALUATE_PolRepRspHandler = "PolRepRspHandler";

    /**
     * One shared instance per type, filled once in the static block. The shown handlers hold no
     * fields, so each instance is reused across calls.
     */
    private static HashMap<String, ProxyRspHandler> mapRspHandler = new HashMap<>();

    static {
        // Keys are the names evaluateRsp accepts. A type name not put here makes evaluateRsp
        // throw.
        mapRspHandler.put(EVALUATE_ITKSubmitFqHandler, new ITKSubmitRspHandler());
        mapRspHandler.put(EVALUATE_XdsSubmitFqHandler, new XdsSubmitRspHandler());
        mapRspHandler.put(EVALUATE_Hl7V3FeedFqHandler, new Hl7V3FeedRspHandler());
        mapRspHandler.put(EVALUATE_Hl7V3PixQRspHandler, new Hl7V3PixQRspHandler());
    }


    /**
     * Check the rsp
     *
     * @param msg message to check
     * @param log log message
     * @return ProxyRspEvaluation
     * @throws Exception errors
     */
    protected abstract ProxyRspEvaluation checkRsp(Element msg, ArchiveLogMessage log) throws Exception;

    /**
     * Get the first descendant element of the given node which has the given namespace and local name
     *
     * @param doc           element to search in
     * @param ns            namespace
     * @param localName     local name
     * @param logIfNotExist if element not found throw a SOAPException
     * @return element or null if not exists
     * @throws SOAPException element not found and logIfNotExist is set
     */
    public static Element getElemFromElem(Element doc, String ns, String localName, boolean logIfNotExist) throws SOAPException {
        // Matches any descendant in document order, not just children. Only the first match is
        // used.
        NodeList nodes = doc.getElementsByTagNameNS(ns, localName);
        if (nodes.getLength() == 0) {
            // Despite its name, logIfNotExist makes this throw instead of returning null.
            if (logIfNotExist)
                throw new SOAPException("The body of the SoapMessage contains no '" + localName + "' for the NS '" + ns + "' !!");
            else return null;
        }
        return (Element) nodes.item(0);
    }

    /**
     * Get Attribute of the first node with the given tag inside Element
     *
     * @return attribute value or null if the node is not found
     */
    public static String getAttributeString(Element elem, String ns, String elemTag, String attribute) throws Exception {

        Element e = getElemFromElem(elem, ns, elemTag, false);
        if (e == null) return null;
        // getAttribute returns an empty string, not null, for a missing attribute. A null result
        // therefore means only that the element was missing. The attribute name is looked up
        // without a namespace.
        return e.getAttribute(attribute);
    }

    /**
     * Get Content of node inside Element
     *
     * @return text content or null if the node is not found
     */
    public static String getTextContent(Element elem, String ns, String elemTag) throws Exception {
        Element e = getElemFromElem(elem, ns, elemTag, false);
        if (e == null) return null;
        // Concatenates the text of the element and all its descendants.
        return e.getTextContent();
    }

    public static ProxyRspEvaluation evaluateRsp(String evaluateType, SOAPMessage msg, ArchiveLogMessage log) throws Exception {
        ProxyRspHandler rspHandler = mapRspHandler.get(evaluateType);
        // The message lists the registered handlers through the map's toString.
        if (rspHandler == null) throw new Exception("NO ProxyRspHandler found for type :" + evaluateType + ", use one of :" + mapRspHandler);
        // Handlers see only the SOAP body, never the header.
        return rspHandler.checkRsp(msg.getSOAPBody(), log);
    }

    public static ProxyRspEvaluation evaluateRsp(String evaluateType, Element msg, ArchiveLogMessage log) throws Exception {
        ProxyRspHandler rspHandler = mapRspHandler.get(evaluateType);
        if (rspHandler == null) throw new Exception("NO ProxyRspHandler found for type :" + evaluateType + ", use one of :" + mapRspHandler);
        return rspHandler.checkRsp(msg, log);
    }

}
