/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.ConceptDescriptor: an HL7
 * v3 coded value (CD/CE): code, display name, code system OID, code system name and version.
 */
package com.lanbelor.cda.base.data;

public class ConceptDescriptor {

    private String strCode;
    private String strDisplay;
    private String strCodeSystem;
    private String strCodeSystemName;
    private String strCodeSystemVersion;

    public ConceptDescriptor() {
    }

    public ConceptDescriptor(String strCode) {
        this.strCode = strCode;
    }

    public ConceptDescriptor(String strCode, String strDisplay) {
        this.strCode = strCode;
        this.strDisplay = strDisplay;
    }

    public ConceptDescriptor(String strCode, String strDisplay, String strCodeSystem, String strCodeSystemName) {
        this.strCode = strCode;
        this.strDisplay = strDisplay;
        this.strCodeSystem = strCodeSystem;
        this.strCodeSystemName = strCodeSystemName;
    }

    public String getCode() {
        return strCode;
    }

    public void setCode(String strCode) {
        this.strCode = strCode;
    }

    public String getDisplay() {
        return strDisplay;
    }

    public void setDisplay(String strDisplay) {
        this.strDisplay = strDisplay;
    }

    public String getCodeSystem() {
        return strCodeSystem;
    }

    public void setCodeSystem(String strCodeSystem) {
        this.strCodeSystem = strCodeSystem;
    }

    public String getCodeSystemName() {
        return strCodeSystemName;
    }

    public void setCodeSystemName(String strCodeSystemName) {
        this.strCodeSystemName = strCodeSystemName;
    }

    public String getCodeSystemVersion() {
        return strCodeSystemVersion;
    }

    public void setCodeSystemVersion(String strCodeSystemVersion) {
        this.strCodeSystemVersion = strCodeSystemVersion;
    }

    /** True when a code or a display text is set. */
    public boolean hasValue() {
        return (strCode != null && !strCode.isEmpty()) || (strDisplay != null && !strDisplay.isEmpty());
    }

    @Override
    public String toString() {
        return "ConceptDescriptor[code=" + strCode + ", display=" + strDisplay + ", codeSystem=" + strCodeSystem
                + ", codeSystemName=" + strCodeSystemName + "]";
    }
}
