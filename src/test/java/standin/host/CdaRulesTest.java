/*
 * Checks the refusals and lookups the CDA jobs depend on. A message type that the CDA type does
 * not support gets an AE with the reason and nothing registered, and a consent without a policy is
 * accepted without a submission. A replacing document finds its parent in the registry or goes in
 * as a new one. A level 1 version is taken from the message or derived from the parent.
 * LabAdapterHandler.main is also run with System.out captured.
 */
package standin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.lanbelor.adapter.util.LabAdapterHandler;
import com.lanbelor.xds.query.metadata.DocumentItem;

/** The rules the CDA jobs rest on: message types per CDA type, parent and version lookup; and the lab main. */
class CdaRulesTest extends CdaTestSupport {

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "C32; adt_a01.hl7; ADT^A01^ADT_A01|ADT^A02^ADT_A02; Message type 'ADT_A02' is not supported by C32 Adapter",
        "ITK_NCC; oru_r01.hl7; ; Message type 'ORU_R01' is not supported by ITK NCC Adapter",
        "LAB; mdm_t02_html.hl7; ; The message 'MDM_T02' is not specifed in IHE Laboratory",
        "CCD; mdm_t02_html.hl7; TXA|ZXA; No TXA segment available."})
    void messageTypeOutsideTheCdaTypeIsRefused(String cdaType, String message, String change, String error) throws Exception {
        // The adapter's message types include every type the rows send, so the refusal comes from
        // the CDA type and not from routing.
        startHost(cdaAdapter("CDA", cdaType, "ADT_A02,ORU_R01,MDM_T02"));
        String msg = sample("cda/" + message);
        // The change column is old|new and the first part is replaced by the second; an empty
        // column is null, and the sample goes out unchanged.
        String answer = answer(change == null ? msg : msg.replace(change.split("\\|")[0], change.split("\\|")[1]));
        // answer gives AE followed by the ERR-3-9 text, for example AE Message type 'ADT_A02' is
        // not supported by C32 Adapter.
        assertTrue(answer.startsWith("AE ") && answer.contains(error), answer);
        assertTrue(entries(APPROVED).isEmpty());
    }

    @Test
    void consentWithoutPolicyIsAcceptedAndNothingSubmitted() throws Exception {
        startHost(cdaAdapter("CDA", "BPPC", "ADT_A08"));
        // Removing the consent policy components leaves a consent with no policy to turn into a
        // document.
        assertEquals("AA", answer(sample("cda/adt_a08_consent.hl7").replace("^I&Opt-in^G&General", "")));
        assertTrue(entries(APPROVED).isEmpty());
    }

    @Test
    void ccdWithParentReplacesItAndWithUnknownParentIsNew() throws Exception {
        startHost(cdaAdapter("CDA", "CCD", "MDM_T02"));
        String msg = sample("cda/mdm_t02_v231.hl7");
        // The new document is DOC-2, and its parent document field names DOC-1.
        String child = "|DOC-2^HIS^1.2.40.0.34.99.1.20^ISO|DOC-1^HIS^1.2.40.0.34.99.1.20^ISO|";
        // parent DOC-1 not in the registry yet: DOC-2 goes in as a new document
        assertEquals("AA", answer(msg.replace("|DOC-1^HIS^1.2.40.0.34.99.1.20^ISO||", child)));
        // The parent is unknown, so DOC-2 carries no RPLC association to DOC-1.
        assertTrue(related(onlyEntry(), "RPLC").stream().noneMatch(id -> id.endsWith("DOC-1")));
        assertEquals("AA", answer(msg));
        // Once DOC-1 itself is registered, DOC-3 with the same parent field finds it and replaces
        // it.
        assertEquals("AA", answer(msg.replace("|DOC-1^HIS^1.2.40.0.34.99.1.20^ISO||", child.replace("DOC-2", "DOC-3"))));
        DocumentItem e = entries(APPROVED).stream().filter(d -> d.getUniqueID().endsWith("DOC-3")).findFirst().orElseThrow();
        assertTrue(related(e, "RPLC").contains("1.2.40.0.34.99.1.20^DOC-1"));
        // local-name() is needed for the attribute check because x maps only the v prefix.
        assertEquals("RPLC", x(retrieve(e), "//*[local-name()='relatedDocument']/@typeCode"));
        assertEquals(List.of("1.2.40.0.34.99.1.20^DOC-1"), entries(DEPRECATED).stream().map(DocumentItem::getUniqueID).toList());
    }

    @Test
    void level1VersionIsTheSentOneOrNeedsItsParent() throws Exception {
        startHost(cdaAdapter("CDA", "ELGA_CDAL1", "MDM_T10"));
        String replace = sample("cda/mdm_t02_docblock.hl7").replace("MDM^T02", "MDM^T10").replace("EVN|T02", "EVN|T10")
                .replace("|L1-1^HIS^1.2.40.0.34.99.1.20^ISO||", "|L1-2^HIS^1.2.40.0.34.99.1.20^ISO|L1-1^HIS^1.2.40.0.34.99.1.20^ISO|");
        // no version sent and the parent is not in the registry: refused
        String answer = answer(replace);
        // With no version in the message and no parent in the registry, the version cannot be
        // derived and the message is refused.
        assertTrue(answer.startsWith("AE ") && answer.contains("No document found with uniqueID=1.2.40.0.34.99.1.20^L1-1"), answer);
        // a sent version number is taken as it is, without the parent
        assertEquals("AA", answer(replace + "\rOBX|5|ST|^versionNumber||7||||||F"));
        assertEquals("7", x(retrieve(onlyEntry()), "//*[local-name()='versionNumber']/@value"));
    }

    /** The lab developer main reads Hl7TestMsgs/OUL_R22_3 and logs it as ER7 and as XML (log4j.xml of the working folder). */
    @Test
    void labMainLogsTheSampleMessage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Console output is captured as UTF-8 and read back with the same charset below.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            LabAdapterHandler.main(new String[0]);
        } finally {
            System.setOut(out);
            // main loads log4j.xml from the working folder, so the test's log4j.properties from
            // the classpath is loaded again afterwards.
            LogManager.resetConfiguration();
            PropertyConfigurator.configure(CdaRulesTest.class.getResource("/log4j.properties"));
        }
        String log = buf.toString("UTF-8");
        // The ER7 header shows the encoding characters with the backslash escaped in the Java
        // literal.
        assertTrue(log.contains("msgV2 :\nMSH|^~\\&|LIS|HOSPITAL|ADAPTER|LANBELOR|20261215110000||OUL^R22^OUL_R22|OUL00003"), log);
        assertTrue(log.contains("msgV2Xml :") && log.contains("<OBX.5>14.1</OBX.5>"), log);
    }
}
