/*
 * Stand-in for the maker's absent framework class com.tmed.dto.creator.DtoCreatorFacPIX: the PIX DTO
 * group (patients, ids, identity domains) and its handles.
 */
package com.tmed.dto.creator;

import com.tmed.dto.base.DtoHandle;
import com.tmed.dto.pix.IdentityDomainDtoHandle;
import com.tmed.dto.pix.PixDtoHandle;
import com.tmed.dto.pix.PixPatientDtoHandle;

public class DtoCreatorFacPIX {

    public DtoHandle[] createHandles() {
        return new DtoHandle[] {new PixPatientDtoHandle(), new PixDtoHandle(), new IdentityDomainDtoHandle()};
    }
}
