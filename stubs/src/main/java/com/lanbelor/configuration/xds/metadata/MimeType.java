/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.metadata.MimeType:
 * the MIME type of an XDS document, with a description.
 */
package com.lanbelor.configuration.xds.metadata;

public class MimeType {

    private final String mimeType;
    private final String description;

    public MimeType(String mimeType, String description) {
        this.mimeType = mimeType;
        this.description = description;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return mimeType + " (" + description + ")";
    }
}
