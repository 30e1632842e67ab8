package com.lanbelor.adapter.forward.proxy;

import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ack response handling
 * error handling for 204:Unknown ID
 */

public class Hl7V3PixQRspHandler extends Hl7V3FeedRspHandler {
    /**
     * Handle the case of an NOK response
     * if code = 204:Unknown ID is contained in acknowledgementDetail/code
     * Success is answered
     */
    protected ProxyRspEvaluation handleError(String ackCode, Element elemAcknowledgement, ArchiveLogMessage log) throws Exception {
        final String ns = "urn:hl7-org:v3";

        NodeList nl = elemAcknowledgement.getElementsByTagNameNS(ns, "acknowledgementDetail");
        if (nl == null) {
            return new ProxyRspEvaluation(true, "acknowledgementDetailNotFound", "element ackCode 'urn:hl7-org:v3/acknowledgement/acknowledgementDetail' is NULL in the response message");
        }
        // An acknowledgementDetail whose code child has code 204 turns this error acknowledgement
        // into a success result.
        ArrayList<Node> codeNode = getCodeElem(elemAcknowledgement, "204");
        if (codeNode.size() > 0) {
            // The original non-success ackCode stays as rspCode, and "204" goes into detailCode.
            // Callers must test isError rather than the code.
            return new ProxyRspEvaluation(false, ackCode, "204", "response check evaluated success - found errorCode '204' (Unknown ID)");
        }

        log.fine("isSuccessFeedRsp == false - status 'urn:hl7-org:v3/acknowledgement/typeCode@code' is NOT 'AA' or 'CA' and NO known codes like '204:Unknown ID' found");
        // Same result as the parent's handleError, with a different log message.
        return new ProxyRspEvaluation(true, ackCode, collectErrors(elemAcknowledgement));
    }

    /**
     * check acknowledgementDetail/code for a specific code
     * return node list found or empty one
     */
    private ArrayList<Node> getCodeElem(Element rootElem, String code) throws Exception {

        // The code is placed inside single quotes in the expression as is, so it must not itself
        // contain a single quote.
        String sPath = "./acknowledgementDetail[@xmlns='urn:hl7-org:v3']/code[@code='" + code + "']";
        CNode objCNode = new CNode(new CExpression(sPath));
        return XmlInspector.compareNodes(rootElem, objCNode);
    }


}
