/*
 * Stand-in for the maker's absent framework class com.lanbelor.saml.SAML2Utils: SAML 2 helpers on
 * OpenSAML 2.6.4 - bootstrap (once), object building, marshalling to / unmarshalling from DOM,
 * OpenSAML's schema and spec validator suites, the Conditions time window, the signature check
 * against trusted certificates, and finding assertions in a SOAP header.
 */
package com.lanbelor.saml;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SAML2Utils {

    public static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

    private static boolean bootstrapped;

    private SAML2Utils() {
    }

    /** Runs DefaultBootstrap.bootstrap() once per process. */
    public static synchronized void bootstrap() throws Exception {
        if (!bootstrapped) {
            DefaultBootstrap.bootstrap();
            bootstrapped = true;
        }
    }

    /** A new, empty SAML object of the element type name (e.g. Assertion.DEFAULT_ELEMENT_NAME). */
    @SuppressWarnings("unchecked")
    public static <T extends XMLObject> T build(QName name) throws Exception {
        bootstrap();
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    /** The assertion's DOM (marshalled first when it has none yet, e.g. before signing). */
    public static Element toElement(Assertion assertion) throws Exception {
        bootstrap();
        if (assertion.getDOM() != null) {
            return assertion.getDOM();
        }
        return Configuration.getMarshallerFactory().getMarshaller(assertion).marshall(assertion);
    }

    /** The OpenSAML object for a DOM element (an Assertion for saml2:Assertion). */
    public static XMLObject fromElement(Element element) throws Exception {
        bootstrap();
        Unmarshaller u = Configuration.getUnmarshallerFactory().getUnmarshaller(element);
        if (u == null) {
            throw new Exception("no SAML object type for element {" + element.getNamespaceURI() + "}" + element.getLocalName());
        }
        return u.unmarshall(element);
    }

    /** Throws ValidationException when the assertion breaks the SAML 2 schema. */
    public static void validateSchema(Assertion assertion) throws Exception {
        bootstrap();
        Configuration.getValidatorSuite("saml2-core-schema-validator").validate(assertion);
    }

    /** Throws ValidationException when the assertion breaks the SAML 2 core specification rules. */
    public static void validateSpec(Assertion assertion) throws Exception {
        bootstrap();
        Configuration.getValidatorSuite("saml2-core-spec-validator").validate(assertion);
    }

    /** Conditions/@NotOnOrAfter. */
    public static DateTime getExpiresDateTime(Assertion assertion) throws Exception {
        DateTime dt = conditions(assertion).getNotOnOrAfter();
        if (dt == null) {
            throw new Exception("assertion " + assertion.getID() + " has no Conditions/@NotOnOrAfter");
        }
        return dt;
    }

    /** Conditions/@NotBefore. */
    public static DateTime getCreatedDateTime(Assertion assertion) throws Exception {
        DateTime dt = conditions(assertion).getNotBefore();
        if (dt == null) {
            throw new Exception("assertion " + assertion.getID() + " has no Conditions/@NotBefore");
        }
        return dt;
    }

    private static Conditions conditions(Assertion assertion) throws Exception {
        if (assertion.getConditions() == null) {
            throw new Exception("assertion " + assertion.getID() + " has no Conditions");
        }
        return assertion.getConditions();
    }

    /** Throws when now is before NotBefore or not before NotOnOrAfter. */
    public static void checkTimeWindow(Assertion assertion) throws Exception {
        DateTime now = new DateTime(DateTimeZone.UTC);
        DateTime notBefore = getCreatedDateTime(assertion);
        DateTime notOnOrAfter = getExpiresDateTime(assertion);
        if (now.isBefore(notBefore)) {
            throw new Exception("assertion " + assertion.getID() + " is not valid before " + notBefore);
        }
        if (!now.isBefore(notOnOrAfter)) {
            throw new Exception("assertion " + assertion.getID() + " expired at " + notOnOrAfter);
        }
    }

    /** Throws unless the assertion carries a SAML-profile signature made by one of the trusted certificates. */
    public static void checkSignature(Assertion assertion, List<X509Certificate> trusted) throws Exception {
        Signature sig = assertion.getSignature();
        if (sig == null) {
            throw new Exception("assertion " + assertion.getID() + " is not signed");
        }
        new SAMLSignatureProfileValidator().validate(sig);
        ValidationException last = null;
        for (X509Certificate cert : trusted) {
            BasicX509Credential cred = new BasicX509Credential();
            cred.setEntityCertificate(cert);
            cred.setPublicKey(cert.getPublicKey());
            try {
                new SignatureValidator(cred).validate(sig);
                return;
            } catch (ValidationException e) {
                last = e;
            }
        }
        throw new Exception("signature of assertion " + assertion.getID() + " is not valid for any of the "
                + trusted.size() + " trusted certificates" + (last == null ? "" : ": " + last.getMessage()));
    }

    /** True when the SOAP header holds at least one SAML 2 assertion. */
    public static boolean hasAssertion(SOAPMessage message) throws Exception {
        return !findAssertions(message).isEmpty();
    }

    /** The top-level saml2:Assertion elements of the SOAP header (not those nested in another assertion). */
    public static List<Element> findAssertions(SOAPMessage message) throws Exception {
        List<Element> result = new ArrayList<>();
        SOAPHeader header = message.getSOAPHeader();
        if (header == null) {
            return result;
        }
        NodeList nl = header.getElementsByTagNameNS(SAML2_NS, "Assertion");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            boolean nested = false;
            for (Node p = e.getParentNode(); p != null && !nested; p = p.getParentNode()) {
                nested = SAML2_NS.equals(p.getNamespaceURI()) && "Assertion".equals(p.getLocalName());
            }
            if (!nested) {
                result.add(e);
            }
        }
        return result;
    }
}
