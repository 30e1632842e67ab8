/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.Multimedia: the content of
 * a nonXMLBody: the (e.g. Base64) text, its media type and representation (e.g. B64).
 */
package com.lanbelor.cda.base.data;

public class Multimedia {

    private final String strContent;
    private final String strMediaType;
    private final String strRepresentation;

    public Multimedia(String strContent, String strMediaType, String strRepresentation) {
        this.strContent = strContent;
        this.strMediaType = strMediaType;
        this.strRepresentation = strRepresentation;
    }

    public String getContent() {
        return strContent;
    }

    public String getMediaType() {
        return strMediaType;
    }

    public String getRepresentation() {
        return strRepresentation;
    }

    @Override
    public String toString() {
        return "Multimedia[mediaType=" + strMediaType + ", representation=" + strRepresentation + ", length="
                + (strContent != null ? strContent.length() : 0) + "]";
    }
}
