/*
 * Stand-in for the maker's absent framework class com.tmed.cldtouser.shared.DtoInfoFacUSER: the
 * client DTOs of the USER group (user, organisation), by name.
 */
package com.tmed.cldtouser.shared;

import java.util.Map;
import java.util.function.Supplier;

import com.tmed.cldtouser.SpiritOrganisationClientDto;
import com.tmed.cldtouser.SpiritUserClientDto;

public final class DtoInfoFacUSER {

    private static final DtoInfoFacUSER INSTANCE = new DtoInfoFacUSER();

    private final Map<String, Supplier<Object>> dtos = Map.of("SpiritUser", SpiritUserClientDto::new,
            "SpiritOrganisation", SpiritOrganisationClientDto::new);

    private DtoInfoFacUSER() {
    }

    public static DtoInfoFacUSER getInstance() {
        return INSTANCE;
    }

    public Map<String, Supplier<Object>> getDtos() {
        return dtos;
    }
}
