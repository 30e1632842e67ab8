/*
 * Stand-in support for the maker's absent client DTO framework (com.tmed.cldto.base.creator): base of
 * the client DTO group factories (DtoCreatorFacClEHR, DtoCreatorFacClUSER) that
 * DtoGroupCreatorFacCl registers.
 */
package com.tmed.cldto.base.creator;

import java.util.Map;
import java.util.function.Supplier;

public abstract class DtoCreatorFacCl {

    private final String groupName;
    private final Map<String, Supplier<Object>> creators;

    protected DtoCreatorFacCl(String groupName, Map<String, Supplier<Object>> creators) {
        this.groupName = groupName;
        this.creators = creators;
    }

    public String getGroupName() {
        return groupName;
    }

    /** A new client DTO of this group by name, or null if the group has none of that name. */
    public Object createDto(String dtoName) {
        Supplier<Object> s = creators.get(dtoName);
        return s == null ? null : s.get();
    }
}
