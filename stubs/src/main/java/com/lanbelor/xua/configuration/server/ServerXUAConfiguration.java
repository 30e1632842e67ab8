/*
 * Stand-in for the maker's absent framework class
 * com.lanbelor.xua.configuration.server.ServerXUAConfiguration: the XUA settings of this server,
 * read once from settings.properties (keys xua.*): assertion layout, issuer URI, the issuer's
 * signing key and certificate from a Java keystore, and the certificates trusted for incoming
 * assertions (every certificate of the trust store).
 *
 * The test keystore config/xua-keystore.jks was made with:
 *   keytool -genkeypair -alias xua-issuer -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650
 *     -dname "CN=xua-issuer, O=Lanbelor Adapter Test" -storetype JKS -keystore config/xua-keystore.jks
 *     -storepass changeit -keypass changeit
 */
package com.lanbelor.xua.configuration.server;

import com.lanbelor.system.StandInSettings;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerXUAConfiguration {

    private static ServerXUAConfiguration instance;

    private final String assertionLayout;
    private final String issueUri;
    private final boolean allowBadAssertions;
    private final X509Certificate issuerCertificate;
    private final PrivateKey issuerSigningKey;
    private final List<X509Certificate> trustedCerts;

    private ServerXUAConfiguration() throws Exception {
        assertionLayout = StandInSettings.get("xua.assertion.layout", "XSPA").trim();
        issueUri = StandInSettings.get("xua.issuer.uri", "urn:lanbelor:adapter:xua-issuer").trim();
        allowBadAssertions = Boolean.parseBoolean(StandInSettings.get("xua.allow.bad.assertions", "false").trim());

        String alias = StandInSettings.get("xua.keystore.alias", "xua-issuer");
        String storePass = StandInSettings.get("xua.keystore.password", "");
        KeyStore ks = load(StandInSettings.get("xua.keystore.file", "${config.dir}/xua-keystore.jks"), storePass);
        issuerSigningKey = (PrivateKey) ks.getKey(alias, StandInSettings.get("xua.key.password", storePass).toCharArray());
        issuerCertificate = (X509Certificate) ks.getCertificate(alias);
        if (issuerSigningKey == null || issuerCertificate == null) {
            throw new IllegalStateException("XUA keystore has no key entry '" + alias + "'");
        }

        KeyStore ts = load(StandInSettings.get("xua.truststore.file", "${config.dir}/xua-keystore.jks"),
                StandInSettings.get("xua.truststore.password", storePass));
        List<X509Certificate> certs = new ArrayList<>();
        for (String a : Collections.list(ts.aliases())) {
            Certificate c = ts.getCertificate(a);
            if (c instanceof X509Certificate) {
                certs.add((X509Certificate) c);
            }
        }
        trustedCerts = Collections.unmodifiableList(certs);
    }

    private static KeyStore load(String path, String password) throws Exception {
        File f = new File(path.replace("${config.dir}", StandInSettings.configDir().getPath()));
        return KeyStore.getInstance(f, password.toCharArray());
    }

    /** The configuration, read on first use; throws IllegalStateException when the keystore cannot be read. */
    public static synchronized ServerXUAConfiguration getInstance() {
        if (instance == null) {
            try {
                instance = new ServerXUAConfiguration();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the XUA configuration: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    /** "XUA++" for the XUA++ assertion layout, else XSPA. */
    public String getAssertion_layout() {
        return assertionLayout;
    }

    public String getIssue_uri() {
        return issueUri;
    }

    public X509Certificate getIssuer_certificate() {
        return issuerCertificate;
    }

    public PrivateKey getIssuer_signing_key() {
        return issuerSigningKey;
    }

    /** Certificates accepted as signers of incoming assertions. */
    public List<X509Certificate> getTrusted_certs() {
        return trustedCerts;
    }

    /** True when schema and spec checks of assertions are skipped. */
    public boolean allowBadAssertions() {
        return allowBadAssertions;
    }
}
