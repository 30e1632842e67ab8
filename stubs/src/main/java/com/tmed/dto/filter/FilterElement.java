/*
 * Stand-in for the maker's absent framework class com.tmed.dto.filter.FilterElement: one table of a
 * Filter (fetched, or joined only to restrict), with its condition groups.
 */
package com.tmed.dto.filter;

import java.util.ArrayList;
import java.util.List;

import com.tmed.dto.base.DtoHandle;

public class FilterElement {

    final DtoHandle handle;
    final boolean fetch;
    final String alias;
    /** The earlier element this one is joined to (-1 for the first). */
    final int parent;
    final List<FilterGroup> groups = new ArrayList<>();

    FilterElement(DtoHandle handle, boolean fetch, String alias, int parent) {
        this.handle = handle;
        this.fetch = fetch;
        this.alias = alias;
        this.parent = parent;
    }

    public FilterGroup createANDFilterGroup(FilterValue value) {
        FilterGroup g = new FilterGroup(false, value);
        groups.add(g);
        return g;
    }

    public FilterGroup createORFilterGroup(FilterValue value) {
        FilterGroup g = new FilterGroup(true, value);
        groups.add(g);
        return g;
    }
}
