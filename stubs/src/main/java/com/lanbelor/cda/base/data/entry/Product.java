/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Product: the
 * medication product (manufacturedMaterial) with its code and name.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;

public class Product {

    private final ConceptDescriptor objCode;
    private final String strName;

    public Product(ConceptDescriptor objCode, String strName) {
        this.objCode = objCode;
        this.strName = strName;
    }

    public ConceptDescriptor getCode() {
        return objCode;
    }

    public String getName() {
        return strName;
    }

    @Override
    public String toString() {
        return "Product[code=" + objCode + ", name=" + strName + "]";
    }
}
