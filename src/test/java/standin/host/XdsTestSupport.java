package standin.host;

import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsSourceConnectionCfg;
import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMapper;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMappingReader;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.XdsSrcSender;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import standin.peers.XdsRegistryRepository;

/** Runs the XDS registry/repository stand-in for a test; submits MDM documents as the MDM adapter maps them. */
public abstract class XdsTestSupport extends HostTestSupport {

    public static final ArchiveLogMessage LOG = new ArchiveLogMessage(new Action("test"), "test");
    /** Patient 4711 of the hospital domain and its XDS affinity domain id. */
    public static final String XDS_PATIENT = "X4711^^^&1.2.40.0.34.99.1&ISO";
    protected XdsRegistryRepository xds;

    @BeforeEach
    void startXds() throws Exception {
        xds = XdsRegistryRepository.start(XDS);
    }

    @AfterEach
    void stopXds() {
        XdsRegistryRepository.stop();
    }

    public static SpiritXdsSourceConnectionCfg source() throws Exception {
        return (SpiritXdsSourceConnectionCfg) AdapterValuesLoaderFac.getMapXdsSourceConnections(true)
                .get("ADAPTER_SOURCE -> XDS_REPOSITORY -> XDS_REGISTRY");
    }

    public static SpiritXdsConsumerRegistryConnectionCfg consumer() throws Exception {
        return (SpiritXdsConsumerRegistryConnectionCfg) AdapterValuesLoaderFac.getMapXdsConsumerConnections(true)
                .get("ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.b, nonSecure)");
    }

    public static Message parse(String er7) throws Exception {
        PipeParser p = new PipeParser();
        p.setValidationContext(ValidationContextFactory.noValidation());
        return p.parse(er7);
    }

    /** Maps an MDM message (mapping MDM_XDS) for patient 4711 and sends it with XdsSrcSender; the mapped entry. */
    public static DocumentMetadata submit(String er7, String parentUuid, SpiritXdsSourceConnectionCfg cfg,
            MXUADummyTokenCfg token)
            throws Exception {
        Message m = parse(er7);
        // The message type is built from the structure name and the trigger; for example, a T06
        // parsed as structure MDM_T02 gives "MDM" + "_" + "T06" = "MDM_T06".
        String type = m.getName().substring(0, 3) + "_" + new ca.uhn.hl7v2.util.Terser(m).get("/MSH-9-2");
        SubmissionSetMetadata ssm = new SubmissionSetMetadata();
        DocumentMetadata dm = new DocumentMetadata();
        // The mapper writes into ssm and dm, which are passed in here and read after the map
        // calls.
        MdmXdsMapper mapper = new MdmXdsMapper(m, MdmXdsMappingReader.getMappingCfg("MDM_XDS"),
                new Hl7PatId("X4711", "1.2.40.0.34.99.1", "ISO", "XDS", 0, null),
                new Hl7PatId("4711", "1.2.40.0.34.99.1.1", "ISO", "HIS", 0, null), ssm, dm, LOG);
        mapper.mapOpx();
        mapper.mapDocumentMetadata(parentUuid, type);
        mapper.mapSubmissionSetMetadata();
        // When the mapper produced no document content, only metadata is sent.
        SourceDocumentItem[] docs = mapper.getFTmp() == null ? new SourceDocumentItem[0]
                : new SourceDocumentItem[] {new SourceDocument(mapper.getFTmp(), dm, false)};
        // The audit parameter carries XDS_PATIENT as its patient id.
        new XdsSrcSender(LOG, token).send(new XdsAuditParameter("test", null, null, XDS_PATIENT),
                new MetadataCreator(new DocumentMetadata[] {dm}, ssm, null).create(), docs, cfg);
        // The returned entry is the one the mapper filled, so callers can read its uniqueId or
        // UUID, e.g. as the parent of a later submission.
        return dm;
    }
}
