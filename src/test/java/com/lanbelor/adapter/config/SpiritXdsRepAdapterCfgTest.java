/*
 * Registers one laboratory document through the XDS source connection and reads it back from the
 * registry. It then checks how createDynFilter and createFilterStrFromAllDynFitlerTags derive
 * filter values from that document's metadata. The second test covers the parsing rules without a
 * registry: blank input, an unknown prefix, a missing submission set and several confidentiality
 * codes.
 */
package com.lanbelor.adapter.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.adapter.util.XdsSrcSender;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import standin.host.HostTestSupport;
import standin.peers.XdsRegistryRepository;

/** The repository adapter's dynamic filter, built from the metadata of registered documents. */
class SpiritXdsRepAdapterCfgTest extends HostTestSupport {

    private static final String PID = "4711^^^&1.2.40.0.34.99.1.1&ISO";
    private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "SpiritXdsRepAdapterCfgTest");

    @AfterEach
    void stopXds() {
        // Stopped after every test, so a failed assertion does not leave the registry peer running
        // for later tests.
        XdsRegistryRepository.stop();
    }

    @Test
    void filterGroupsAndKeyComeFromTheQueriedDocument() throws Exception {
        XdsRegistryRepository.start(XDS);
        SpiritXdsSourceConnectionCfg src = (SpiritXdsSourceConnectionCfg) AdapterValuesLoaderFac.getMapXdsSourceConnections(false)
                .get("ADAPTER_SOURCE -> XDS_REPOSITORY -> XDS_REGISTRY");
        // The document and the submission set share the patient id, and the class code is 11502-2,
        // which the filter below matches.
        DocumentMetadata doc = new DocumentMetadata();
        doc.setPatientID(PID);
        doc.setSourceRecordTargetID(PID);
        doc.setCreationTime("20261215101500");
        doc.setMimeType(new MimeType("text/plain", "text"));
        doc.setClassCode(new IHEClassification("11502-2", "Laboratory report", "2.16.840.1.113883.6.1"));
        doc.setTypeCode(new IHEClassification("11502-2", "Laboratory report", "2.16.840.1.113883.6.1"));
        doc.setLanguageCode("de-AT");
        doc.addConfidentialityCode(new IHEClassification("N", "normal", "2.16.840.1.113883.5.25"));
        doc.setHealthcareFacilityCode(new IHEClassification("Hospital", "Hospital", "Connect-a-thon healthcareFacilityTypeCodes"));
        doc.setPracticeSettingCode(new IHEClassification("Laboratory", "Laboratory", "Connect-a-thon practiceSettingCodes"));
        doc.setFormatCode(new IHEClassification("urn:ihe:lab:xd-lab:2008", "XD-LAB", "1.3.6.1.4.1.19376.1.2.3"));
        SubmissionSetMetadata ss = new SubmissionSetMetadata();
        ss.setPatientID(PID);
        ss.setSourceID("1.2.40.0.34.99.1.20");
        ss.setSubmissionTime("20261215101500");
        ss.setContentTypeCode(new IHEClassification("11502-2", "Laboratory report", "2.16.840.1.113883.6.1"));
        new XdsSrcSender(log).send(new XdsAuditParameter("test", null, null, PID), new MetadataCreator(doc, ss, null).create(),
                new SourceDocumentItem[] {new SourceDocument(new ByteArrayInputStream("result".getBytes()), doc)}, src);

        // Groups are in parentheses. Within a group, terms are separated by ';', and each term is
        // a DMD or SSMD tag with a comma list of values. A leading "or" sets the group's operator.
        String filter = "(DMD.class_code=11502-2,34133-9;SSMD.source_id=1.2.40.0.34.99.1.20)(or dmd.mime_type=text/plain)";
        SpiritAdapter adapter = new SpiritAdapter("REP", "ADAPTER", "LANBELOR", "XDS_REP", false, null, null, null, src, null,
                SpiritAdapter.ADAPTER_MDM, null, null, false, false, false, true, false);
        // The constructed config is not kept; the test only runs its construction with this
        // filter.
        new SpiritXdsRepAdapterCfg("REP", null, null, null, null, null, adapter, true, false, true, true, null, true, null, true, null, filter, false, null);
        SpiritXdsConsumerRegistryConnectionCfg reg = (SpiritXdsConsumerRegistryConnectionCfg) AdapterValuesLoaderFac
                .getMapXdsConsumerConnections(false).get("ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.b, nonSecure)");
        PatientContent pc = SpiritAdapterUtil.queryDocumentsAndAssociations(reg, null, log, PID, null, null, null, null, null, null, null);
        DocumentItem found = pc.getDocuments().get(0);

        // Each group gives four strings: the configured values, the document's value once per
        // configured value, the operator, and the upper-cased tag names, with a comma after each
        // entry.
        List<String[]> groups = SpiritXdsRepAdapterCfg.createDynFilter(filter, found, found.getSubmissionSet(), log);
        // class_code lists two values, so the document's 11502-2 appears twice in the second
        // string, followed once by its source id.
        assertArrayEquals(new String[] {"11502-2,34133-9,1.2.40.0.34.99.1.20,", "11502-2,11502-2,1.2.40.0.34.99.1.20,", "",
            "DMD.CLASS_CODE,SSMD.SOURCE_ID,"}, groups.get(0));
        // The second group carries the operator "OR ", while the first has none.
        assertArrayEquals(new String[] {"text/plain,", "text/plain,", "OR ", "DMD.MIME_TYPE,"}, groups.get(1));
        String key = SpiritXdsRepAdapterCfg.createFilterStrFromAllDynFitlerTags(found, found.getSubmissionSet(), log);
        // The key starts with "df_0-" and carries the document's values, each after a dash.
        assertTrue(key.startsWith("df_0-") && key.contains("-11502-2") && key.contains("-1.2.40.0.34.99.1.20") && key.contains("-text/plain"), key);
    }

    @Test
    void filterParsingRules() throws Exception {
        // A blank filter gives null rather than an empty list.
        assertNull(SpiritXdsRepAdapterCfg.createDynFilter(" ", null, null, log));
        // XMD is neither DMD nor SSMD, so parsing fails.
        assertThrows(Exception.class, () -> SpiritXdsRepAdapterCfg.createDynFilter("(XMD.a=1)", null, null, log));
        DocumentItem d = new DocumentItem();
        d.addConfidentialityCode(new IHEClassification("N", "normal", "2.16.840.1.113883.5.25"));
        d.addConfidentialityCode(new IHEClassification("R", "restricted", "2.16.840.1.113883.5.25"));
        // no submission set: its values are null; an unknown document tag gives null; only the first confidentiality code counts
        List<String[]> g = SpiritXdsRepAdapterCfg.createDynFilter("(DMD.confidentiality_code=N;SSMD.content_type_code=x,y;DMD.nothing=z)", d, null, log);
        // d holds N and R, and only N is used; the two SSMD values give null twice, and the
        // unknown DMD.nothing gives null.
        assertEquals("N,null,null,null,", g.get(0)[1]);
        // The configured values are listed in order, whatever the document holds.
        assertEquals("N,x,y,z,", g.get(0)[0]);
        SubmissionSetItem s = new SubmissionSetItem();
        s.setSourceID("1.2.3");
        // getXdsValue reads SSMD tags from the submission set argument.
        assertEquals("1.2.3", com.lanbelor.adapter.util.XdsDataMapper.getXdsValue(s, d, "SSMD.source_id", log));
    }
}
