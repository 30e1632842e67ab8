/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.io.SoapEndpoint: the target URL of
 * a SOAP call with its SOAP version (SAAJ protocol name, e.g. "SOAP 1.2 Protocol"), the SAML
 * assertions for its WS-Security header, and the HTTP(S) exchange itself (java.net.http; the TLS
 * client identity comes from the caller's keystores). The HTTP timeout is the setting
 * soap.http.timeout.ms.
 */
package com.lanbelor.soap.io;

import com.lanbelor.system.StandInSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

public class SoapEndpoint {

    private static HttpClient plainClient;

    private final String endpoint;
    private final String protocol;
    private final Element[] assertions;

    public SoapEndpoint(String endpoint, String protocol) {
        this(endpoint, protocol, null);
    }

    protected SoapEndpoint(String endpoint, String protocol, Element[] assertions) {
        this.endpoint = endpoint;
        this.protocol = protocol;
        this.assertions = assertions;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getProtocol() {
        return protocol;
    }

    /** SAML assertions for the WS-Security header; null when none. */
    public Element[] getSecurityAssertions() {
        return assertions;
    }

    /** Whether requests carry WS-Addressing headers (all but XDS.a). */
    public boolean isAddressing() {
        return true;
    }

    /** POSTs the message to the endpoint and parses the answer (SOAP 1.1 or 1.2, plain or MIME). */
    public SOAPMessage send(SOAPMessage request, SSLContext tls) throws Exception {
        if (request.saveRequired()) {
            request.saveChanges();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.writeTo(out);
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(Duration.ofMillis(timeout()))
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
        for (Iterator<?> it = request.getMimeHeaders().getAllHeaders(); it.hasNext();) {
            MimeHeader h = (MimeHeader) it.next();
            if (!h.getName().equalsIgnoreCase("Content-Length")) {
                b.header(h.getName(), h.getValue());
            }
        }
        HttpResponse<byte[]> r = client(tls).send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        String type = r.headers().firstValue("Content-Type").orElse("");
        if (r.body().length == 0 || !(type.contains("xml") || type.contains("multipart"))) {
            throw new IOException("HTTP " + r.statusCode() + " without SOAP answer from " + endpoint);
        }
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", type);
        return MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL)
                .createMessage(headers, new ByteArrayInputStream(r.body()));
    }

    /** An HTTP/1.1 client, using the given TLS context for https (a shared default client when null). */
    public static synchronized HttpClient client(SSLContext tls) {
        if (tls == null && plainClient != null) {
            return plainClient;
        }
        HttpClient.Builder b = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofMillis(timeout()));
        if (tls != null) {
            return b.sslContext(tls).build();
        }
        plainClient = b.build();
        return plainClient;
    }

    public static int timeout() {
        return StandInSettings.getInt("soap.http.timeout.ms", 60000);
    }

    /**
     * TLS context from a private (client) and a trusted keystore, given as keystore bytes (JKS or
     * PKCS12) with their passwords; null when any of the four is missing.
     */
    public static SSLContext tls(Object privateKeystore, String privatePassword, Object trustedKeystore,
            String trustedPassword) throws Exception {
        if (!(privateKeystore instanceof byte[] key) || !(trustedKeystore instanceof byte[] trust)
                || privatePassword == null || trustedPassword == null) {
            return null;
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(key, privatePassword), privatePassword.trim().toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trust, trustedPassword));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore load(byte[] bytes, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(new ByteArrayInputStream(bytes), password.trim().toCharArray());
        return ks;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + endpoint + ", " + protocol
                + (assertions == null ? "" : ", assertions=" + assertions.length) + "]";
    }
}
