/*
 * Stand-in for an outside HL7 v2 receiver (the destination of a forward, or the XDS registry's patient
 * feed), run on this machine's loopback: it listens for MLLP, answers every message with an ACK (AA),
 * and keeps each message it gets, in memory and as a file in a folder (one file a message, named by
 * arrival order), so that what a forward sent can be checked.
 * Start: Hl7Receiver [port [folder]]; defaults: the setting hl7.forward.port, the setting
 * hl7.receiver.dir (./data/received).
 */
package standin.peers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ca.uhn.hl7v2.llp.MinLLPReader;
import ca.uhn.hl7v2.llp.MinLLPWriter;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.system.StandInSettings;

public class Hl7Receiver implements Runnable {

    private static final Logger LOG = Logger.getLogger(Hl7Receiver.class);

    private final ServerSocket server;
    private final File folder;
    private final List<String> received = new ArrayList<>();
    private final PipeParser parser = new PipeParser();
    private final Thread acceptor;

    public Hl7Receiver(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        parser.setValidationContext(ValidationContextFactory.noValidation());
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this, "Hl7Receiver-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The messages received so far (ER7 text), oldest first. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    /** Closes the port; returns when the accepting thread has let go of it (a close only marks it while accept blocks). */
    public void stop() throws IOException {
        server.close();
        try {
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "Hl7Receiver-conn").start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    LOG.error("accept failed", e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            MinLLPReader reader = new MinLLPReader(socket.getInputStream(), StandardCharsets.UTF_8);
            MinLLPWriter writer = new MinLLPWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String text;
            while ((text = reader.getMessage()) != null) {
                String ack;
                try {
                    Message msg = parser.parse(text);
                    ack = parser.encode(msg.generateACK());
                    keep(text);
                } catch (Exception e) {
                    LOG.warn("cannot take message: " + e);
                    ack = "MSH|^~\\&|RECEIVER||||||ACK|" + System.nanoTime() + "|P|2.5\rMSA|AE||" + e.getMessage();
                }
                writer.writeMessage(ack);
            }
        } catch (Exception e) {
            LOG.debug("connection ended: " + e);
        }
    }

    private synchronized void keep(String text) throws IOException {
        received.add(text);
        File f = new File(folder, String.format("%06d.hl7", received.size()));
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        LOG.info("received " + f.getName() + ": " + text.split("\r")[0]);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : StandInSettings.getInt("hl7.forward.port", 2576);
        File folder = new File(args.length > 1 ? args[1] : StandInSettings.get("hl7.receiver.dir", "data/received"));
        Hl7Receiver r = new Hl7Receiver(port, folder);
        System.out.println("HL7 receiver listening on 127.0.0.1:" + r.getPort() + ", keeping messages in " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }
}
