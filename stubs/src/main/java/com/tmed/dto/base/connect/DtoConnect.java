/*
 * Stand-in for the maker's absent framework class com.tmed.dto.base.connect.DtoConnect: a connection
 * to the embedded H2 data store, and the writes of DTO rows (insert, update, delete by primary key).
 * The JDBC URL is the setting dto.jdbc.url (default: the file database data/adapterdb next to the
 * config folder, AUTO_SERVER so other processes can share it), user dto.jdbc.user, password
 * dto.jdbc.password. The schema (tmed-dto-schema.sql on the class path) is run once per URL.
 */
package com.tmed.dto.base.connect;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import com.lanbelor.system.StandInSettings;
import com.tmed.dto.base.DtoBase;
import com.tmed.dto.base.DtoHandle;
import com.tmed.dto.base.DtoOutputListner;
import com.tmed.dto.base.DtoTable;
import com.tmed.dto.base.Utilities;

public class DtoConnect {

    private static final Set<String> SCHEMA_DONE = new HashSet<>();

    private Connection connection;

    private static String getJdbcUrl() {
        File db = new File(StandInSettings.configDir().getParentFile(), "data" + File.separator + "adapterdb");
        return StandInSettings.get("dto.jdbc.url", "jdbc:h2:" + db.getAbsolutePath() + ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1");
    }

    /** Opens the connection (read-committed). */
    public void create() {
        create(Connection.TRANSACTION_READ_COMMITTED);
    }

    /** Opens the connection with the given java.sql.Connection isolation level. */
    public void create(int isolationLevel) {
        String url = getJdbcUrl();
        try {
            connection = DriverManager.getConnection(url, StandInSettings.get("dto.jdbc.user", "sa"),
                    StandInSettings.get("dto.jdbc.password", ""));
            connection.setTransactionIsolation(isolationLevel);
            synchronized (SCHEMA_DONE) {
                if (!SCHEMA_DONE.contains(url)) {
                    try (Statement st = connection.createStatement()) {
                        st.execute("RUNSCRIPT FROM 'classpath:/tmed-dto-schema.sql'");
                    }
                    SCHEMA_DONE.add(url);
                }
            }
        } catch (SQLException e) {
            remove();
            throw new IllegalStateException("cannot open the data store " + url, e);
        }
    }

    Connection getConnection() {
        if (connection == null) {
            throw new IllegalStateException("DtoConnect.create() was not called");
        }
        return connection;
    }

    /** Gives the connection back (closes it). */
    public void remove() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // closing a broken connection: nothing left to do
            }
            connection = null;
        }
    }

    /**
     * Inserts dto, giving it a new primary key if it has none. Related DTOs whose table has a handle
     * in handles are written too: referenced rows first (an equal stored row is reused, e.g. an
     * identity domain), child rows after.
     */
    public void insert(DtoBase dto, Vector handles) throws SQLException {
        insert(dto, tables(handles), listener(handles));
    }

    private void insert(DtoBase dto, Set<DtoTable> tables, DtoOutputListner out) throws SQLException {
        DtoTable t = checkTable(dto, tables);
        for (DtoBase r : dto.getRelatedDtos()) {
            int fk = t.fkTo(r.getTable());
            if (fk > 0 && tables.contains(r.getTable()) && r.getPk() == null) {
                r.setDtoValue(0, findEqual(r));
                if (r.getPk() == null) {
                    insert(r, tables, out);
                }
            }
            if (fk > 0) {
                dto.setDtoValue(fk, r.getPk());
            }
        }
        if (dto.getPk() == null) {
            dto.setDtoValue(0, Utilities.generateGUID(dto));
        }
        touch(dto);
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < t.getColumnCount(); i++) {
            cols.append(i == 0 ? "" : ", ").append(t.getColumn(i));
            marks.append(i == 0 ? "?" : ", ?");
        }
        execute("INSERT INTO " + t.getName() + " (" + cols + ") VALUES (" + marks + ")", dto, false, out);
        for (DtoBase c : dto.getRelatedDtos()) {
            int fk = c.getTable().fkTo(t);
            if (fk > 0 && tables.contains(c.getTable())) {
                c.setDtoValue(fk, dto.getPk());
                if (c.getPk() == null) {
                    insert(c, tables, out);
                } else {
                    updateWithPk(c, tables, out);
                }
            }
        }
    }

    /** The primary key of a stored row whose other fields all equal those of dto, or null. */
    private String findEqual(DtoBase dto) throws SQLException {
        DtoTable t = dto.getTable();
        StringBuilder where = new StringBuilder();
        for (int i = 1; i < t.getColumnCount(); i++) {
            where.append(i == 1 ? "" : " AND ").append(t.getColumn(i)).append(" IS NOT DISTINCT FROM ?");
        }
        try (PreparedStatement ps = getConnection().prepareStatement(
                "SELECT " + t.getColumn(0) + " FROM " + t.getName() + " WHERE " + where + " LIMIT 1")) {
            for (int i = 1; i < t.getColumnCount(); i++) {
                bind(ps, i, t.getKind(i), dto.getDtoValue(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Writes all fields of the stored row dto (by primary key). */
    public void updateWithPk(DtoBase dto, Vector handles) throws SQLException {
        updateWithPk(dto, tables(handles), listener(handles));
    }

    private void updateWithPk(DtoBase dto, Set<DtoTable> tables, DtoOutputListner out) throws SQLException {
        DtoTable t = checkTable(dto, tables);
        touch(dto);
        StringBuilder set = new StringBuilder();
        for (int i = 1; i < t.getColumnCount(); i++) {
            set.append(i == 1 ? "" : ", ").append(t.getColumn(i)).append(" = ?");
        }
        execute("UPDATE " + t.getName() + " SET " + set + " WHERE " + t.getColumn(0) + " = ?", dto, true, out);
    }

    /** Deletes the row of dto by primary key (its child rows go with it, see the schema). */
    public void deleteWithPk(DtoBase dto, Vector handles) throws SQLException {
        DtoTable t = checkTable(dto, tables(handles));
        DtoOutputListner out = listener(handles);
        try (PreparedStatement ps = getConnection().prepareStatement(
                "DELETE FROM " + t.getName() + " WHERE " + t.getColumn(0) + " = ?")) {
            ps.setString(1, dto.getPk());
            int n = ps.executeUpdate();
            if (out != null) {
                out.fine("DtoConnect: deleted " + n + " row(s) from " + t.getName() + ", pk " + dto.getPk());
            }
        }
    }

    private static DtoTable checkTable(DtoBase dto, Set<DtoTable> tables) {
        if (!tables.contains(dto.getTable())) {
            throw new IllegalArgumentException("no handle for table " + dto.getTable().getName());
        }
        return dto.getTable();
    }

    private static Set<DtoTable> tables(List<?> handles) {
        Set<DtoTable> s = new HashSet<>();
        for (Object h : handles) {
            s.add(((DtoHandle) h).getTable());
        }
        return s;
    }

    private static DtoOutputListner listener(List<?> handles) {
        for (Object h : handles) {
            if (((DtoHandle) h).getOutPutListener() != null) {
                return ((DtoHandle) h).getOutPutListener();
            }
        }
        return null;
    }

    private static void touch(DtoBase dto) {
        int i = dto.getTable().indexOf("LAST_UPDATE_TIME");
        if (i > 0 && dto.getDtoValue(i) == null) {
            dto.setDtoValue(i, new Date());
        }
    }

    /** Runs an INSERT (all fields in order) or UPDATE (fields 1.. then the key) with the dto's values. */
    private void execute(String sql, DtoBase dto, boolean keyLast, DtoOutputListner out) throws SQLException {
        DtoTable t = dto.getTable();
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            int p = 1;
            for (int i = keyLast ? 1 : 0; i < t.getColumnCount(); i++) {
                bind(ps, p++, t.getKind(i), dto.getDtoValue(i));
            }
            if (keyLast) {
                ps.setString(p, dto.getPk());
            }
            int n = ps.executeUpdate();
            if (out != null) {
                out.fine("DtoConnect: " + sql.substring(0, sql.indexOf(' ')) + " " + t.getName() + " pk " + dto.getPk() + ", " + n + " row(s)");
            }
        }
    }

    static void bind(PreparedStatement ps, int i, char kind, Object v) throws SQLException {
        if (v == null) {
            ps.setNull(i, kind == DtoTable.BYTES ? Types.BLOB : kind == DtoTable.TIME ? Types.TIMESTAMP
                    : kind == DtoTable.LONG ? Types.BIGINT : kind == DtoTable.INT ? Types.INTEGER : Types.VARCHAR);
        } else if (kind == DtoTable.BYTES) {
            ps.setBytes(i, (byte[]) v);
        } else if (kind == DtoTable.TIME) {
            ps.setTimestamp(i, new Timestamp(((Date) v).getTime()));
        } else {
            ps.setObject(i, v);
        }
    }
}
