/*
 * Stand-in for the maker's absent framework enum com.lanbelor.valueset.model.interfaces.SchemeSetDefinition:
 * names the value sets and mapping schemes of the newer value-set API (the HL7* ones map HL7 v2 codes
 * to the CDA/XDS codes of their target set). CdaUtilities looks codes up by these names.
 */
package com.lanbelor.valueset.model.interfaces;

public enum SchemeSetDefinition {
    SectionTypeCodes,
    AllergyCode,
    UnknownCode,
    UnknownAllergyCode,
    ProblemCode,
    RoleCode,
    HL7AllergyCode,
    HL7AllergySeverity,
    Severity,
    HL7CertaintyOfProblem,
    HL7ProblemStatus,
    ClinicalStatusCode,
    HL7DiagnosisType,
    HL7RouteOfAdministration,
    RouteOfAdministration,
    LaboratoryIsolation,
    LaboratorySpeciality,
    ObservationInterpretation,
    HL7ObservationPrecondition,
    HL7DocumentRelation,
    PracticeSettingCode,
    HL7ConfidentialityCode,
    ConfidentialityCode,
    ServiceEvent,
    HL7PatientClass,
    PatientClass,
    HL7HospitalService
}
