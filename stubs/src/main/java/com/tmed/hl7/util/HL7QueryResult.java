/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.util.HL7QueryResult: the outcome of a PIX or
 * PDQ query: the query sent, the answer received and the patients read from the answer.
 */
package com.tmed.hl7.util;

import ca.uhn.hl7v2.model.Message;

import com.tmed.dto.base.DtoBase;

public class HL7QueryResult {

    private final Message msgOut;
    private final Message msgIn;
    private final DtoBase[] dtos;

    public HL7QueryResult(Message msgOut, Message msgIn, DtoBase[] dtos) {
        this.msgOut = msgOut;
        this.msgIn = msgIn;
        this.dtos = dtos;
    }

    /** The query sent. */
    public Message getMsgOut() {
        return msgOut;
    }

    /** The answer received. */
    public Message getMsgIn() {
        return msgIn;
    }

    /** One PixPatientDto per patient in the answer. */
    public DtoBase[] getDtos() {
        return dtos;
    }
}
