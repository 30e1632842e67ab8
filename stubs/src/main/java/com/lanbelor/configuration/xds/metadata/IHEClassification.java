/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.metadata.IHEClassification:
 * an XDS coded value (class, type, format, event code ...): code (node representation), display
 * name and coding scheme.
 */
package com.lanbelor.configuration.xds.metadata;

import java.util.ArrayList;
import java.util.List;

public class IHEClassification {

    private final String nodeRepresentation;
    private final String value;
    private final List<String> schema = new ArrayList<>();

    public IHEClassification(String nodeRepresentation, String value, String schema) {
        this.nodeRepresentation = nodeRepresentation;
        this.value = value;
        if (schema != null) {
            this.schema.add(schema);
        }
    }

    public String getNodeRepresentation() {
        return nodeRepresentation;
    }

    /** The display name. */
    public String getValue() {
        return value;
    }

    /** The coding scheme(s); empty when none was given. */
    public List<String> getSchema() {
        return schema;
    }

    @Override
    public String toString() {
        return nodeRepresentation + "^" + value + "^" + String.join(",", schema);
    }
}
