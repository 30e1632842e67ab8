/*
 * Stand-in for the maker's absent framework class com.tmed.dto.pix.PixPatientDtoHandle: names the
 * PIX_PATIENT table (PixPatientDto) in a Filter or a DtoConnect write.
 */
package com.tmed.dto.pix;

import com.tmed.dto.base.DtoHandle;

public class PixPatientDtoHandle extends DtoHandle {

    public PixPatientDtoHandle() {
        super(PixPatientDto.TABLE);
    }
}
