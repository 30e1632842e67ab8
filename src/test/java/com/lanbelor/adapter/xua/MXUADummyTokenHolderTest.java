/*
 * Checks the dummy XUA assertion from MXUADummyTokenHolder: it comes as one element, is signed
 * with the issuer certificate from the configured JKS keystore, and lasts the configured number of
 * minutes. A second call with an equal configuration returns the same element, and a different
 * user gets a new one. A lifetime within five minutes of expiry is issued anew on every call, and
 * a disabled configuration yields null.
 */
package com.lanbelor.adapter.xua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.system.StandInSettings;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

/** The dummy XUA assertion is signed by the issuer, cached, and issued again shortly before it expires. */
class MXUADummyTokenHolderTest {

    private static final ArchiveLogMessage LOG = new ArchiveLogMessage(new Action("test"), "test");

    private static Element[] assertion(String cfg) throws Exception {
        // The configuration string is parsed again on each call, so the caching seen below rests
        // on the holder comparing configurations, not on the identity of the configuration object.
        return MXUADummyTokenHolder.instnace().getDummyAssertion(MXUADummyTokenCfg.createDummyTokenFromString(cfg), LOG);
    }

    @Test
    void signedCachedAndReissuedBeforeExpiry() throws Exception {
        Element[] first = assertion("true,dr.house,Hospital,1.2.40.0.34.99.1,doctor,60,urn:aud");
        assertEquals(1, first.length);
        Assertion a = (Assertion) SAML2Utils.fromElement(first[0]);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(StandInSettings.configFile("xua-keystore.jks"))) {
            ks.load(in, "changeit".toCharArray());
        }
        SAML2Utils.checkSignature(a, List.of((X509Certificate) ks.getCertificate("xua-issuer")));
        // Expiry minus creation, in milliseconds, divided by 60000 gives whole minutes: 3,600,000
        // ms gives 60, the sixth configuration field.
        assertEquals(60, (SAML2Utils.getExpiresDateTime(a).getMillis() - SAML2Utils.getCreatedDateTime(a).getMillis()) / 60000);
        // assertSame proves the cached element object itself is returned, not an equal copy.
        assertSame(first[0], assertion("true,dr.house,Hospital,1.2.40.0.34.99.1,doctor,60,urn:aud")[0]);
        assertNotSame(first[0], assertion("true,dr.wilson,Hospital,1.2.40.0.34.99.1,doctor,60,urn:aud")[0]);

        // a lifetime within the 5 minutes before expiry: issued again on every call
        Element shortLived = assertion("true,dr.house,Hospital,1.2.40.0.34.99.1,doctor,4,urn:aud")[0];
        assertNotSame(shortLived, assertion("true,dr.house,Hospital,1.2.40.0.34.99.1,doctor,4,urn:aud")[0]);
        assertNull(assertion("false,dr.house,Hospital,1.2.40.0.34.99.1,doctor,60,urn:aud"));
    }
}
