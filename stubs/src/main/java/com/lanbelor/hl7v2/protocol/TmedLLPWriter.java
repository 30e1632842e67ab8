/*
 * Stand-in for the maker's absent framework class com.lanbelor.hl7v2.protocol.TmedLLPWriter: writes one
 * message MLLP-framed (VT message FS CR) into a stream, handed on to HAPI's MinLLPWriter.
 */
package com.lanbelor.hl7v2.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.MinLLPWriter;

import com.tmed.archive.log.ArchiveLogMessage;

public class TmedLLPWriter extends MinLLPWriter {

    private final OutputStream out;
    private final ArchiveLogMessage log;

    public TmedLLPWriter(OutputStream out, Charset charset, ArchiveLogMessage log) throws IOException {
        super(out, charset);
        this.out = out;
        this.log = log;
    }

    /** Writes the encoded message as one MLLP frame and flushes the stream. */
    public void write(String message) throws LLPException, IOException {
        writeMessage(message);
        out.flush();
        if (log != null && log.shouldLogFine()) {
            log.addFine("TmedLLPWriter wrote " + message.length() + " characters");
        }
    }
}
