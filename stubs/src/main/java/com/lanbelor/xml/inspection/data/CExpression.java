/*
 * Stand-in for the maker's absent framework class com.lanbelor.xml.inspection.data.CExpression:
 * a path expression in the framework's XPath-like form, e.g.
 * "./acknowledgementDetail[@xmlns='urn:hl7-org:v3']/code[@code='204']", turned into real XPath.
 * Element names match by local name in any namespace; the pseudo attribute [@xmlns='uri'] asks for
 * the element's namespace URI; every other predicate is plain XPath.
 */
package com.lanbelor.xml.inspection.data;

import java.util.ArrayList;
import java.util.List;

public class CExpression {

    private final String expression;

    public CExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /** The expression as JDK XPath, relative to the context node. */
    public String toXPath() {
        StringBuilder sb = new StringBuilder();
        List<String> steps = splitSteps(expression.trim());
        for (int i = 0; i < steps.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(toXPathStep(steps.get(i)));
        }
        return sb.toString();
    }

    private static String toXPathStep(String step) {
        int b = step.indexOf('[');
        String name = b < 0 ? step : step.substring(0, b);
        String predicates = b < 0 ? "" : step.substring(b).replace("@xmlns=", "namespace-uri()=");
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.equals("*")
                || name.startsWith("@") || name.contains("(") || name.contains("::")) {
            return name + predicates;
        }
        String local = name.substring(name.indexOf(':') + 1);
        return "*[local-name()='" + local + "']" + predicates;
    }

    /** Splits at '/' outside predicates and quotes; "//" gives an empty step. */
    private static List<String> splitSteps(String expr) {
        List<String> steps = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for (char c : expr.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '/' && depth == 0) {
                steps.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        steps.add(cur.toString());
        return steps;
    }
}
