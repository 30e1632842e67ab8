/*
 * Builds a SOAP 1.2 request that carries the dummy assertion in its WS-Security header, serialises
 * it and parses it back as the proxy would receive it, then runs MXUAToken over it. A token is
 * made from the request, validated locally and remotely, written to a temporary directory and
 * restored. The restored token must hand on the same assertion and validate again. Altered,
 * missing and wrong-kind assertions give SOAP faults or exceptions, depending on the method and
 * the flag passed.
 */
package com.lanbelor.adapter.xua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

/** The host's SOAP proxy takes the XUA token out of a request, validates it, keeps it and hands it on. */
class MXUATokenTest {

    private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "MXUATokenTest");

    /**
     * JUnit gives each test a fresh empty directory, so readTokensFromDir in the last test sees
     * nothing that another test wrote.
     */
    @TempDir
    File dir;

    /** A request as it reaches the proxy: the dummy assertion (cfg liveTime in minutes) in WS-Security, sent as bytes. */
    private String request(int liveTime) throws Exception {
        Element[] tokens = MXUADummyTokenHolder.instnace().getDummyAssertion(
                MXUADummyTokenCfg.createDummyTokenFromString("true,dr.test,Hospital,1.2.3.4,Physician," + liveTime + ",urn:proxy"), log);
        // The endpoint is given the token elements so that they end up in the request header; the
        // message ID urn:uuid:req-1 comes back later as RelatesTo in the fault.
        SOAPMessage m = new SoapMessageCreator().createSoap(new SoapParameter(new XdsB12Endpoint("http://127.0.0.1/proxy", tokens),
                "urn:ihe:iti:2007:RegistryStoredQuery", "urn:uuid:req-1", null, null, null), new XmlReader().read("<q xmlns='urn:t'/>".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        // The test then works only on the serialised form, which is what the proxy gets.
        return out.toString(StandardCharsets.UTF_8);
    }

    private static SOAPMessage received(String xml) throws Exception {
        MimeHeaders h = new MimeHeaders();
        // The content type tells the SOAP 1.2 factory how to read the byte stream.
        h.addHeader("Content-Type", SOAPConstants.SOAP_1_2_CONTENT_TYPE);
        return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(h, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String reason(SOAPMessage fault) throws Exception {
        return fault.getSOAPBody().getFault().getFaultString();
    }

    @Test
    void dummyTokenIsExtractedValidatedKeptAndHandedOn() throws Exception {
        SOAPMessage req = received(request(60));
        MXUAToken token = new MXUAToken(req, log);
        // null means no fault, so the assertion passed; on failure a fault message is returned
        // instead, as the altered-token test shows.
        assertNull(token.validateAuthnAssertion(req, "127.0.0.1", false, log));
        assertNull(token.validateAuthnAssertionRemote(req, "127.0.0.1", false, log));
        assertTrue(token.isValidated());
        // The assertion ID is kept so the restored token can be compared with this one.
        String id = token.getAssertions(log)[0].getAttribute("ID");

        token.writeTokensToDir(dir, log);
        MXUAToken restored = MXUAToken.readTokensFromDir(dir, log);
        Element[] handedOn = restored.getAssertions(log);
        assertEquals(1, handedOn.length);
        assertEquals(id, handedOn[0].getAttribute("ID"));
        // The restored token is checked against the original request, so what was written to disk
        // is enough for validation.
        assertNull(restored.validateAuthnAssertion(req, "127.0.0.1", false, log), "restored token still validates");
    }

    @Test
    void alteredTokenGetsFaultRelatedToTheRequestOrThrows() throws Exception {
        // Changing the role value inside the signed assertion breaks its signature while the XML
        // stays well-formed.
        SOAPMessage req = received(request(60).replace(">Physician<", ">Administrator<"));
        MXUAToken token = new MXUAToken(req, log);
        SOAPMessage fault = token.validateAuthnAssertion(req, "127.0.0.1", false, log);
        assertTrue(reason(fault).contains("signature"), reason(fault));
        // The fault refers to the request by its message ID in the WS-Addressing RelatesTo header.
        assertEquals("urn:uuid:req-1", fault.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "RelatesTo").item(0).getTextContent());
        assertTrue(reason(token.validateAuthnAssertionRemote(req, "127.0.0.1", false, log)).contains("signature"));
        // With the fourth argument true, the same failure is thrown instead of being returned as a
        // fault, and the token stays unvalidated.
        assertThrows(Exception.class, () -> token.validateAuthnAssertion(req, "127.0.0.1", true, log));
        assertTrue(!token.isValidated());
    }

    @Test
    void authnTokenGetsAFaultWhereAnAuthzOneIsAsked() throws Exception {
        SOAPMessage req = received(request(60));
        // the dummy token is an authentication assertion only
        assertTrue(reason(new MXUAToken(req, log).validateAuthzAssertion(req, "127.0.0.1", false, log)).contains("no assertion"));
    }

    @Test
    void requestWithoutTokenAndEmptyDirectory() throws Exception {
        // (?s) lets .* run across line breaks, so the whole Security header, and the token with
        // it, is removed.
        SOAPMessage req = received(request(60).replaceAll("(?s)<wsse:Security.*</wsse:Security>", ""));
        MXUAToken token = new MXUAToken(req, log);
        // Without a token the local check throws, while the remote check answers with a NO token
        // fault. Writing then has nothing to store, and reading the empty directory gives a token
        // whose getAssertions returns null.
        assertThrows(Exception.class, () -> token.validateAuthnAssertion(req, "127.0.0.1", false, log));
        assertTrue(reason(token.validateAuthnAssertionRemote(req, "127.0.0.1", false, log)).contains("NO token"));
        assertThrows(Exception.class, () -> token.writeTokensToDir(dir, log));
        assertNull(MXUAToken.readTokensFromDir(dir, log).getAssertions(log));
    }
}
