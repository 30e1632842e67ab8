/*
 * Stand-in for the maker's absent framework class com.tmed.dto.base.DtoBase: one row of a DTO table,
 * its values held by field number (field 0 = primary key), plus the related DTOs it carries.
 */
package com.tmed.dto.base;

import java.util.Collections;
import java.util.List;

public abstract class DtoBase {

    protected final Object[] values;

    protected DtoBase() {
        values = new Object[getTable().getColumnCount()];
    }

    public abstract DtoTable getTable();

    public Object getDtoValue(int field) {
        return values[field];
    }

    public void setDtoValue(int field, Object value) {
        values[field] = value;
    }

    /** The primary key, null until the row is stored. */
    public String getPk() {
        return (String) values[0];
    }

    protected String str(int field) {
        return (String) values[field];
    }

    /** Related DTOs written together with this one (children and referenced rows). */
    public List<DtoBase> getRelatedDtos() {
        return Collections.emptyList();
    }

    /** Takes a related DTO read together with this one. */
    public void addRelatedDto(DtoBase related) {
        throw new IllegalArgumentException(getTable().getName() + " has no relation to " + related.getTable().getName());
    }

    /** The values as "COLUMN=value" text; withNulls also lists empty fields, withRelated the related DTOs. */
    public String toStringDto(boolean withNulls, boolean withRelated) {
        DtoTable t = getTable();
        StringBuilder sb = new StringBuilder(t.getName()).append('{');
        String sep = "";
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null || withNulls) {
                Object v = values[i] instanceof byte[] ? ((byte[]) values[i]).length + " bytes" : values[i];
                sb.append(sep).append(t.getColumn(i)).append('=').append(v);
                sep = ", ";
            }
        }
        if (withRelated) {
            for (DtoBase r : getRelatedDtos()) {
                sb.append(sep).append(r.toStringDto(withNulls, true));
                sep = ", ";
            }
        }
        return sb.append('}').toString();
    }

    @Override
    public String toString() {
        return toStringDto(false, true);
    }
}
