/*
 * Stand-in for the maker's absent framework class com.tmed.cldtoehr.shared.DtoInfoFacEHR: the client
 * DTOs of the EHR group (patient, patient id, id domain), by name.
 */
package com.tmed.cldtoehr.shared;

import java.util.Map;
import java.util.function.Supplier;

import com.tmed.cldtoehr.pat.EhrDomainClientDto;
import com.tmed.cldtoehr.pat.EhrPIDClientDto;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;

public final class DtoInfoFacEHR {

    private static final DtoInfoFacEHR INSTANCE = new DtoInfoFacEHR();

    private final Map<String, Supplier<Object>> dtos = Map.of("EhrPatient", EhrPatientClientDto::new,
            "EhrPID", EhrPIDClientDto::new, "EhrDomain", EhrDomainClientDto::new);

    private DtoInfoFacEHR() {
    }

    public static DtoInfoFacEHR getInstance() {
        return INSTANCE;
    }

    public Map<String, Supplier<Object>> getDtos() {
        return dtos;
    }
}
