/*
 * Holds the rules for one HL7 tag: a name, the tag given as at least three dot-separated integers,
 * a length range, an optional list of allowed values, optional ignore rules and optional mapping
 * resources. The constructor parses every comma-separated setting at once, so a malformed setting
 * throws when the tag is built.
 */
package com.lanbelor.adapter.validation.hl7;

import com.lanbelor.adapter.mapping.mdmss.MappingResourceTag;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * configuration of a hl7 validation tag e.g. <incident name="mdm.validation.confidLevelOneOf" tag="PV1.36"
 *         minLen="1" maxLen="1" oneof="1,2,3,4,5,6,7,8" /> represents a validation for a hl7 tag (eg PV1.36)
 * 
 */
public class Hl7ValidationTag {

    public Hl7ValidationTag(String name, String tag, int minLen, int maxLen, String oneOf,
            String ingnoreErrors, String mappingResource) throws Exception {
        this.name = name;
        // The first three dot-separated parts become a, b and c, so 3.1.2 gives a=3, b=1, c=2.
        // Extra parts are ignored. Fewer parts throw NoSuchElementException, and non-numeric parts
        // throw NumberFormatException.
        StringTokenizer strtk = new StringTokenizer(tag, ".");
        a = Integer.parseInt(strtk.nextToken().trim());
        b = Integer.parseInt(strtk.nextToken().trim());
        c = Integer.parseInt(strtk.nextToken().trim());
        // tagId keeps the text as given, untrimmed. It is the key that the segment lookups and the
        // reader's registry use.
        tagId = tag;
        this.minLen = minLen;
        this.maxLen = maxLen;
        if (oneOf != null) this.listOneOf = oneOf.split(",");
        // Each comma-separated entry becomes one ignore rule, so 1.1.2=I,1.1.2!=O yields two
        // rules. For this reason a value cannot contain a comma.
        if (ingnoreErrors != null) {
            strtk = new StringTokenizer(ingnoreErrors, ",");
            while (strtk.hasMoreTokens()) {
                listIgnoreError.add(new Hl7IgnoreValTagError(strtk.nextToken()));
            }
        }

        this.mappingResource = mappingResource;
        // When mappingResource is null the array stays null, and getMappingResources returns null.
        if (mappingResource != null) {
            String[] mappingRes = mappingResource.split(",");
            mappingResources = new MappingResourceTag[mappingRes.length];
            for (int i = 0; i < mappingRes.length; i++) {
                mappingResources[i] = new MappingResourceTag(mappingRes[i]);
            }
        }
    }

    public String toString() {
        return " Hl7ValidationTag : '" + name + "' a : '" + a + "' b : '" + b + "' c : '" + c
                + "' minLen : '" + minLen + "' maxLen : '" + maxLen + "' oneOf : '" + listOneOf
                + "'" + " listIgnoreError >" + listIgnoreError + "\n";
    }

    private ArrayList listIgnoreError = new ArrayList();

    private int a;
    private int b;
    private int c;
    private String name;
    private String tagId;
    private int minLen;
    private int maxLen;
    private String mappingResource;
    private MappingResourceTag[] mappingResources = null;
    private String[] listOneOf;

    public int getA() {
        return a;
    }

    public void setA(int a) {
        this.a = a;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public String[] getListOneOf() {
        return listOneOf;
    }

    /**
     * Joins the allowed values with no separator, so 1,2,3 gives 123. It needs oneof to have been
     * set, because otherwise listOneOf is null and the loop throws NullPointerException.
     */
    public String getListOneOfAsString() {
        String s = "";
        for (int i = 0; i < listOneOf.length; i++) {
            s += listOneOf[i];
        }
        return s;

    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    public int getMinLen() {
        return minLen;
    }

    public void setMinLen(int minLen) {
        this.minLen = minLen;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTagId() {
        return tagId;
    }

    public ArrayList getListIgnoreError() {
        return listIgnoreError;
    }

    public MappingResourceTag[] getMappingResources() {
        return mappingResources;
    }

    public void setMappingResources(MappingResourceTag[] mappingResources) {
        this.mappingResources = mappingResources;
    }

    public String getMappingResource() {
        return mappingResource;
    }

}
