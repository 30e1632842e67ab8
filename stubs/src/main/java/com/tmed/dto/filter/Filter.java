/*
 * Stand-in for the maker's absent framework class com.tmed.dto.filter.Filter: builds a parameterised
 * SELECT over DTO tables. The first element is the result; each later one is joined to the first
 * earlier element it has a foreign key relation with (fetched elements by LEFT JOIN, their
 * conditions in the ON clause; relation-only elements by JOIN, their conditions in WHERE).
 * DtoSqlFetcher runs it; createSQLString() gives the text for use as a sub-select in a FilterValue.
 */
package com.tmed.dto.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.tmed.dto.base.DtoHandle;
import com.tmed.dto.base.DtoTable;

public class Filter {

    private static final AtomicInteger COUNTER = new AtomicInteger();
    /** Parameters of sub-selects made by createSQLString() on this thread, until a FilterValue takes them. */
    private static final ThreadLocal<Map<String, List<Object>>> SUB_SELECTS = ThreadLocal.withInitial(
            () -> new LinkedHashMap<String, List<Object>>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<Object>> e) {
                    return size() > 50;
                }
            });

    private final String prefix = "F" + COUNTER.incrementAndGet() + "_";
    private final List<FilterElement> elements = new ArrayList<>();

    /**
     * The built statement: text, parameters, the (element, field) of each result column, and per
     * element its table and the element it is joined to (-1 for the first).
     */
    public static final class Sql {
        public final String text;
        public final List<Object> params;
        public final List<int[]> columns;
        public final DtoTable[] tables;
        public final int[] parents;

        Sql(String text, List<Object> params, List<int[]> columns, DtoTable[] tables, int[] parents) {
            this.text = text;
            this.params = params;
            this.columns = columns;
            this.tables = tables;
            this.parents = parents;
        }
    }

    public FilterElement createFetchResultAndRelation(DtoHandle handle) {
        return add(handle, true);
    }

    public FilterElement createOnlyRelationWithoutFetchResult(DtoHandle handle) {
        return add(handle, false);
    }

    private FilterElement add(DtoHandle handle, boolean fetch) {
        int parent = -1;
        if (!elements.isEmpty()) {
            DtoTable t = handle.getTable();
            for (int i = 0; i < elements.size() && parent < 0; i++) {
                DtoTable p = elements.get(i).handle.getTable();
                if (t.fkTo(p) > 0 || p.fkTo(t) > 0) {
                    parent = i;
                }
            }
            if (parent < 0) {
                throw new IllegalArgumentException("no relation from " + t.getName() + " to the filter's tables");
            }
        }
        FilterElement e = new FilterElement(handle, fetch, prefix + elements.size(), parent);
        elements.add(e);
        return e;
    }

    /** The SQL text; its parameters are kept for a FilterValue that uses it as a sub-select. */
    public String createSQLString() {
        Sql sql = build();
        SUB_SELECTS.get().put(sql.text, sql.params);
        return sql.text;
    }

    static List<Object> takeSubSelectParams(String sqlText) {
        return SUB_SELECTS.get().remove(sqlText);
    }

    public Sql build() {
        if (elements.isEmpty()) {
            throw new IllegalStateException("empty filter");
        }
        List<int[]> columns = new ArrayList<>();
        StringBuilder select = new StringBuilder("SELECT ");
        for (int i = 0; i < elements.size(); i++) {
            FilterElement e = elements.get(i);
            if (!e.fetch) {
                continue;
            }
            List<Integer> fields = new ArrayList<>(e.handle.getTmpReturnFields());
            if (fields.isEmpty()) {
                for (int f = 0; f < e.handle.getTable().getColumnCount(); f++) {
                    fields.add(f);
                }
            }
            for (int f : fields) {
                select.append(columns.isEmpty() ? "" : ", ").append(e.alias).append('.').append(e.handle.getTable().getColumn(f));
                columns.add(new int[] {i, f});
            }
        }
        List<Object> params = new ArrayList<>();
        FilterElement root = elements.get(0);
        StringBuilder from = new StringBuilder(" FROM ").append(root.handle.getTable().getName()).append(' ').append(root.alias);
        for (int i = 1; i < elements.size(); i++) {
            FilterElement e = elements.get(i);
            FilterElement p = elements.get(e.parent);
            DtoTable et = e.handle.getTable();
            DtoTable pt = p.handle.getTable();
            int fk = et.fkTo(pt);
            String on = fk > 0 ? e.alias + "." + et.getColumn(fk) + " = " + p.alias + "." + pt.getColumn(0)
                    : p.alias + "." + pt.getColumn(pt.fkTo(et)) + " = " + e.alias + "." + et.getColumn(0);
            from.append(e.fetch ? " LEFT JOIN " : " JOIN ").append(et.getName()).append(' ').append(e.alias).append(" ON ").append(on);
            if (e.fetch && !e.groups.isEmpty()) {
                from.append(" AND ").append(groups(e, params));
            }
        }
        StringBuilder where = new StringBuilder();
        for (FilterElement e : elements) {
            if ((e == root || !e.fetch) && !e.groups.isEmpty()) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(groups(e, params));
            }
        }
        DtoTable[] tables = new DtoTable[elements.size()];
        int[] parents = new int[elements.size()];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = elements.get(i).handle.getTable();
            parents[i] = elements.get(i).parent;
        }
        return new Sql(select.append(from).append(where).toString(), params, columns, tables, parents);
    }

    private String groups(FilterElement e, List<Object> params) {
        String expr = null;
        for (FilterGroup g : e.groups) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < g.values.size(); i++) {
                sb.append(i == 0 ? "" : " AND ").append(condition(e, g.values.get(i), params));
            }
            sb.append(')');
            expr = expr == null ? sb.toString() : "(" + expr + (g.or ? " OR " : " AND ") + sb + ")";
        }
        return expr;
    }

    private String condition(FilterElement e, FilterValue v, List<Object> params) {
        FilterElement target = e;
        if (v.handle != null) {
            target = null;
            for (FilterElement x : elements) {
                if (target == null && x.handle.getClass() == v.handle.getClass()) {
                    target = x;
                }
            }
            if (target == null) {
                throw new IllegalArgumentException("filter value names a table not in the filter: " + v.handle.getTable().getName());
            }
        }
        DtoTable t = target.handle.getTable();
        String col = target.alias + "." + t.getColumn(v.field);
        boolean upper = !v.caseSensitive && t.getKind(v.field) == DtoTable.TEXT;
        if (v.isList()) {
            params.addAll(v.subParams);
            return (upper ? "UPPER(" + col + ")" : col) + " " + v.operator + " " + v.value.trim();
        }
        params.add(v.value);
        return upper ? "UPPER(" + col + ") " + v.operator + " UPPER(?)" : col + " " + v.operator + " ?";
    }
}
