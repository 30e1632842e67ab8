/*
 * Stand-in for the maker's absent framework class com.tmed.cldtouser.creator.DtoCreatorFacClUSER: the
 * factory of the USER client DTO group (see DtoInfoFacUSER).
 */
package com.tmed.cldtouser.creator;

import com.tmed.cldto.base.creator.DtoCreatorFacCl;
import com.tmed.cldtouser.shared.DtoInfoFacUSER;

public class DtoCreatorFacClUSER extends DtoCreatorFacCl {

    public DtoCreatorFacClUSER() {
        super("USER", DtoInfoFacUSER.getInstance().getDtos());
    }
}
