/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.Value: the typed value of
 * an entry (<value xsi:type="CD|ST|PQ|...">) with an optional unit. A plain string value is held as the
 * code of its ConceptDescriptor (for "ST" the text may also be the display), a unit string likewise.
 */
package com.lanbelor.cda.base.data;

public class Value {

    private String strDataType;
    private ConceptDescriptor objValue;
    private ConceptDescriptor objUnit;

    public Value(String strDataType, ConceptDescriptor objValue) {
        this(strDataType, objValue, null);
    }

    public Value(String strDataType, ConceptDescriptor objValue, ConceptDescriptor objUnit) {
        this.strDataType = strDataType;
        this.objValue = objValue;
        this.objUnit = objUnit;
    }

    public Value(String strDataType, String strValue, String strUnit) {
        this(strDataType, strValue != null ? new ConceptDescriptor(strValue.trim()) : null,
                strUnit != null && !strUnit.isEmpty() ? new ConceptDescriptor(strUnit) : null);
    }

    /** The xsi:type of the value, e.g. "CD", "ST", "PQ". */
    public String getDataType() {
        return strDataType;
    }

    public ConceptDescriptor getValue() {
        return objValue;
    }

    public ConceptDescriptor getUnit() {
        return objUnit;
    }

    @Override
    public String toString() {
        return "Value[type=" + strDataType + ", value=" + objValue + ", unit=" + objUnit + "]";
    }
}
