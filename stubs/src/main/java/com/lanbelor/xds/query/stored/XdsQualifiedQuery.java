/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.stored.XdsQualifiedQuery: the
 * stored query client of a configured consumer connection (registry or XCA gateway); it queries
 * exactly like XdsStoredQuery.
 */
package com.lanbelor.xds.query.stored;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;

public class XdsQualifiedQuery extends XdsStoredQuery {

    public XdsQualifiedQuery(XdsConsumer consumer) {
        super(consumer);
    }
}
