/*
 * Stand-in for the maker's absent framework class com.tmed.cldtoehr.creator.DtoCreatorFacClEHR: the
 * factory of the EHR client DTO group (see DtoInfoFacEHR).
 */
package com.tmed.cldtoehr.creator;

import com.tmed.cldto.base.creator.DtoCreatorFacCl;
import com.tmed.cldtoehr.shared.DtoInfoFacEHR;

public class DtoCreatorFacClEHR extends DtoCreatorFacCl {

    public DtoCreatorFacClEHR() {
        super("EHR", DtoInfoFacEHR.getInstance().getDtos());
    }
}
