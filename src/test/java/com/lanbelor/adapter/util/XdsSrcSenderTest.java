package com.lanbelor.adapter.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanbelor.adapter.config.SpiritAdapterUtil;
import com.lanbelor.adapter.config.SpiritXdsSourceConnectionCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.metadata.DocumentItem;

import standin.host.XdsTestSupport;

/** XdsSrcSender.send as XDS.b with the XUA assertion, as XDS.a, its failures, its routing rule, and its main. */
class XdsSrcSenderTest extends XdsTestSupport {

    /** The shipped source with a repository that has only an XDS.a URL. */
    private static SpiritXdsSourceConnectionCfg xdsA(String url) throws Exception {
        // Keeps the source and registry devices of the shipped source, so only the protocol string
        // and the repository change.
        SpiritXdsSourceConnectionCfg b = source();
        return new SpiritXdsSourceConnectionCfg("XDS.a", b.getXdsSourceDevice(),
                new XdsRepository("REPOSITORY_A", Map.of("url", url)), b.getXdsRegistryDevice());
    }

    private static DocumentItem entry(String uniqueId) throws Exception {
        // Gives null when the registry holds no entry for the unique ID, which the failed XDS.a
        // case relies on.
        return SpiritAdapterUtil.docExists(uniqueId, consumer(), null, LOG);
    }

    @Test
    void sendsAsXdsBWithAssertionAndAsXdsAAndThrowsTheRegistryErrors() throws Exception {
        // In the comma-separated token configuration, the first field switches the token on and
        // the sixth is the lifetime in minutes, as the holder test shows.
        MXUADummyTokenCfg token = MXUADummyTokenCfg.createDummyTokenFromString("true,usr,org,1.2.3,role,60,aud");
        String t02 = sample("mdm_t02.hl7");
        submit(t02, null, source(), token);
        assertNull(entry("DOC-0001").getURI(), "XDS.b: no URI slot");

        submit(t02.replace("DOC-0001", "DOC-A"), null, xdsA("http://127.0.0.1:" + XDS + "/xds/repository/xdsa"), null);
        assertTrue(entry("DOC-A").getURI().contains("uniqueId=DOC-A"), "XDS.a: URI slot");

        // Everything from ^Base64^ to the end of the line is replaced with other content, so it no
        // longer matches its hash, and the registry's XDSNonIdenticalHash error comes back inside
        // the exception message.
        Exception e = assertThrows(Exception.class,
                () -> submit(t02.replaceAll("\\^Base64\\^.*", "^Base64^SGFsbG8="), null, source(), token));
        assertTrue(e.getMessage().startsWith("XdsSourceSoap send error :Error XDSNonIdenticalHash"), e.getMessage());
        // Nothing listens on a free port, so the XDS.a send fails on the connection and the
        // registry gets no entry for DOC-C.
        e = assertThrows(Exception.class, () -> submit(t02.replace("DOC-0001", "DOC-C"), null,
                xdsA("http://127.0.0.1:" + freePort() + "/xds/repository/xdsa"), null));
        assertTrue(e.getMessage().startsWith("XdsSourceSoap send error :"), e.getMessage());
        assertNull(entry("DOC-C"));
    }

    @Test
    void documentsGoToTheRepositoryMetadataOnlyToTheRegistryUnlessTheAdapterIsTheRepository() throws Exception {
        XdsSrcSender s = new XdsSrcSender(LOG);
        SourceDocumentItem[] none = new SourceDocumentItem[0];
        SourceDocumentItem[] one = {new com.lanbelor.xds.metadata.SourceDocument(new File("pom.xml"),
                new com.lanbelor.xds.metadata.DocumentMetadata(), false)};
        // isRep is true with at least one document and false for an empty or null array; with no
        // documents it is still true when the XDS.a repository URL points at the adapter's own
        // path.
        assertTrue(s.isRep(one, source(), false));
        assertFalse(s.isRep(none, source(), false));
        assertFalse(s.isRep(null, source(), false));
        assertTrue(s.isRep(none, xdsA("http://127.0.0.1/SpiritXdsAdapter/xdsa"), false));
    }

    @Test
    void mainStopsAtItsOwnConfigCheck() {
        // main stops at the registry domain check, so the test pins only the start of that
        // message.
        Exception e = assertThrows(Exception.class, () -> XdsSrcSender.main(new String[0]));
        assertTrue(e.getMessage().startsWith("XdsDomain of xdsRegistry is NULL"), e.getMessage());
    }
}
