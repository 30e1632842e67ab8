/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Precondition: a
 * precondition (criterion code) under which a reference range applies.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;

public class Precondition {

    private final ConceptDescriptor objCode;

    public Precondition(ConceptDescriptor objCode) {
        this.objCode = objCode;
    }

    public ConceptDescriptor getCode() {
        return objCode;
    }

    @Override
    public String toString() {
        return "Precondition[code=" + objCode + "]";
    }
}
