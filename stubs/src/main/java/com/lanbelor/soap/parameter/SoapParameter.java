/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.parameter.SoapParameter: the
 * addressing data of one SOAP message (endpoint, WS-Addressing action, message id, relates-to,
 * reply-to and fault-to); a missing message id is generated, a missing reply-to is anonymous.
 */
package com.lanbelor.soap.parameter;

import com.lanbelor.soap.io.SoapEndpoint;

public class SoapParameter {

    private final SoapEndpoint endpoint;
    private final String action;
    private final String messageID;
    private final String relatesTo;
    private final String replyTo;
    private final String faultTo;

    public SoapParameter(SoapEndpoint endpoint, String action, String messageID, String relatesTo,
            String replyTo, String faultTo) {
        this.endpoint = endpoint;
        this.action = action;
        this.messageID = messageID != null ? messageID : "urn:uuid:" + java.util.UUID.randomUUID();
        this.relatesTo = relatesTo;
        this.replyTo = replyTo != null ? replyTo : "http://www.w3.org/2005/08/addressing/anonymous";
        this.faultTo = faultTo;
    }

    public SoapEndpoint getEndpoint() {
        return endpoint;
    }

    public String getAction() {
        return action;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getRelatesTo() {
        return relatesTo;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getFaultTo() {
        return faultTo;
    }
}
