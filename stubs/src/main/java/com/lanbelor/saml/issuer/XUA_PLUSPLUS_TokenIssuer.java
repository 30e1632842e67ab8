/*
 * Stand-in for the maker's absent framework class com.lanbelor.saml.issuer.XUA_PLUSPLUS_TokenIssuer:
 * issues a signed assertion in the "XUA++" layout and returns its DOM. It uses the same structure
 * as XSPASignedTokenIssuer with NameID = user and the XSPA subject-id attribute = subjectId; the
 * issuer URI comes from ServerXUAConfiguration, the lifetime from xua.plusplus.lifetime.minutes,
 * and audiences, certificate and key fall back to none / the configured issuer key when null.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.system.StandInSettings;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

public class XUA_PLUSPLUS_TokenIssuer {

    private final ArchiveLogMessage log;

    public XUA_PLUSPLUS_TokenIssuer(ArchiveLogMessage log) {
        this.log = log;
    }

    public Element issue(String user, String subjectId, String role, String org, String orgId, String purposeOfUse,
            String[] audiences, X509Certificate certificate, PrivateKey signingKey) throws Exception {
        ServerXUAConfiguration cfg = ServerXUAConfiguration.getInstance();
        int lifetime = StandInSettings.getInt("xua.plusplus.lifetime.minutes", 60);
        return SAML2Utils.toElement(new XSPASignedTokenIssuer(log).issue(cfg.getIssue_uri(), user, lifetime, audiences,
                subjectId, role, org, orgId, purposeOfUse,
                certificate != null ? certificate : cfg.getIssuer_certificate(),
                signingKey != null ? signingKey : cfg.getIssuer_signing_key()));
    }
}
