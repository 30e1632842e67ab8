/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.codes.mapping.CodeItem: one
 * entry of a code map (a code with display, coding scheme, classification and class code). In a
 * code-map file it is the line "key=code|display|codingScheme|classification|classCode"; parts
 * left out or empty are null (the code stays as written).
 */
package com.lanbelor.xds.codes.mapping;

public class CodeItem {

    private final String key;
    private final String code;
    private final String display;
    private final String codingScheme;
    private final String classification;
    private final String classCode;

    public CodeItem(String key, String code, String display, String codingScheme, String classification,
            String classCode) {
        this.key = key;
        this.code = code;
        this.display = display;
        this.codingScheme = codingScheme;
        this.classification = classification;
        this.classCode = classCode;
    }

    /** Parses the value of a code-map line. */
    static CodeItem parse(String key, String line) {
        String[] p = line.split("\\|", -1);
        return new CodeItem(key, p[0], part(p, 1), part(p, 2), part(p, 3), part(p, 4));
    }

    private static String part(String[] p, int i) {
        return i < p.length && !p[i].trim().isEmpty() ? p[i].trim() : null;
    }

    public String getCode() {
        return code;
    }

    /** The mapped value, that is the code. */
    public String getValue() {
        return code;
    }

    public String getDisplay() {
        return display;
    }

    public String getCodingScheme() {
        return codingScheme;
    }

    public String getClassification() {
        return classification;
    }

    public String getClassCode() {
        return classCode;
    }

    @Override
    public String toString() {
        return key + "=" + code + "|" + display + "|" + codingScheme + "|" + classification + "|" + classCode;
    }
}
