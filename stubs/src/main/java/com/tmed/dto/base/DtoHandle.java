/*
 * Stand-in support for the maker's absent DTO framework (com.tmed.dto.base): base of the *DtoHandle
 * classes, which name a DTO table in a Filter or in a DtoConnect write, and carry per-use settings
 * (the fields a sub-select returns, the listener that is told about writes).
 */
package com.tmed.dto.base;

import java.util.ArrayList;
import java.util.List;

public abstract class DtoHandle {

    private final DtoTable table;
    private final List<Integer> tmpReturnFields = new ArrayList<>();
    private DtoOutputListner outPutListener;

    protected DtoHandle(DtoTable table) {
        this.table = table;
    }

    public DtoTable getTable() {
        return table;
    }

    /** Makes a fetch return this field (the primary key is not added); used for sub-selects. */
    public void addWithoutPKToTmpReturnFields(int field) {
        tmpReturnFields.add(field);
    }

    public List<Integer> getTmpReturnFields() {
        return tmpReturnFields;
    }

    public void setOutPutListener(DtoOutputListner listener) {
        this.outPutListener = listener;
    }

    public DtoOutputListner getOutPutListener() {
        return outPutListener;
    }
}
