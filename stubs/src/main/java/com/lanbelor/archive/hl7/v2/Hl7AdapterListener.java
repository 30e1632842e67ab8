/*
 * Stand-in for the maker's absent framework interface com.lanbelor.archive.hl7.v2.Hl7AdapterListener:
 * the host HL7 v2 server hands every inbound message to it; a non-null result is the reply to send back.
 */
package com.lanbelor.archive.hl7.v2;

import ca.uhn.hl7v2.model.Message;

import com.tmed.archive.log.ArchiveLogMessage;

public interface Hl7AdapterListener {

    /**
     * @param hl7NetworkConnectionName name of the connection the message came in on
     * @param msgType MSH-9-1 + "_" + MSH-9-2, e.g. "ADT_A01"
     * @param isSocketInput true when the message came from the socket
     */
    Message processMessage(Message in, String hl7NetworkConnectionName, String msgType, ArchiveLogMessage log,
            boolean isSocketInput) throws Exception;
}
