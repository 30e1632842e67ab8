/*
 * Stand-in for the maker's absent framework class com.lanbelor.saml.issuer.XSPASignedTokenIssuer:
 * builds a SAML 2 assertion with OpenSAML 2 - Issuer, Subject (NameID + bearer confirmation),
 * Conditions NotBefore = now / NotOnOrAfter = now + lifetime minutes with the audiences, an
 * AuthnStatement and the XSPA subject attributes - and signs it (RSA-SHA256 / SHA-256 digest, exclusive c14n,
 * certificate in KeyInfo) with the given private key and certificate.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.SAMLObjectContentReference;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;

public class XSPASignedTokenIssuer {

    public static final String ATTR_SUBJECT_ID = "urn:oasis:names:tc:xspa:1.0:subject:subject-id";
    public static final String ATTR_ORGANIZATION = "urn:oasis:names:tc:xspa:1.0:subject:organization";
    public static final String ATTR_ORGANIZATION_ID = "urn:oasis:names:tc:xspa:1.0:subject:organization-id";
    public static final String ATTR_ROLE = "urn:oasis:names:tc:xacml:2.0:subject:role";
    public static final String ATTR_PURPOSE_OF_USE = "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse";

    private final ArchiveLogMessage log;

    public XSPASignedTokenIssuer(ArchiveLogMessage log) {
        this.log = log;
    }

    /**
     * @param subjectId   the Subject's NameID
     * @param lifetime    minutes from now until NotOnOrAfter
     * @param audiences   audience URIs (none when null)
     * @param subjectName value of the XSPA subject-id attribute
     */
    public Assertion issue(String issuerUri, String subjectId, int lifetime, String[] audiences, String subjectName,
            String role, String org, String orgId, String purposeOfUse, X509Certificate certificate,
            PrivateKey signingKey) throws Exception {
        if (certificate == null || signingKey == null) {
            throw new Exception("XSPASignedTokenIssuer: no issuer certificate or signing key");
        }
        DateTime now = new DateTime(DateTimeZone.UTC);
        Assertion a = SAML2Utils.build(Assertion.DEFAULT_ELEMENT_NAME);
        a.setID("_" + UUID.randomUUID());
        a.setVersion(SAMLVersion.VERSION_20);
        a.setIssueInstant(now);

        Issuer issuer = SAML2Utils.build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(issuerUri);
        a.setIssuer(issuer);

        Subject subject = SAML2Utils.build(Subject.DEFAULT_ELEMENT_NAME);
        NameID nameId = SAML2Utils.build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setFormat(NameID.UNSPECIFIED);
        nameId.setValue(subjectId);
        subject.setNameID(nameId);
        SubjectConfirmation sc = SAML2Utils.build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        sc.setMethod(SubjectConfirmation.METHOD_BEARER);
        subject.getSubjectConfirmations().add(sc);
        a.setSubject(subject);

        Conditions conditions = SAML2Utils.build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now);
        conditions.setNotOnOrAfter(now.plusMinutes(lifetime));
        if (audiences != null && audiences.length > 0) {
            AudienceRestriction ar = SAML2Utils.build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
            for (String uri : audiences) {
                Audience au = SAML2Utils.build(Audience.DEFAULT_ELEMENT_NAME);
                au.setAudienceURI(uri);
                ar.getAudiences().add(au);
            }
            conditions.getAudienceRestrictions().add(ar);
        }
        a.setConditions(conditions);

        AuthnStatement authn = SAML2Utils.build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authn.setAuthnInstant(now);
        AuthnContext ctx = SAML2Utils.build(AuthnContext.DEFAULT_ELEMENT_NAME);
        AuthnContextClassRef ref = SAML2Utils.build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        ref.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
        ctx.setAuthnContextClassRef(ref);
        authn.setAuthnContext(ctx);
        a.getAuthnStatements().add(authn);

        AttributeStatement attrs = SAML2Utils.build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        addAttribute(attrs, ATTR_SUBJECT_ID, subjectName);
        addAttribute(attrs, ATTR_ORGANIZATION, org);
        addAttribute(attrs, ATTR_ORGANIZATION_ID, orgId);
        addAttribute(attrs, ATTR_ROLE, role);
        addAttribute(attrs, ATTR_PURPOSE_OF_USE, purposeOfUse);
        a.getAttributeStatements().add(attrs);

        sign(a, certificate, signingKey);
        log.addInfo("XSPASignedTokenIssuer, issued signed assertion " + a.getID() + " for '" + subjectId
                + "', valid until " + conditions.getNotOnOrAfter());
        return a;
    }

    private static void addAttribute(AttributeStatement statement, String name, String value) throws Exception {
        if (value == null) {
            return;
        }
        Attribute attr = SAML2Utils.build(Attribute.DEFAULT_ELEMENT_NAME);
        attr.setName(name);
        attr.setNameFormat(Attribute.URI_REFERENCE);
        XSString v = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                .buildObject(org.opensaml.saml2.core.AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        v.setValue(value);
        attr.getAttributeValues().add(v);
        statement.getAttributes().add(attr);
    }

    /** Adds an enveloped signature, marshals the assertion and computes the signature over its DOM. */
    static void sign(Assertion a, X509Certificate certificate, PrivateKey signingKey) throws Exception {
        BasicX509Credential cred = new BasicX509Credential();
        cred.setEntityCertificate(certificate);
        cred.setPrivateKey(signingKey);
        Signature sig = SAML2Utils.build(Signature.DEFAULT_ELEMENT_NAME);
        sig.setSigningCredential(cred);
        sig.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        sig.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        KeyInfo keyInfo = SAML2Utils.build(KeyInfo.DEFAULT_ELEMENT_NAME);
        KeyInfoHelper.addCertificate(keyInfo, certificate);
        sig.setKeyInfo(keyInfo);
        a.setSignature(sig);
        ((SAMLObjectContentReference) sig.getContentReferences().get(0))
                .setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        SAML2Utils.toElement(a);
        Signer.signObject(sig);
    }
}
