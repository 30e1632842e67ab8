/*
 * Stand-in for the maker's absent framework class com.tmed.dto.filter.FilterValue: one condition
 * "field operator value" of a Filter. The value is bound as an SQL parameter; for IN / NOT IN it is a
 * parenthesised sub-select made by Filter.createSQLString(), whose parameters are carried over.
 * Text columns compare case-insensitively (UPPER on both sides) unless caseSensitive is given or
 * setNotUpper() is called. The field belongs to the element's table, or to the table of the handle
 * given.
 */
package com.tmed.dto.filter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.tmed.dto.base.DtoHandle;

public class FilterValue {

    private static final Set<String> OPERATORS = Set.of("=", "!=", "<>", "<", ">", "<=", ">=", "LIKE", "NOT LIKE", "IN", "NOT IN");

    final int field;
    final String operator;
    final String value;
    final DtoHandle handle;
    final List<Object> subParams;
    boolean caseSensitive;

    public FilterValue(int field, String operator, String value) {
        this(field, operator, value, false, null);
    }

    public FilterValue(int field, String operator, String value, boolean caseSensitive) {
        this(field, operator, value, caseSensitive, null);
    }

    public FilterValue(int field, String operator, String value, boolean caseSensitive, DtoHandle handle) {
        String op = operator.trim().toUpperCase().replaceAll("\\s+", " ");
        if (!OPERATORS.contains(op)) {
            throw new IllegalArgumentException("unsupported filter operator: " + operator);
        }
        this.field = field;
        this.operator = op.equals("!=") ? "<>" : op;
        this.value = value;
        this.caseSensitive = caseSensitive;
        this.handle = handle;
        if (isList()) {
            String v = value.trim();
            if (!v.startsWith("(") || !v.endsWith(")")) {
                throw new IllegalArgumentException("IN needs a parenthesised sub-select: " + value);
            }
            List<Object> p = Filter.takeSubSelectParams(v.substring(1, v.length() - 1).trim());
            subParams = p == null ? Collections.emptyList() : p;
        } else {
            subParams = Collections.emptyList();
        }
    }

    boolean isList() {
        return operator.endsWith("IN");
    }

    /** Compares the field as it is stored (no UPPER). */
    public void setNotUpper() {
        caseSensitive = true;
    }
}
