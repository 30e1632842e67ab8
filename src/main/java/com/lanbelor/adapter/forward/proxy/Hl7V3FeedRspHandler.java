/*
 * Decides whether an HL7 v3 response reports success by reading the code attribute of the first
 * typeCode element under the first acknowledgement element in the urn:hl7-org:v3 namespace. Codes
 * AA and CA give a non-error evaluation. A missing acknowledgement or typeCode gives an error with
 * a fixed code. Any other code goes to handleError, which by default reports that code along with
 * one line per acknowledgementDetail built by collectErrors. Both methods are protected so a
 * subclass can replace the failure path, as the PIX query handler does to accept detail code 204.
 */
package com.lanbelor.adapter.forward.proxy;

import com.tmed.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Hl7V3 Rsp default handler
 */

public class Hl7V3FeedRspHandler extends ProxyRspHandler {
    /**
     * Check the response
     *
     * @param msg message to check
     * @param log log message
     * @return ProxyRspEvaluation
     * @throws Exception errors
     */
    protected ProxyRspEvaluation checkRsp(Element msg, ArchiveLogMessage log) throws Exception {
        final String ns = "urn:hl7-org:v3";
        // Searches all descendants, not only direct children, and takes the first match; false
        // makes a miss return null instead of throwing.
        Element elemAcknowledgement = getElemFromElem(msg, ns, "acknowledgement", false);
        if (elemAcknowledgement == null) {
            log.fine("isSuccessFeedRsp == false - element 'urn:hl7-org:v3/acknowledgement' is NULL");
            return new ProxyRspEvaluation(true, "acknowledgementNotFound", "element 'urn:hl7-org:v3/acknowledgement' is NULL in the response message");
        }

        // Null only when no typeCode element exists; a typeCode without a code attribute yields an
        // empty string, which fails the check below and goes to handleError.
        String ackCode = getAttributeString(elemAcknowledgement, ns, "typeCode", "code");
        if (ackCode == null) {
            log.fine("isSuccessFeedRsp == false - ackCode 'urn:hl7-org:v3/acknowledgement/typeCode@code' is NULL");
            return new ProxyRspEvaluation(true, "acknowledgementCodeNotFound", "element ackCode 'urn:hl7-org:v3/acknowledgement/typeCode@code' is NULL in the response message");
        }

        // For example, AE or AR lead to handleError, giving an error evaluation whose code is that
        // value.
        if (!ackCode.equals("AA") && !ackCode.equals("CA")) {
            return handleError(ackCode, elemAcknowledgement, log);
        }

        log.fine("isSuccessFeedRsp == TRUE - status 'urn:hl7-org:v3/acknowledgement/typeCode@code' is '" + ackCode + "'");
        // The response code is always AA here, even when the received code was CA.
        return new ProxyRspEvaluation(false, "AA", "response check evaluated success");

    }

    /**
     * Handle the case of an NOK response
     */
    protected ProxyRspEvaluation handleError(String ackCode, Element elemAcknowledgement, ArchiveLogMessage log) throws Exception {
        log.fine("isSuccessFeedRsp == false - status 'urn:hl7-org:v3/acknowledgement/typeCode@code' is NOT 'AA' or 'CA'");
        return new ProxyRspEvaluation(true, ackCode, collectErrors(elemAcknowledgement));
    }

    /**
     * Collect the errors
     *
     * @param elemAcknowledgement Acknowledgment Element
     * @return errors as String
     * @throws Exception errors
     */
    protected String collectErrors(Element elemAcknowledgement) throws Exception {
        final String ns = "urn:hl7-org:v3";
        NodeList nl = elemAcknowledgement.getElementsByTagNameNS(ns, "acknowledgementDetail");
        if (nl == null) {
            return "urn:hl7-org:v3/acknowledgement/acknowledgementDetail' NOT found";
        }

        String errors = "";
        int len = nl.getLength();
        for (int i = 0; i < len; i++) {
            Element ackDetail = (Element) nl.item(i);
            String typeCode = ackDetail.getAttribute("typeCode");
            String code = getAttributeString(ackDetail, ns, "code", "code");
            String text = getTextContent(ackDetail, ns, "text");
            String location = getTextContent(ackDetail, ns, "location");
            // One line per detail; a missing code, text or location child is concatenated as the
            // word null.
            errors += "typeCode '" + typeCode + "', code '" + code + "', text '" + text + "', location '" + location + "'\n";
        }

        return errors;

    }

}
