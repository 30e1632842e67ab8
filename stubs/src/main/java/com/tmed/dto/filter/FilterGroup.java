/*
 * Stand-in for the maker's absent framework class com.tmed.dto.filter.FilterGroup: conditions joined
 * by AND; the group itself is joined to the element's earlier groups by AND or OR.
 */
package com.tmed.dto.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup {

    final boolean or;
    final List<FilterValue> values = new ArrayList<>();

    FilterGroup(boolean or, FilterValue first) {
        this.or = or;
        values.add(first);
    }

    public void setANDValue(FilterValue value) {
        values.add(value);
    }
}
