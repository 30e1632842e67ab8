/*
 * Stand-in for the maker's absent framework interface com.lanbelor.valueset.model.interfaces.Code:
 * one entry of a value set (code, display, coding scheme) and, in a mapping scheme, the target value
 * the code maps to. Both naming generations are here: code() and getCode() return the same code.
 */
package com.lanbelor.valueset.model.interfaces;

public interface Code {

    /** The code (old naming). */
    String code();

    /** The code (new naming). */
    String getCode();

    String getDisplay();

    /** The coding scheme (code system OID or name) the code belongs to. */
    String getCodingScheme();

    /** The value the code maps to in a mapping scheme (e.g. HL7 code to CDA code); else the code itself. */
    String getValue();

    /** A value-set entry with these parts; a null value means the entry maps to its own code. */
    static Code of(String code, String display, String codingScheme, String value) {
        return new Code() {
            public String code() {
                return code;
            }

            public String getCode() {
                return code;
            }

            public String getDisplay() {
                return display;
            }

            public String getCodingScheme() {
                return codingScheme;
            }

            public String getValue() {
                return value != null ? value : code;
            }

            @Override
            public String toString() {
                return "Code[code=" + code + ", display=" + display + ", codingScheme=" + codingScheme
                        + ", value=" + getValue() + "]";
            }
        };
    }
}
