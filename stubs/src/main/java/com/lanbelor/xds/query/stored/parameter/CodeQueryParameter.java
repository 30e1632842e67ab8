/*
 * Stand-in for the maker's absent framework class
 * com.lanbelor.xds.query.stored.parameter.CodeQueryParameter: the codes of one stored query code
 * parameter and how they combine: "or" (any code matches, one slot) or "and" (one slot per code).
 */
package com.lanbelor.xds.query.stored.parameter;

public class CodeQueryParameter {

    private final CodeSchema[] codeSchema;
    private final String operator;

    public CodeQueryParameter(CodeSchema[] codeSchema, String operator) {
        this.codeSchema = codeSchema;
        this.operator = operator;
    }

    public CodeSchema[] getCodeSchema() {
        return codeSchema;
    }

    public boolean isAnd() {
        return "and".equalsIgnoreCase(operator);
    }
}
