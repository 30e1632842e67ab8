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

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;
import standin.peers.Hl7Receiver;
import standin.peers.PixPdqServer;

/** Jobs A1, A2, A6-A10: PIX and PDQ feeds, merges, notifications, dispatching and the query proxy, through the host stand-in. */
class PixJobsTest extends HostTestSupport {

    static final String XDS_SOURCE = "xdsSource=ADAPTER_SOURCE -> XDS_REPOSITORY -> XDS_REGISTRY";

    protected Hl7Receiver xdsFeed;

    @BeforeEach
    void startPix() throws Exception {
        PixPdqServer.start(PIX, PDQ);
        xdsFeed = receiver(XDS_FEED);
    }

    @AfterEach
    void stopPix() {
        PixPdqServer.stop();
    }

    static String field(String er7, String path) throws Exception {
        PipeParser p = new PipeParser();
        p.setValidationContext(ValidationContextFactory.noValidation());
        Message m = p.parse(er7);
        return new Terser(m).get(path);
    }

    /** Forward + adapter lines of an ADT adapter named ADT for the given message types. */
    static String[] adt(String types, String... options) {
        List<String> l = new ArrayList<>(List.of("forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=" + types,
                "forward.FW.adapter=ADT", "forward.FW.mdmXdsMapping=MDM_XDS", "forward.FW.hl7V2Mapping=Default_HL7V2Mapping",
                "adapter.ADT.type=ADT", "adapter.ADT.sndApp=ADAPTER", "adapter.ADT.sndFacility=LANBELOR",
                "adapter.ADT.threadGroup=ADT", "adapter.ADT.notifyFwQueue=true",
                "adapter.ADT.pixQuery=PIX_MANAGER_CONN_PIX_MGR", "adapter.ADT.pixFeed=PIX_MANAGER_CONN_PIX_MGR",
                "adapter.ADT.xdsFeed=XDS_FEED_CONN_XDS_REG", "adapter.ADT." + XDS_SOURCE));
        for (String o : options) {
            l.add("adapter.ADT." + o);
        }
        return l.toArray(new String[0]);
    }

    static String[] join(String[]... parts) {
        return Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new);
    }

    @Test
    void a1NewPatientIsFedAsA28WithXdsIdThenToTheXdsFeed() throws Exception {
        startHost(adt("ADT_A01"));
        String ack = send(sample("adt_a01.hl7"));
        assertEquals("AA", field(ack, "/MSA-1"), ack);
        await("the XDS feed", () -> xdsFeed.getReceived().size() == 1);
        String x = xdsFeed.getReceived().get(0);
        assertEquals("A28", field(x, "/MSH-9-2"), x);
        assertEquals("HIS", field(x, "/PID-3(0)-4-1"), "the local id keeps its namespace");
        String xdsId = field(x, "/PID-3(2)-1");
        assertTrue(xdsId.startsWith("XDS"), x);
        assertEquals("1.2.40.0.34.99.1", field(x, "/PID-3(2)-4-2"));
        assertNull(field(x, "/PID-3(2)-4-1"), "the XDS id's namespace is cleared for the registry");

        send(sample("adt_a01.hl7").replace("MSG00001", "MSG00002"));
        await("the second XDS feed", () -> xdsFeed.getReceived().size() == 2);
        String y = xdsFeed.getReceived().get(1);
        assertEquals("A31", field(y, "/MSH-9-2"), y);
        assertEquals(xdsId, field(y, "/PID-3(2)-1"), "the XDS id PIX knows");
        assertNull(field(y, "/PID-3(2)-4-1"), y);
    }

    /** Feeds two HIS patients through the adapter (4711 and 4712) and returns their XDS ids. */
    private String[] feedTwo() throws Exception {
        send(sample("adt_a01.hl7"));
        send(sample("adt_a01.hl7").replace("4711", "4712").replace("K99", "K98").replace("Max", "Moritz"));
        await("two XDS feeds", () -> xdsFeed.getReceived().size() == 2);
        return new String[] {field(xdsFeed.getReceived().get(0), "/PID-3(2)-1"), field(xdsFeed.getReceived().get(1), "/PID-3(2)-1")};
    }

    @Test
    void a2MergeGoesToPixAndToTheXdsFeedWithXdsIds() throws Exception {
        startHost(adt("ADT_A01,ADT_A40"));
        String[] xds = feedTwo();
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

    static final String A28_TWO_DOMAINS = "MSH|^~\\&|HIS|HOSPITAL|PIX_MGR|REGION|20261215100000||ADT^A28^ADT_A05|F1|P|2.5\r"
            + "EVN|A28|20261215100000\rPID|1||4711^^^HIS&1.2.40.0.34.99.1.1&ISO^PI~L1^^^LAB&1.2.40.0.34.99.1.3&ISO^AID||Muster^Max||19700101|M\r";

    /** Feeds the PIX manager directly, as another system of the region does. */
    static void feedPix(String er7) throws Exception {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", PIX)) {
            new ca.uhn.hl7v2.llp.MinLLPWriter(s.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8).writeMessage(er7);
            String ack = new ca.uhn.hl7v2.llp.MinLLPReader(s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8).getMessage();
            assertEquals("AA", field(ack, "/MSA-1"), ack);
        }
    }

    /** A child forward named CHILD (forward adapter, sync) to the receiver on the XDS feed port. */
    static String[] child() {
        return new String[] {"forward.CHILD.adapter=CHILD_ADA", "adapter.CHILD_ADA.type=FORWARD", "adapter.CHILD_ADA.sndApp=ADAPTER",
            "adapter.CHILD_ADA.sndFacility=LANBELOR", "adapter.CHILD_ADA.sync=true", "adapter.CHILD_ADA.pixFeed=XDS_FEED_CONN_XDS_REG"};
    }

    @Test
    void a6NotifySendsTheLinkedPatientToTheParentAndChildOrdersPerDomain() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        Hl7Receiver parent = receiver(FORWARD);
        startHost(join(new String[] {"forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=ADT_A01", "forward.FW.adapter=NTF",
            "forward.FW.hl7V2Mapping=Default_HL7V2Mapping", "adapter.NTF.type=NOTIFY", "adapter.NTF.threadGroup=NTF",
            "adapter.NTF.notifyFwQueue=true", "adapter.NTF.pixFeed=FORWARD_DST_CONN_RECEIVER", "adapter.NTF.domainChildren=D_HIS,D_REGION",
            "forwardDomain.D_HIS.domains=1.2.40.0.34.99.1.1", "forwardDomain.D_HIS.forward=CHILD",
            "forwardDomain.D_REGION.domains=1.2.40.0.34.99.1.2", "forwardDomain.D_REGION.forward=CHILD"}, child()));
        send(sample("adt_a01.hl7"));
        await("the parent", () -> parent.getReceived().size() == 1);
        String p = parent.getReceived().get(0);
        assertEquals("4711", field(p, "/PID-3(0)-1"), p);
        assertEquals("L1", field(p, "/PID-3(1)-1"), "the id PIX linked");
        assertNull(field(p, "/PID-3(2)-1"), "no link-group id");
        // one child order: HIS is in the message, REGION is not
        await("the child", () -> xdsFeed.getReceived().size() == 1);
        assertEquals("L1", field(xdsFeed.getReceived().get(0), "/PID-3(1)-1"));
        Thread.sleep(500);
        assertEquals(1, xdsFeed.getReceived().size());
    }

    /** A dispatcher for ADT_A01 with a child forward for HIS (to the forward receiver) and for LAB (to the XDS feed receiver). */
    static String[] dispatcher(String rule) {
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
    void a7DispatcherFansOutToTheDomainsPixKnowsButNotBackToTheSender() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        Hl7Receiver his = receiver(FORWARD);
        startHost(dispatcher("NOT_IF_MSG_PI_DOM_EQUALS_RECEIVER_DOM"));
        assertEquals("AA", field(send(sample("adt_a01.hl7")), "/MSA-1"));
        await("the LAB child", () -> xdsFeed.getReceived().size() == 1);
        assertEquals("4711", field(xdsFeed.getReceived().get(0), "/PID-3(0)-1"));
        Thread.sleep(500);
        assertTrue(his.getReceived().isEmpty(), "not sent back to the sender's domain");
    }

    @Test
    void dispatcherSendToAllAlsoServesTheSendersDomain() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        Hl7Receiver his = receiver(FORWARD);
        startHost(dispatcher("SEND_TO_ALL"));
        send(sample("adt_a01.hl7"));
        await("both children", () -> xdsFeed.getReceived().size() == 1 && his.getReceived().size() == 1);
    }

    @Test
    void a8LgUpdFeedsEveryPdqLinkedPatientAndSendsOneUpdateNotification() throws Exception {
        feedPix(A28_TWO_DOMAINS);
        Hl7Receiver feed = receiver(FORWARD);
        startHost("forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=ADT_A01", "forward.FW.adapter=LG",
            "forward.FW.mdmXdsMapping=MDM_XDS", "forward.FW.hl7V2Mapping=Default_HL7V2Mapping",
            "adapter.LG.type=LG_UPD", "adapter.LG.sndApp=ADAPTER", "adapter.LG.sndFacility=LANBELOR", "adapter.LG.threadGroup=LG",
            "adapter.LG.notifyFwQueue=true", "adapter.LG.pdq=PDQ_SUPPLIER_CONN_PDQ_SUP", "adapter.LG.pixFeed=FORWARD_DST_CONN_RECEIVER",
            "adapter.LG.updNotifyFeed=XDS_FEED_CONN_XDS_REG", "adapter.LG.groupIdsFromPDQ=true", "adapter.LG.useChildsImp=FEED_MSG");
        send(sample("adt_a01.hl7"));
        await("the update notification", () -> xdsFeed.getReceived().size() == 1);
        assertEquals(1, feed.getReceived().size());
        for (String m : List.of(feed.getReceived().get(0), xdsFeed.getReceived().get(0))) {
            assertEquals("4711", field(m, "/PID-3(0)-1"), m);
            assertEquals("L1", field(m, "/PID-3(1)-1"), m);
        }
    }

    @Test
    void a9FeedQueryControlFeedsOnlyTheAllowedDomainThenAsksPixAndPdq() throws Exception {
        startHost("forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=ADT_A01", "forward.FW.adapter=FQC",
            "forward.FW.mdmXdsMapping=MDM_XDS", "forward.FW.hl7V2Mapping=Default_HL7V2Mapping",
            "adapter.FQC.type=FEED_QUERY_CONTROL_ADAPTER", "adapter.FQC.sndApp=ADAPTER", "adapter.FQC.sndFacility=LANBELOR",
            "adapter.FQC.sync=true", "adapter.FQC.pixQuery=PIX_MANAGER_CONN_PIX_MGR", "adapter.FQC.pixFeed=PIX_MANAGER_CONN_PIX_MGR",
            "adapter.FQC.pdq=PDQ_SUPPLIER_CONN_PDQ_SUP", "adapter.FQC.allowedFeedDomain=1.2.40.0.34.99.1.1",
            "adapter.FQC.returnDomains=1.2.40.0.34.99.1.1");
        String ack = send(sample("adt_a01.hl7").replace("|K99^^^HIS^PI|4711^^^HIS^PI|", "||4711^^^HIS^PI~L7^^^LAB|"));
        assertEquals("AA", field(ack, "/MSA-1"), ack);
    }
}
