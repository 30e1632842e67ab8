/*
 * Stand-in for the maker's absent framework class com.tmed.dto.forward.ForwardDtoHandle: names the
 * forward queue table (ForwardDto) in a Filter or a DtoConnect write.
 */
package com.tmed.dto.forward;

import com.tmed.dto.base.DtoHandle;

public class ForwardDtoHandle extends DtoHandle {

    public ForwardDtoHandle() {
        super(ForwardDto.TABLE);
    }
}
