/*
 * Stand-in for the maker's absent framework class com.tmed.dto.pix.IdentityDomainDtoHandle: names the
 * IDENTITY_DOMAIN table (IdentityDomainDto) in a Filter or a DtoConnect write.
 */
package com.tmed.dto.pix;

import com.tmed.dto.base.DtoHandle;

public class IdentityDomainDtoHandle extends DtoHandle {

    public IdentityDomainDtoHandle() {
        super(IdentityDomainDto.TABLE);
    }
}
