/*
 * Decides whether an ebXML registry response reports success by reading the status attribute of
 * the first RegistryResponse element in the rs:3.0 namespace found anywhere under the given
 * element. The short form Success and the full URN form are both accepted. Any other status gives
 * an error evaluation whose code is that status and whose message lists every RegistryError found
 * by collectErrors. Both outcomes are logged at info level.
 */
package com.lanbelor.adapter.forward.proxy;

import com.tmed.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XDS Rsp default handler
 */

public class XdsSubmitRspHandler extends ProxyRspHandler {

    /**
     * Check the response
     *
     * @param msg message to check
     * @return ProxyRspEvaluation
     * @throws Exception errors
     */
    protected ProxyRspEvaluation checkRsp(Element msg, ArchiveLogMessage _log) throws Exception {
        final String ns = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";

        Element rootBodyActionElem = getElemFromElem(msg, ns, "RegistryResponse", true); // throws if missing
        if (rootBodyActionElem == null) {
            return new ProxyRspEvaluation(true, "RegistryResponseNotFound", "element 'urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0/RegistryResponse' is NULL in the response message");
        }

        // DOM returns an empty string for a missing attribute, so an absent status fails the
        // comparison below and is reported as an error with an empty code.
        String status = rootBodyActionElem.getAttribute("status");

        if (status == null) {
            _log.info("isSuccessRegistryRsp == false - status 'urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0/RegistryResponse@status' is NULL");
            return new ProxyRspEvaluation(true, "StatusAttributeNotFoundInRegistryResponse", "attribute 'urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0/RegistryResponse@status' is NULL in the response message");
        }

        if (!status.equals("Success") && !status.equals("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success")) {
            _log.info("isSuccessRegistryRsp == false - status 'urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0/RegistryResponse@status' does not equal 'Success' OR 'urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'");
            // Errors are gathered from msg rather than from RegistryResponse, so RegistryError
            // elements anywhere under the body are included.
            return new ProxyRspEvaluation(true, status, collectErrors(msg));
        }

        _log.info("isSuccessRegistryRsp == true");
        return new ProxyRspEvaluation(false, status, "response check evaluated success");

    }

    private String collectErrors(Element body) throws Exception {
        final String ns = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";

        NodeList nl = body.getElementsByTagNameNS(ns, "RegistryError");
        if (nl == null) {
            return "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0/RegistryError' NOT found";
        }

        String errors = "";
        int len = nl.getLength();
        for (int i = 0; i < len; i++) {
            Element ackDetail = (Element) nl.item(i);
            String codeContext = ackDetail.getAttribute("codeContext");
            String errorCode = ackDetail.getAttribute("errorCode");
            String location = ackDetail.getAttribute("location");
            String severity = ackDetail.getAttribute("severity");
            // Text content concatenates the text of all descendants of the error element.
            String stack = ackDetail.getTextContent();

            // One line per error, for example codeContext 'x', errorCode 'y', location '',
            // severity 'z', stack :text; absent attributes print as empty quotes.
            errors += "codeContext '" + codeContext + "', errorCode '" + errorCode + "', location '" + location + "', severity '" + severity + "', stack :" + stack + "\n";
        }

        return errors;
    }

}
