/*
 * Stand-in for the maker's absent framework class com.tmed.dto.pix.IdentityDomainDto: an assigning
 * authority (table IDENTITY_DOMAIN): namespace id, universal id and its type.
 */
package com.tmed.dto.pix;

import com.tmed.dto.base.DtoBase;
import com.tmed.dto.base.DtoTable;

public class IdentityDomainDto extends DtoBase {

    public static final int AUTH_NAMESPACE_ID = 1, AUTH_UNIVERSAL_ID = 2, AUTH_UNIVERSAL_ID_TYPE = 3;

    public static final DtoTable TABLE = new DtoTable("IDENTITY_DOMAIN", IdentityDomainDto::new, "OBID:K",
            "AUTH_NAMESPACE_ID:S", "AUTH_UNIVERSAL_ID:S", "AUTH_UNIVERSAL_ID_TYPE:S");

    @Override
    public DtoTable getTable() {
        return TABLE;
    }

    public String getAuthNamespaceID() {
        return str(AUTH_NAMESPACE_ID);
    }

    public void setAuthNamespaceID(String v) {
        values[AUTH_NAMESPACE_ID] = v;
    }

    public String getAuthUniversalID() {
        return str(AUTH_UNIVERSAL_ID);
    }

    public void setAuthUniversalID(String v) {
        values[AUTH_UNIVERSAL_ID] = v;
    }

    public String getAuthUniversalIDType() {
        return str(AUTH_UNIVERSAL_ID_TYPE);
    }

    public void setAuthUniversalIDType(String v) {
        values[AUTH_UNIVERSAL_ID_TYPE] = v;
    }
}
