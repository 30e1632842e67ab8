/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.InFulfillmentOf:
 * inFulfillmentOf (typeCode, default FLFS) / order (classCode ACT, moodCode RQO) with the order ids.
 */
package com.lanbelor.cda.base.data;

import java.util.ArrayList;

public class InFulfillmentOf {

    private final String strTypeCode;
    private final String strClassCode;
    private final String strMoodCode;
    private final ArrayList<Identifier> objOrderIdList;

    public InFulfillmentOf(ArrayList<Identifier> objOrderIdList) {
        this("FLFS", "ACT", "RQO", objOrderIdList);
    }

    public InFulfillmentOf(String strTypeCode, String strClassCode, String strMoodCode,
            ArrayList<Identifier> objOrderIdList) {
        this.strTypeCode = strTypeCode;
        this.strClassCode = strClassCode;
        this.strMoodCode = strMoodCode;
        this.objOrderIdList = objOrderIdList != null ? objOrderIdList : new ArrayList<Identifier>();
    }

    public String getTypeCode() {
        return strTypeCode;
    }

    public String getClassCode() {
        return strClassCode;
    }

    public String getMoodCode() {
        return strMoodCode;
    }

    public ArrayList<Identifier> getOrderIdList() {
        return objOrderIdList;
    }

    @Override
    public String toString() {
        return "InFulfillmentOf[typeCode=" + strTypeCode + ", orderIds=" + objOrderIdList + "]";
    }
}
