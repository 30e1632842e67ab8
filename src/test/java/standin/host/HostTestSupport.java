/*
 * Shared harness for the host tests. The static initialiser picks free loopback ports once per run
 * and publishes them as system properties, along with a 200 ms forward poll and a 5 s MLLP
 * timeout. Before each test a fresh in-memory H2 URL is set, so no data carries over between
 * tests. startHost writes the adapter file into the test's temp directory and starts an
 * AdapterHost. receiver registers each peer so that stopAll, run after every test, shuts the peers
 * down with the host. send, await and awaitNoOrders drive the host over MLLP and poll for
 * outcomes, giving up after 20 s.
 */
package standin.host;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import ca.uhn.hl7v2.llp.MinLLPReader;
import ca.uhn.hl7v2.llp.MinLLPWriter;
import standin.peers.Hl7Receiver;

/**
 * Runs the host stand-in with a test's adapter file, on free loopback ports, with a fresh data store,
 * and the peers a test starts.
 */
public abstract class HostTestSupport {

    /**
     * Starts at a random port between 20000 and 29999 so two runs on one machine are less likely
     * to collide; freePort counts upward from here.
     */
    private static int nextPort = 20000 + new Random().nextInt(10000);

    /** Ports of the settings the device file names, chosen once for the whole test run. */
    protected static final int LISTEN = freePort(), FORWARD = freePort(), PIX = freePort(), PDQ = freePort(),
            XDS_FEED = freePort(), XDS = freePort();

    static {
        // Static initialisers run in textual order, so the port fields above are already set when
        // these properties are written.
        System.setProperty("hl7.listen.port", String.valueOf(LISTEN));
        System.setProperty("hl7.forward.port", String.valueOf(FORWARD));
        System.setProperty("pix.port", String.valueOf(PIX));
        System.setProperty("pdq.port", String.valueOf(PDQ));
        System.setProperty("xds.feed.port", String.valueOf(XDS_FEED));
        System.setProperty("xds.port", String.valueOf(XDS));
        // The sleeps of 500 and 600 ms in the tests are sized against this 200 ms poll.
        System.setProperty("forward.pollMs", "200");
        System.setProperty("hl7.mllp.timeout.ms", "5000");
    }

    @TempDir
    protected Path tmp;
    protected AdapterHost host;
    private final List<Hl7Receiver> receivers = new ArrayList<>();

    @BeforeEach
    void freshDataStore() {
        // A random name gives each test its own database, and DB_CLOSE_DELAY=-1 keeps an H2
        // in-memory database alive while no connection is open, so data survives between
        // connections within a test.
        System.setProperty("dto.jdbc.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    @AfterEach
    void stopAll() throws IOException {
        // host is null when a test never started one or has already stopped and cleared it.
        if (host != null) {
            host.stop();
        }
        for (Hl7Receiver r : receivers) {
            r.stop();
        }
    }

    /** A free port below the ephemeral range, so no outgoing connection takes it while its server is down between tests. */
    protected static int freePort() {
        while (true) {
            // A successful bind shows the port is free at that moment; try-with-resources closes
            // the socket at once so the port is free again when returned, and the post-increment
            // means no two calls return the same number.
            try (ServerSocket s = new ServerSocket(nextPort++)) {
                return s.getLocalPort();
            } catch (IOException e) {
                // taken, try the next
            }
        }
    }

    /** Starts the host with the shipped connections and the given adapter file lines. */
    protected AdapterHost startHost(String... adapterLines) throws Exception {
        File f = tmp.resolve("adapters.properties").toFile();
        // The file always begins with host.connections=ADAPTER_IN, followed by one given line per
        // line; e.g. ("a=1", "b=2") gives "host.connections=ADAPTER_IN\na=1\nb=2\n". A second
        // startHost in the same test overwrites the same file.
        Files.write(f.toPath(), ("host.connections=ADAPTER_IN\n" + String.join("\n", adapterLines) + "\n").getBytes(StandardCharsets.UTF_8));
        host = new AdapterHost(f);
        host.start();
        return host;
    }

    protected Hl7Receiver receiver(int port) throws IOException {
        // Each receiver is given its own file, named after its port, in the test's temp directory.
        Hl7Receiver r = new Hl7Receiver(port, tmp.resolve("received-" + port).toFile());
        receivers.add(r);
        return r;
    }

    /** A shipped sample message (src/test/resources/messages), segments joined by CR. */
    protected static String sample(String name) throws IOException {
        // trim drops surrounding whitespace such as a final line break, so the message ends with
        // its last segment.
        return new String(Files.readAllBytes(Path.of("src/test/resources/messages", name)), StandardCharsets.UTF_8).trim();
    }

    /** Sends one message over MLLP to the host and returns the answer. */
    protected static String send(String er7) throws Exception {
        try (Socket s = new Socket("127.0.0.1", LISTEN)) {
            // The 60 s read timeout ends a test whose host never answers instead of leaving it
            // blocked.
            s.setSoTimeout(60000);
            new MinLLPWriter(s.getOutputStream(), StandardCharsets.UTF_8).writeMessage(er7);
            return new MinLLPReader(s.getInputStream(), StandardCharsets.UTF_8).getMessage();
        }
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked every 50 ms for up to 20 s; it is checked before the deadline,
        // so a condition that is already true passes at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the host holds no order of the thread group. */
    protected static void awaitNoOrders(String group) throws InterruptedException {
        // The order query throws checked exceptions, which a BooleanSupplier cannot, so they are
        // wrapped.
        await("the orders of " + group + " done", () -> {
            try {
                return AdapterHost.orders(group).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Lines of the shipped forward adapter, with its destination and options. */
    protected static String[] forwardAdapter(String name, String group, String... options) {
        // Every forward adapter sends as ADAPTER, uses the given thread group, and sends to
        // connection FORWARD_DST_CONN_RECEIVER through pixFeed. Options are appended after the
        // defaults; e.g. forwardAdapter("FWD", "ADT", "sync=true") adds "adapter.FWD.sync=true".
        // An option that repeats a key such as pixFeed is written after its default.
        List<String> lines = new ArrayList<>(List.of("adapter." + name + ".type=FORWARD", "adapter." + name + ".sndApp=ADAPTER",
                "adapter." + name + ".sndFacility=LANBELOR", "adapter." + name + ".threadGroup=" + group,
                "adapter." + name + ".notifyFwQueue=true", "adapter." + name + ".pixFeed=FORWARD_DST_CONN_RECEIVER"));
        for (String o : options) {
            lines.add("adapter." + name + "." + o);
        }
        return lines.toArray(new String[0]);
    }
}
