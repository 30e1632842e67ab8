/*
 * Feeds stored SOAP responses to ProxyRspHandler.evaluateRsp under each handler type and checks
 * the error flag, response code and message it reports. Every response is evaluated twice, once as
 * a SOAPMessage and once as the parsed root Element, and both results must print the same. The
 * cases cover success and error for each type, the PIX query's handling of code 204, missing
 * acknowledgement elements, a response of the wrong kind and an unknown type.
 */
package com.lanbelor.adapter.forward.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

/** The host's proxy forward queue judges each SOAP response by its registered type. */
class ProxyRspHandlerTest {

    private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "ProxyRspHandlerTest");

    private static String xml(String name) throws Exception {
        // Paths are relative to the working directory, so the tests must run from the project
        // root.
        return Files.readString(Path.of("src/test/resources/messages/proxy", name + ".xml"));
    }

    private static SOAPMessage soap(String xml) throws Exception {
        MimeHeaders h = new MimeHeaders();
        // The SOAP version is chosen from the envelope namespace, because the dynamic factory
        // picks the protocol from the Content-Type header.
        boolean v12 = xml.contains(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE);
        h.addHeader("Content-Type", v12 ? SOAPConstants.SOAP_1_2_CONTENT_TYPE : SOAPConstants.SOAP_1_1_CONTENT_TYPE);
        return MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(h, new ByteArrayInputStream(xml.getBytes()));
    }

    /** Evaluates as SOAPMessage and as Element; both must agree. */
    private ProxyRspEvaluation eval(String type, String xml) throws Exception {
        ProxyRspEvaluation s = ProxyRspHandler.evaluateRsp(type, soap(xml), log);
        Element root = new XmlReader().read(xml.getBytes()).getDocumentElement();
        ProxyRspEvaluation e = ProxyRspHandler.evaluateRsp(type, root, log);
        assertEquals(s.toString(), e.toString());
        return s;
    }

    @Test
    void eachRegisteredTypeJudgesSuccessAndError() throws Exception {
        // Columns: handler type, response file, whether an error is expected, and the expected
        // response code.
        String[][] cases = {{"ITKSubmitFqHandler", "itk_ok", "false", "OK"}, {"ITKSubmitFqHandler", "itk_fault", "true", "ITK.SoapFault"},
            {"XdsSubmitFqHandler", "xds_ok", "false", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success"},
            {"XdsSubmitFqHandler", "xds_failure", "true", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure"},
            {"Hl7V3FeedFqHandler", "hl7v3_aa", "false", "AA"}, {"Hl7V3FeedFqHandler", "hl7v3_ae_204", "true", "AE"},
            {"Hl7V3PixQRspHandler", "hl7v3_aa", "false", "AA"}};
        for (String[] c : cases) {
            ProxyRspEvaluation ev = eval(c[0], xml(c[1]));
            assertEquals(Boolean.parseBoolean(c[2]), ev.isError(), c[1] + ": " + ev);
            assertEquals(c[3], ev.getRspCode(), c[1]);
        }
        assertTrue(eval("ITKSubmitFqHandler", xml("itk_fault")).getMessage().contains("Invalid message"));
        assertTrue(eval("XdsSubmitFqHandler", xml("xds_failure")).getMessage().contains("errorCode 'XDSUnknownPatientId'"));
        assertTrue(eval("Hl7V3FeedFqHandler", xml("hl7v3_ae_204")).getMessage().contains("code '204', text 'Unknown Key Identifier'"));
    }

    @Test
    void pixQueryTreatsUnknownIdAsSuccessAndOtherErrorsAsError() throws Exception {
        // For the PIX query, detail code 204 is not an error, but it is still reported as the
        // detail code.
        ProxyRspEvaluation unknown = eval("Hl7V3PixQRspHandler", xml("hl7v3_ae_204"));
        assertEquals(false, unknown.isError());
        assertEquals("204", unknown.getDetailCode());
        // Changing only the detail code to 205 turns the same response into an error.
        ProxyRspEvaluation other = eval("Hl7V3PixQRspHandler", xml("hl7v3_ae_204").replace("code=\"204\"", "code=\"205\""));
        assertEquals(true, other.isError());
        assertTrue(other.getMessage().contains("code '205'"));
    }

    @Test
    void shortSuccessMissingAckAndUnknownType() throws Exception {
        // A plain "Success" status, without the full urn, also counts as success.
        assertEquals(false, eval("XdsSubmitFqHandler", xml("xds_ok").replaceAll("status=\"[^\"]*\"", "status=\"Success\"")).isError());
        ProxyRspEvaluation noAck = eval("Hl7V3FeedFqHandler", xml("hl7v3_aa").replace("acknowledgement", "other"));
        assertEquals("acknowledgementNotFound", noAck.getRspCode());
        // An HL7 v3 response given to the ITK handler yields the not-found code rather than an
        // exception.
        assertEquals("ITK.SimpleMessageResponseAndFaultNOTFound", eval("ITKSubmitFqHandler", xml("hl7v3_aa")).getRspCode());
        // An unregistered type throws.
        assertThrows(Exception.class, () -> eval("PolRepRspHandler", xml("xds_ok")));
    }

    @Test
    void byteArrayWithoutDataHasNoStream() {
        // Without bytes there is no stream, so getInputStream throws IOException.
        assertThrows(java.io.IOException.class, () -> new ProxyByteArrayDataHandler(null, "text/xml").getInputStream());
    }
}
