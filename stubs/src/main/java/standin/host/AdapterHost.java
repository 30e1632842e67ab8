/*
 * Stand-in for the maker's HL7 server, the host program that loads these adapters (not rebuilt: this
 * is the plain part that lets the project's code run). It builds the project's configuration objects
 * from one adapter file (config/adapters.properties, or the file given as the first argument), hands
 * itself to the project as its AdapterHelperListener, listens for MLLP on each configured connection
 * and hands every message to the project's Hl7AdapterHandler, answering with its reply, an ACK, or a
 * NAK carrying the exception's text; one forward worker a forward group runs the queued orders.
 */
package standin.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.llp.MinLLPReader;
import ca.uhn.hl7v2.llp.MinLLPWriter;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.adapter.config.CdaAdapterTypes;
import com.lanbelor.adapter.config.SpiritAdaNotifyDispatcher;
import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.SpiritAdapterFeedQueryControl;
import com.lanbelor.adapter.config.SpiritAdapterLGUpd;
import com.lanbelor.adapter.config.SpiritAdapterNotify;
import com.lanbelor.adapter.config.SpiritAdapterPDQ;
import com.lanbelor.adapter.config.SpiritCdaAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.config.SpiritHl7ForwardDomain;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsSourceConnectionCfg;
import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.adapter.forward.FwExceptionNonBlocking;
import com.lanbelor.adapter.forward.SpiritHl7AdapterFwNew;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMappingReader;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterHandler;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationReader;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.system.StandInSettings;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.base.connect.DtoConnect;
import com.tmed.dto.base.connect.DtoSqlFetcher;
import com.tmed.dto.filter.Filter;
import com.tmed.dto.forward.ForwardDto;
import com.tmed.dto.forward.ForwardDtoHandle;
import com.tmed.dto.filter.FilterValue;
import com.tmed.helper.AdapterHelperListener;
import com.tmed.hl7.util.forwardQ.Hl7FQUtil;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.tmed.log.base.Action;

public class AdapterHost implements AdapterHelperListener {

    private static final Logger LOG = Logger.getLogger(AdapterHost.class);
    /** Order status of an order that is given up or set aside; the worker does not run it again. */
    public static final String STATUS_GIVEN_UP = "GIVEN_UP";

    private final Properties cfg = new Properties();
    private final Map<String, SpiritAdapter> adapters = new LinkedHashMap<>();
    private final Map<String, SpiritHl7Forward> forwardsByName = new LinkedHashMap<>();
    private final Map<String, ArrayList<SpiritHl7Forward>> forwardsByConnType = new HashMap<>();
    private final Map<String, ForwardWorker> workers = new HashMap<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private final PipeParser parser = new PipeParser();
    private final Hl7AdapterHandler handler;
    private final int maxRetry = StandInSettings.getInt("forward.maxRetry", 3);
    private final long pollMillis = StandInSettings.getInt("forward.pollMs", 1000);
    private volatile boolean running;

    public AdapterHost(File adapterFile) throws Exception {
        try (InputStream in = new FileInputStream(adapterFile)) {
            cfg.load(in);
        }
        parser.setValidationContext(ValidationContextFactory.noValidation());
        Hl7ValidationReader.readAllValidations();
        for (String name : names("adapter")) {
            SpiritAdapter a = createAdapter(name);
            a.setDummyTokenCfg(MXUADummyTokenCfg.createDummyTokenFromString(get("adapter." + name + ".dummyTokenCfg")));
            adapters.put(name, a);
        }
        for (String name : names("forward")) {
            createForwards(name);
        }
        for (Map.Entry<String, SpiritAdapter> e : adapters.entrySet()) {
            String[] children = list("adapter." + e.getKey() + ".children");
            if (children != null) {
                SpiritHl7Forward[] fws = new SpiritHl7Forward[children.length];
                for (int i = 0; i < children.length; i++) {
                    fws[i] = forward(children[i]);
                }
                e.getValue().setChildHl7fFw(fws);
            }
            String[] domainChildren = list("adapter." + e.getKey() + ".domainChildren");
            if (domainChildren != null) {
                SpiritHl7ForwardDomain[] doms = new SpiritHl7ForwardDomain[domainChildren.length];
                for (int i = 0; i < domainChildren.length; i++) {
                    String p = "forwardDomain." + domainChildren[i] + ".";
                    doms[i] = new SpiritHl7ForwardDomain(req(p + "domains"), domainChildren[i], forward(req(p + "forward")), null);
                }
                if (e.getValue() instanceof SpiritAdapterNotify) {
                    ((SpiritAdapterNotify) e.getValue()).setChildsHl7FwDomains(doms);
                } else {
                    ((SpiritAdaNotifyDispatcher) e.getValue()).setChildsHl7FwDomains(doms);
                }
            }
        }
        Hl7FQUtil.setGlobalHelperListener(this);
        handler = new Hl7AdapterHandler(this);
    }

    // ---------------------------------------------------------------- configuration

    private List<String> names(String kind) {
        List<String> out = new ArrayList<>();
        for (String key : cfg.stringPropertyNames()) {
            if (key.startsWith(kind + ".")) {
                String name = key.substring(kind.length() + 1, key.lastIndexOf('.'));
                if (!out.contains(name)) {
                    out.add(name);
                }
            }
        }
        out.sort(null);
        return out;
    }

    private String get(String key) {
        String v = cfg.getProperty(key);
        return v == null || v.trim().isEmpty() ? null : StandInSettings.expand(v.trim());
    }

    private String req(String key) {
        String v = get(key);
        if (v == null) {
            throw new IllegalArgumentException("adapter file: " + key + " is missing");
        }
        return v;
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(get(key));
    }

    private int number(String key, int def) {
        String v = get(key);
        return v == null ? def : Integer.parseInt(v);
    }

    private String[] list(String key) {
        String v = get(key);
        return v == null ? null : v.split("\\s*,\\s*");
    }

    /** An HL7 destination by its connection name (connection + "_" + application, see the device file). */
    private SpiritHL7ConnectionCfg hl7(String key) throws Exception {
        String name = get(key);
        return name == null ? null : (SpiritHL7ConnectionCfg) found(AdapterValuesLoaderFac.getMapHl7Connections(true).get(name), key, name);
    }

    private Object found(Object o, String key, String name) {
        if (o == null) {
            throw new IllegalArgumentException("adapter file: " + key + " names an unknown connection " + name);
        }
        return o;
    }

    private SpiritAdapter createAdapter(String name) throws Exception {
        String p = "adapter." + name + ".";
        String type = req(p + "type");
        int t = SpiritAdapter.class.getField("ADAPTER_" + type).getInt(null);
        String app = get(p + "sndApp"), fac = get(p + "sndFacility"), group = get(p + "threadGroup");
        boolean notify = flag(p + "notifyFwQueue"), sndInfo = flag(p + "useAdapterSndInfo"), sync = flag(p + "sync");
        SpiritHL7ConnectionCfg pixQ = hl7(p + "pixQuery");
        SpiritHL7ConnectionCfg pixF = hl7(p + "pixFeed");
        SpiritHL7ConnectionCfg pdq = hl7(p + "pdq");
        SpiritHL7ConnectionCfg xdsF = hl7(p + "xdsFeed");
        String srcName = get(p + "xdsSource"), conName = get(p + "xdsConsumer");
        SpiritXdsSourceConnectionCfg src = srcName == null ? null : (SpiritXdsSourceConnectionCfg)
                found(AdapterValuesLoaderFac.getMapXdsSourceConnections(true).get(srcName), p + "xdsSource", srcName);
        SpiritXdsConsumerRegistryConnectionCfg con = conName == null ? null : (SpiritXdsConsumerRegistryConnectionCfg)
                found(AdapterValuesLoaderFac.getMapXdsConsumerConnections(true).get(conName), p + "xdsConsumer", conName);
        switch (t) {
        case SpiritAdapter.ADAPTER_NOTIFY_DISPATCHER:
            return new SpiritAdaNotifyDispatcher(name, list(p + "domainChildren"), pixQ, get(p + "doNotSendBackToSender"),
                    app, fac, sync, get(p + "usePreviousPixQResultForMsgType"));
        case SpiritAdapter.ADAPTER_NOTIFY:
            return new SpiritAdapterNotify(name, app, fac, group, notify, pdq, pixF, get(p + "domainForPdq"),
                    flag(p + "addLGId"), flag(p + "addExtraIds"), get(p + "extraIDsType"), flag(p + "groupIdsFromPDQ"),
                    list(p + "domainChildren"), sndInfo, sync);
        case SpiritAdapter.ADAPTER_LG_UPD:
            return new SpiritAdapterLGUpd(name, app, fac, sndInfo, notify, group, pdq, pixF,
                    hl7(p + "updNotifyFeed"),
                    flag(p + "addChildBeforeOrgMsg"), list(p + "children"), flag(p + "groupIdsFromPDQ"),
                    get(p + "useChildsImp"), sync);
        case SpiritAdapter.ADAPTER_PDQ:
            return new SpiritAdapterPDQ(name, app, fac, pdq, hl7(p + "parentPdq"),
                    sndInfo, flag(p + "parentOnError"), number(p + "pdqWait", 5000), number(p + "pdqParentWait", 5000),
                    flag(p + "useTimeoutsOnlyForConnectQ"), flag(p + "forwardIfCountryExists"));
        case SpiritAdapter.ADAPTER_FEED_QUERY_CONTROL_ADAPTER:
            return new SpiritAdapterFeedQueryControl(name, app, fac, group, notify, pixF, pixQ, pdq, sndInfo,
                    get(p + "returnDomains"), get(p + "allowedFeedDomain"), flag(p + "useReturnDomainForLocalPatSearch"), sync);
        case SpiritAdapter.ADAPTER_CDA:
            return new SpiritCdaAdapter(name, app, fac, group, notify, pixQ, pixF, src, con,
                    CdaAdapterTypes.valueOf(req(p + "cdaType")), sndInfo, sync);
        case SpiritAdapter.ADAPTER_LAB_RESULT_TRACKER_XD_LAB:
            // LabAdapterHandler takes its adapter as a SpiritCdaAdapter: a LAB CDA adapter that is of type 9
            return new SpiritCdaAdapter(name, app, fac, group, notify, pixQ, pixF, src, con, CdaAdapterTypes.LAB, sndInfo, sync) {
                public int getAdapterType() {
                    return ADAPTER_LAB_RESULT_TRACKER_XD_LAB;
                }

                public String getAdapterTypeStr() {
                    return "ADAPTER_LAB_RESULT_TRACKER_XD_LAB";
                }
            };
        default:
            SpiritAdapter a = new SpiritAdapter(name, app, fac, group, notify, pixQ, pixF, xdsF, src, con, t,
                    get(p + "additionalDomain"), list(p + "children"), flag(p + "useChildsForA28OnA40"),
                    flag(p + "addChildBeforeOrgMsg"), sndInfo, get(p + "useNameSpaceMapping") == null || flag(p + "useNameSpaceMapping"), sync);
            if (get(p + "feedXdsID") != null) {
                a.setFeedXdsID(flag(p + "feedXdsID"));
            }
            return a;
        }
    }

    private void createForwards(String name) throws Exception {
        String p = "forward." + name + ".";
        SpiritAdapter adapter = adapters.get(req(p + "adapter"));
        if (adapter == null) {
            throw new IllegalArgumentException("adapter file: " + p + "adapter names an unknown adapter");
        }
        String validation = get(p + "validation"), mapping = get(p + "mdmXdsMapping"), v2 = get(p + "hl7V2Mapping");
        String connection = get(p + "connection");
        String[] types = list(p + "msgTypes");
        for (String type : types == null ? new String[] {null} : types) {
            SpiritHl7Forward fw = new SpiritHl7Forward(name, connection, type, adapter,
                    validation == null ? null : Hl7ValidationReader.getValidationCfg(validation),
                    mapping == null ? null : MdmXdsMappingReader.getMappingCfg(mapping),
                    v2 == null ? null : HL7CodeMapper.instance().getMapper().getCodeMapNotNull(v2));
            forwardsByName.putIfAbsent(name, fw);
            if (connection != null && type != null) {
                forwardsByConnType.computeIfAbsent(connection + "|" + type, k -> new ArrayList<>()).add(fw);
            }
        }
    }

    private SpiritHl7Forward forward(String name) {
        SpiritHl7Forward fw = forwardsByName.get(name);
        if (fw == null) {
            throw new IllegalArgumentException("adapter file: unknown forward " + name);
        }
        return fw;
    }

    // ---------------------------------------------------------------- AdapterHelperListener

    public ArrayList getHl7ForwardMapFor(String connection, String msgType) {
        if (!listensOn(connection)) {
            return null;
        }
        ArrayList<SpiritHl7Forward> list = forwardsByConnType.get(connection + "|" + msgType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private boolean listensOn(String connection) {
        String[] conns = list("host.connections");
        return conns != null && List.of(conns).contains(connection);
    }

    public String getArchiveDeviceHost() {
        return StandInSettings.get("host.node", "localhost");
    }

    public void notifyForwardManag(String forwardGroup) {
        worker(forwardGroup).wake();
    }

    public Object getHl7Connection(String connCfgName) throws Exception {
        return AdapterValuesLoaderFac.getMapHl7Connections(true).get(connCfgName);
    }

    // ---------------------------------------------------------------- listener

    /** Opens the MLLP listeners of the configured connections and starts the forward workers. */
    public void start() throws Exception {
        running = true;
        for (String connection : list("host.connections")) {
            HL7NetworkConnection nc = networkConnection(connection);
            ServerSocket server = new ServerSocket(nc.getPort(), 50, InetAddress.getLoopbackAddress());
            listeners.add(server);
            Thread t = new Thread(() -> accept(server, connection), "AdapterHost-" + connection);
            t.setDaemon(true);
            t.start();
            acceptors.add(t);
            LOG.info("listening for " + connection + " on 127.0.0.1:" + nc.getPort());
        }
        for (SpiritAdapter a : adapters.values()) {
            if (a.getThreadGroup() != null) {
                worker(a.getThreadGroup());
            }
        }
    }

    public void stop() throws IOException {
        running = false;
        for (ServerSocket s : listeners) {
            s.close();
        }
        // a close only marks a port while accept blocks on it: the port is free once the thread has ended
        for (Thread t : acceptors) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (workers) {
            for (ForwardWorker w : workers.values()) {
                w.wake();
            }
        }
    }

    private static HL7NetworkConnection networkConnection(String name) {
        for (HL7Device d : new HL7DeviceManager().getDeviceList()) {
            for (HL7NetworkConnection c : d.getNetworkConnectionList()) {
                if (c.getName().equals(name)) {
                    return c;
                }
            }
        }
        throw new IllegalArgumentException("no HL7 network connection " + name + " in the device file");
    }

    private void accept(ServerSocket server, String connection) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s, connection), "AdapterHost-" + connection + "-conn").start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    LOG.error("accept failed", e);
                }
            }
        }
    }

    private void serve(Socket s, String connection) {
        try (Socket socket = s) {
            MinLLPReader reader = new MinLLPReader(socket.getInputStream(), StandardCharsets.UTF_8);
            MinLLPWriter writer = new MinLLPWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String text;
            while ((text = reader.getMessage()) != null) {
                writer.writeMessage(parser.encode(handle(parser.parse(text), connection)));
            }
        } catch (Exception e) {
            LOG.debug("connection ended: " + e);
        }
    }

    /** Hands one message to the project's handler: its reply, else an ACK (AA), or a NAK (AE) with the exception's text. */
    public Message handle(Message in, String connection) throws HL7Exception, IOException {
        Terser t = new Terser(in);
        String msgType = t.get("/MSH-9-1") + "_" + t.get("/MSH-9-2");
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("HL7 " + msgType), t.get("/MSH-10"));
        try {
            Message reply = handler.processMessage(in, connection, msgType, log, true);
            return reply != null ? reply : in.generateACK();
        } catch (Exception e) {
            LOG.warn(msgType + " from " + connection + " refused: " + e.getMessage(), e);
            return in.generateACK(AcknowledgmentCode.AE, new HL7Exception(String.valueOf(e.getMessage())));
        }
    }

    // ---------------------------------------------------------------- forward queue

    private ForwardWorker worker(String group) {
        synchronized (workers) {
            ForwardWorker w = workers.get(group);
            if (w == null) {
                w = new ForwardWorker(group);
                workers.put(group, w);
                w.start();
            }
            return w;
        }
    }

    /** The orders of one group that are still to run, oldest first. */
    static List<ForwardDto> orders(String group) throws Exception {
        DtoConnect c = new DtoConnect();
        c.create();
        try {
            Filter f = new Filter();
            f.createFetchResultAndRelation(new ForwardDtoHandle())
                    .createANDFilterGroup(new FilterValue(ForwardDto.FORWARD_GROUP, "=", group, true));
            List<ForwardDto> list = new ArrayList<>();
            for (Object o : new DtoSqlFetcher(c, f).all()) {
                ForwardDto dto = (ForwardDto) o;
                if (!STATUS_GIVEN_UP.equals(dto.getDtoValue(ForwardDto.ORDER_STATUS))) {
                    list.add(dto);
                }
            }
            list.sort(Comparator.comparingLong(d -> (Long) d.getDtoValue(ForwardDto.CREATION_DATE_TIME)));
            return list;
        } finally {
            c.remove();
        }
    }

    private static void store(ForwardDto dto, boolean delete) throws Exception {
        DtoConnect c = new DtoConnect();
        c.create();
        try {
            Vector<Object> handles = new Vector<>();
            handles.add(new ForwardDtoHandle());
            if (delete) {
                c.deleteWithPk(dto, handles);
            } else {
                c.updateWithPk(dto, handles);
            }
        } finally {
            c.remove();
        }
    }

    /** Runs the orders of one forward group, oldest first, when woken and at every poll. */
    private class ForwardWorker extends Thread {
        private final String group;
        private boolean woken;

        ForwardWorker(String group) {
            super("ForwardWorker-" + group);
            this.group = group;
            setDaemon(true);
        }

        synchronized void wake() {
            woken = true;
            notifyAll();
        }

        public void run() {
            while (running) {
                try {
                    for (ForwardDto dto : orders(group)) {
                        if (!runOrder(dto)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    LOG.error("forward group " + group + ": " + e.getMessage(), e);
                }
                synchronized (this) {
                    if (!woken && running) {
                        try {
                            wait(pollMillis);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    woken = false;
                }
            }
        }

        /** Runs one order; false when the group must wait (a blocking error). */
        private boolean runOrder(ForwardDto dto) throws Exception {
            String destination = (String) dto.getDtoValue(ForwardDto.DESTINATION);
            ArchiveLogMessage log = new ArchiveLogMessage(new Action("forward " + destination), dto.getPk());
            FQTimeLine timeLine = new FQTimeLine(dto, log);
            try {
                new SpiritHl7AdapterFwNew(forward(destination), log, timeLine, dto);
                store(dto, true);
                LOG.info("order " + dto.getPk() + " to " + destination + " done");
                return true;
            } catch (Exception e) {
                timeLine.writeTimeLineInfo();
                int retry = (Integer) dto.getDtoValue(ForwardDto.RETRY);
                String type = e instanceof FwExceptionNonBlocking ? ((FwExceptionNonBlocking) e).getErrorType() : null;
                if (type == null) {
                    type = FwExceptionNonBlocking.ERROR_BLOCKING;
                }
                if (retry != Integer.MAX_VALUE) {
                    dto.setRetry(++retry);
                }
                boolean maxReached = retry == Integer.MAX_VALUE || (type.contains("MAX_RETRY") && retry >= maxRetry);
                LOG.warn("order " + dto.getPk() + " to " + destination + " failed (" + type + ", retry " + retry + "): "
                        + e.getMessage(), e);
                if (type.endsWith(FwExceptionNonBlocking.ERROR_MARKER_REMOVE_FROM_DB)
                        && (maxReached || !type.contains("MAX_RETRY"))) {
                    store(dto, true);
                    return true;
                }
                if (maxReached || type.equals(FwExceptionNonBlocking.ERROR_IGNORE)) {
                    dto.setOrderStatus(STATUS_GIVEN_UP);
                    store(dto, false);
                    return true;
                }
                store(dto, false);
                return type.startsWith(FwExceptionNonBlocking.ERROR_IGNORE);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File file = args.length > 0 ? new File(args[0]) : StandInSettings.configFile("adapters.properties");
        AdapterHost host = new AdapterHost(file);
        host.start();
        System.out.println("adapter host started with " + file.getAbsolutePath());
        Thread.currentThread().join();
    }
}
