/*
 * Stands in for the host's calls: the maker's SOAP proxy and configuration screens call these project
 * classes directly and are not rebuilt. Each command makes one such call the way the host does, on
 * input from the command line or files, and prints what comes back.
 *   token <out.xml> [dummyTokenCfg]   a SOAP 1.2 request carrying the dummy assertion, as XdsSrcSender
 *                                     sends it; cfg "true,usr,org,orgID,role,liveTime,aud1|aud2"
 *   xua <request.xml> [tokenDir]      MXUAToken from the request, local and remote validation (null or
 *                                     the SOAP fault), tokens kept in and restored from tokenDir, getAssertions
 *   rsp <type> <response.xml>         ProxyRspHandler.evaluateRsp as SOAPMessage (when an envelope) and as Element
 *   attach <file> <contentType>       the file's bytes as ProxyByteArrayDataHandler in a SOAP attachment
 *   values [loader ...]               the connection maps and the choice lists of the values loaders
 *   filter <dynFilter> <patientId> [consumer connection]
 *                                     dynamic filter groups and key of each document of the patient that the
 *                                     registry returns (default connection "ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.b, nonSecure)")
 */
package standin.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.SpiritAdapterUtil;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsRepAdapterCfg;
import com.lanbelor.adapter.config.SpiritXdsSourceConnectionCfg;
import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.adapter.forward.proxy.ProxyByteArrayDataHandler;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenHolder;
import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

public class HostCalls {

    static final String[] LOADERS = {"AdapterHl7ClientConnect", "ProxyDestinations", "Hl7V2Mapper", "ServiceContentFilter",
        "ProxyInjectionHandlerXCPD", "ProxyInjectionHandlerFQ", "ProxyInjectionHandlerFormArchiver",
        "ProxyInjectionHandlerFormManager", "ProxyInjectionHandlerFormReceiver", "ProxyInjectionHandlerITK",
        "ProxyInjectionHandlerPDQV3", "ProxyInjectionHandlerPIXConsumerV3", "ProxyInjectionHandlerPIXManager",
        "ProxyInjectionHandlerPolRep", "ProxyInjectionHandlerSTL", "ProxyInjectionHandlerXCF",
        "ProxyInjectionHandlerXcaInitGw", "ProxyInjectionHandlerXcaRspGw", "ProxyInjectionHandlerXdsRegistry",
        "ProxyInjectionHandlerXdsRepository"};

    public static void main(String[] a) throws Exception {
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("HostCalls"), "HostCalls");
        switch (a.length == 0 ? "" : a[0]) {
        case "token" -> writeRequest(new File(a[1]), a.length > 2 ? a[2] : "true,dr.test,Hospital,1.2.3.4,Physician,60,urn:lanbelor:proxy", log);
        case "xua" -> xua(new File(a[1]), a.length > 2 ? new File(a[2]) : null, log);
        case "rsp" -> rsp(a[1], new File(a[2]), log);
        case "attach" -> attach(new File(a[1]), a[2]);
        case "values" -> values(a.length > 1 ? java.util.Arrays.copyOfRange(a, 1, a.length) : LOADERS);
        case "filter" -> filter(a[1], a[2], a.length > 3 ? a[3] : "ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.b, nonSecure)", log);
        default -> System.out.println("usage: HostCalls token|xua|rsp|attach|values|filter ... (see the head of HostCalls.java)");
        }
    }

    /** A SOAP 1.2 request with the dummy assertion of the configuration in its WS-Security header. */
    static void writeRequest(File out, String cfg, ArchiveLogMessage log) throws Exception {
        Element[] tokens = MXUADummyTokenHolder.instnace().getDummyAssertion(MXUADummyTokenCfg.createDummyTokenFromString(cfg), log);
        SOAPMessage m = new SoapMessageCreator().createSoap(new SoapParameter(new XdsB12Endpoint("http://127.0.0.1/proxy", tokens),
                "urn:ihe:iti:2007:RegistryStoredQuery", null, null, null, null), new XmlReader().read("<q:Query xmlns:q=\"urn:test\"/>".getBytes()));
        try (OutputStream o = new FileOutputStream(out)) {
            m.writeTo(o);
        }
        System.out.println("request with " + (tokens == null ? 0 : tokens.length) + " assertion(s) written to " + out);
    }

    static void xua(File request, File dir, ArchiveLogMessage log) throws Exception {
        SOAPMessage req = read(Files.readAllBytes(request.toPath()));
        MXUAToken token = new MXUAToken(req, log);
        System.out.println("hasAssertion: " + token.hasAssertion());
        System.out.println("validateAuthnAssertion: " + text(token.validateAuthnAssertion(req, "127.0.0.1", false, log)));
        System.out.println("validateAuthzAssertion: " + text(token.validateAuthzAssertion(req, "127.0.0.1", false, log)));
        System.out.println("validateAuthnAssertionRemote: " + text(token.validateAuthnAssertionRemote(req, "127.0.0.1", false, log)));
        if (dir != null) {
            dir.mkdirs();
            token.writeTokensToDir(dir, log);
            token = MXUAToken.readTokensFromDir(dir, log);
        }
        Element[] as = token.getAssertions(log);
        System.out.println("getAssertions" + (dir == null ? "" : " (restored from " + dir + ")") + ": " + (as == null ? "null" : as.length));
        for (Element e : as == null ? new Element[0] : as) {
            System.out.println("  " + e.getLocalName() + " ID=" + e.getAttribute("ID"));
        }
    }

    static void rsp(String type, File response, ArchiveLogMessage log) throws Exception {
        byte[] bytes = Files.readAllBytes(response.toPath());
        Element root = new XmlReader().read(bytes).getDocumentElement();
        if ("Envelope".equals(root.getLocalName())) {
            System.out.println("as SOAPMessage: " + ProxyRspHandler.evaluateRsp(type, read(bytes), log));
        }
        System.out.println("as Element:     " + ProxyRspHandler.evaluateRsp(type, root, log));
    }

    static void attach(File file, String contentType) throws Exception {
        SOAPMessage m = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
        AttachmentPart part = m.createAttachmentPart(new DataHandler(new ProxyByteArrayDataHandler(Files.readAllBytes(file.toPath()), contentType)));
        m.addAttachmentPart(part);
        m.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        AttachmentPart back = (AttachmentPart) read(out.toByteArray(), m.getMimeHeaders()).getAttachments().next();
        System.out.println("attachment " + part.getDataHandler().getName() + ", " + back.getContentType() + ", "
                + back.getRawContentBytes().length + " bytes");
    }

    static void values(String[] loaders) throws Exception {
        System.out.println("HL7 connections: " + new java.util.TreeSet<>(AdapterValuesLoaderFac.getMapHl7Connections(false).keySet()));
        System.out.println("XDS source connections: " + AdapterValuesLoaderFac.getMapXdsSourceConnections(false).keySet());
        System.out.println("XDS consumer connections: " + AdapterValuesLoaderFac.getMapXdsConsumerConnections(false).keySet());
        for (String name : loaders) {
            MultiValueClass l = (MultiValueClass) Class.forName("com.lanbelor.adapter.config.valuesloader." + name + "ValuesLoader")
                    .getDeclaredConstructor().newInstance();
            System.out.println(name + ": " + String.join(" | ", l.getMultiValues()));
        }
    }

    /**
     * The repository adapter's dynamic filter (its config collects the filter's tags) applied to each
     * document of the patient, as the registry of the consumer connection returns them.
     */
    static void filter(String dynFilter, String patientId, String consumerConnection, ArchiveLogMessage log) throws Exception {
        SpiritXdsSourceConnectionCfg src = (SpiritXdsSourceConnectionCfg) AdapterValuesLoaderFac.getMapXdsSourceConnections(true).values().iterator().next();
        SpiritAdapter adapter = new SpiritAdapter("REP_ADAPTER", "ADAPTER", "LANBELOR", "XDS_REP", false, null, null, null, src, null,
                SpiritAdapter.ADAPTER_MDM, null, null, false, false, false, true, false);
        new SpiritXdsRepAdapterCfg("REP_ADAPTER", null, null, null, null, null, adapter, true, false, true, true, null, true, null, true, null,
                dynFilter, false, null);
        SpiritXdsConsumerRegistryConnectionCfg reg = (SpiritXdsConsumerRegistryConnectionCfg) AdapterValuesLoaderFac.getMapXdsConsumerConnections(true).get(consumerConnection);
        PatientContent pc = SpiritAdapterUtil.queryDocumentsAndAssociations(reg, null, log, patientId, null, null, null, null, null, null, null);
        for (DocumentItem d : pc == null ? new java.util.ArrayList<DocumentItem>() : pc.getDocuments()) {
            System.out.println("document " + d.getUniqueID() + ":");
            for (String[] g : SpiritXdsRepAdapterCfg.createDynFilter(dynFilter, d, d.getSubmissionSet(), log)) {
                System.out.println("  group '" + g[2] + "' tags " + g[3] + " filter values " + g[0] + " document values " + g[1]);
            }
            System.out.println("  key " + SpiritXdsRepAdapterCfg.createFilterStrFromAllDynFitlerTags(d, d.getSubmissionSet(), log));
        }
    }

    static SOAPMessage read(byte[] bytes) throws Exception {
        MimeHeaders h = new MimeHeaders();
        h.addHeader("Content-Type", new String(bytes, "UTF-8").contains(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE)
                ? SOAPConstants.SOAP_1_2_CONTENT_TYPE : SOAPConstants.SOAP_1_1_CONTENT_TYPE);
        return read(bytes, h);
    }

    static SOAPMessage read(byte[] bytes, MimeHeaders h) throws Exception {
        return MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(h, new ByteArrayInputStream(bytes));
    }

    /** "null" (valid) or the reason of the returned SOAP fault. */
    static String text(SOAPMessage m) throws Exception {
        return m == null ? "null" : "SOAP fault: " + m.getSOAPBody().getFault().getFaultString();
    }
}
