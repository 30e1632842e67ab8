/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.Identifier: an HL7 v3
 * instance identifier (II) with root, extension and assigning authority name, written as <id>.
 */
package com.lanbelor.cda.base.data;

public class Identifier {

    private String strRoot;
    private String strExtension;
    private String strAssigningAuthority;

    public Identifier() {
    }

    public Identifier(String strRoot) {
        this.strRoot = strRoot;
    }

    public Identifier(String strRoot, String strExtension) {
        this.strRoot = strRoot;
        this.strExtension = strExtension;
    }

    public String getRoot() {
        return strRoot;
    }

    public void setRoot(String strRoot) {
        this.strRoot = strRoot;
    }

    public String getExtension() {
        return strExtension;
    }

    public void setExtension(String strExtension) {
        this.strExtension = strExtension;
    }

    public String getAssigningAuthority() {
        return strAssigningAuthority;
    }

    public void setAssigningAuthority(String strAssigningAuthority) {
        this.strAssigningAuthority = strAssigningAuthority;
    }

    /** The identifier as one string: "root^extension", or the one part that is set ("" when none). */
    public String getIdentifier() {
        boolean bolRoot = strRoot != null && !strRoot.isEmpty();
        boolean bolExt = strExtension != null && !strExtension.isEmpty();
        if (bolRoot && bolExt) {
            return strRoot + "^" + strExtension;
        }
        return bolRoot ? strRoot : bolExt ? strExtension : "";
    }

    /** True when root or extension is set. */
    public boolean hasValue() {
        return (strRoot != null && !strRoot.isEmpty()) || (strExtension != null && !strExtension.isEmpty());
    }

    @Override
    public String toString() {
        return "Identifier[root=" + strRoot + ", extension=" + strExtension
                + (strAssigningAuthority != null ? ", assigningAuthority=" + strAssigningAuthority : "") + "]";
    }
}
