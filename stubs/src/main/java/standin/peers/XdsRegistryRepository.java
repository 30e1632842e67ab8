/*
 * Stand-in for the outside XDS registry and repository peer, run on this machine's loopback: an HTTP
 * server on 127.0.0.1 (port: setting xds.port) under the paths of config/devices.properties
 * (/xds/registry, /xds/repository and their XDS.a forms .../xdsa). It takes SOAP 1.1 or 1.2 requests
 * (plain, MTOM/XOP or with SOAP attachments; a WS-Security header is accepted unchecked, the subject of
 * its SAML assertion logged and kept by request) and hands
 * their body to XdsStore: ITI-41/42 submissions (XDS.a: SubmitObjectsRequest plus attachments),
 * ITI-18 stored queries and ITI-43 retrieves. A GET with ?uniqueId= returns a kept document (the URI
 * slot of XDS.a submissions). State is kept in memory, per server.
 * Start: XdsRegistryRepository [port].
 */
package standin.peers;

import com.lanbelor.system.StandInSettings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdsRegistryRepository {

    private static final Logger LOG = Logger.getLogger(XdsRegistryRepository.class);
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final Set<String> KNOWN_PATIENTS = ConcurrentHashMap.newKeySet();
    private static XdsRegistryRepository current;

    private final HttpServer server;
    private final XdsStore store;
    private final Map<String, String> assertionSubjects = new ConcurrentHashMap<>();

    public XdsRegistryRepository(int port) throws IOException {
        store = new XdsStore(StandInSettings.get("xds.repositoryUniqueId", "1.2.40.0.34.99.1.30"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/xds/registry", this::handle);
        server.createContext("/xds/repository", this::handle);
        // answers on worker threads, not on the dispatcher thread that also accepts and reads requests
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "XdsRegistryRepository");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        LOG.info("XDS registry/repository stand-in on 127.0.0.1:" + getPort());
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : StandInSettings.getInt("xds.port", 8080));
    }

    /** Starts the (one) in-process server, stopping one started before. */
    public static synchronized XdsRegistryRepository start(int port) throws IOException {
        stop();
        current = new XdsRegistryRepository(port);
        return current;
    }

    public static synchronized void stop() {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    public void close() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public XdsStore getStore() {
        return store;
    }

    /** The NameID of the signed SAML assertion that the last request of a kind (body element) carried, else null. */
    public String getAssertionSubject(String request) {
        return assertionSubjects.get(request);
    }

    /** Makes a patient id (CX, e.g. 123^^^&amp;1.2.3&amp;ISO) known to the registry, as a patient feed does. */
    public static void addKnownPatient(String patientId) {
        KNOWN_PATIENTS.add(patientId.trim());
    }

    /** Known: fed, or the setting xds.registry.knownPatientsCheck is not true. */
    static boolean isKnownPatient(String patientId) {
        // With the setting at its default of false, every patient id counts as known, even null,
        // because the first operand is already true. A real XDS registry instead rejects a
        // submission whose patient id it has not received through a patient identity feed, with
        // the XDSUnknownPatientId error.
        return !Boolean.parseBoolean(StandInSettings.get("xds.registry.knownPatientsCheck", "false").trim())
                || patientId != null && KNOWN_PATIENTS.contains(patientId.trim());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if ("GET".equals(ex.getRequestMethod())) {
                String q = ex.getRequestURI().getRawQuery();
                XdsStore.Doc d = q == null || !q.startsWith("uniqueId=") ? null
                        : store.document(URLDecoder.decode(q.substring(9), StandardCharsets.UTF_8));
                if (d == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", d.mimeType());
                    ex.sendResponseHeaders(200, d.bytes().length);
                    ex.getResponseBody().write(d.bytes());
                }
                return;
            }
            MimeHeaders in = new MimeHeaders();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            in.addHeader("Content-Type", type == null ? "text/xml" : type);
            byte[] body = ex.getRequestBody().readAllBytes();
            SOAPMessage req;
            SOAPMessage rsp;
            int status = 200;
            try {
                req = MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL)
                        .createMessage(in, new ByteArrayInputStream(body));
                SOAPEnvelope env = req.getSOAPPart().getEnvelope();
                boolean soap12 = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(env.getNamespaceURI());
                rsp = MessageFactory.newInstance(soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL
                        : SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
                try {
                    Element request = first(req.getSOAPBody());
                    NodeList saml = req.getSOAPHeader() == null ? null
                            : req.getSOAPHeader().getElementsByTagNameNS(SAML, "Assertion");
                    Element assertion = saml == null || saml.getLength() == 0 ? null : (Element) saml.item(0);
                    if (assertion != null && assertion.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").getLength() > 0) {
                        String subject = assertion.getElementsByTagNameNS(SAML, "NameID").item(0).getTextContent().trim();
                        assertionSubjects.put(request.getLocalName(), subject);
                        LOG.info(request.getLocalName() + " with the signed SAML assertion of " + subject);
                    } else {
                        assertionSubjects.remove(request.getLocalName());
                        LOG.info(request.getLocalName() + (assertion == null ? " without a SAML assertion" : " with an unsigned SAML assertion"));
                    }
                    Element answer = store.answer(request, attachments(req),
                            ex.getRequestURI().getPath().endsWith("/xdsa")
                                    ? "http://127.0.0.1:" + getPort() + "/xds/repository/xdsa?uniqueId=" : null);
                    rsp.getSOAPBody().appendChild(rsp.getSOAPPart().importNode(answer, true));
                    addressing(req.getSOAPHeader(), rsp);
                } catch (IllegalArgumentException e) {
                    status = 500;
                    rsp.getSOAPBody().addFault(new QName(env.getNamespaceURI(), soap12 ? "Sender" : "Client"),
                            e.getMessage());
                }
            } catch (Exception e) {
                LOG.warn("bad SOAP request", e);
                ex.sendResponseHeaders(400, -1);
                return;
            }
            rsp.saveChanges();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            rsp.writeTo(out);
            ex.getResponseHeaders().set("Content-Type", rsp.getMimeHeaders().getHeader("Content-Type")[0]);
            ex.sendResponseHeaders(status, out.size());
            ex.getResponseBody().write(out.toByteArray());
        } catch (Exception e) {
            LOG.error("XDS stand-in failed to answer", e);
        }
    }

    /** Answers a WS-Addressing request with the response action and RelatesTo its message id. */
    private static void addressing(SOAPHeader reqHeader, SOAPMessage rsp) throws Exception {
        String action = header(reqHeader, "Action");
        if (action == null) {
            return;
        }
        SOAPHeader h = rsp.getSOAPHeader();
        h.addHeaderElement(new QName(WSA, "Action", "wsa")).addTextNode(action + "Response");
        String id = header(reqHeader, "MessageID");
        if (id != null) {
            h.addHeaderElement(new QName(WSA, "RelatesTo", "wsa")).addTextNode(id);
        }
    }

    private static String header(SOAPHeader header, String name) {
        NodeList l = header == null ? null : header.getElementsByTagNameNS(WSA, name);
        return l == null || l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    private static Element first(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                return e;
            }
        }
        throw new IllegalArgumentException("empty SOAP body");
    }

    /** The attachments (SwA or MTOM parts) by Content-ID without angle brackets. */
    private static Map<String, byte[]> attachments(SOAPMessage m) throws Exception {
        Map<String, byte[]> map = new HashMap<>();
        for (Iterator<?> it = m.getAttachments(); it.hasNext();) {
            AttachmentPart a = (AttachmentPart) it.next();
            map.put(a.getContentId() == null ? "" : a.getContentId().replaceAll("[<>]", ""), a.getRawContentBytes());
        }
        return map;
    }
}
