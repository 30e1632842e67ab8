/*
 * Stand-in for the maker's absent framework class com.tmed.dto.base.DtoGroupUtil: initialises a DTO
 * group: opens the data store once (which creates the schema) and checks that each of the group's
 * tables is there.
 */
package com.tmed.dto.base;

import java.sql.SQLException;

import com.tmed.dto.base.connect.DtoConnect;
import com.tmed.dto.base.connect.DtoSqlFetcher;
import com.tmed.dto.creator.DtoCreatorFacPIX;
import com.tmed.dto.filter.Filter;
import com.tmed.dto.filter.FilterValue;

public class DtoGroupUtil {

    public static void init(DtoCreatorFacPIX factory) throws SQLException {
        DtoConnect c = new DtoConnect();
        c.create();
        try {
            for (DtoHandle h : factory.createHandles()) {
                Filter f = new Filter();
                f.createFetchResultAndRelation(h).createANDFilterGroup(new FilterValue(0, "=", "", true));
                new DtoSqlFetcher(c, f).all();
            }
        } finally {
            c.remove();
        }
    }
}
