/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.metadata.Identifier: the fixed
 * identifiers of XDS metadata (ebRIM 3.0 namespaces, classification and identification schemes,
 * object types, status values and stored query ids) as used by MetadataCreator, ResultParser and
 * XdsStoredQuery.
 */
package com.lanbelor.xds.metadata;

public final class Identifier {

    public static final String NS_RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
    public static final String NS_LCM = "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0";
    public static final String NS_RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
    public static final String NS_QUERY = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
    public static final String NS_XDS = "urn:ihe:iti:xds-b:2007";

    public static final String Status_Approved = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
    public static final String Status_Deprecated = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
    public static final String[] Status_All = {Status_Approved, Status_Deprecated};

    public static final String DocumentEntry_ObjectType = "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1";
    public static final String DocumentEntry_Author = "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d";
    public static final String DocumentEntry_ClassCode = "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a";
    public static final String DocumentEntry_ConfidentialityCode = "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f";
    public static final String DocumentEntry_EventCode = "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4";
    public static final String DocumentEntry_FormatCode = "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d";
    public static final String DocumentEntry_HealthcareFacilityTypeCode = "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1";
    public static final String DocumentEntry_PracticeSettingCode = "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead";
    public static final String DocumentEntry_TypeCode = "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983";
    public static final String DocumentEntry_PatientId = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
    public static final String DocumentEntry_UniqueId = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";

    public static final String SubmissionSet_Node = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
    public static final String SubmissionSet_Author = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";
    public static final String SubmissionSet_ContentTypeCode = "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500";
    public static final String SubmissionSet_PatientId = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";
    public static final String SubmissionSet_SourceId = "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832";
    public static final String SubmissionSet_UniqueId = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";

    public static final String Folder_Node = "urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";
    public static final String Folder_CodeList = "urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5";
    public static final String Folder_PatientId = "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a";
    public static final String Folder_UniqueId = "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a";

    public static final String Association_HasMember = "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember";
    /** Prefix of the document relationship types (RPLC, APND, XFRM, XFRM_RPLC, signs). */
    public static final String Association_Prefix = "urn:ihe:iti:2007:AssociationType:";
    public static final String Classification_ObjectType =
            "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification";

    public static final String Query_FindDocuments = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
    public static final String Query_FindDocumentsByReferenceId = "urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492";
    public static final String Query_GetDocuments = "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4";
    public static final String Query_GetAssociations = "urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155";
    public static final String Query_GetSubmissionSets = "urn:uuid:51224314-5390-4169-9b91-b1980040715a";
    public static final String Query_GetRelatedDocuments = "urn:uuid:d90e5407-b356-4d91-a89f-873917b4b0e6";

    private Identifier() {
    }

    /** The full association type URN for a bare relationship ("RPLC") or the URN itself. */
    public static String associationType(String relation) {
        return relation == null || relation.startsWith("urn:") ? relation : Association_Prefix + relation;
    }
}
