/*
 * Tests how the adapter types feed, merge, notify, dispatch and proxy patient identities, driving
 * a host started from lists of configuration lines. Before each test a PIX/PDQ server and a
 * receiver on the XDS feed port start; after each test the server stops. A test builds its lines
 * with adt, child, dispatcher or pdq, sends sample messages, waits for what the receivers got and
 * reads fields from the ER7 text with HAPI's Terser. Tests that need a patient already linked
 * across two domains seed the PIX manager over MLLP with feedPix first. A few call adapter classes
 * or PixQTest directly, count data store sessions or collect log4j errors instead.
 */
package standin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMappingReader;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil_NoUpIfFound;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.tmed.log.base.Action;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;
import standin.peers.Hl7Receiver;
import standin.peers.PixPdqServer;

/** PIX and PDQ feeds, merges, notifications, dispatching and the query proxy, through the host stand-in. */
class PixJobsTest extends HostTestSupport {

    /**
     * The last line adt emits; adtAdapterWithoutXdsSourceFeedsPixOnly drops it by matching the end
     * of each line, so the text must stay identical to what adt appends.
     */
    static final String XDS_SOURCE = "xdsSource=ADAPTER_SOURCE -> XDS_REPOSITORY -> XDS_REGISTRY";

    /**
     * Created again for each test in startPix; child and notification configurations also point at
     * XDS_FEED_CONN_XDS_REG, so messages here are not only registry feeds.
     */
    protected Hl7Receiver xdsFeed;

    @BeforeEach
    void startPix() throws Exception {
        // Started before any test body, so feedPix, pixQuery and the host's PIX and PDQ
        // connections have a listener.
        PixPdqServer.start(PIX, PDQ);
        xdsFeed = receiver(XDS_FEED);
    }

    @AfterEach
    void stopPix() {
        // Stops the PIX/PDQ server; the receivers are left to the inherited support.
        PixPdqServer.stop();
    }

    /**
     * Validation is off so that sample and generated messages parse even where they break HAPI's
     * default rules. A path such as "/PID-3(2)-4-1" selects the third repetition of PID-3,
     * component 4, subcomponent 1; Terser returns null for an empty value, which the assertNull
     * checks rely on.
     */
    static String field(String er7, String path) throws Exception {
        PipeParser p = new PipeParser();
        p.setValidationContext(ValidationContextFactory.noValidation());
        Message m = p.parse(er7);
        return new Terser(m).get(path);
    }

    /** Forward + adapter lines of an ADT adapter named ADT for the given message types. */
    static String[] adt(String types, String... options) {
        // A mutable copy, because List.of is immutable and the options are added after it. The
        // xdsFeed and xdsSource lines give the ADT adapter an XDS side; the pixQuery and pixFeed
        // lines both name the PIX manager connection.
        List<String> l = new ArrayList<>(List.of("forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=" + types,
                "forward.FW.adapter=ADT", "forward.FW.mdmXdsMapping=MDM_XDS", "forward.FW.hl7V2Mapping=Default_HL7V2Mapping",
                "adapter.ADT.type=ADT", "adapter.ADT.sndApp=ADAPTER", "adapter.ADT.sndFacility=LANBELOR",
                "adapter.ADT.threadGroup=ADT", "adapter.ADT.notifyFwQueue=true",
                "adapter.ADT.pixQuery=PIX_MANAGER_CONN_PIX_MGR", "adapter.ADT.pixFeed=PIX_MANAGER_CONN_PIX_MGR",
                "adapter.ADT.xdsFeed=XDS_FEED_CONN_XDS_REG", "adapter.ADT." + XDS_SOURCE));
        // Each option gets the adapter prefix, so "children=CHILD" becomes
        // "adapter.ADT.children=CHILD".
        for (String o : options) {
            l.add("adapter.ADT." + o);
        }
        return l.toArray(new String[0]);
    }

    /**
     * Concatenates the arrays in order; for example join({"a"}, {"b", "c"}) gives {"a", "b", "c"}.
     */
    static String[] join(String[]... parts) {
        return Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new);
    }

    @Test
    void newPatientIsFedAsA28WithXdsIdThenToTheXdsFeed() throws Exception {
        // Listens on FORWARD before the host starts, so the child forward's connection
        // FORWARD_DST_CONN_RECEIVER has somewhere to deliver.
        Hl7Receiver children = receiver(FORWARD);
        startHost(join(adt("ADT_A01", "children=CHILD"), child("FORWARD_DST_CONN_RECEIVER")));
        // The ACK comes back before the feeds, which run as queued orders, so the feed assertions
        // wait with await.
        String ack = send(sample("adt_a01.hl7"));
        assertEquals("AA", field(ack, "/MSA-1"), ack);
        await("the XDS feed", () -> xdsFeed.getReceived().size() == 1);
        String x = xdsFeed.getReceived().get(0);
        assertEquals("A28", field(x, "/MSH-9-2"), x);
        assertEquals("HIS", field(x, "/PID-3(0)-4-1"), "the local id keeps its namespace");
        // The third repetition of PID-3 holds the XDS id the adapter added after the local id.
        String xdsId = field(x, "/PID-3(2)-1");
        assertTrue(xdsId.startsWith("XDS"), x);
        assertEquals("1.2.40.0.34.99.1", field(x, "/PID-3(2)-4-2"));
        assertNull(field(x, "/PID-3(2)-4-1"), "the XDS id's namespace is cleared for the registry");

        // Only the control id changes, so it is the same patient, which PIX now knows; the second
        // feed is therefore an update (A31) carrying the same XDS id.
        send(sample("adt_a01.hl7").replace("MSG00001", "MSG00002"));
        await("the second XDS feed", () -> xdsFeed.getReceived().size() == 2);
        String y = xdsFeed.getReceived().get(1);
        assertEquals("A31", field(y, "/MSH-9-2"), y);
        assertEquals(xdsId, field(y, "/PID-3(2)-1"), "the XDS id PIX knows");
        assertNull(field(y, "/PID-3(2)-4-1"), y);
        // the child order of each feed gets what the XDS registry got
        await("two child orders", () -> children.getReceived().size() == 2);
        // Child orders are indexed in arrival order: the first belongs to the new patient, the
        // second to the update.
        assertEquals("A28", field(children.getReceived().get(0), "/MSH-9-2"));
        assertEquals(xdsId, field(children.getReceived().get(1), "/PID-3(2)-1"));
    }

    @Test
    void adtAdapterWithoutXdsSourceFeedsPixOnly() throws Exception {
        // Removing the xdsSource line and setting feedXdsID=false leaves an ADT adapter with a PIX
        // query and feed but no XDS source.
        startHost(Arrays.stream(adt("ADT_A01", "feedXdsID=false")).filter(l -> !l.endsWith(XDS_SOURCE)).toArray(String[]::new));
        assertEquals("AA", field(send(sample("adt_a01.hl7")), "/MSA-1"));
        // The empty XDS feed is checked only after awaitNoOrders returns, so an order still in the
        // queue cannot pass the check early.
        awaitNoOrders("ADT");
        assertTrue(xdsFeed.getReceived().isEmpty());
    }

    /** Feeds two HIS patients through the adapter (4711 and 4712) and returns their XDS ids. */
    private String[] feedTwo() throws Exception {
        send(sample("adt_a01.hl7"));
        // Changing the id, the K99 value and the first name makes the second message a different
        // patient (4712), so PIX gives it its own XDS id.
        send(sample("adt_a01.hl7").replace("4711", "4712").replace("K99", "K98").replace("Max", "Moritz"));
        await("two XDS feeds", () -> xdsFeed.getReceived().size() == 2);
        // Index 0 is 4711's XDS id and index 1 is 4712's, which assumes the feeds arrive in
        // sending order.
        return new String[] {field(xdsFeed.getReceived().get(0), "/PID-3(2)-1"), field(xdsFeed.getReceived().get(1), "/PID-3(2)-1")};
    }

    @Test
    void mergeGoesToPixAndToTheXdsFeedWithXdsIds() throws Exception {
        // Both message types go to the same ADT adapter through one comma-separated msgTypes line.
        startHost(adt("ADT_A01,ADT_A40"));
        String[] xds = feedTwo();
        // As the assertions below show, the sample merges 4712 (MRG) into 4711 (PID); the XDS
        // merge carries each side's XDS id in place of the HIS id.
        send(sample("adt_a40.hl7"));
        await("the XDS merge", () -> xdsFeed.getReceived().size() == 3);
        String m = xdsFeed.getReceived().get(2);
        assertEquals("A40", field(m, "/MSH-9-2"), m);
        assertEquals(xds[0], field(m, "/PATIENT/PID-3-1"), m);
        assertEquals("1.2.40.0.34.99.1", field(m, "/PATIENT/PID-3-4-2"));
        assertEquals(xds[1], field(m, "/PATIENT/MRG-1-1"), m);
    }

    @Test
    void mergeWithoutNamespaceMappingStillFindsTheXdsIds() throws Exception {
        startHost(adt("ADT_A01,ADT_A40", "useNameSpaceMapping=false"));
        String[] xds = feedTwo();
        assertNull(field(xdsFeed.getReceived().get(0), "/PID-3(2)-4-1"));
        send(sample("adt_a40.hl7"));
        await("the XDS merge", () -> xdsFeed.getReceived().size() == 3);
        String m = xdsFeed.getReceived().get(2);
        assertEquals(xds[0], field(m, "/PATIENT/PID-3-1"), m);
        assertEquals(xds[1], field(m, "/PATIENT/MRG-1-1"), m);
    }

    /**
     * One patient with 4711 in the HIS domain and L1 in the LAB domain, each with its domain OID,
     * so PIX links the two ids. Tests feed it before the host starts, so the link exists when the
     * adapter queries.
     */
    static final String A28_TWO_DOMAINS = "MSH|^~\\&|HIS|HOSPITAL|PIX_MGR|REGION|20261215100000||ADT^A28^ADT_A05|F1|P|2.5\r"
            + "EVN|A28|20261215100000\rPID|1||4711^^^HIS&1.2.40.0.34.99.1.1&ISO^PI~L1^^^LAB&1.2.40.0.34.99.1.3&ISO^AID||Muster^Max||19700101|M\r";

    /** Feeds the PIX manager directly, as another system of the region does. */
    static void feedPix(String er7) throws Exception {
        // One MLLP exchange per connection: write the framed message, read the framed ACK, and
        // fail the test unless it is AA.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", PIX)) {
            new ca.uhn.hl7v2.llp.MinLLPWriter(s.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8).writeMessage(er7);
            String ack = new ca.uhn.hl7v2.llp.MinLLPReader(s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8).getMessage();
            assertEquals("AA", field(ack, "/MSA-1"), ack);
        }
    }

    /** A child forward named CHILD (forward adapter, sync) to the given HL7 connection. */
    static String[] child(String connection) {
        // sync=true on the child adapter; its pixFeed line names the HL7 connection that receives
        // what the child forwards.
        return new String[] {"forward.CHILD.adapter=CHILD_ADA", "adapter.CHILD_ADA.type=FORWARD", "adapter.CHILD_ADA.sndApp=ADAPTER",
            "adapter.CHILD_ADA.sndFacility=LANBELOR", "adapter.CHILD_ADA.sync=true", "adapter.CHILD_ADA.pixFeed=" + connection};
    }

    @Test
    void notifySendsTheLinkedPatientToTheParentAndChildOrdersPerDomain() throws Exception {
        // Seeds the L1 link that the NOTIFY adapter should add to the parent's message.
        feedPix(A28_TWO_DOMAINS);
        Hl7Receiver parent = receiver(FORWARD);
        // D_HIS covers the HIS OID and D_REGION an OID the patient has no id in; both route to
        // CHILD, whose feed goes to the XDS feed receiver, so a count of 1 there shows only one
        // domain produced an order.
        startHost(join(new String[] {"forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=ADT_A01", "forward.FW.adapter=NTF",
            "forward.FW.hl7V2Mapping=Default_HL7V2Mapping", "adapter.NTF.type=NOTIFY", "adapter.NTF.threadGroup=NTF",
            "adapter.NTF.notifyFwQueue=true", "adapter.NTF.pixFeed=FORWARD_DST_CONN_RECEIVER", "adapter.NTF.domainChildren=D_HIS,D_REGION",
            "forwardDomain.D_HIS.domains=1.2.40.0.34.99.1.1", "forwardDomain.D_HIS.forward=CHILD",
            "forwardDomain.D_REGION.domains=1.2.40.0.34.99.1.2", "forwardDomain.D_REGION.forward=CHILD"}, child("XDS_FEED_CONN_XDS_REG")));
        // Baseline taken after startup, so the later comparison only sees sessions the
        // notification may have kept open.
        long sessions = sessions();
        send(sample("adt_a01.hl7"));
        await("the parent", () -> parent.getReceived().size() == 1);
        String p = parent.getReceived().get(0);
        assertEquals("4711", field(p, "/PID-3(0)-1"), p);
        assertEquals("L1", field(p, "/PID-3(1)-1"), "the id PIX linked");
        // Only the local id and the linked id are copied; a third repetition would be a link-group
        // id.
        assertNull(field(p, "/PID-3(2)-1"), "no link-group id");
        // one child order: HIS is in the message, REGION is not
        await("the child", () -> xdsFeed.getReceived().size() == 1);
        assertEquals("L1", field(xdsFeed.getReceived().get(0), "/PID-3(1)-1"));
        // Gives a second child order time to arrive, so the count of 1 means none followed.
        Thread.sleep(500);
        assertEquals(1, xdsFeed.getReceived().size());
        assertEquals(sessions, sessions(), "the query of the linked ids gives its connection back");
    }

    /** The fewest sessions of the data store seen in a second (the host's polls open and close their own). */
    static long sessions() throws Exception {
        // Starts at the largest long so the first reading always replaces it.
        long fewest = Long.MAX_VALUE;
        // Uses the data store URL from the dto.jdbc.url property. This connection also counts as a
        // session, but it does so in both calls, so comparisons still hold.
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(System.getProperty("dto.jdbc.url"), "sa", "")) {
            // Ten readings 100 ms apart span about a second; taking the minimum drops sessions the
            // host's polls hold only briefly.
            for (int i = 0; i < 10; i++) {
                try (java.sql.ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
                    r.next();
                    fewest = Math.min(fewest, r.getLong(1));
                }
                Thread.sleep(100);
            }
        }
        return fewest;
    }

    /** A dispatcher for ADT_A01 with a child forward for HIS (to the forward receiver) and for LAB (to the XDS feed receiver). */
    static String[] dispatcher(String rule) {
        // D_HIS maps HIS's OID to TO_HIS (the forward receiver) and D_LAB maps two OIDs to TO_LAB
        // (the XDS feed receiver). The rule argument fills doNotSendBackToSender.
        return new String[] {"forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=ADT_A01", "forward.FW.adapter=DSP",
            "forward.FW.mdmXdsMapping=MDM_XDS", "forward.FW.hl7V2Mapping=Default_HL7V2Mapping",
            "adapter.DSP.type=NOTIFY_DISPATCHER", "adapter.DSP.sndApp=ADAPTER", "adapter.DSP.sndFacility=LANBELOR",
            "adapter.DSP.pixQuery=PIX_MANAGER_CONN_PIX_MGR", "adapter.DSP.doNotSendBackToSender=" + rule,
            "adapter.DSP.domainChildren=D_HIS,D_LAB",
            "forwardDomain.D_HIS.domains=1.2.40.0.34.99.1.1", "forwardDomain.D_HIS.forward=TO_HIS",
            "forwardDomain.D_LAB.domains=1.2.40.0.34.99.1.2, 1.2.40.0.34.99.1.3", "forwardDomain.D_LAB.forward=TO_LAB",
            "forward.TO_HIS.adapter=HIS_ADA", "adapter.HIS_ADA.type=FORWARD", "adapter.HIS_ADA.sync=true",
            "adapter.HIS_ADA.pixFeed=FORWARD_DST_CONN_RECEIVER",
            "forward.TO_LAB.adapter=LAB_ADA", "adapter.LAB_ADA.type=FORWARD", "adapter.LAB_ADA.sync=true",
            "adapter.LAB_ADA.pixFeed=XDS_FEED_CONN_XDS_REG"};
    }

    @Test
    void dispatcherFansOutToTheDomainsPixKnowsButNotBackToTheSender() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        Hl7Receiver his = receiver(FORWARD);
        // The sample comes from HIS, so under this rule only the LAB domain, which PIX knows
        // through L1, gets an order.
        startHost(dispatcher("NOT_IF_MSG_PI_DOM_EQUALS_RECEIVER_DOM"));
        assertEquals("AA", field(send(sample("adt_a01.hl7")), "/MSA-1"));
        await("the LAB child", () -> xdsFeed.getReceived().size() == 1);
        assertEquals("4711", field(xdsFeed.getReceived().get(0), "/PID-3(0)-1"));
        // Waits so that a wrongly sent HIS order would have arrived before the emptiness check.
        Thread.sleep(500);
        assertTrue(his.getReceived().isEmpty(), "not sent back to the sender's domain");
    }

    @Test
    void dispatcherSendToAllAlsoServesTheSendersDomain() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        Hl7Receiver his = receiver(FORWARD);
        // SEND_TO_ALL also routes to the sender's own domain, so both receivers get one message.
        startHost(dispatcher("SEND_TO_ALL"));
        send(sample("adt_a01.hl7"));
        await("both children", () -> xdsFeed.getReceived().size() == 1 && his.getReceived().size() == 1);
    }

    @Test
    void lgUpdFeedsEveryPdqLinkedPatientAndSendsOneUpdateNotification() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        Hl7Receiver feed = receiver(FORWARD);
        // The LG_UPD adapter feeds through pixFeed to the forward receiver and sends its update
        // notification to XDS_FEED_CONN_XDS_REG. groupIdsFromPDQ takes the linked ids from the PDQ
        // supplier.
        startHost("forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=ADT_A01", "forward.FW.adapter=LG",
            "forward.FW.mdmXdsMapping=MDM_XDS", "forward.FW.hl7V2Mapping=Default_HL7V2Mapping",
            "adapter.LG.type=LG_UPD", "adapter.LG.sndApp=ADAPTER", "adapter.LG.sndFacility=LANBELOR", "adapter.LG.threadGroup=LG",
            "adapter.LG.notifyFwQueue=true", "adapter.LG.pdq=PDQ_SUPPLIER_CONN_PDQ_SUP", "adapter.LG.pixFeed=FORWARD_DST_CONN_RECEIVER",
            "adapter.LG.updNotifyFeed=XDS_FEED_CONN_XDS_REG", "adapter.LG.groupIdsFromPDQ=true", "adapter.LG.useChildsImp=FEED_MSG");
        send(sample("adt_a01.hl7"));
        await("the update notification", () -> xdsFeed.getReceived().size() == 1);
        // Checked after the notification arrived; exactly one feed is expected, for the one linked
        // patient.
        assertEquals(1, feed.getReceived().size());
        // Both the feed and the notification must carry the local id and the L1 id that PDQ
        // linked.
        for (String m : List.of(feed.getReceived().get(0), xdsFeed.getReceived().get(0))) {
            assertEquals("4711", field(m, "/PID-3(0)-1"), m);
            assertEquals("L1", field(m, "/PID-3(1)-1"), m);
        }
    }

    @Test
    void feedQueryControlFeedsOnlyTheAllowedDomainThenAsksPixAndPdq() throws Exception {
        startHost("forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=ADT_A01", "forward.FW.adapter=FQC",
            "forward.FW.mdmXdsMapping=MDM_XDS", "forward.FW.hl7V2Mapping=Default_HL7V2Mapping",
            "adapter.FQC.type=FEED_QUERY_CONTROL_ADAPTER", "adapter.FQC.sndApp=ADAPTER", "adapter.FQC.sndFacility=LANBELOR",
            "adapter.FQC.sync=true", "adapter.FQC.pixQuery=PIX_MANAGER_CONN_PIX_MGR", "adapter.FQC.pixFeed=PIX_MANAGER_CONN_PIX_MGR",
            "adapter.FQC.pdq=PDQ_SUPPLIER_CONN_PDQ_SUP", "adapter.FQC.allowedFeedDomain=1.2.40.0.34.99.1.1",
            "adapter.FQC.returnDomains=1.2.40.0.34.99.1.1");
        // Fed after the host started; the FQC adapter reaches the PIX manager only when the
        // message arrives, so the order does not matter here.
        feedPix(A28_TWO_DOMAINS);
        // Copy-on-write list, because the appender may be called from host threads while the test
        // thread reads it.
        List<String> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        org.apache.log4j.AppenderSkeleton catcher = new org.apache.log4j.AppenderSkeleton() {
            protected void append(org.apache.log4j.spi.LoggingEvent e) {
                // Keeps only ERROR and above; the check below fails on errors about localPatId or
                // PDQ.
                if (e.getLevel().isGreaterOrEqual(org.apache.log4j.Level.ERROR)) {
                    errors.add(String.valueOf(e.getMessage()));
                }
            }

            public void close() {
            }

            // No layout needed, since the raw message object is stored.
            public boolean requiresLayout() {
                return false;
            }
        };
        org.apache.log4j.Logger.getRootLogger().addAppender(catcher);
        try {
            // Empties the field that held K99 and adds L7 of LAB as a second repetition beside
            // 4711; only the HIS domain is in allowedFeedDomain, so L7 must not be fed.
            String ack = send(sample("adt_a01.hl7").replace("|K99^^^HIS^PI|4711^^^HIS^PI|", "||4711^^^HIS^PI~L7^^^LAB|"));
            assertEquals("AA", field(ack, "/MSA-1"), ack);
        } finally {
            // Removed in finally so the appender does not stay on the root logger and collect
            // errors from later tests.
            org.apache.log4j.Logger.getRootLogger().removeAppender(catcher);
        }
        // L7 of the LAB domain was not fed; asked again, PIX knows the fed patient and PDQ returns only the HIS domain
        assertEquals("AE", field(pixQuery("L7^^^&1.2.40.0.34.99.1.3&ISO"), "/MSA-1"));
        assertTrue(errors.stream().noneMatch(e -> e.contains("localPatId") || e.contains("of PDQ")), errors.toString());
    }

    /** A PIX query (QBP^Q23) sent straight to the PIX manager, its answer. */
    static String pixQuery(String cx) throws Exception {
        // Sent straight to the PIX port, bypassing the host.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", PIX)) {
            new ca.uhn.hl7v2.llp.MinLLPWriter(s.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8)
                    .writeMessage(sample("qbp_q23.hl7").replace("4711^^^HIS&1.2.40.0.34.99.1.1&ISO", cx));
            return new ca.uhn.hl7v2.llp.MinLLPReader(s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8).getMessage();
        }
    }

    /** A PDQ adapter answering QBP_Q22 and QBP_Q23 from the given local supplier, else from the PIX manager's port as parent. */
    static String[] pdq(String local, String... options) {
        // Q22 and Q23 are two forwards on the same inbound connection, both handled by the adapter
        // named PDQ. The local supplier is asked first and the PIX manager's port is the parent.
        List<String> l = new ArrayList<>(List.of("forward.Q22.connection=ADAPTER_IN", "forward.Q22.msgTypes=QBP_Q22", "forward.Q22.adapter=PDQ",
            "forward.Q23.connection=ADAPTER_IN", "forward.Q23.msgTypes=QBP_Q23", "forward.Q23.adapter=PDQ",
            "adapter.PDQ.type=PDQ", "adapter.PDQ.sndApp=ADAPTER", "adapter.PDQ.sndFacility=LANBELOR",
            "adapter.PDQ.pdq=" + local, "adapter.PDQ.parentPdq=PIX_MANAGER_CONN_PIX_MGR"));
        // Same prefixing as adt: each option becomes an "adapter.PDQ." line.
        for (String o : options) {
            l.add("adapter.PDQ." + o);
        }
        return l.toArray(new String[0]);
    }

    @Test
    void pdqAndPixQueriesAreAnsweredByTheLocalSupplier() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        startHost(pdq("PDQ_SUPPLIER_CONN_PDQ_SUP"));
        String q22 = send(sample("qbp_q22.hl7"));
        assertEquals("K22", field(q22, "/MSH-9-2"), q22);
        // MSH-3 tells which peer answered: PDQ_SUP for the local supplier, PIX_MGR for the parent.
        assertEquals("PDQ_SUP", field(q22, "/MSH-3"), "the local supplier's answer");
        // MSA-2 echoes the control id of the sample query, Q0001.
        assertEquals("Q0001", field(q22, "/MSA-2"));
        assertEquals("4711", field(q22, "/QUERY_RESPONSE/PID-3(0)-1"));
        String q23 = send(sample("qbp_q23.hl7"));
        assertEquals("K23", field(q23, "/MSH-9-2"), q23);
        assertEquals("Q0002", field(q23, "/MSH-10"));
        // The Q23 answer returns the linked id L1 for the queried 4711.
        assertEquals("L1", field(q23, "/QUERY_RESPONSE/PID-3(0)-1"));
    }

    @Test
    void queryWithoutLocalResultOrLocalAnswerInTimeIsAnsweredByTheParent() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        startHost(pdq("PDQ_SUPPLIER_CONN_PDQ_SUP"));
        // A family name the local supplier does not have, so the parent (PIX_MGR) answers.
        String none = send(sample("qbp_q22.hl7").replace("Muster", "Unbekannt"));
        assertEquals("PIX_MGR", field(none, "/MSH-3"), none);
        // Stops the first host so it can be restarted below with another local supplier.
        stopAll();
        // the local supplier takes the connection but never answers: the parent answers within the time limit
        try (java.net.ServerSocket silent = new java.net.ServerSocket(FORWARD, 50, java.net.InetAddress.getLoopbackAddress())) {
            // pdqWait=500 sets the wait for the local answer; parentOnError=true passes the query
            // to the parent when that fails.
            startHost(pdq("FORWARD_DST_CONN_RECEIVER", "pdqWait=500", "parentOnError=true"));
            long start = System.currentTimeMillis();
            String rsp = send(sample("qbp_q22.hl7"));
            assertEquals("PIX_MGR", field(rsp, "/MSH-3"), rsp);
            assertEquals("Q0001", field(rsp, "/MSA-2"));
            // The answer must come well within 4 seconds, showing the wait was cut short and did
            // not hang.
            assertTrue(System.currentTimeMillis() - start < 4000);
        }
    }

    @Test
    void noUpIfFoundDoesNotRefeedAKnownPatientToWhomNothingWasAdded() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        Hl7Receiver pixFeed = receiver(FORWARD);
        // Connection configs by name, as the adapter loader reads them.
        java.util.Map<?, ?> hl7 = com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac.getMapHl7Connections(true);
        // An ADT adapter object whose PIX query goes to the PIX manager and whose PIX feed goes to
        // the forward receiver, so feeds land on the receiver.
        SpiritAdapter ada = new SpiritAdapter("ADT", "ADAPTER", "LANBELOR", null, false,
                (SpiritHL7ConnectionCfg) hl7.get("PIX_MANAGER_CONN_PIX_MGR"), (SpiritHL7ConnectionCfg) hl7.get("FORWARD_DST_CONN_RECEIVER"),
                null, null, null, SpiritAdapter.ADAPTER_ADT, null, false, false);
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("x9"), "x9");
        // The same known patient is processed twice: first without updates of found patients, then
        // with them.
        for (boolean updIfFound : new boolean[] {false, true}) {
            // as SpiritHl7AdapterFwNew.handleInsertOrUpdate calls Hl7AdapterUtil
            PipeParser parser = new PipeParser();
            // An A08 update of the patient already in PIX with both ids, so nothing new is added
            // to what PIX knows.
            Message msg = parser.parse(A28_TWO_DOMAINS.replace("ADT^A28^ADT_A05", "ADT^A08^ADT_A01"));
            Hl7AdapterUtil_NoUpIfFound util = new Hl7AdapterUtil_NoUpIfFound(log);
            Hl7PatId local = Hl7AdapterUtil_NoUpIfFound.getPatIdFromMsgWithMappedDomID(msg, log,
                    new Hl7Mapper(log, msg, MdmXdsMappingReader.getMappingCfg("MDM_XDS")));
            // The domain must be set before queryPix, which uses it for the query.
            util.setPatIdDomain(local.getDomainId());
            HashMap<String, Hl7PatId> known = util.queryPix(new PixQID(local), ada);
            // The last argument is updIfFound; only the true pass is expected to feed.
            util.feedLocalToPix(msg, ada, util.getMappedNameSpaceFromLocalPatID(local), known, local, true, new FQTimeLine(log), "x9", updIfFound);
        }
        // One message in total, from the second pass, as an A31.
        assertEquals(1, pixFeed.getReceived().size(), "fed only when updates of known patients are wanted");
        assertEquals("A31", field(pixFeed.getReceived().get(0), "/MSH-9-2"));
    }

    @Test
    void pixQTestInsertsFindsAndDeletesItsPatient() throws Exception {
        // Saved so that both streams are restored in finally even if main throws.
        java.io.PrintStream out = System.out, err = System.err;
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        java.io.PrintStream capture = new java.io.PrintStream(buf, true, "UTF-8");
        // Both streams go to the same buffer, so stack traces printed to stderr are searched for
        // "Exception" too.
        System.setOut(capture);
        System.setErr(capture);
        try {
            com.lanbelor.adapter.test.PixQTest.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = buf.toString("UTF-8");
        assertTrue(text.contains("INSERTED :N / #TestPatSample#"), text);
        assertTrue(text.contains("SELECTED\t:N / #TestPatSample#"), text);
        assertTrue(!text.contains("Exception"), text);
        // A connection of its own to the data store, released in finally.
        com.tmed.dto.base.connect.DtoConnect c = new com.tmed.dto.base.connect.DtoConnect();
        c.create();
        try {
            com.tmed.dto.filter.Filter f = new com.tmed.dto.filter.Filter();
            // Fetches every PIX patient row; an empty result shows that PixQTest deleted what it
            // inserted.
            f.createFetchResultAndRelation(new com.tmed.dto.pix.PixPatientDtoHandle());
            assertTrue(new com.tmed.dto.base.connect.DtoSqlFetcher(c, f).all().isEmpty(), "the patient is deleted");
        } finally {
            c.remove();
        }
    }
}
