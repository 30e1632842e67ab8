/*
 * Stand-in for the maker's absent framework class com.tmed.dto.base.connect.DtoSqlFetcher: runs a
 * Filter on a DtoConnect and builds the DTOs: one per row of the first table (by primary key), with
 * the rows of the other fetched tables attached to the DTO they are joined to.
 */
package com.tmed.dto.base.connect;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.tmed.dto.base.DtoBase;
import com.tmed.dto.base.DtoTable;
import com.tmed.dto.filter.Filter;

public class DtoSqlFetcher {

    private final DtoConnect connect;
    private final Filter filter;

    public DtoSqlFetcher(DtoConnect connect, Filter filter) {
        this.connect = connect;
        this.filter = filter;
    }

    /** All DTOs of the first table that match, in the order read. */
    public ArrayList all() throws SQLException {
        Filter.Sql sql = filter.build();
        int n = sql.tables.length;
        ArrayList<DtoBase> result = new ArrayList<>();
        Map<String, DtoBase> seen = new HashMap<>();
        Set<String> attached = new HashSet<>();
        try (PreparedStatement ps = connect.getConnection().prepareStatement(sql.text)) {
            for (int i = 0; i < sql.params.size(); i++) {
                ps.setObject(i + 1, sql.params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DtoBase[] row = new DtoBase[n];
                    boolean[] hasPk = new boolean[n];
                    for (int c = 0; c < sql.columns.size(); c++) {
                        int e = sql.columns.get(c)[0];
                        int f = sql.columns.get(c)[1];
                        if (row[e] == null) {
                            row[e] = sql.tables[e].newDto();
                        }
                        row[e].setDtoValue(f, read(rs, c + 1, sql.tables[e].getKind(f)));
                        hasPk[e] |= f == 0;
                    }
                    for (int e = 0; e < n; e++) {
                        if (row[e] == null || !hasPk[e]) {
                            continue;
                        }
                        if (row[e].getPk() == null) {
                            row[e] = null; // no joined row
                            continue;
                        }
                        String key = e + ":" + row[e].getPk();
                        DtoBase known = seen.putIfAbsent(key, row[e]);
                        if (known != null) {
                            row[e] = known;
                        } else if (e == 0) {
                            result.add(row[e]);
                        }
                    }
                    if (row[0] != null && !hasPk[0]) {
                        result.add(row[0]);
                    }
                    for (int e = 1; e < n; e++) {
                        int p = sql.parents[e];
                        if (row[e] != null && row[p] != null
                                && attached.add(p + ":" + System.identityHashCode(row[p]) + "/" + e + ":" + row[e].getPk())) {
                            row[p].addRelatedDto(row[e]);
                        }
                    }
                }
            }
        }
        return result;
    }

    private static Object read(ResultSet rs, int i, char kind) throws SQLException {
        Object v;
        switch (kind) {
            case DtoTable.BYTES:
                return rs.getBytes(i);
            case DtoTable.TIME:
                v = rs.getTimestamp(i);
                return v == null ? null : new java.util.Date(((java.sql.Timestamp) v).getTime());
            case DtoTable.LONG:
                v = rs.getLong(i);
                return rs.wasNull() ? null : v;
            case DtoTable.INT:
                v = rs.getInt(i);
                return rs.wasNull() ? null : v;
            default:
                return rs.getString(i);
        }
    }
}
