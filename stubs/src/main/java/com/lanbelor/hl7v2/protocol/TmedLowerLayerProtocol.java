/*
 * Stand-in for the maker's absent framework class com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol: the
 * MLLP framing (VT message FS CR) of HAPI's MinLowerLayerProtocol, with the charset from the settings
 * (hl7.mllp.charset) and a log for the writer.
 */
package com.lanbelor.hl7v2.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;

import com.lanbelor.system.StandInSettings;
import com.tmed.archive.log.ArchiveLogMessage;

public class TmedLowerLayerProtocol extends MinLowerLayerProtocol {

    private ArchiveLogMessage log;

    public TmedLowerLayerProtocol() {
        setCharset(charset());
    }

    /** The charset of MLLP traffic and of framed data files (setting hl7.mllp.charset, default UTF-8). */
    public static Charset charset() {
        return Charset.forName(StandInSettings.get("hl7.mllp.charset", "UTF-8"));
    }

    public void setLog(ArchiveLogMessage log) {
        this.log = log;
    }

    @Override
    public TmedLLPWriter getWriter(OutputStream out) throws LLPException {
        try {
            return new TmedLLPWriter(out, charset, log);
        } catch (IOException e) {
            throw new LLPException("cannot create MLLP writer", e);
        }
    }
}
