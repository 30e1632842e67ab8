/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.RelatedDocument:
 * relatedDocument (typeCode = relation such as RPLC, APND, XFRM) / parentDocument with its ids.
 */
package com.lanbelor.cda.base.data;

import java.util.ArrayList;

public class RelatedDocument {

    private final String strTypeCode;
    private final ArrayList<Identifier> objDocumentIdList = new ArrayList<Identifier>();

    public RelatedDocument(Identifier objParentId, String strTypeCode) {
        this.strTypeCode = strTypeCode;
        if (objParentId != null) {
            objDocumentIdList.add(objParentId);
        }
    }

    /** The relation (RPLC, APND, XFRM). */
    public String getTypeCode() {
        return strTypeCode;
    }

    /** The parent document's ids; the first is the parent id given to the constructor. */
    public ArrayList<Identifier> getDocumentIdList() {
        return objDocumentIdList;
    }

    @Override
    public String toString() {
        return "RelatedDocument[typeCode=" + strTypeCode + ", parentIds=" + objDocumentIdList + "]";
    }
}
