/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.stored.parameter.CodeSchema: a
 * code with its coding scheme, written into stored query parameters as code^^scheme.
 */
package com.lanbelor.xds.query.stored.parameter;

public class CodeSchema {

    private final String code;
    private final String schema;

    public CodeSchema(String code, String schema) {
        this.code = code;
        this.schema = schema;
    }

    public String getCode() {
        return code;
    }

    public String getSchema() {
        return schema;
    }

    @Override
    public String toString() {
        return schema == null ? code : code + "^^" + schema;
    }
}
