package standin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Document;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.lanbelor.xds.query.metadata.DocumentItem;

/** HL7 messages over MLLP become CDA documents kept by the XDS stand-in. */
class CdaJobsTest extends CdaTestSupport {

    /** In 2.5 the OBX segments stand in the OBXNTE group. */
    @ParameterizedTest
    @ValueSource(strings = {"2.3.1", "2.5"})
    void mdmBecomesCcd(String version) throws Exception {
        startHost(cdaAdapter("CDA", "CCD", "MDM_T02"));
        // Only the version in MSH-12 changes, so the same content must map alike in both message
        // structures.
        assertEquals("AA", answer(sample("cda/mdm_t02_v231.hl7").replace("|P|2.3.1", "|P|" + version)));

        DocumentItem e = onlyEntry();
        // The code 34133-9 is checked against the registry class code, and Arzt is the author's
        // family name in the CDA.
        Document cda = checkedDocument(e, "34133-9", "urn:ihe:pcc:xds-ms:2007", "Arzt");
        // The registry unique ID is the CDA id as root^extension, as checkedDocument also checks.
        assertEquals("1.2.40.0.34.99.1.20^DOC-1", e.getUniqueID());
        // one section per OBX, sorted by priority, with the OBX-5 text
        assertEquals("10164-2|11348-0", x(cda, "concat(//v:section[1]/v:code/@code,'|',//v:component[2]/v:section/v:code/@code)"));
        assertTrue(x(cda, "//v:section[v:code/@code='11348-0']/v:text").contains("Appendectomy 1990"));
        // the filler order number (TXA-15) rooted at its universal ID
        assertEquals("1.2.40.0.34.99.1.21|F-1", x(cda, "concat(//v:inFulfillmentOf//v:id/@root,'|',//v:inFulfillmentOf//v:id/@extension)"));
        // the visit number (PV1-19, dm.noebisVisitNumber of the MDM/XDS mapping) in its own slot
        assertEquals(List.of("V123"), e.getCustomSlots().get("urn:ts-noebis:visitNumber"));
    }

    @Test
    void ccdTimeKeepsTheOffsetOfTheMessage() throws Exception {
        startHost(cdaAdapter("CDA", "CCD", "MDM_T02"));
        assertEquals("AA", answer(sample("cda/mdm_t02_v231.hl7").replace("|20261215100000|", "|20261215100000-0500|")));
        SimpleDateFormat ts = new SimpleDateFormat("yyyyMMddHHmmssZ");
        // Both sides parse to instants, so the stored value must denote the same moment as 10:00
        // at -0500; a time that lost the offset would parse to a different instant.
        assertEquals(ts.parse("20261215100000-0500"), ts.parse(x(retrieve(onlyEntry()), "/v:ClinicalDocument/v:effectiveTime/@value")));
    }

    /**
     * Rows are split on semicolons because the XPath expressions contain commas; the dash turns
     * the author into null, which checkedDocument takes as an authoring device.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', nullValues = "-", value = {
        "oru_r01.hl7; Labor; //v:section[v:title='Relevant diagnostic tests and/or laboratory data']"
            + "//v:observation[v:code/@code='2093-3']/v:value/@value='210'",
        "mdm_t02_v231.hl7; Arzt; contains(//v:section[v:code/@code='10164-2']/v:text, 'Cough since three days')",
        "adt_a01.hl7; -; //v:section//v:observation/v:participant//v:code/@displayName='Penicillin'"
            + " and contains(//v:section[v:title='Reason for visit']/v:text, 'Chest pain')",
        "rde_o11.hl7; -; count(//v:substanceAdministration)=1 and //v:manufacturedMaterial/v:code/@code='1191'"})
    void messagesBecomeC32(String message, String author, String body) throws Exception {
        // The adapter accepts all four message types, so each row differs only in its message.
        startHost(cdaAdapter("CDA", "C32", "ORU_R01,MDM_T02,ADT_A01,RDE_O11"));
        assertEquals("AA", answer(sample("cda/" + message)));

        Document cda = checkedDocument(onlyEntry(), "34133-9", "urn:ihe:pcc:xds-ms:2007", author);
        // The third templateId must carry the C32 root.
        assertEquals("2.16.840.1.113883.3.88.11.32.1", x(cda, "/v:ClinicalDocument/v:templateId[3]/@root"));
        // Wrapping the row's expression in boolean() turns any node-set or comparison into the
        // string true or false.
        assertEquals("true", x(cda, "boolean(" + body + ")"), body);
    }

    @Test
    void consentBecomesBppcReplacingTheApprovedOne() throws Exception {
        startHost(cdaAdapter("CDA", "BPPC", "ADT_A08"));
        String optIn = sample("cda/adt_a08_consent.hl7");
        assertEquals("AA", answer(optIn));
        DocumentItem first = onlyEntry();
        // The second message has a new control ID and turns the consent from I/Opt-in to
        // O/Opt-out. onlyEntry below still finds one approved entry because the first is
        // deprecated.
        assertEquals("AA", answer(optIn.replace("CON00001", "CON00002").replace("^I&Opt-in^", "^O&Opt-out^")));

        DocumentItem e = onlyEntry();
        Document cda = checkedDocument(e, "57016-8", "urn:ihe:iti:bppc:2007", null);
        // The service event's code and its low and high times are joined by bars for one
        // comparison.
        assertEquals("OPTOUT|20261201000000+0000|20271231000000+0000", x(cda, "concat(//v:serviceEvent/v:code/@code,'|',"
                + "//v:serviceEvent/v:effectiveTime/v:low/@value,'|',//v:serviceEvent/v:effectiveTime/v:high/@value)"));
        // DocumentRelation=RPLC in bppcContentMap: the approved consent is the parent, now deprecated
        assertTrue(related(e, "RPLC").contains(first.getUniqueID()));
        // Exactly the first consent is deprecated, and nothing else.
        assertEquals(List.of(first.getUniqueID()), entries(DEPRECATED).stream().map(DocumentItem::getUniqueID).toList());
    }

    @Test
    void htmlBecomesNonCodedDocumentAndPdf() throws Exception {
        startHost(cdaAdapter("CDA", "ITK_NCC", "MDM_T02"));
        String msg = sample("cda/mdm_t02_html.hl7");
        assertEquals("AA", answer(msg));
        Document cda = checkedDocument(onlyEntry(), "34133-9", "urn:ihe:pcc:xds-ms:2007", "Arzt");
        assertEquals("text/html", x(cda, "//v:nonXMLBody/v:text/@mediaType"));
        assertTrue(new String(nonXmlBody(cda), StandardCharsets.UTF_8).contains("<h1>Befund</h1>"));

        CodeMap ncc = HL7CodeMapper.instance().getMapper().getCodeMap("nccContentMap");
        // put returns the item it replaced, which finally puts back so later tests see the map
        // unchanged. The control ID NCC-2 gives a second document.
        CodeItem pdf = ncc.put("ConvertHTMLToPdf", new CodeItem("ConvertHTMLToPdf", "true", null, null, null, null));
        try {
            assertEquals("AA", answer(msg.replace("NCC-1", "NCC-2")));
        } finally {
            ncc.put("ConvertHTMLToPdf", pdf);
        }
        // The NCC-1 entry stays approved, so the new one is picked by the end of its unique ID.
        DocumentItem e = entries(APPROVED).stream().filter(d -> d.getUniqueID().endsWith("NCC-2")).findFirst().orElseThrow();
        cda = checkedDocument(e, "34133-9", "urn:ihe:pcc:xds-ms:2007", "Arzt");
        assertEquals("application/pdf", x(cda, "//v:nonXMLBody/v:text/@mediaType"));
        // ISO-8859-1 maps every byte to one char, so the binary PDF turns into a string without
        // loss for the prefix check.
        assertTrue(new String(nonXmlBody(cda), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    /** Without HTML content each OBX becomes a section, also inside the OBXNTE group of 2.5. */
    @Test
    void textMdmBecomesNonCodedDocumentWithSections() throws Exception {
        startHost(cdaAdapter("CDA", "ITK_NCC", "MDM_T02"));
        CodeMap ncc = HL7CodeMapper.instance().getMapper().getCodeMap("nccContentMap");
        // The HTML flag is switched off for this one message so that the text OBX content goes
        // into sections.
        CodeItem html = ncc.put("ContainsHTMLContent", new CodeItem("ContainsHTMLContent", "false", null, null, null, null));
        try {
            assertEquals("AA", answer(sample("cda/mdm_t02_v231.hl7").replace("|P|2.3.1", "|P|2.5")));
        } finally {
            ncc.put("ContainsHTMLContent", html);
        }
        // The OBX text sits in the OBXNTE group in 2.5 and must still reach its section.
        assertTrue(x(retrieve(onlyEntry()), "//v:section[v:code/@code='11348-0']/v:text").contains("Appendectomy 1990"));
    }

    /** A CDA adapter of type LAB and an adapter of type 9: XD-LAB documents, a correction replacing its parent. */
    @ParameterizedTest
    @CsvSource({"CDA,LAB", "LAB_RESULT_TRACKER_XD_LAB,"})
    void labResultsBecomeXdLab(String type, String cdaType) throws Exception {
        // An empty unquoted CSV value reaches the test as null, so the second row writes no
        // cdaType line.
        startHost(cdaAdapter(type, cdaType, "ORU_R01,OUL_R22"));
        assertEquals("AA", answer(sample("cda/oul_r22.hl7")));
        Document cda = checkedDocument(onlyEntry(), "11502-2", "urn:ihe:lab:xd-lab:2008", "Labor");
        assertEquals("18723-7|14.1", x(cda, "concat(//v:section/v:code/@code,'|',//v:observation[v:code/@code='718-7']/v:value/@value)"));

        assertEquals("AA", answer(sample("cda/oru_r01.hl7")));
        // get(1) is the ORU document, because the list comes oldest first and the OUL document
        // came before it.
        DocumentItem first = entries(APPROVED).get(1);
        // The OBR-3 reference ID is registered with its assigning authority and the lab order
        // number type.
        assertEquals(List.of("LAB-1^^^&1.2.40.0.34.99.1.21&ISO^urn:lpres:2019:lab:order:number^&&ISO"), first.getReferenceIdList());
        // The correction has a new control ID and the value 190 in place of 210.
        assertEquals("AA", answer(sample("cda/oru_r01.hl7").replace("ORU00001", "ORU00002").replace("|210|", "|190|")));

        // the correction found its parent by the reference id (OBR-3) and replaced it
        List<DocumentItem> approved = entries(APPROVED);
        // Still two approved entries, the OUL document and the correction, because the replaced
        // ORU document no longer counts as approved.
        assertEquals(2, approved.size());
        DocumentItem correction = approved.get(1);
        cda = checkedDocument(correction, "11502-2", "urn:ihe:lab:xd-lab:2008", "Labor");
        assertEquals("190", x(cda, "//v:observation[v:code/@code='2093-3']/v:value/@value"));
        assertEquals(List.of(first.getUniqueID()),
                related(correction, "RPLC").stream().filter(id -> !id.equals(correction.getUniqueID())).toList());
    }

    @Test
    void docblockBecomesCdaLevel1VersionedFromItsParent() throws Exception {
        startHost(cdaAdapter("CDA", "ELGA_CDAL1", "MDM_T02,MDM_T10"));
        String msg = sample("cda/mdm_t02_docblock.hl7");
        assertEquals("AA", answer(msg));
        // The T10 changes the message type and event, gives the new document L1-2 and fills the
        // parent document field with L1-1.
        assertEquals("AA", answer(msg.replace("MDM^T02", "MDM^T10").replace("EVN|T02", "EVN|T10")
                .replace("|L1-1^HIS^1.2.40.0.34.99.1.20^ISO||", "|L1-2^HIS^1.2.40.0.34.99.1.20^ISO|L1-1^HIS^1.2.40.0.34.99.1.20^ISO|")));

        DocumentItem e = onlyEntry();
        Document cda = checkedDocument(e, "18842-5", "urn:elga:dissum:2011:EIS_FullSupport", "Arzt");
        // The unique ID, the version derived from the parent, and the parent's extension are
        // checked together: L1-1 had version 1, so L1-2 gets 2.
        assertEquals("1.2.40.0.34.99.1.20^L1-2|2|L1-1", e.getUniqueID() + "|" + x(cda, "concat(//v:versionNumber/@value,'|',"
                + "//v:relatedDocument[@typeCode='RPLC']/v:parentDocument/v:id/@extension)"));
        assertEquals("Entlassungsbrief\nDer Patient wurde in gutem Zustand entlassen.\n",
                new String(nonXmlBody(cda), StandardCharsets.UTF_8));
        assertEquals("text/plain", x(cda, "//v:nonXMLBody/v:text/@mediaType"));
        assertTrue(related(e, "RPLC").contains("1.2.40.0.34.99.1.20^L1-1"));
        // The deprecated parent keeps its version 1 in its own document.
        assertEquals("1", x(retrieve(entries(DEPRECATED).get(0)), "//v:versionNumber/@value"));
    }
}
