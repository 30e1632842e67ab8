/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.util.forwardQ.Hl7Send: the HL7 v2 MLLP
 * client. It opens a socket to the host/port of a SpiritHL7ConnectionCfg, writes the message framed by
 * TmedLowerLayerProtocol (HAPI MinLLPWriter), reads the framed answer (HAPI MinLLPReader), parses it with
 * HAPI and returns it. Time limit for connect and read: setting hl7.mllp.timeout.ms (default 30000).
 */
package com.tmed.hl7.util.forwardQ;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.llp.MinLLPReader;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.hl7v2.protocol.TmedLLPWriter;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.lanbelor.system.StandInSettings;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.hl7.util.PdqClient;

public class Hl7Send {

    private static final HapiContext HAPI = new DefaultHapiContext(ValidationContextFactory.noValidation());

    private Socket socket;
    private TmedLLPWriter writer;
    private MinLLPReader reader;
    private String connInfo;
    private String lastUsedMsgType;

    /** Opens the MLLP connection to the peer of cfg (an open one is closed first). */
    public void connect(SpiritHL7ConnectionCfg cfg, ArchiveLogMessage log, String clientKind, String txInfo)
            throws Exception {
        closeConnection();
        int timeout = StandInSettings.getInt("hl7.mllp.timeout.ms", 30000);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(cfg.getHost(), cfg.getPort()), timeout);
            s.setSoTimeout(timeout);
            TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
            llp.setLog(log);
            writer = llp.getWriter(s.getOutputStream());
            reader = new MinLLPReader(s.getInputStream(), TmedLowerLayerProtocol.charset());
        } catch (Exception e) {
            s.close();
            throw new Exception(clientKind + " cannot connect to " + cfg + (txInfo == null ? "" : txInfo) + ": " + e, e);
        }
        socket = s;
        connInfo = clientKind + " " + cfg.getConnCfgName() + (txInfo == null ? "" : txInfo);
        log.addInfo("Hl7Send connected: " + connInfo + " (" + cfg.getHost() + ":" + cfg.getPort() + ")");
    }

    /** Sends the message and returns the peer's answer, like the 7-argument form; logs the patient id domain. */
    public Message sendHl7(ArchiveLogMessage log, SpiritHL7ConnectionCfg cfg, Message msg, boolean checkAck,
            boolean useAdapterSndInfo, String sndApp, String sndFac, String patIdDomain) throws Exception {
        log.addInfo("Hl7Send patient id domain: " + patIdDomain);
        return sendHl7(log, cfg, msg, checkAck, useAdapterSndInfo, sndApp, sndFac);
    }

    /**
     * Sends the message over the open connection (connects first if there is none) and returns the answer.
     * MSH-5/MSH-6 are set to the receiver of cfg, and MSH-3/MSH-4 to sndApp/sndFac when useAdapterSndInfo.
     * With checkAck an answer whose MSA-1 is not AA or CA throws.
     */
    public Message sendHl7(ArchiveLogMessage log, SpiritHL7ConnectionCfg cfg, Message msg, boolean checkAck,
            boolean useAdapterSndInfo, String sndApp, String sndFac) throws Exception {
        if (socket == null || socket.isClosed()) {
            connect(cfg, log, "HL7_CLIENT", null);
        }
        Terser t = new Terser(msg);
        if (useAdapterSndInfo) {
            setIfPresent(t, "/MSH-3-1", sndApp);
            setIfPresent(t, "/MSH-4-1", sndFac);
        }
        setIfPresent(t, "/MSH-5-1", cfg.getAppNameTranslated());
        setIfPresent(t, "/MSH-6-1", cfg.getRecFacTranslated());
        lastUsedMsgType = t.get("/MSH-9-1") + "_" + t.get("/MSH-9-2");

        String out = HAPI.getPipeParser().encode(msg);
        if (log.shouldLogFine()) {
            log.addFine("Hl7Send to " + connInfo + ":\n" + out);
        }
        long start = System.currentTimeMillis();
        writer.write(out);
        String in = reader.getMessage();
        if (in == null) {
            throw new IOException("Hl7Send: " + connInfo + " closed the connection without an answer");
        }
        log.addInfo("Hl7Send " + lastUsedMsgType + " to " + connInfo + " answered in "
                + (System.currentTimeMillis() - start) + " ms");
        if (log.shouldLogFine()) {
            log.addFine("Hl7Send answer:\n" + in);
        }
        Message answer = HAPI.getGenericParser().parse(in);
        if (checkAck) {
            Terser a = new Terser(answer);
            String code = a.get("/MSA-1");
            if (!"AA".equals(code) && !"CA".equals(code)) {
                throw new Exception("Hl7Send: " + connInfo + " answered " + code + " to " + lastUsedMsgType + ": "
                        + a.get("/MSA-3") + " " + errText(answer));
            }
        }
        return answer;
    }

    public void closeConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // the connection is given up anyway
            }
        }
        socket = null;
        writer = null;
        reader = null;
    }

    /** The message text of an MLLP-framed data file (unframed data is returned as it is). */
    public String readMessage(byte[] llpFramed) throws Exception {
        if (llpFramed.length == 0 || llpFramed[0] != 0x0b) {
            return new String(llpFramed, TmedLowerLayerProtocol.charset());
        }
        InputStream in = new ByteArrayInputStream(llpFramed);
        String msg = new MinLLPReader(in, TmedLowerLayerProtocol.charset()).getMessage();
        if (msg == null) {
            throw new IOException("Hl7Send.readMessage: no complete MLLP frame in " + llpFramed.length + " bytes");
        }
        return msg;
    }

    /** MSH-9-1 + "_" + MSH-9-2 of the message sent last, e.g. "ADT_A28"; null before the first send. */
    public String getLastUsedMsgType() {
        return lastUsedMsgType;
    }

    /**
     * Checks a PIX query answer (RSP^K23) as IHE ITI-9 gives it: true when accepted (MSA-1 AA/CA: the patient
     * is known, with or without ids in other domains, QAK-2 OK or NF), false when rejected because the
     * patient id is unknown (error 204 at QPD-3.1); throws when the query was rejected otherwise.
     */
    public static boolean checkPixQueryResponse(Message rsp, ArchiveLogMessage log, GenericParser parser)
            throws Exception {
        Terser t = new Terser(rsp);
        String ack = t.get("/MSA-1");
        if (!"AA".equals(ack) && !"CA".equals(ack)) {
            if ("204".equals(t.get("/ERR-3-1")) && "QPD".equals(t.get("/ERR-2-1")) && "1".equals(t.get("/ERR-2-5"))) {
                log.addInfo("Hl7Send.checkPixQueryResponse MSA-1=" + ack + ": patient id unknown -> false");
                return false;
            }
            String text = "PIX query rejected: MSA-1=" + ack + " " + t.get("/MSA-3") + " " + errText(rsp);
            if (log.shouldLogFine()) {
                log.addFine(text + "\n" + parser.encode(rsp));
            }
            throw new Exception(text);
        }
        log.addInfo("Hl7Send.checkPixQueryResponse MSA-1=" + ack + ", QAK-2=" + t.get("/QAK-2") + " -> true");
        return true;
    }

    private static String errText(Message msg) throws Exception {
        for (String name : msg.getNames()) {
            if ("ERR".equals(name)) {
                Segment err = (Segment) msg.get("ERR");
                return PdqClient.hasError(err) ? PdqClient.extractMessageFromERR(err) : "";
            }
        }
        return "";
    }

    private static void setIfPresent(Terser t, String path, String value) throws Exception {
        if (value != null && !value.isEmpty()) {
            t.set(path, value);
        }
    }
}
