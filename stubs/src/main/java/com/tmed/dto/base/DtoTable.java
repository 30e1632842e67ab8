/*
 * Stand-in support for the maker's absent DTO framework (com.tmed.dto.base): describes the table of
 * one DTO type in the H2 data store (schema in tmed-dto-schema.sql): table name, columns by field
 * number (field 0 is the primary key OBID), column kinds and foreign keys to other tables.
 */
package com.tmed.dto.base;

import java.util.function.Supplier;

public final class DtoTable {

    /** Column kinds: key (VARCHAR id), text, long, int, bytes (BLOB), time (TIMESTAMP). */
    public static final char KEY = 'K', TEXT = 'S', LONG = 'L', INT = 'I', BYTES = 'B', TIME = 'T';

    private final String name;
    private final Supplier<DtoBase> factory;
    private final String[] columns;
    private final char[] kinds;
    private final DtoTable[] refs;

    /** columnSpecs: "NAME:kind" in field order, e.g. "OBID:K", "FAMILY_NAME:S". */
    public DtoTable(String name, Supplier<DtoBase> factory, String... columnSpecs) {
        this.name = name;
        this.factory = factory;
        columns = new String[columnSpecs.length];
        kinds = new char[columnSpecs.length];
        refs = new DtoTable[columnSpecs.length];
        for (int i = 0; i < columnSpecs.length; i++) {
            int c = columnSpecs[i].indexOf(':');
            columns[i] = columnSpecs[i].substring(0, c);
            kinds[i] = columnSpecs[i].charAt(c + 1);
        }
    }

    /** Declares field column as a foreign key to the primary key of target. */
    public DtoTable ref(int column, DtoTable target) {
        refs[column] = target;
        return this;
    }

    public String getName() {
        return name;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public String getColumn(int field) {
        return columns[field];
    }

    public char getKind(int field) {
        return kinds[field];
    }

    public int indexOf(String column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(column)) {
                return i;
            }
        }
        return -1;
    }

    /** The field holding a foreign key to target, or -1. */
    public int fkTo(DtoTable target) {
        for (int i = 1; i < refs.length; i++) {
            if (refs[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public DtoBase newDto() {
        return factory.get();
    }
}
