package standin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.w3c.dom.Document;

import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.adapter.config.SpiritAdapterUtil;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import standin.peers.XdsRegistryRepository;

/**
 * The host with one CDA adapter, the XDS stand-in, and the registry read back through the project's
 * own consumer (ITI-18 FindDocuments, GetRelatedDocuments, ITI-43).
 */
abstract class CdaTestSupport extends HostTestSupport {

    /** The patient of the sample messages (PID-3 in the affinity domain), as the registry keeps it. */
    static final String PATIENT = "4711^^^&1.2.40.0.34.99.1&ISO";
    /**
     * ebRIM status values, passed to entries as the status filter.
     */
    static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
    static final String DEPRECATED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
    /**
     * One audit parameter serves every query and retrieve call.
     */
    static final XdsAuditParameter AUDIT = new XdsAuditParameter("test", null, null, null);

    @BeforeEach
    void startXds() throws Exception {
        XdsRegistryRepository.start(XDS);
    }

    @AfterEach
    void stopXds() {
        XdsRegistryRepository.stop();
    }

    /** Adapter file lines: a sync adapter of the type (and CDA type) fed from ADAPTER_IN for the message types. */
    static String[] cdaAdapter(String type, String cdaType, String msgTypes) {
        // xdsSource chains source, repository and registry; the xdsConsumer value must stay
        // identical to the key that query looks up.
        List<String> l = new ArrayList<>(List.of("forward.FW_CDA.connection=ADAPTER_IN", "forward.FW_CDA.msgTypes=" + msgTypes,
                "forward.FW_CDA.adapter=CDA", "forward.FW_CDA.mdmXdsMapping=MDM_XDS", "adapter.CDA.type=" + type,
                "adapter.CDA.sndApp=ADAPTER", "adapter.CDA.sndFacility=LANBELOR", "adapter.CDA.sync=true",
                "adapter.CDA.xdsSource=ADAPTER_SOURCE -> XDS_REPOSITORY -> XDS_REGISTRY",
                "adapter.CDA.xdsConsumer=ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.b, nonSecure)"));
        // The cdaType line is written only when given, as the type 9 lab adapter row passes null.
        if (cdaType != null) {
            l.add("adapter.CDA.cdaType=" + cdaType);
        }
        return l.toArray(new String[0]);
    }

    /** Sends a message and returns MSA-1 and the error text of the answer ("AA" alone when accepted). */
    static String answer(String er7) throws Exception {
        PipeParser p = new PipeParser();
        // With validation off, answers with unusual field content still parse.
        p.setValidationContext(ValidationContextFactory.noValidation());
        Terser t = new Terser(p.parse(send(er7)));
        String err = t.get("/ERR-3-9");
        // ERR-3-9 is null on an accepted message, which gives AA alone; a refusal gives for
        // example AE No TXA segment available.
        return t.get("/MSA-1") + (err == null ? "" : " " + err);
    }

    static XdsStoredQuery query() throws Exception {
        // The map is keyed by the consumer string from cdaAdapter, and the cast takes the registry
        // connection configuration from it.
        return SpiritAdapterUtil.getXdsStoredQuery((SpiritXdsConsumerRegistryConnectionCfg) AdapterValuesLoaderFac
                .getMapXdsConsumerConnections(true).get("ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.b, nonSecure)"), null,
                new ArchiveLogMessage(new Action("test"), "test"));
    }

    /** The patient's entries of the given status, oldest first. */
    static List<DocumentItem> entries(String... status) throws Exception {
        // Only the patient and the status are set, and every other filter of the stored query is
        // left null.
        return query().getDocumentsForPatient(AUDIT, PATIENT, null, null, null, null, null, null, null, null, null,
                null, null, status);
    }

    /** The patient's one approved entry. */
    static DocumentItem onlyEntry() throws Exception {
        List<DocumentItem> l = entries(APPROVED);
        // The list is the failure message, so a wrong count shows which entries were there.
        assertEquals(1, l.size(), String.valueOf(l));
        return l.get(0);
    }

    /** The entries related to an entry by an association of the given type (ITI-18 GetRelatedDocuments). */
    static List<String> related(DocumentItem e, String type) throws Exception {
        List<String> ids = new ArrayList<>();
        // The query is by the entry's UUID with a single association type, for example RPLC.
        for (DocumentItem d : query().getRelatedDocuments(AUDIT, e.getUUID(), null, new String[] {type}, null)) {
            ids.add(d.getUniqueID());
        }
        return ids;
    }

    /** The entry's document (ITI-43), parsed. */
    static Document retrieve(DocumentItem e) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because x matches elements by the CDA namespace URI;
        // without it no v-prefixed path would match.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(query().retrieveDocument(AUDIT, e).getDocumentStream());
    }

    /**
     * Reads the entry's document and checks what every CDA job gives: a ClinicalDocument of the
     * message's patient, with the author (person family name, or the authoring device when null),
     * the custodian of organisation.xml, and registry metadata that agrees with it.
     */
    static Document checkedDocument(DocumentItem e, String classCode, String formatCode, String authorFamily)
            throws Exception {
        Document cda = retrieve(e);
        assertEquals("urn:hl7-org:v3", cda.getDocumentElement().getNamespaceURI());
        assertEquals("ClinicalDocument", cda.getDocumentElement().getLocalName());
        // The patient's ID extension and root and the family name are joined by bars and compared
        // in one step.
        assertEquals("4711|1.2.40.0.34.99.1|Muster", x(cda, "concat(/v:ClinicalDocument/v:recordTarget/v:patientRole/v:id/@extension,"
                + "'|',/v:ClinicalDocument/v:recordTarget/v:patientRole/v:id/@root,'|',//v:patientRole/v:patient/v:name/v:family)"));
        // A null family name switches the check to an authoring device; otherwise a person with
        // that family name is required.
        assertEquals("true", x(cda, "boolean(/v:ClinicalDocument/v:author/v:assignedAuthor/" + (authorFamily == null
                ? "v:assignedAuthoringDevice)" : "v:assignedPerson/v:name[v:family='" + authorFamily + "'])")));
        assertEquals("1.2.40.0.34.99.1.10|Landesklinikum Muster", x(cda, "concat(//v:representedCustodianOrganization/v:id/@root,'|',"
                + "//v:representedCustodianOrganization/v:name)"));
        assertEquals(PATIENT, e.getPatientID());
        // The registry type code must equal the CDA's own document code.
        assertEquals(x(cda, "/v:ClinicalDocument/v:code/@code"), e.getTypeCode().getNodeRepresentation());
        assertEquals(classCode, e.getClassCode().getNodeRepresentation());
        assertEquals(formatCode, e.getFormatCode().getNodeRepresentation());
        String ext = x(cda, "/v:ClinicalDocument/v:id/@extension");
        // The registry unique ID is the root alone when the id has no extension, otherwise
        // root^extension, for example 1.2.40.0.34.99.1.20^DOC-1.
        assertEquals(x(cda, "/v:ClinicalDocument/v:id/@root") + (ext.isEmpty() ? "" : "^" + ext), e.getUniqueID());
        return cda;
    }

    /** The nonXMLBody of a document, decoded. */
    static byte[] nonXmlBody(Document cda) throws Exception {
        // The MIME decoder accepts the line breaks that Base64 text inside XML may contain.
        return Base64.getMimeDecoder().decode(x(cda, "/v:ClinicalDocument/v:component/v:nonXMLBody/v:text"));
    }

    /** An XPath 1.0 expression on the document as text; prefix v is the CDA namespace. */
    static String x(Document doc, String expr) throws Exception {
        XPath xp = XPathFactory.newInstance().newXPath();
        // Every prefix maps to the CDA namespace, so elements of other namespaces need
        // local-name() in the expression.
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return "urn:hl7-org:v3";
            }

            public String getPrefix(String uri) {
                return "v";
            }

            public Iterator<String> getPrefixes(String uri) {
                return List.of("v").iterator();
            }
        });
        // The result is the string value: the text of the first matching node for a node-set, and
        // an empty string when nothing matches.
        return xp.evaluate(expr, doc);
    }
}
