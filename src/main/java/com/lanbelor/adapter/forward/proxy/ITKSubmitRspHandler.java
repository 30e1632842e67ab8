/*
 * Classifies an ITK response. A SimpleMessageResponse element in the ITK namespace means success.
 * A SOAP 1.1 Fault means failure, with the serialized fault as the message. Neither means failure
 * with a fixed code.
 */
package com.lanbelor.adapter.forward.proxy;

import com.lanbelor.xml.writer.XmlSerializer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;

import org.w3c.dom.Element;

/**
 * ITK Rsp default handler
 */

public class ITKSubmitRspHandler extends ProxyRspHandler {

    /**
     * Check the response
     *
     * @param msg message to check
     * @return ProxyRspEvaluation
     * @throws Exception errors
     */
    protected ProxyRspEvaluation checkRsp(Element msg, ArchiveLogMessage _log) throws Exception {
        final String ns = "urn:nhs-itk:ns:201005";

        Element rootBodyActionElem = getElemFromElem(msg, ns, "SimpleMessageResponse", false);
        if (rootBodyActionElem == null) {
            // Looked up only when no SimpleMessageResponse is present, so a body holding both
            // counts as success.
            Element fault = getElemFromElem(msg, "http://schemas.xmlsoap.org/soap/envelope/", "Fault", false);
            if (fault == null) {
                return new ProxyRspEvaluation(true, "ITK.SimpleMessageResponseAndFaultNOTFound", "element ' " + ns + "/SimpleMessageResponse' is NULL in the response message");
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                XmlSerializer s = new XmlSerializer();
                s.serialize(fault, baos);
                // toString decodes the bytes with the platform default charset.
                String faultStr = baos.toString();
                return new ProxyRspEvaluation(true, "ITK.SoapFault", faultStr);
            }
        }

        // The text content of SimpleMessageResponse becomes the response code of the success
        // evaluation.
        return new ProxyRspEvaluation(false, rootBodyActionElem.getTextContent(), "response check evaluated success");

    }

}
