package com.lanbelor.adapter.mapping.mdmss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

import standin.host.XdsTestSupport;

/** D3 (MdmXdsMapper.main: HTML to PDF) and the parent relation the mapper gives each MDM trigger event. */
class MdmXdsMapperTest {

    private static DocumentMetadata map(String event, String parentUuid) throws Exception {
        String er7 = new String(Files.readAllBytes(Path.of("src/test/resources/messages/mdm_t02.hl7"))).trim()
                .replace("MDM^T02^", "MDM^" + event + "^");
        DocumentMetadata dm = new DocumentMetadata();
        MdmXdsMapper m = new MdmXdsMapper(XdsTestSupport.parse(er7), MdmXdsMappingReader.getMappingCfg("MDM_XDS"),
                new Hl7PatId("X4711", "1.2.40.0.34.99.1", "ISO", "XDS", 0, null),
                new Hl7PatId("4711", "1.2.40.0.34.99.1.1", "ISO", "HIS", 0, null), new SubmissionSetMetadata(), dm,
                XdsTestSupport.LOG);
        m.mapDocumentMetadata(parentUuid, "MDM_" + event);
        return dm;
    }

    @Test
    void addendumAppendsReplacementAndCancellationReplaceNewDocumentHasNoParent() throws Exception {
        assertEquals("APND", map("T06", "urn:uuid:p").getParentDocumentRelationship());
        assertEquals("RPLC", map("T10", "urn:uuid:p").getParentDocumentRelationship());
        assertEquals("RPLC", map("T11", "urn:uuid:p").getParentDocumentRelationship());
        assertEquals("urn:uuid:p", map("T10", "urn:uuid:p").getParentDocumentID());
        DocumentMetadata t02 = map("T02", null);
        assertNull(t02.getParentDocumentRelationship());
        assertNull(t02.getParentDocumentID());
    }

    @Test
    void mainTurnsTheHtmlFileIntoAPdf() throws Exception {
        File pdf = new File("testAlex1.pdf");
        try {
            MdmXdsMapper.main(new String[0]);
            assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));
        } finally {
            pdf.delete();
        }
    }
}
