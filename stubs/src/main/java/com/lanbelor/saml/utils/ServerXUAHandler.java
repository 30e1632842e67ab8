/*
 * Stand-in for the maker's absent framework class com.lanbelor.saml.utils.ServerXUAHandler:
 * takes the SAML 2 assertions out of a SOAP request's header (each copied into its own DOM
 * document, so its signature can be checked on its own) and checks an assertion locally:
 * OpenSAML schema + spec validation, signature by a trusted certificate, NotBefore/NotOnOrAfter.
 * Sorting: AuthzDecisionStatement -> authz; AuthnStatement -> authn; an attribute named
 * ...:resource-id or ...:patient-id -> TRC; any other -> PoT (first one of each kind is kept).
 */
package com.lanbelor.saml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerXUAHandler {

    private final SOAPMessage message;
    private SAMLResultsContainer container;

    public ServerXUAHandler(SOAPMessage message) {
        this.message = message;
    }

    public void createSAMLResultContainer() throws Exception {
        SAMLResultsContainer c = new SAMLResultsContainer();
        for (Element found : SAML2Utils.findAssertions(message)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new XmlSerializer().serialize(found, out);
            Element a = new XmlReader().read(out.toByteArray()).getDocumentElement();
            if (has(a, "AuthzDecisionStatement")) {
                c.authzAssertion = c.authzAssertion == null ? a : c.authzAssertion;
            } else if (has(a, "AuthnStatement")) {
                c.authnAssertion = c.authnAssertion == null ? a : c.authnAssertion;
            } else if (isTrc(a)) {
                c.trcAssertion = c.trcAssertion == null ? a : c.trcAssertion;
            } else {
                c.poTAssertion = c.poTAssertion == null ? a : c.poTAssertion;
            }
        }
        container = c;
    }

    /** Null until createSAMLResultContainer ran. */
    public SAMLResultsContainer getSAMLResultContainer() {
        return container;
    }

    /**
     * Throws when the assertion is missing, malformed (unless bad assertions are allowed here or in
     * the configuration), not signed by one of the trusted certificates, or outside its time window.
     */
    public void checkAssertion(Element assertion, ArchiveLogMessage log, List<X509Certificate> trustedCerts,
            boolean allowBadAssertions) throws Exception {
        if (assertion == null) {
            throw new Exception("no assertion of the requested kind in the request");
        }
        Assertion a = (Assertion) SAML2Utils.fromElement(assertion);
        if (allowBadAssertions || ServerXUAConfiguration.getInstance().allowBadAssertions()) {
            log.addInfo("ServerXUAHandler, schema/spec checks skipped (bad assertions allowed) for " + a.getID());
        } else {
            SAML2Utils.validateSchema(a);
            SAML2Utils.validateSpec(a);
        }
        SAML2Utils.checkSignature(a, trustedCerts);
        SAML2Utils.checkTimeWindow(a);
        log.addInfo("ServerXUAHandler, assertion " + a.getID() + " of issuer "
                + (a.getIssuer() == null ? "-" : a.getIssuer().getValue()) + " is valid");
    }

    private static boolean has(Element a, String localName) {
        return a.getElementsByTagNameNS(SAML2Utils.SAML2_NS, localName).getLength() > 0;
    }

    private static boolean isTrc(Element a) {
        NodeList attrs = a.getElementsByTagNameNS(SAML2Utils.SAML2_NS, "Attribute");
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = ((Element) attrs.item(i)).getAttribute("Name");
            if (name.endsWith(":resource-id") || name.endsWith(":patient-id")) {
                return true;
            }
        }
        return false;
    }
}
