/*
 * Stand-in for the outside PIX manager and PDQ supplier peer, run on this machine's loopback.
 * It listens for MLLP on the loopback address (setting pix.port, and pdq.port when different; each port
 * serves every transaction) and keeps the patients it is fed (ADT A01, A04, A05, A08, A28, A31; A40
 * merges) in the data store's PIX tables (PIX_PATIENT, PIX, IDENTITY_DOMAIN through com.tmed.dto), the
 * tables the adapter reads itself. One PIX_PATIENT row is one linked patient: all PID-3 ids of a feed
 * belong to it, and a later feed carrying any known id joins and extends it (patients it links are joined
 * into one). Each patient also has a link-group id of type PNT in the domain of the setting
 * pix.linkgroup.authority. It answers PIX queries (QBP^Q23 with RSP^K23) and PDQ queries (QBP^Q22 with
 * RSP^K22) in HL7 v2.5, ACKs feeds and NAKs (AE) what it cannot take.
 * Start: PixPdqServer (ports from the settings); in-process: start(pixPort, pdqPort) and stop().
 */
package standin.peers;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.ErrorCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.Location;
import ca.uhn.hl7v2.llp.MinLLPReader;
import ca.uhn.hl7v2.llp.MinLLPWriter;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.model.v25.message.ACK;
import ca.uhn.hl7v2.model.v25.message.RSP_K21;
import ca.uhn.hl7v2.model.v25.message.RSP_K23;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.util.idgenerator.InMemoryIDGenerator;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.lanbelor.system.StandInSettings;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.tmed.dto.base.DtoHandle;
import com.tmed.dto.base.DtoTable;
import com.tmed.dto.base.Utilities;
import com.tmed.dto.base.connect.DtoConnect;
import com.tmed.dto.base.connect.DtoSqlFetcher;
import com.tmed.dto.creator.DtoCreatorFacPIX;
import com.tmed.dto.filter.Filter;
import com.tmed.dto.filter.FilterElement;
import com.tmed.dto.filter.FilterGroup;
import com.tmed.dto.filter.FilterValue;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.IdentityDomainDtoHandle;
import com.tmed.dto.pix.PixDto;
import com.tmed.dto.pix.PixDtoHandle;
import com.tmed.dto.pix.PixPatientDto;
import com.tmed.dto.pix.PixPatientDtoHandle;
import com.tmed.hl7.mapping.HL72DTO;

public final class PixPdqServer {

    private static final Logger LOG = Logger.getLogger(PixPdqServer.class);
    private static final String PNT = "PNT";
    private static final Set<String> FEEDS = Set.of("A01", "A04", "A05", "A08", "A28", "A31", "A40");
    /** PID fields (field.component.subcomponent) and the PIX_PATIENT columns keeping them; PDQ matches on these. */
    private static final String[][] FIELDS = {
        {"5.1.1", "FAMILY_NAME"}, {"5.2.1", "GIVEN_NAME"}, {"5.3.1", "SECOND_NAME"}, {"5.4.1", "NAME_SUFFIX"},
        {"5.5.1", "NAME_PREFIX"}, {"5.6.1", "DEGREE"}, {"6.1.1", "MOTHERS_MAIDEN_NAME"}, {"7.1.1", "BIRTH_DATE"},
        {"8.1.1", "SEX"}, {"11.1.1", "STREET"}, {"11.2.1", "OTHER_DESIGNATION"}, {"11.3.1", "CITY"},
        {"11.4.1", "STATE"}, {"11.5.1", "ZIP"}, {"11.6.1", "COUNTRY"}, {"11.7.1", "ADDRESS_TYPE"},
        {"11.9.1", "COUNTY"}, {"13.1.1", "PHONE_HOME"}, {"14.1.1", "PHONE_BUSINESS"}, {"18.1.1", "ACCOUNT_NUMBER"},
        {"19.1.1", "SSN"}, {"24.1.1", "MULTIPLE_BIRTH"}, {"33.1.1", "LAST_UPDATE_TIME"}};
    private static final PipeParser PARSER;
    /** Listening and open connection sockets, closed by stop(). */
    private static final List<Closeable> OPEN = new ArrayList<>();
    /** Serialises all work on the data store. */
    private static final Object STORE = new Object();
    /** Held open while running, so the embedded database is not closed and reopened for every message. */
    private static DtoConnect keepOpen;

    static {
        HapiContext hapi = new DefaultHapiContext(ValidationContextFactory.noValidation());
        hapi.getParserConfiguration().setIdGenerator(new InMemoryIDGenerator());
        PARSER = hapi.getPipeParser();
    }

    private PixPdqServer() {
    }

    private interface Work {
        void run(DtoConnect c) throws Exception;
    }

    /** Listens on pixPort, and on pdqPort too when it is another port above 0 (a running server is stopped first). */
    public static synchronized void start(int pixPort, int pdqPort) throws Exception {
        stop();
        keepOpen = new DtoConnect();
        keepOpen.create(); // creates the schema, shows a bad data store at once
        listen(pixPort);
        if (pdqPort > 0 && pdqPort != pixPort) {
            listen(pdqPort);
        }
    }

    /** Closes the listeners and open connections. */
    public static synchronized void stop() {
        for (Closeable c : OPEN) {
            try {
                c.close();
            } catch (IOException e) {
                LOG.debug("close: " + e);
            }
        }
        OPEN.clear();
        if (keepOpen != null) {
            keepOpen.remove();
            keepOpen = null;
        }
    }

    private static void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        OPEN.add(server);
        Thread t = new Thread(() -> accept(server), "PixPdqServer-" + port);
        t.setDaemon(true);
        t.start();
        LOG.info("PIX/PDQ listening on " + server.getLocalSocketAddress());
    }

    private static void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (PixPdqServer.class) {
                    OPEN.add(s);
                }
                Thread t = new Thread(() -> serve(s), "PixPdqServer-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    LOG.error("accept failed on " + server.getLocalSocketAddress(), e);
                }
            }
        }
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            MinLLPReader reader = new MinLLPReader(socket.getInputStream(), TmedLowerLayerProtocol.charset());
            MinLLPWriter writer = new MinLLPWriter(socket.getOutputStream(), TmedLowerLayerProtocol.charset());
            String text;
            while ((text = reader.getMessage()) != null) {
                writer.writeMessage(answer(text, socket.getLocalPort()));
            }
        } catch (Exception e) {
            LOG.debug("connection ended: " + e);
        } finally {
            synchronized (PixPdqServer.class) {
                OPEN.remove(s);
            }
        }
    }

    /** The reply to one message (ER7). */
    static String answer(String text, int port) {
        LOG.debug("received on port " + port + ":\n" + text.replace('\r', '\n'));
        Message out;
        try {
            Message in;
            try {
                in = PARSER.parse(text);
            } catch (Exception e) {
                LOG.info("received on port " + port + " a message that cannot be read: " + e);
                out = reject(text, new HL7Exception("cannot read the message: " + e.getMessage(), ErrorCode.SEGMENT_SEQUENCE_ERROR));
                return PARSER.encode(out);
            }
            Terser t = new Terser(in);
            LOG.info("received on port " + port + ": " + t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2") + " v"
                    + t.get("/MSH-12") + " id " + t.get("/MSH-10") + " from " + t.get("/MSH-3") + "/" + t.get("/MSH-4"));
            out = handle(in);
            String reply = PARSER.encode(out);
            Terser o = new Terser(out);
            boolean rsp = "RSP".equals(o.get("/MSH-9-1"));
            LOG.info("answered " + o.get("/MSH-9-1") + "^" + o.get("/MSH-9-2") + " MSA-1 " + o.get("/MSA-1")
                    + (rsp ? " QAK-2 " + o.get("/QAK-2") + ", " + out.getAll("QUERY_RESPONSE").length + " patient(s)" : "")
                    + (o.get("/MSA-3") == null ? "" : ": " + o.get("/MSA-3")));
            LOG.debug("answer:\n" + reply.replace('\r', '\n'));
            return reply;
        } catch (Exception e) {
            LOG.error("cannot answer", e);
            return "MSH|^~\\&|PIX_PDQ||||||ACK|" + System.nanoTime() + "|P|2.5\rMSA|AE||" + e.getMessage();
        }
    }

    /** Runs a query (answered by RSP) or a feed (answered by ACK); a failure gives the answer AE with an ERR. */
    private static Message handle(Message in) throws Exception {
        Terser t = new Terser(in);
        String type = t.get("/MSH-9-1");
        String event = t.get("/MSH-9-2");
        AbstractMessage rsp = null;
        try {
            if ("QBP".equals(type) && ("Q23".equals(event) || "Q22".equals(event))) {
                boolean pix = "Q23".equals(event);
                AbstractMessage r = response(in, pix ? new RSP_K23() : new RSP_K21(), pix ? "K23" : "K22");
                rsp = r;
                inStore(c -> {
                    if (pix) {
                        pixQuery(c, in, r);
                    } else {
                        pdqQuery(c, in, r);
                    }
                });
                return r;
            }
            if (!"ADT".equals(type) || !FEEDS.contains(event)) {
                throw new HL7Exception("unsupported message type " + type + "^" + event, ErrorCode.UNSUPPORTED_MESSAGE_TYPE);
            }
            inStore(c -> feed(c, in, "A40".equals(event)));
            return in.generateACK();
        } catch (Exception e) {
            HL7Exception he = e instanceof HL7Exception ? (HL7Exception) e
                    : new HL7Exception(e.toString(), ErrorCode.APPLICATION_INTERNAL_ERROR, e);
            Message nak = rsp == null ? in.generateACK(AcknowledgmentCode.AE, he) : he.populateResponse(rsp, AcknowledgmentCode.AE, 0);
            Terser n = new Terser(nak);
            n.set("/MSA-3", he.getMessage());
            if (rsp != null) {
                n.set("/QAK-2", "AE");
            }
            return nak;
        }
    }

    private static void inStore(Work work) throws Exception {
        synchronized (STORE) {
            DtoConnect c = new DtoConnect();
            c.create();
            try {
                work.run(c);
            } finally {
                c.remove();
            }
        }
    }

    /* ---------------- feeds ---------------- */

    private static void feed(DtoConnect c, Message in, boolean merge) throws Exception {
        Segment msh = (Segment) in.get("MSH");
        List<Segment> segs = new ArrayList<>();
        segments(in, segs);
        PixPatientDto keep = null;
        for (Segment s : segs) {
            if ("PID".equals(s.getName()) && (keep == null || merge)) {
                keep = store(c, msh, s);
            } else if ("MRG".equals(s.getName()) && merge && keep != null) {
                merge(c, keep, ids(s, 1, msh));
            }
        }
        if (keep == null) {
            throw new HL7Exception("no PID segment", ErrorCode.SEGMENT_SEQUENCE_ERROR);
        }
    }

    /** The non-empty PID and MRG segments of g, in message order. */
    private static void segments(Group g, List<Segment> out) throws HL7Exception {
        for (String name : g.getNames()) {
            for (Structure s : g.getAll(name)) {
                if (s instanceof Group) {
                    segments((Group) s, out);
                } else if (("PID".equals(s.getName()) || "MRG".equals(s.getName())) && !s.isEmpty()) {
                    out.add((Segment) s);
                }
            }
        }
    }

    /** Stores the patient of pid: new, or joined to (and joining) the stored patients holding its ids. */
    private static PixPatientDto store(DtoConnect c, Segment msh, Segment pid) throws Exception {
        PixPatientDto fed = HL72DTO.mapPID2PixPatient(msh, pid);
        List<PixDto> ids = distinct(fed.getPix());
        if (ids.isEmpty()) {
            throw error("PID-3 holds no patient id", ErrorCode.REQUIRED_FIELD_MISSING, "PID", 3, 0, 1);
        }
        fed.setPix(new ArrayList<>(ids));
        for (String[] f : FIELDS) {
            int i = PixPatientDto.TABLE.indexOf(f[1]);
            if (fed.getDtoValue(i) == null && PixPatientDto.TABLE.getKind(i) == DtoTable.TEXT) {
                fed.setDtoValue(i, get(pid, f[0]));
            }
        }
        List<PixPatientDto> known = holders(c, ids);
        if (known.isEmpty()) {
            fed.addPix(linkGroupId());
            c.insert(fed, handles());
            LOG.info("new patient " + fed.getPk() + " " + fed.getFamilyName() + " with " + ids.size() + " id(s)");
            return fed;
        }
        PixPatientDto keep = known.get(0);
        for (int i = 2; i < fed.getTable().getColumnCount(); i++) {
            if (fed.getDtoValue(i) != null) {
                keep.setDtoValue(i, fed.getDtoValue(i));
            }
        }
        keep.setLastUpdtateTime(fed.getLastUpdtateTime() != null ? fed.getLastUpdtateTime() : new Date());
        c.updateWithPk(keep, handles());
        for (PixPatientDto other : known.subList(1, known.size())) {
            join(c, keep, other);
        }
        link(c, keep, ids);
        LOG.info("updated patient " + keep.getPk() + " " + keep.getFamilyName());
        return keep;
    }

    /** A40: the ids of MRG-1 and the patients holding them are joined into the surviving patient keep. */
    private static void merge(DtoConnect c, PixPatientDto keep, List<PixDto> prior) throws Exception {
        if (prior.isEmpty()) {
            throw error("MRG-1 holds no patient id", ErrorCode.REQUIRED_FIELD_MISSING, "MRG", 1, 0, 1);
        }
        for (PixPatientDto other : holders(c, prior)) {
            if (!other.getPk().equals(keep.getPk())) {
                join(c, keep, other);
            }
        }
        link(c, keep, prior);
    }

    /** Moves the ids of other (but its link-group id) to keep and deletes other. */
    private static void join(DtoConnect c, PixPatientDto keep, PixPatientDto other) throws SQLException {
        for (PixDto id : other.getPix()) {
            if (!PNT.equals(id.getPatientIDType()) && find(keep, id) == null) {
                id.setDtoValue(PixDto.PATIENT_OBID, keep.getPk());
                c.updateWithPk(id, handles());
                keep.addPix(id);
            }
        }
        c.deleteWithPk(other, handles());
        LOG.info("joined patient " + other.getPk() + " into " + keep.getPk());
    }

    /** Adds to keep those of ids it does not hold yet. */
    private static void link(DtoConnect c, PixPatientDto keep, List<PixDto> ids) throws SQLException {
        for (PixDto id : ids) {
            if (find(keep, id) == null) {
                id.setDtoValue(PixDto.PATIENT_OBID, keep.getPk());
                c.insert(id, handles());
                keep.addPix(id);
            }
        }
    }

    private static PixDto linkGroupId() {
        String[] hd = (StandInSettings.get("pix.linkgroup.authority", "PIX_PDQ") + "&&").split("&", -1);
        IdentityDomainDto dom = new IdentityDomainDto();
        dom.setAuthNamespaceID(emptyToNull(hd[0]));
        dom.setAuthUniversalID(emptyToNull(hd[1]));
        dom.setAuthUniversalIDType(emptyToNull(hd[2]));
        PixDto id = new PixDto();
        id.setPatientID(Utilities.generateGUID(PixPdqServer.class));
        id.setPatientIDType(PNT);
        id.setIdentityDom(dom);
        return id;
    }

    private static Vector<DtoHandle> handles() {
        return new Vector<>(Arrays.asList(new DtoCreatorFacPIX().createHandles()));
    }

    /* ---------------- store look-ups ---------------- */

    /** The stored patients holding one of ids (same id in the same domain), each once, with all their ids. */
    private static List<PixPatientDto> holders(DtoConnect c, List<PixDto> ids) throws SQLException {
        Map<String, PixPatientDto> found = new LinkedHashMap<>();
        for (PixDto id : ids) {
            Filter inner = new Filter();
            PixDtoHandle h = new PixDtoHandle();
            h.addWithoutPKToTmpReturnFields(PixDto.PATIENT_OBID);
            inner.createFetchResultAndRelation(h).createANDFilterGroup(new FilterValue(PixDto.PATIENT_ID, "=", id.getPatientID(), true));
            for (Object o : fetch(c, List.of(new FilterValue(0, "IN", "(" + inner.createSQLString() + ")")))) {
                PixPatientDto p = (PixPatientDto) o;
                if (find(p, id) != null) {
                    found.putIfAbsent(p.getPk(), p);
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    /** The patients (with their ids and domains) matching all conditions (on PIX_PATIENT fields). */
    private static List<?> fetch(DtoConnect c, List<FilterValue> conditions) throws SQLException {
        Filter f = new Filter();
        and(f.createFetchResultAndRelation(new PixPatientDtoHandle()), conditions);
        f.createFetchResultAndRelation(new PixDtoHandle());
        f.createFetchResultAndRelation(new IdentityDomainDtoHandle());
        return new DtoSqlFetcher(c, f).all();
    }

    private static void and(FilterElement e, List<FilterValue> conditions) {
        FilterGroup g = null;
        for (FilterValue v : conditions) {
            if (g == null) {
                g = e.createANDFilterGroup(v);
            } else {
                g.setANDValue(v);
            }
        }
    }

    private static List<?> knownDomains(DtoConnect c) throws SQLException {
        Filter f = new Filter();
        f.createFetchResultAndRelation(new IdentityDomainDtoHandle());
        return new DtoSqlFetcher(c, f).all();
    }

    /* ---------------- queries ---------------- */

    /** An RSP to the query in: MSH with sender and receiver swapped, MSA, QAK and the query's QPD. */
    private static AbstractMessage response(Message in, AbstractMessage rsp, String event) throws Exception {
        rsp.setParser(PARSER);
        rsp.initQuickstart("RSP", event, "P");
        Terser i = new Terser(in);
        Terser o = new Terser(rsp);
        int[][] swap = { {3, 5}, {4, 6}, {5, 3}, {6, 4}};
        for (int[] s : swap) {
            for (int comp = 1; comp <= 3; comp++) {
                o.set("/MSH-" + s[0] + "-" + comp, i.get("/MSH-" + s[1] + "-" + comp));
            }
        }
        o.set("/MSA-1", "AA");
        o.set("/MSA-2", i.get("/MSH-10"));
        Segment qpd = (Segment) in.get("QPD");
        ((Segment) rsp.get("QPD")).parse(qpd.encode());
        o.set("/QAK-1", i.get("/QPD-2"));
        for (int comp = 1; comp <= 3; comp++) {
            o.set("/QAK-3-" + comp, i.get("/QPD-1-" + comp));
        }
        return rsp;
    }

    /** PIX query: the ids linked to QPD-3 (but QPD-3 itself), in the domains of QPD-4 (all when empty); AE for an unknown id. */
    private static void pixQuery(DtoConnect c, Message in, Message rsp) throws Exception {
        Segment qpd = (Segment) in.get("QPD");
        List<?> known = knownDomains(c);
        PixDto asked = cx(qpd, 3, 0, null);
        if (isEmpty(asked.getPatientID())) {
            throw error("QPD-3 holds no patient id", ErrorCode.REQUIRED_FIELD_MISSING, "QPD", 3, 0, 1);
        }
        check(known, asked.getIdentityDom(), 3, 0);
        List<IdentityDomainDto> wanted = domains(known, qpd, 4);
        List<PixDto> ids = new ArrayList<>();
        List<PixPatientDto> holders = holders(c, List.of(asked));
        if (holders.isEmpty()) {
            throw error("unknown patient id " + asked.getPatientID(), ErrorCode.UNKNOWN_KEY_IDENTIFIER, "QPD", 3, 0, 1);
        }
        for (PixPatientDto p : holders) {
            for (PixDto id : p.getPix()) {
                if (!same(id, asked) && returned(id, wanted)) {
                    ids.add(id);
                }
            }
        }
        ids = distinct(ids);
        new Terser(rsp).set("/QAK-2", ids.isEmpty() ? "NF" : "OK");
        if (!ids.isEmpty()) {
            putIds((Segment) ((Group) rsp.get("QUERY_RESPONSE")).get("PID"), ids);
        }
    }

    /** PDQ query: one PID per stored patient matching all parameters of QPD-3; PID-3 limited to QPD-8. */
    private static void pdqQuery(DtoConnect c, Message in, Message rsp) throws Exception {
        Segment qpd = (Segment) in.get("QPD");
        List<IdentityDomainDto> wanted = domains(knownDomains(c), qpd, 8);
        List<FilterValue> conditions = new ArrayList<>();
        Map<String, String> times = new LinkedHashMap<>();
        Map<String, String> id = new LinkedHashMap<>();
        List<Map<String, String>> idGroups = new ArrayList<>();
        for (int r = 0; r < qpd.getField(3).length; r++) {
            String path = Terser.get(qpd, 3, r, 1, 1);
            if (isEmpty(path)) {
                continue;
            }
            if (!path.matches("@PID\\.\\d+(\\.\\d+){0,2}")) {
                throw error("unsupported query field " + path, ErrorCode.UNKNOWN_KEY_IDENTIFIER, "QPD", 3, r, 1);
            }
            // @PID.f.c.s^value, or @PID.f[.c]^value whose subcomponents are the subcomponents s = 1, 2, 3
            String[] p = (path.substring(5) + ".1").split("\\.");
            boolean full = p.length > 3;
            for (int sub = 1; sub <= (full ? 1 : 3); sub++) {
                String value = Terser.get(qpd, 3, r, 2, sub);
                String key = p[0] + "." + (p.length > 2 ? p[1] : "1") + "." + (full ? p[2] : String.valueOf(sub));
                if (isEmpty(value)) {
                    continue;
                }
                if (key.startsWith("3.")) {
                    if (id.containsKey(key) || "3.1.1".equals(key) && !id.isEmpty()) {
                        idGroups.add(id);
                        id = new LinkedHashMap<>();
                    }
                    id.put(key, value);
                    continue;
                }
                String column = null;
                for (String[] f : FIELDS) {
                    column = f[0].equals(key) ? f[1] : column;
                }
                if (column == null) {
                    throw error("unsupported query field " + path, ErrorCode.UNKNOWN_KEY_IDENTIFIER, "QPD", 3, r, 1);
                }
                int i = PixPatientDto.TABLE.indexOf(column);
                if (PixPatientDto.TABLE.getKind(i) == DtoTable.TIME) {
                    times.put(column, value);
                } else {
                    conditions.add(new FilterValue(i, "=", value));
                }
            }
        }
        if (!id.isEmpty()) {
            idGroups.add(id);
        }
        for (Map<String, String> g : idGroups) {
            conditions.add(new FilterValue(0, "IN", "(" + idSelect(g) + ")"));
        }
        if (conditions.isEmpty() && times.isEmpty()) {
            throw error("QPD-3 holds no query parameter", ErrorCode.REQUIRED_FIELD_MISSING, "QPD", 3, 0, 1);
        }
        // RCP is never read and no DSC continuation pointer is written, so every matching patient
        // comes back in this one RSP; a PDQ supplier under IHE ITI-21 also honours a quantity
        // limit in RCP-2 and hands out the remaining matches on continuation queries.
        int n = 0;
        for (Object o : fetch(c, conditions)) {
            PixPatientDto p = (PixPatientDto) o;
            boolean match = true;
            for (Map.Entry<String, String> t : times.entrySet()) {
                Date d = (Date) p.getDtoValue(PixPatientDto.TABLE.indexOf(t.getKey()));
                match &= d != null && new SimpleDateFormat("yyyyMMddHHmmss").format(d).startsWith(t.getValue());
            }
            List<PixDto> ids = new ArrayList<>();
            for (PixDto x : p.getPix()) {
                if (returned(x, wanted)) {
                    ids.add(x);
                }
            }
            if (match && !ids.isEmpty()) {
                Segment pid = (Segment) ((Group) rsp.get("QUERY_RESPONSE", n++)).get("PID");
                putIds(pid, distinct(ids));
                for (String[] f : FIELDS) {
                    Object v = p.getDtoValue(PixPatientDto.TABLE.indexOf(f[1]));
                    if (v instanceof Date) {
                        v = new SimpleDateFormat("BIRTH_DATE".equals(f[1]) ? "yyyyMMdd" : "yyyyMMddHHmmss").format(v);
                    }
                    if (v != null) {
                        String[] k = f[0].split("\\.");
                        Terser.set(pid, Integer.parseInt(k[0]), 0, Integer.parseInt(k[1]), Integer.parseInt(k[2]), v.toString());
                    }
                }
                Terser.set(pid, 1, 0, 1, 1, String.valueOf(n));
            }
        }
        new Terser(rsp).set("/QAK-2", n == 0 ? "NF" : "OK");
    }

    /** Sub-select of the PATIENT_OBID of PIX rows matching one id's parameters (@PID.3.1, 3.4.x, 3.5). */
    private static String idSelect(Map<String, String> id) {
        Filter f = new Filter();
        PixDtoHandle h = new PixDtoHandle();
        h.addWithoutPKToTmpReturnFields(PixDto.PATIENT_OBID);
        FilterElement e = f.createFetchResultAndRelation(h);
        f.createOnlyRelationWithoutFetchResult(new IdentityDomainDtoHandle());
        List<FilterValue> conditions = new ArrayList<>();
        for (Map.Entry<String, String> p : id.entrySet()) {
            String k = p.getKey();
            conditions.add(k.startsWith("3.4.")
                    ? new FilterValue(Integer.parseInt(k.substring(4)), "=", p.getValue(), false, new IdentityDomainDtoHandle())
                    : new FilterValue(k.startsWith("3.5.") ? PixDto.PATIENT_ID_TYPE : PixDto.PATIENT_ID, "=", p.getValue()));
        }
        and(e, conditions);
        return f.createSQLString();
    }

    /** The assigning authorities of a field's repetitions (QPD-4, QPD-8), each known; null when there is none. */
    private static List<IdentityDomainDto> domains(List<?> known, Segment qpd, int field) throws HL7Exception {
        List<IdentityDomainDto> l = new ArrayList<>();
        for (int r = 0; r < qpd.getField(field).length; r++) {
            IdentityDomainDto d = cx(qpd, field, r, null).getIdentityDom();
            if (!isEmpty(d.getAuthNamespaceID()) || !isEmpty(d.getAuthUniversalID())) {
                check(known, d, field, r);
                l.add(d);
            }
        }
        return l.isEmpty() ? null : l;
    }

    /** Known: a domain it holds ids of, or one of the affinity domain's domains (code map IDDomainInfo, keyed by universal id). */
    private static void check(List<?> known, IdentityDomainDto d, int field, int rep) throws HL7Exception {
        if (!isEmpty(d.getAuthUniversalID()) && GlobalCodeMapper.getCodeMapper().getCodeMapNotNull("IDDomainInfo").getCodeItem(d.getAuthUniversalID()) != null) {
            return;
        }
        for (Object k : known) {
            if (sameDomain((IdentityDomainDto) k, d)) {
                return;
            }
        }
        String hd = (isEmpty(d.getAuthNamespaceID()) ? "" : d.getAuthNamespaceID()) + " "
                + (isEmpty(d.getAuthUniversalID()) ? "" : d.getAuthUniversalID());
        throw error("unknown assigning authority " + hd.trim(), ErrorCode.UNKNOWN_KEY_IDENTIFIER, "QPD", field, rep, 4);
    }

    /** Whether an id goes into an answer: in one of the wanted domains, or (none wanted) any but a link-group id. */
    private static boolean returned(PixDto id, List<IdentityDomainDto> wanted) {
        if (wanted == null) {
            return !PNT.equals(id.getPatientIDType());
        }
        for (IdentityDomainDto d : wanted) {
            if (sameDomain(d, id.getIdentityDom())) {
                return true;
            }
        }
        return false;
    }

    private static void putIds(Segment pid, List<PixDto> ids) throws HL7Exception {
        for (int r = 0; r < ids.size(); r++) {
            PixDto id = ids.get(r);
            IdentityDomainDto d = id.getIdentityDom();
            Terser.set(pid, 3, r, 1, 1, id.getPatientID());
            Terser.set(pid, 3, r, 4, 1, d == null ? null : d.getAuthNamespaceID());
            Terser.set(pid, 3, r, 4, 2, d == null ? null : d.getAuthUniversalID());
            Terser.set(pid, 3, r, 4, 3, d == null ? null : d.getAuthUniversalIDType());
            Terser.set(pid, 3, r, 5, 1, id.getPatientIDType());
        }
    }

    /* ---------------- helpers ---------------- */

    /** A CX repetition as PixDto; without an assigning authority the domain is MSH-4 (when msh is given). */
    private static PixDto cx(Segment seg, int field, int rep, Segment msh) throws HL7Exception {
        PixDto id = new PixDto();
        id.setPatientID(Terser.get(seg, field, rep, 1, 1));
        id.setPatientIDType(Terser.get(seg, field, rep, 5, 1));
        String ns = Terser.get(seg, field, rep, 4, 1);
        String uid = Terser.get(seg, field, rep, 4, 2);
        String type = Terser.get(seg, field, rep, 4, 3);
        if (ns == null && uid == null && msh != null) {
            ns = Terser.get(msh, 4, 0, 1, 1);
            uid = Terser.get(msh, 4, 0, 2, 1);
            type = Terser.get(msh, 4, 0, 3, 1);
        }
        IdentityDomainDto d = new IdentityDomainDto();
        d.setAuthNamespaceID(ns);
        d.setAuthUniversalID(uid);
        d.setAuthUniversalIDType(type);
        id.setIdentityDom(d);
        return id;
    }

    /** The non-empty ids of a CX field (MRG-1). */
    private static List<PixDto> ids(Segment seg, int field, Segment msh) throws HL7Exception {
        List<PixDto> l = new ArrayList<>();
        for (int r = 0; r < seg.getField(field).length; r++) {
            l.add(cx(seg, field, r, msh));
        }
        return distinct(l);
    }

    /** The non-empty ids, each once. */
    private static List<PixDto> distinct(List<PixDto> ids) {
        List<PixDto> l = new ArrayList<>();
        for (PixDto id : ids) {
            boolean dup = isEmpty(id.getPatientID());
            for (PixDto x : l) {
                dup |= same(x, id);
            }
            if (!dup) {
                l.add(id);
            }
        }
        return l;
    }

    /** The id of p that is id (same value, same domain), or null. */
    private static PixDto find(PixPatientDto p, PixDto id) {
        for (PixDto x : p.getPix()) {
            if (same(x, id)) {
                return x;
            }
        }
        return null;
    }

    private static boolean same(PixDto a, PixDto b) {
        return a.getPatientID() != null && a.getPatientID().equals(b.getPatientID())
                && sameDomain(a.getIdentityDom(), b.getIdentityDom());
    }

    /** Same assigning authority: equal universal ids when both have one, else equal namespace ids. */
    private static boolean sameDomain(IdentityDomainDto a, IdentityDomainDto b) {
        if (a == null || b == null) {
            return false;
        }
        if (!isEmpty(a.getAuthUniversalID()) && !isEmpty(b.getAuthUniversalID())) {
            return a.getAuthUniversalID().equalsIgnoreCase(b.getAuthUniversalID());
        }
        return !isEmpty(a.getAuthNamespaceID()) && a.getAuthNamespaceID().equalsIgnoreCase(b.getAuthNamespaceID());
    }

    /** A PID value by "field.component.subcomponent", null when the segment has no such field. */
    private static String get(Segment pid, String path) throws HL7Exception {
        String[] k = path.split("\\.");
        int f = Integer.parseInt(k[0]);
        return f > pid.numFields() ? null : Terser.get(pid, f, 0, Integer.parseInt(k[1]), Integer.parseInt(k[2]));
    }

    private static HL7Exception error(String text, ErrorCode code, String segment, int field, int rep, int comp) {
        HL7Exception e = new HL7Exception(text, code);
        e.setLocation(new Location().withSegmentName(segment).withSegmentRepetition(1).withField(field)
                .withFieldRepetition(rep + 1).withComponent(comp));
        return e;
    }

    /** A NAK for a message that cannot be parsed (sender, receiver and control id taken from its MSH if possible). */
    private static Message reject(String text, HL7Exception e) throws Exception {
        ACK ack = new ACK();
        ack.setParser(PARSER);
        ack.initQuickstart("ACK", null, "P");
        Terser o = new Terser(ack);
        try {
            Segment msh = PARSER.getCriticalResponseData(text);
            int[][] swap = { {3, 5}, {4, 6}, {5, 3}, {6, 4}};
            for (int[] s : swap) {
                o.set("/MSH-" + s[0], Terser.get(msh, s[1], 0, 1, 1));
            }
            o.set("/MSA-2", Terser.get(msh, 10, 0, 1, 1));
        } catch (Exception x) {
            LOG.debug("no usable MSH: " + x);
        }
        e.populateResponse(ack, AcknowledgmentCode.AE, 0);
        o.set("/MSA-3", e.getMessage());
        return ack;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static void main(String[] args) throws Exception {
        int pixPort = StandInSettings.getInt("pix.port", 3600);
        int pdqPort = StandInSettings.getInt("pdq.port", pixPort);
        start(pixPort, pdqPort);
        System.out.println("PIX/PDQ stand-in listening on loopback ports " + pixPort
                + (pdqPort != pixPort ? " and " + pdqPort : ""));
        Thread.currentThread().join();
    }
}
