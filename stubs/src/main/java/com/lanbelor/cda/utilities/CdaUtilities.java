/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.utilities.CdaUtilities: static helpers
 * of the HL7 v2 to CDA mappings. Codes, displays, code systems and the HL7-to-CDA code maps come from the
 * code table file named by the setting cda.codes.file (default cda-codes.properties in the config folder):
 *   <Scheme>.<code>=<display>|<codeSystem>|<codeSystemName>   a value-set entry (<Scheme>.<code>@<lang> for
 *                                                           a language of its own)
 *   <HL7Scheme>.<code>=<target code>                        a mapping entry (HL7* schemes)
 *   <Scheme>.*=...                                          the entry of an empty or unknown code, where defined
 *   alias.<name>=<Scheme>                                   one scheme under two names
 * Schemes are named by the old string names or by the SchemeSetDefinition names; a CodeSystemDef adds a
 * prefix ("XdsCodes.ConfidentialityCode").
 */
package com.lanbelor.cda.utilities;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.base.data.ValueInterval;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.constant.EnumStatusCode;
import com.lanbelor.system.StandInSettings;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.SpiritUserClientDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CdaUtilities {

    private static Properties codes;

    private CdaUtilities() {
    }

    private static synchronized Properties codes() {
        if (codes == null) {
            Properties p = new Properties();
            File f = StandInSettings.configFile(StandInSettings.get("cda.codes.file", "cda-codes.properties"));
            if (f.isFile()) {
                try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                    p.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + f, e);
                }
            }
            codes = p;
        }
        return codes;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String scheme(String strScheme) {
        return codes().getProperty("alias." + strScheme, strScheme);
    }

    /** The raw table entry of a code in a scheme (language variant first); null when there is none. */
    private static String entry(String strScheme, String strLang, String strCode) {
        if (empty(strScheme)) {
            return null;
        }
        String strValue = null;
        if (!empty(strCode)) {
            String strKey = scheme(strScheme) + "." + strCode.trim();
            strValue = strLang == null ? null : codes().getProperty(strKey + "@" + strLang);
            strValue = strValue != null ? strValue : codes().getProperty(strKey);
        }
        return strValue != null ? strValue : codes().getProperty(scheme(strScheme) + ".*");
    }

    private static String part(String strEntry, int intIndex) {
        String[] parts = strEntry.split("\\|", -1);
        return intIndex < parts.length && !parts[intIndex].trim().isEmpty() ? parts[intIndex].trim() : null;
    }

    /** The value-set entry of a code as a concept descriptor; null when the scheme does not know it. */
    private static ConceptDescriptor lookup(String strScheme, String strLang, String strCode) {
        String strEntry = empty(strCode) ? null : entry(strScheme, strLang, strCode);
        return strEntry == null ? null
                : new ConceptDescriptor(strCode.trim(), part(strEntry, 0), part(strEntry, 1), part(strEntry, 2));
    }

    /** The entry of a code as a value-set Code (value: the target code of a mapping entry, else the code). */
    private static Code code(String strScheme, String strLang, String strCode) {
        String strEntry = entry(strScheme, strLang, strCode);
        if (strEntry == null) {
            return null;
        }
        String strKey = strCode == null ? "" : strCode.trim();
        if (strEntry.indexOf('|') < 0) {
            return Code.of(strKey, null, null, strEntry.trim());
        }
        String strCodingScheme = part(strEntry, 1) != null ? part(strEntry, 1) : part(strEntry, 2);
        return Code.of(strKey, part(strEntry, 0), strCodingScheme, null);
    }

    /** Finds a code of a scheme by its code or (case-insensitive) display; null when none matches. */
    public static ConceptDescriptor findConcept(String strScheme, String strLang, String strCodeOrDisplay) {
        ConceptDescriptor objConcept = lookup(strScheme, strLang, strCodeOrDisplay);
        if (objConcept != null || empty(strCodeOrDisplay)) {
            return objConcept;
        }
        String strPrefix = scheme(strScheme) + ".";
        for (Map.Entry<Object, Object> e : codes().entrySet()) {
            String strKey = (String) e.getKey();
            if (strKey.startsWith(strPrefix) && strCodeOrDisplay.trim().equalsIgnoreCase(part((String) e.getValue(), 0))) {
                String strCode = strKey.substring(strPrefix.length());
                int intAt = strCode.indexOf('@');
                return lookup(strScheme, strLang, intAt < 0 ? strCode : strCode.substring(0, intAt));
            }
        }
        return null;
    }

    // ---- identifiers ----

    /** A new unique OID (2.25 arc, from a random UUID). */
    public static String generateOID() {
        return "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
    }

    /** The document id: root = OID, extension = the given id, else the current time. */
    public static Identifier getDocumentID(String strId, String strOID) {
        return new Identifier(strOID, empty(strId) ? String.valueOf(System.currentTimeMillis()) : strId.trim());
    }

    /**
     * A document id from root and extension. Without a root the setting cda.document.oid is the root; a
     * new document without any id gets a generated OID; a parent without a usable id gives null.
     */
    public static Identifier getDocumentIdentifier(String strRoot, String strExtension, boolean bolParent) {
        String strExt = empty(strExtension) ? null : strExtension.trim();
        if (empty(strRoot) && strExt != null) {
            strRoot = StandInSettings.get("cda.document.oid", null);
        }
        if (empty(strRoot)) {
            return bolParent ? null : new Identifier(generateOID(), strExt);
        }
        return new Identifier(strRoot.trim(), strExt);
    }

    /** The XDS uniqueId of a CDA document id: root^extension, or the root alone. */
    public static String getDocumentUniqueId(Identifier objId) {
        if (objId == null || !objId.hasValue()) {
            return null;
        }
        String strRoot = objId.getRoot();
        String strExt = objId.getExtension();
        if (empty(strRoot)) {
            return strExt;
        }
        return empty(strExt) ? strRoot : strRoot + "^" + strExt;
    }

    /** An identifier (sic: the framework's spelling); null without root and extension. */
    public static Identifier createIdentifer(String strRoot, String strExtension) {
        Identifier objId = new Identifier(empty(strRoot) ? null : strRoot, empty(strExtension) ? null : strExtension);
        return objId.hasValue() ? objId : null;
    }

    // ---- code lookups, old API (scheme names) ----

    /** The target value an HL7 code maps to in a mapping scheme; null when unmapped. */
    public static String getMappedValue(String strScheme, String strValue) {
        String strEntry = entry(strScheme, null, strValue);
        return strEntry == null ? null : part(strEntry, 0);
    }

    /** TXA-2 document type to the LOINC document type code; null when unknown. */
    public static String getDocumentTypeCode(String strHL7TypeCode) {
        return getDocumentTypeCode(strHL7TypeCode, null);
    }

    public static String getDocumentTypeCode(String strHL7TypeCode, String strLang) {
        String strMapped = getMappedValue("HL7DocumentType", strHL7TypeCode);
        if (strMapped != null) {
            return strMapped;
        }
        return entry("DocumentTypeCode", strLang, strHL7TypeCode) != null ? strHL7TypeCode.trim() : null;
    }

    /** An HL7 practice setting (PV1-3.6 etc.) to the CDA practice setting code; null when unknown. */
    public static String getPracticeSettingCode(String strHL7Code, String strLang) {
        String strMapped = getMappedValue("HL7PracticeSettingCode", strHL7Code);
        if (strMapped != null) {
            return strMapped;
        }
        return entry("PracticeSettingCode", strLang, strHL7Code) != null ? strHL7Code.trim() : null;
    }

    /**
     * Maps a code from the source scheme to the target scheme (a code that is already one of the target
     * scheme is completed from it); an unmapped code is returned as given; null for no code.
     */
    public static ConceptDescriptor getMappedCode(ConceptDescriptor objCode, String strSrcScheme, String strTgtScheme) {
        return mapCode(objCode, null, strSrcScheme, new String[] { strTgtScheme });
    }

    /** As above; the first target scheme that knows the mapped code wins. */
    public static ConceptDescriptor getMappedCode(ConceptDescriptor objCode, String strSrcScheme, String[] strTgtSchemes) {
        return mapCode(objCode, null, strSrcScheme, strTgtSchemes);
    }

    private static ConceptDescriptor mapCode(ConceptDescriptor objCode, String strLang, String strSrc, String[] strTgts) {
        if (objCode == null || empty(objCode.getCode())) {
            return null;
        }
        String strMapped = getMappedValue(strSrc, objCode.getCode());
        for (String strTgt : strTgts) {
            ConceptDescriptor objTarget = lookup(strTgt, strLang, strMapped != null ? strMapped : objCode.getCode());
            if (objTarget != null) {
                return objTarget;
            }
        }
        return objCode;
    }

    /** The code with display and code system from the scheme; the bare code when the scheme lacks it. */
    public static ConceptDescriptor createConceptDescriptor(String strScheme, String strCode) {
        if (empty(strCode)) {
            return null;
        }
        ConceptDescriptor objCode = lookup(strScheme, null, strCode);
        return objCode != null ? objCode : new ConceptDescriptor(strCode.trim());
    }

    /** A code from CE parts (code, display, code system); null without code and display. */
    public static ConceptDescriptor createConceptDescriptor(String strCode, String strDisplay, String strCodeSystem) {
        if (empty(strCode) && empty(strDisplay)) {
            return null;
        }
        String strOid = strCodeSystem != null && strCodeSystem.matches("[0-9.]+") ? strCodeSystem : null;
        String strName = strOid == null ? strCodeSystem : codes().getProperty("codeSystemName." + strCodeSystem);
        if (strOid == null && strCodeSystem != null) {
            strOid = codes().getProperty("codeSystem." + strCodeSystem);
        }
        return new ConceptDescriptor(empty(strCode) ? null : strCode, empty(strDisplay) ? null : strDisplay, strOid, strName);
    }

    /** The code system OID of a scheme (of its first entry that names one); null when unknown. */
    public static String getCodeSystem(String strScheme) {
        String strPrefix = scheme(strScheme) + ".";
        for (Map.Entry<Object, Object> e : codes().entrySet()) {
            if (((String) e.getKey()).startsWith(strPrefix) && part((String) e.getValue(), 1) != null) {
                return part((String) e.getValue(), 1);
            }
        }
        return null;
    }

    public static Code getCode(CodeSystemDef objCodeSystem, SchemeSet.SchemeSets objScheme, String strLang, String strCode) {
        return code(objCodeSystem + "." + objScheme, strLang, strCode);
    }

    // ---- code lookups, new API (SchemeSetDefinition + language) ----

    public static Code getCode(CodeSystemDef objCodeSystem, SchemeSetDefinition objScheme, String strLang, String strCode) {
        return code(objCodeSystem + "." + objScheme, strLang, strCode);
    }

    public static Code getCode(SchemeSetDefinition objScheme, String strLang, String strCode) {
        return code(objScheme.name(), strLang, strCode);
    }

    public static ConceptDescriptor getMappedCode(ConceptDescriptor objCode, String strLang, SchemeSetDefinition objSrc,
            SchemeSetDefinition objTgt) {
        return mapCode(objCode, strLang, objSrc.name(), new String[] { objTgt.name() });
    }

    public static ConceptDescriptor getMappedCode(ConceptDescriptor objCode, String strLang, SchemeSetDefinition objSrc,
            SchemeSetDefinition[] objTgts) {
        String[] strTgts = new String[objTgts.length];
        for (int i = 0; i < objTgts.length; i++) {
            strTgts[i] = objTgts[i].name();
        }
        return mapCode(objCode, strLang, objSrc.name(), strTgts);
    }

    public static ConceptDescriptor createConceptDescriptor(SchemeSetDefinition objScheme, String strLang, String strCode) {
        if (empty(strCode)) {
            return null;
        }
        ConceptDescriptor objCode = lookup(objScheme.name(), strLang, strCode);
        return objCode != null ? objCode : new ConceptDescriptor(strCode.trim());
    }

    /** A code from CE parts; the code system name (CE-3) is resolved to its OID through the table. */
    public static ConceptDescriptor createConceptDescriptor(String strCode, String strDisplay, String strLang,
            String strCodeSystemName) {
        return createConceptDescriptor(strCode, strDisplay, strCodeSystemName);
    }

    // ---- status, data types, sections ----

    /** An HL7 result/order status (OBX-11, OBR-25, ORC-5) as act status; the default when unknown or empty. */
    public static EnumStatusCode getStatusCode(String strHL7Status, EnumStatusCode objDefault) {
        String strMapped = getMappedValue("HL7StatusCode", strHL7Status);
        EnumStatusCode objStatus = EnumStatusCode.getStatusCode(strMapped != null ? strMapped : strHL7Status);
        return objStatus != null ? objStatus : objDefault;
    }

    /** OBX-2 value type to the CDA data type of the value (NM gives PQ); ST when unknown. */
    public static String getCdaDataType(String strHL7ValueType) {
        String strType = getMappedValue("HL7ValueType", strHL7ValueType);
        return strType != null ? strType : "ST";
    }

    /** The sort key of a section code (SectionPriority.<code>); the current value when unknown. */
    public static int getPriorityOrder(ConceptDescriptor objSectionCode, int intCurrent) {
        String strValue = objSectionCode == null ? null : getMappedValue("SectionPriority", objSectionCode.getCode());
        return strValue != null ? Integer.parseInt(strValue) : intCurrent;
    }

    // ---- text ----

    private static final Pattern ESCAPE = Pattern.compile("\\\\(\\.br|\\.sp ?\\d*|\\.ce|\\.fi|\\.nf|\\.in ?[-+]?\\d*|\\.ti ?[-+]?\\d*|"
            + "\\.sk ?\\d*|H|N|F|S|T|R|E|X[0-9A-Fa-f]*|C[0-9A-Fa-f]*|M[0-9A-Fa-f]*|Z[^\\\\]*)\\\\");

    /** Resolves HL7 formatted-text escapes (\.br\, \.sp n\, \F\, \S\, \T\, \R\, \E\, \Xhh\ ...) to plain text. */
    public static String replaceFormatting(String strText) {
        if (strText == null) {
            return null;
        }
        Matcher m = ESCAPE.matcher(strText);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String g = m.group(1);
            String r;
            if (g.equals(".br") || g.equals(".ce")) {
                r = "\n";
            } else if (g.startsWith(".sp")) {
                String n = g.substring(3).trim();
                r = "\n".repeat(n.isEmpty() ? 1 : Integer.parseInt(n));
            } else if (g.startsWith(".sk")) {
                String n = g.substring(3).trim();
                r = " ".repeat(n.isEmpty() ? 1 : Integer.parseInt(n));
            } else if (g.equals("F")) {
                r = "|";
            } else if (g.equals("S")) {
                r = "^";
            } else if (g.equals("T")) {
                r = "&";
            } else if (g.equals("R")) {
                r = "~";
            } else if (g.equals("E")) {
                r = "\\";
            } else if (g.startsWith("X") && g.length() > 1 && g.length() % 2 == 1) {
                byte[] b = new byte[(g.length() - 1) / 2];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) Integer.parseInt(g.substring(1 + 2 * i, 3 + 2 * i), 16);
                }
                r = new String(b, StandardCharsets.ISO_8859_1);
            } else {
                r = "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Joins two texts with the delimiter, leaving out an empty part. */
    public static String appendText(String strText, String strAdd, String strDelimiter) {
        if (strText == null || strText.isEmpty()) {
            return strAdd;
        }
        if (strAdd == null || strAdd.isEmpty()) {
            return strText;
        }
        return strText + (strDelimiter != null ? strDelimiter : "") + strAdd;
    }

    public static String[] list2Array(ArrayList<String> objList) {
        return objList == null || objList.isEmpty() ? null : objList.toArray(new String[0]);
    }

    // ---- values and persons ----

    /** An interval (e.g. IVL_PQ) from low/high text and a unit; null when both bounds are empty. */
    public static ValueInterval createValueInterval(String strLow, String strHigh, ConceptDescriptor objUnit, String strType) {
        if (empty(strLow) && empty(strHigh)) {
            return null;
        }
        return new ValueInterval(empty(strLow) ? null : new Value(strType, new ConceptDescriptor(strLow.trim()), objUnit),
                empty(strHigh) ? null : new Value(strType, new ConceptDescriptor(strHigh.trim()), objUnit));
    }

    /** The patient as a person (name, address, first patient id), e.g. as policy holder. */
    public static MedicalPerson convertPatientToMedicalPerson(EhrPatientClientDto objPatient) {
        MedicalPerson objPerson = new MedicalPerson();
        if (objPatient == null) {
            return objPerson;
        }
        SpiritUserClientDto objUser = new SpiritUserClientDto();
        objUser.setSurname(array(objPatient.getFamilyName()));
        objUser.setGivenName(array(objPatient.getGivenName()));
        objUser.setStreet(array(objPatient.getStreetAddress()));
        objUser.setLocality(array(objPatient.getState()));
        if (objPatient.getPid() != null && !objPatient.getPid().isEmpty()) {
            objUser.setUid(array(objPatient.getPid().get(0).getPatientID()));
        }
        objPerson.setPerson(objUser);
        return objPerson;
    }

    private static String[] array(String strValue) {
        return empty(strValue) ? null : new String[] { strValue };
    }
}
