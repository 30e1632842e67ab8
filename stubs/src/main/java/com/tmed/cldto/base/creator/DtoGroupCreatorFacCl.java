/*
 * Stand-in for the maker's absent framework class com.tmed.cldto.base.creator.DtoGroupCreatorFacCl:
 * the registry of client DTO group factories; creates a client DTO by group and name.
 */
package com.tmed.cldto.base.creator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DtoGroupCreatorFacCl {

    private static final Map<String, DtoCreatorFacCl> FACTORIES = new ConcurrentHashMap<>();

    public static void registerDtoGroupCreatorFac(DtoCreatorFacCl factory) {
        FACTORIES.put(factory.getGroupName(), factory);
    }

    /** A new client DTO, or null if the group is not registered or has no DTO of that name. */
    public static Object createDto(String groupName, String dtoName) {
        DtoCreatorFacCl f = FACTORIES.get(groupName);
        return f == null ? null : f.createDto(dtoName);
    }
}
