/*
 * Stand-in for the maker's absent framework class com.tmed.dto.pix.PixDtoHandle: names the PIX table
 * (PixDto) in a Filter or a DtoConnect write.
 */
package com.tmed.dto.pix;

import com.tmed.dto.base.DtoHandle;

public class PixDtoHandle extends DtoHandle {

    public PixDtoHandle() {
        super(PixDto.TABLE);
    }
}
