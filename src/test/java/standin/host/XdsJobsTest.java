/*
 * Tests how the MDM adapter registers documents in XDS, adds addenda, replacements and
 * cancellations, validates document existence, moves documents to another patient on merge and
 * gives up orders. Before each test an XDS registry/repository, a PIX/PDQ server and an XDS feed
 * receiver start; after each test both servers stop. Patients are fed straight to the PIX manager
 * before the host starts. Results are read back through the adapter's own XDS consumer calls on
 * the connection named in XDS_CONSUMER: registry queries, repository retrieval and association
 * queries. One test starts from the shipped config/adapters.properties lines, and one reads
 * given-up orders from the host's forward table.
 */
package standin.host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;
import com.lanbelor.adapter.config.SpiritAdapterUtil;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.sun.net.httpserver.HttpServer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;
import com.tmed.dto.base.connect.DtoConnect;
import com.tmed.dto.base.connect.DtoSqlFetcher;
import com.tmed.dto.filter.Filter;
import com.tmed.dto.filter.FilterValue;
import com.tmed.dto.forward.ForwardDto;
import com.tmed.dto.forward.ForwardDtoHandle;
import standin.peers.Hl7Receiver;
import standin.peers.PixPdqServer;
import standin.peers.XdsRegistryRepository;

/** MDM documents and episode moves registered in XDS, through the host stand-in. */
class XdsJobsTest extends HostTestSupport {

    /**
     * The MDM adapter's source path: adapter source to repository to registry.
     */
    static final String XDS_SOURCE = "xdsSource=ADAPTER_SOURCE -> XDS_REPOSITORY -> XDS_REGISTRY";
    /**
     * The text after '=' is also the key consumer() looks up, so both must match.
     */
    static final String XDS_CONSUMER = "xdsConsumer=ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.b, nonSecure)";
    /**
     * dummyTokenCfg; the second item, dr.test, is the subject the registry must see in the XUA
     * assertion.
     */
    static final String TOKEN = "true,dr.test,Hospital,1.2.3.4,Physician,60,urn:xds";

    /**
     * Kept so tests can read the assertion subject and the stored document bytes from the peer.
     */
    protected XdsRegistryRepository xds;
    protected Hl7Receiver feed;

    @BeforeEach
    void startPeers() throws Exception {
        xds = XdsRegistryRepository.start(XDS);
        PixPdqServer.start(PIX, PDQ);
        feed = receiver(XDS_FEED);
    }

    @AfterEach
    void stopPeers() {
        XdsRegistryRepository.stop();
        PixPdqServer.stop();
    }

    /** An MDM adapter with PIX query and feed, the XDS registry's feed, source and consumer. */
    static String[] mdmForward(String... options) {
        // The options are appended unchanged, so callers give full keys such as
        // "forward.MDM.validation=MDM_XDS".
        List<String> l = new ArrayList<>(List.of("forward.MDM.connection=ADAPTER_IN",
                "forward.MDM.msgTypes=MDM_T02,MDM_T06,MDM_T10,MDM_T11,ADT_A45", "forward.MDM.adapter=MDM",
                "forward.MDM.mdmXdsMapping=MDM_XDS", "forward.MDM.hl7V2Mapping=Default_HL7V2Mapping", "adapter.MDM.type=MDM", "adapter.MDM.sndApp=ADAPTER",
                "adapter.MDM.sndFacility=LANBELOR", "adapter.MDM.threadGroup=MDM", "adapter.MDM.notifyFwQueue=true",
                "adapter.MDM.pixQuery=PIX_MANAGER_CONN_PIX_MGR", "adapter.MDM.pixFeed=PIX_MANAGER_CONN_PIX_MGR",
                "adapter.MDM.xdsFeed=XDS_FEED_CONN_XDS_REG",
                "adapter.MDM." + XDS_SOURCE, "adapter.MDM." + XDS_CONSUMER, "adapter.MDM.dummyTokenCfg=" + TOKEN));
        l.addAll(Arrays.asList(options));
        return l.toArray(new String[0]);
    }

    static String field(String er7, String path) throws Exception {
        PipeParser p = new PipeParser();
        // Validation off so generated messages parse; Terser gives null for empty values.
        p.setValidationContext(ValidationContextFactory.noValidation());
        Message m = p.parse(er7);
        return new Terser(m).get(path);
    }

    /** Feeds the PIX manager directly, as the hospital system does before it sends documents. */
    static void feedPix(String er7) throws Exception {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", PIX)) {
            new ca.uhn.hl7v2.llp.MinLLPWriter(s.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8).writeMessage(er7);
            // The ACK is not checked, but reading it blocks until PIX has answered, so the patient
            // is known before the test goes on.
            new ca.uhn.hl7v2.llp.MinLLPReader(s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8).getMessage();
        }
    }

    /** The hospital's patient 4711 as fed to the PIX manager. */
    static final String A28 = "adt_a28_pix.hl7";

    /**
     * One log message shared by all XDS calls of the tests.
     */
    static final ArchiveLogMessage LOG = new ArchiveLogMessage(new Action("test"), "test");

    static SpiritXdsConsumerRegistryConnectionCfg consumer() throws Exception {
        // Looks up the consumer config by the text after the first '=', "ADAPTER_CONSUMER ->
        // XDS_REGISTRY (Xds.b, nonSecure)".
        return (SpiritXdsConsumerRegistryConnectionCfg) AdapterValuesLoaderFac.getMapXdsConsumerConnections(true)
                .get(XDS_CONSUMER.substring(XDS_CONSUMER.indexOf('=') + 1));
    }

    /** The registry's entry for a document uniqueId (ITI-18), null when none. */
    static DocumentItem entry(String uniqueId) throws Exception {
        return SpiritAdapterUtil.docExists(uniqueId, consumer(), null, LOG);
    }

    /**
     * Returns every entry with the uniqueId, deprecated ones included, which is why tests count 2
     * or 3 entries after moves and cancellations.
     */
    static List<DocumentItem> byUniqueId(String uniqueId) {
        try {
            return SpiritAdapterUtil.getDocumentsByUniqueId(consumer(), null, LOG,
                    new XdsAuditParameter("test", null, null, null), new String[] {uniqueId}, null);
        } catch (Exception e) {
            // Unchecked wrapper, so the method can be called directly inside await conditions.
            throw new IllegalStateException(e);
        }
    }

    /** The document of a registry entry, retrieved from the repository (ITI-43). */
    static byte[] retrieve(DocumentItem item) throws Exception {
        return SpiritAdapterUtil.getXdsStoredQuery(consumer(), null, LOG)
                .retrieveDocument(new XdsAuditParameter("test", null, null, null), item).getDocumentStream().readAllBytes();
    }

    /** The sample MDM_T02 with another document id and its OBX document segments replaced. */
    static String mdm(String docId, String... obx) throws Exception {
        // Replaces the id and then cuts the message at its first OBX; it relies on the sample
        // containing "\rOBX|1|", since otherwise indexOf returns -1 and substring throws.
        String m = sample("mdm_t02.hl7").replace("DOC-0001", docId);
        return m.substring(0, m.indexOf("\rOBX|1|")) + "\r" + String.join("\r", obx);
    }

    static void sendAndAwait(String er7, String docId) throws Exception {
        String ack = send(er7);
        assertEquals("AA", field(ack, "/MSA-1"), ack);
        // A failed registry query counts as not yet registered instead of ending the wait.
        await(docId + " in the registry", () -> {
            try {
                return entry(docId) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void mdmT02DocumentsOfEachOBXFormAreRegisteredAndRetrievedByteForByte() throws Exception {
        // The assertions below show the sample's own document has these bytes, so all three
        // plain-text forms compare against the same array.
        byte[] text = "Befund: Patient Max Muster, alles unauffaellig.\n".getBytes(StandardCharsets.UTF_8);
        Path file = tmp.resolve("befund.txt");
        Files.write(file, text);
        // Port 0 takes a free loopback port; the link URL and the allowed host list both use the
        // port actually bound.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/befund", ex -> {
            ex.sendResponseHeaders(200, text.length);
            ex.getResponseBody().write(text);
            ex.close();
        });
        web.start();
        // The file link lies in the temp folder and its host and port are listed, so both links
        // pass the mapper's checks; both properties are cleared in finally.
        System.setProperty("MdmXdsMapperLinkDir", tmp.toString());
        System.setProperty("MdmXdsMapperLinkHosts", "localhost:80, 127.0.0.1:" + web.getAddress().getPort());
        try {
            feedPix(sample(A28));
            startHost(mdmForward());
            sendAndAwait(sample("mdm_t02.hl7"), "DOC-0001");
            // A FILE link with an absolute path inside the allowed folder, declared text/plain by
            // the MIME OBX.
            sendAndAwait(mdm("DOC-FILE", "OBX|1|ST|^MIME||text/plain", "OBX|2|ST|^LINK|FILE|" + file), "DOC-FILE");
            sendAndAwait(mdm("DOC-HTTP", "OBX|1|ST|^MIME||text/plain",
                    "OBX|2|ST|^LINK|HTTP|http://127.0.0.1:" + web.getAddress().getPort() + "/befund"), "DOC-HTTP");
            // The HTML travels base64-encoded in the DOCBLOCK and the ENCODE OBX asks for
            // conversion to PDF, so the registry stores application/pdf.
            String html = Base64.getEncoder().encodeToString("<html><body><p>Befund</p></body></html>".getBytes());
            sendAndAwait(mdm("DOC-PDF", "OBX|1|ST|^MIME||application/pdf", "OBX|2|ST|^ENCODE||htmlToPdf",
                    "OBX|3|ED|^DOCBLOCK||^text^html^Base64^" + html), "DOC-PDF");
        } finally {
            System.clearProperty("MdmXdsMapperLinkDir");
            System.clearProperty("MdmXdsMapperLinkHosts");
            web.stop(0);
        }
        for (String id : new String[] {"DOC-0001", "DOC-FILE", "DOC-HTTP"}) {
            DocumentItem item = entry(id);
            assertArrayEquals(text, retrieve(item), id);
            assertEquals("text/plain", item.getMimeType().getMimeType(), id);
            // The source patient id keeps the hospital's local id with its domain OID, while the
            // entry itself is filed under the XDS id.
            assertEquals("4711^^^&1.2.40.0.34.99.1.1&ISO", item.getSourceRecordTargetID(), id);
        }
        // the registry's patient feed got the XDS id the documents are registered under
        String xdsId = entry("DOC-0001").getPatientID().split("\\^")[0];
        assertTrue(feed.getReceived().stream().anyMatch(m -> m.contains(xdsId + "^^^&1.2.40.0.34.99.1&ISO")), xdsId);
        byte[] pdf = retrieve(entry("DOC-PDF"));
        assertEquals("dr.test", xds.getAssertionSubject("ProvideAndRegisterDocumentSetRequest"), "the XUA assertion");
        assertEquals("%PDF", new String(pdf, 0, 4), "a PDF from the HTML");
        // The retrieved PDF equals the bytes the repository stored.
        assertArrayEquals(xds.getStore().document("DOC-PDF").bytes(), pdf);
    }

    /** The sample MDM_T02 made into another trigger event for document docId with parent parentId. */
    static String mdmEvent(String event, String structure, String docId, String parentId) throws Exception {
        // Sets message type and EVN event, and replaces the sample's document id field, writing
        // parentId right after docId.
        return sample("mdm_t02.hl7").replace("MDM^T02^MDM_T02", "MDM^" + event + "^" + structure)
                .replace("EVN|T02", "EVN|" + event).replace("|DOC-0001|", "|" + docId + "|" + parentId);
    }

    /** The type of the association from document child to document parent, null when none. */
    static String relation(DocumentItem child, DocumentItem parent) throws Exception {
        // Queries all documents and associations of the child's patient with any status, then
        // looks for the one from child UUID to parent UUID.
        PatientContent pc = SpiritAdapterUtil.queryDocumentsAndAssociations(consumer(), null, LOG, child.getPatientID(),
                null, null, null, Identifier.Status_All);
        for (AssociationItem a : pc.getAssociations()) {
            if (a.getSource().equals(child.getUUID()) && a.getTarget().equals(parent.getUUID())) {
                return a.getAssociationType();
            }
        }
        return null;
    }

    @Test
    void mdmT06T10T11FindTheParentAndAppendReplaceOrDeprecate() throws Exception {
        feedPix(sample(A28));
        startHost(mdmForward());
        sendAndAwait(sample("mdm_t02.hl7"), "DOC-0001");
        // T06 appends DOC-ADD to DOC-0001 and T10 replaces DOC-0001 with DOC-RPL.
        sendAndAwait(mdmEvent("T06", "MDM_T02", "DOC-ADD", "DOC-0001"), "DOC-ADD");
        sendAndAwait(mdmEvent("T10", "MDM_T02", "DOC-RPL", "DOC-0001"), "DOC-RPL");
        DocumentItem parent = entry("DOC-0001"), add = entry("DOC-ADD"), rpl = entry("DOC-RPL");
        // the replaced parent is deprecated, and with it the addendum that appends to it
        assertEquals(Identifier.Status_Deprecated, parent.getDocumentStatus());
        assertEquals(Identifier.Status_Deprecated, add.getDocumentStatus());
        assertEquals(Identifier.Status_Approved, rpl.getDocumentStatus());
        assertEquals(parent.getPatientID(), rpl.getPatientID());
        assertEquals(Identifier.Association_Prefix + "APND", relation(add, parent));
        assertEquals(Identifier.Association_Prefix + "RPLC", relation(rpl, parent));

        // T11: the entry is replaced by its metadata-only copy (same uniqueId), which deprecates it
        send(mdmEvent("T11", "MDM_T01", "DOC-RPL", ""));
        // Two entries share the uniqueId: the original, now deprecated, and its approved
        // metadata-only copy.
        await("the cancellation", () -> byUniqueId("DOC-RPL").size() == 2);
        for (DocumentItem d : byUniqueId("DOC-RPL")) {
            // Tells the two apart by UUID: the old entry's UUID is deprecated, the other is
            // approved.
            assertEquals(d.getUUID().equals(rpl.getUUID()) ? Identifier.Status_Deprecated : Identifier.Status_Approved,
                    d.getDocumentStatus());
        }
    }

    @Test
    void docExistsCheckNaksAKnownNewDocumentAndAMissingParent() throws Exception {
        feedPix(sample(A28));
        // Turns on the forward's validation, which asks the registry whether documents exist
        // before the order is queued.
        startHost(mdmForward("forward.MDM.validation=MDM_XDS"));
        sendAndAwait(sample("mdm_t02.hl7"), "DOC-0001");

        // Resending DOC-0001 as new is refused with AE because the registry already holds it.
        String nak = send(sample("mdm_t02.hl7"));
        assertEquals("AE", field(nak, "/MSA-1"), nak);
        assertTrue(nak.contains("doc found :DOC-0001"), nak);
        // An addendum whose parent DOC-NONE is unknown is refused too.
        nak = send(mdmEvent("T06", "MDM_T02", "DOC-ADD", "DOC-NONE"));
        assertEquals("AE", field(nak, "/MSA-1"), nak);
        assertTrue(nak.contains("doc not found :DOC-NONE"), nak);
        sendAndAwait(mdmEvent("T06", "MDM_T02", "DOC-ADD", "DOC-0001"), "DOC-ADD");
        // After the refusals and the valid addendum, DOC-0001 still has a single entry.
        assertEquals(1, byUniqueId("DOC-0001").size());
    }

    /** The lines of the shipped adapter file (config/adapters.properties) whose keys start with one of the prefixes. */
    static List<String> shipped(String... prefixes) throws Exception {
        // A path relative to the working directory, so the test expects to run from the project
        // root.
        return Files.readAllLines(Path.of("config/adapters.properties")).stream()
                .filter(l -> Arrays.stream(prefixes).anyMatch(l::startsWith)).toList();
    }

    /** The approved entry of before's uniqueId on another patient; before itself must be deprecated. */
    static DocumentItem moved(DocumentItem before) {
        DocumentItem moved = null;
        // Among the entries with the uniqueId, the one with before's UUID must be deprecated; the
        // one on another patient is the moved copy.
        for (DocumentItem d : byUniqueId(before.getUniqueID())) {
            if (d.getUUID().equals(before.getUUID())) {
                assertEquals(Identifier.Status_Deprecated, d.getDocumentStatus());
            } else if (!d.getPatientID().equals(before.getPatientID())) {
                moved = d;
            }
        }
        // The moved copy must be approved.
        assertEquals(Identifier.Status_Approved, moved.getDocumentStatus());
        return moved;
    }

    @Test
    void adtA45MovesTheEpisodesDocumentsToTheDominantPatient() throws Exception {
        feedPix(sample(A28));
        // the dominant is known with a regional id; the adapter adds that domain's id to what it feeds
        feedPix(sample(A28).replace("4711^^^HIS&1.2.40.0.34.99.1.1&ISO^PI", "4712^^^HIS&1.2.40.0.34.99.1.1&ISO^PI~R4712^^^HIS&1.2.40.0.34.99.1.2&ISO^PI")
                .replace("|F1|", "|F2|"));
        // the shipped MDM forwards: the documents validated, the moves on a forward of their own
        List<String> lines = new ArrayList<>(shipped("forward.FW_MDM", "adapter.MDM_XDS."));
        // Makes the adapter add the regional domain's id, with ISO and PI, to what it feeds.
        lines.add("adapter.MDM_XDS.additionalDomain=1.2.40.0.34.99.1.2,ISO,PI");
        startHost(lines.toArray(new String[0]));
        sendAndAwait(sample("mdm_t02.hl7"), "DOC-0001");
        sendAndAwait(mdmEvent("T06", "MDM_T02", "DOC-ADD", "DOC-0001"), "DOC-ADD");
        DocumentItem before = entry("DOC-0001"), addBefore = entry("DOC-ADD");

        // The ACK is AA even though the moves run as orders afterwards.
        assertEquals("AA", field(send(sample("adt_a45.hl7")), "/MSA-1"));
        // the slave's entry is cancelled (replaced by its metadata-only copy), the document resubmitted for the dominant
        await("the moved documents", () -> byUniqueId("DOC-0001").size() == 3 && byUniqueId("DOC-ADD").size() == 2);
        DocumentItem moved = moved(before);
        // The moved entry's content equals the original's, byte for byte.
        assertArrayEquals(retrieve(before), retrieve(moved));
        // the addendum goes with its parent: deprecated on the slave, appended again on the dominant
        DocumentItem addMoved = moved(addBefore);
        // The addendum is appended again, to the moved parent.
        assertEquals(Identifier.Association_Prefix + "APND", relation(addMoved, moved));
    }

    /** The queued orders the host gave up. */
    static List<ForwardDto> givenUp() throws Exception {
        DtoConnect c = new DtoConnect();
        c.create();
        try {
            Filter f = new Filter();
            // Only orders whose status equals AdapterHost.STATUS_GIVEN_UP.
            f.createFetchResultAndRelation(new ForwardDtoHandle()).createANDFilterGroup(
                    new FilterValue(ForwardDto.ORDER_STATUS, "=", AdapterHost.STATUS_GIVEN_UP, true));
            List<ForwardDto> l = new ArrayList<>();
            for (Object o : new DtoSqlFetcher(c, f).all()) {
                l.add((ForwardDto) o);
            }
            return l;
        } finally {
            // Releases the data store connection even when the fetch fails.
            c.remove();
        }
    }

    @Test
    void missingParentGivesUpAnAddendumOrReplacementAndIgnoresACancellation() throws Exception {
        feedPix(sample(A28));
        startHost(mdmForward());
        // All three events name a parent that does not exist.
        send(mdmEvent("T06", "MDM_T02", "DOC-ADD", "DOC-NONE"));
        send(mdmEvent("T10", "MDM_T02", "DOC-RPL", "DOC-NONE"));
        send(mdmEvent("T11", "MDM_T01", "DOC-NONE", ""));
        // A failed order query counts as not done yet.
        await("all orders run", () -> {
            try {
                return AdapterHost.orders("MDM").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        List<ForwardDto> up = givenUp();
        // Two given up: the T06 addendum and the T10 replacement. The T11 cancellation of the
        // missing document is ignored and not kept.
        assertEquals(2, up.size());
        for (ForwardDto d : up) {
            // Given up orders have RETRY set to Integer.MAX_VALUE.
            assertEquals(Integer.MAX_VALUE, d.getDtoValue(ForwardDto.RETRY), "retry given up");
        }
        // Nothing was registered for any of the three ids.
        assertTrue(byUniqueId("DOC-ADD").isEmpty() && byUniqueId("DOC-RPL").isEmpty() && byUniqueId("DOC-NONE").isEmpty());
    }
}
