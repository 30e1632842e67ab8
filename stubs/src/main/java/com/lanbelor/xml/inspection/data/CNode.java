/*
 * Stand-in for the maker's absent framework class com.lanbelor.xml.inspection.data.CNode:
 * the node pattern that XmlInspector.compareNodes looks for, given by a CExpression.
 */
package com.lanbelor.xml.inspection.data;

public class CNode {

    private final CExpression expression;

    public CNode(CExpression expression) {
        this.expression = expression;
    }

    public CExpression getExpression() {
        return expression;
    }
}
