/*
 * Builds MedicalPerson entries for a C32 document from HL7 v2 segments: next of kin (NK1),
 * guarantor (GT1), insurance payer and insured (IN1), plus people held in XCN fields of any
 * segment. Each segment method creates an empty MedicalPerson wrapping a SpiritUserClientDto and
 * calls inherited field mappers, each of which fills part of the person and returns whether it
 * found data. Those flags are OR-ed, and the person is kept only when at least one field produced
 * something. NK1 and GT1 results are appended to a caller-supplied list, the IN1 methods return
 * the person or null, and the XCN wrappers both append to the caller's list and return the newly
 * mapped people.
 */
package com.lanbelor.adapter.mapping.cda.ccd.c32;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.mapping.cda.ccd.base.CCDPersonMapping;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldtouser.SpiritOrganisationClientDto;
import com.tmed.cldtouser.SpiritUserClientDto;

import java.util.ArrayList;

public class C32PersonMapping extends CCDPersonMapping {

  public C32PersonMapping(ArchiveLogMessage log, Message objHL7Msg,
      String strDefaultUniversalId, boolean bolAddDefaultOrganization) {
    super(log, objHL7Msg, strDefaultUniversalId, bolAddDefaultOrganization);
  }

  /**
   * Processing the Next of Kin Segment.
   * 
   * 
   * C32 Template ID 1.3.6.1.4.1.19376.1.5.3.1.2.4 HL7 contact Type
   * PROV.cdaPerson.code.classCode HL7 relationship PROV.code (role)
   * {@link MedicalPerson}.TemplateIdList hardcoded value
   * PROV.participant.typeCode = IND
   * 
   * @param objNK1
   *            nextOfKin Segment
   * @param objParticipantList
   *            List of the participants - NextOfKin will be added to this list
   *            with proper templateId
   * @throws Exception
   */

  public void mapNK12Participant(Segment objNK1,
      ArrayList<MedicalPerson> objParticipantList) throws Exception {

    // Once set, the flag stays true: each ternary below acts as bolSetValue || bolHasValue. For
    // example, an empty name gives false, a found address gives true, and a later empty telecom
    // leaves it true.
    boolean bolSetValue = false;
    final MedicalPerson objMedicalPerson = new MedicalPerson();
    final SpiritUserClientDto objPerson = new SpiritUserClientDto();
    final SpiritOrganisationClientDto objOrganization = new SpiritOrganisationClientDto();
    // The organisation is attached before mapping so that NK1-13 is written straight into the
    // person's login organisation through getLoginOrganisation().
    objPerson.setLoginOrganisation(objOrganization);
    objMedicalPerson.setPerson(objPerson);
    boolean bolHasValue = mapXPN2Name(objNK1, 2, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXAD2Address(objNK1, 4, objPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    // NK1-5 (phone number) is mapped with the flag false, and NK1-6 (business phone number) below
    // with the flag true; both go to the same person.
    bolHasValue = mapXTN2Telecom(objNK1, 5, false, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXTN2Telecom(objNK1, 6, true, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXON2OrganizationName(objNK1, 13,
        objPerson.getLoginOrganisation());
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    // Contact type (NK1-7) and relationship (NK1-3) are mapped before the class code check below,
    // which falls back to PRS only when no class code is set by then.
    bolHasValue = mapHL7ContactType(objNK1, 7, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapHL7Relationship(objNK1, 3, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    // Terser.get reads repetition 0, component 1, subcomponent 1 of NK1-8 (start date). A null or
    // empty converted date counts as absent; NK1-9 (end date) is treated the same way below.
    objMedicalPerson.setEffectiveTime(mapTS2Date(Terser.get(objNK1, 8, 0, 1,
        1)));
    if (objMedicalPerson.getEffectiveTime() != null
        && !objMedicalPerson.getEffectiveTime().equals("")) {
      bolSetValue = true;
    }

    objMedicalPerson.setEndTime(mapTS2Date(Terser.get(objNK1, 9, 0, 1, 1)));
    if (objMedicalPerson.getEndTime() != null
        && !objMedicalPerson.getEndTime().equals("")) {
      bolSetValue = true;
    }

    // Template, type code and class code are added only when some field carried data, so an
    // entirely empty NK1 adds nothing to the participant list.
    if (bolSetValue) {
      objMedicalPerson.getTemplateIdList().add(
          new Identifier("1.3.6.1.4.1.19376.1.5.3.1.2.4"));
      objMedicalPerson.setTypeCode("IND");
      if (objMedicalPerson.getClassCode() == null
          || objMedicalPerson.getClassCode().equals("")) {
        objMedicalPerson.setClassCode("PRS");
      }

      addMedicalPersonToList(objParticipantList, objMedicalPerson);
    }
  }

  /**
   * Processing the Guarantor Segment.
   * 
   * C32 Template ID 1.3.6.1.4.1.19376.1.5.3.1.2.4, class code GUARD.
   * GT1-2 id, GT1-3 name, GT1-5 address, GT1-6/GT1-7 telecom, GT1-21
   * organization name, GT1-11 relationship.
   * 
   * @param objGT1
   *            guarantor segment
   * @param objGuardianList
   *            List of the guardians - the guardian will be added to this
   *            list with proper templateId
   * @throws Exception
   */

  public void mapGT12Guardian(Segment objGT1,
      ArrayList<MedicalPerson> objGuardianList) throws Exception {

    boolean bolSetValue = false;
    final MedicalPerson objMedicalPerson = new MedicalPerson();
    final SpiritUserClientDto objPerson = new SpiritUserClientDto();
    objMedicalPerson.setPerson(objPerson);

    // Unlike NK1, the template and the GUARD class code are set before any mapping. They do no
    // harm on an empty GT1, because the person is then dropped without being added.
    objMedicalPerson.getTemplateIdList().add(
        new Identifier("1.3.6.1.4.1.19376.1.5.3.1.2.4"));
    objMedicalPerson.setClassCode("GUARD");

    boolean bolHasValue = mapCX2UID(objGT1, 2, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXPN2Name(objGT1, 3, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXAD2Address(objGT1, 5, objPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXTN2Telecom(objGT1, 6, false, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXTN2Telecom(objGT1, 7, true, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    // A separate organisation is filled from GT1-21 and attached only when a name was found, so a
    // guarantor without one gets no login organisation from this method.
    final SpiritOrganisationClientDto objOrganization = new SpiritOrganisationClientDto();
    bolHasValue = mapXON2OrganizationName(objGT1, 21, objOrganization);
    if (bolHasValue) {
      System.out.println("GT1 has org");
      objPerson.setLoginOrganisation(objOrganization);
    }
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapHL7Relationship(objGT1, 11, objMedicalPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    if (bolSetValue) {
      addMedicalPersonToList(objGuardianList, objMedicalPerson);
    }
  }

  /**
   * Maps the insurance company of an IN1 segment into the person's organisation: IN1-3 as its OID,
   * IN1-4 as its name and IN1-5 as its address. IN1-6 gives the contact name and IN1-7 the
   * telecom, mapped with the flag true. Returns null when none of these fields or dates hold data.
   */
  public MedicalPerson mapIN12CoveragePayer(Segment objIN1) throws Exception {

    boolean bolSetValue = false;
    final MedicalPerson objCoveragePayer = new MedicalPerson();
    final SpiritUserClientDto objPerson = new SpiritUserClientDto();
    final SpiritOrganisationClientDto objOrganization = new SpiritOrganisationClientDto();
    objPerson.setLoginOrganisation(objOrganization);
    objCoveragePayer.setPerson(objPerson);

    boolean bolHasValue = mapCX2OID(objIN1, 3, objOrganization);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXON2OrganizationName(objIN1, 4, objOrganization);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXAD2Address(objIN1, 5, objOrganization);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXPN2Name(objIN1, 6, objCoveragePayer);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXTN2Telecom(objIN1, 7, true, objCoveragePayer);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    // IN1-12 and IN1-13 (plan effective and expiration dates) become the effective and end times,
    // and a non-empty value alone is enough to keep the payer.
    objCoveragePayer.setEffectiveTime(mapTS2Date(Terser.get(objIN1, 12, 0, 1,
        1)));
    if (objCoveragePayer.getEffectiveTime() != null
        && !objCoveragePayer.getEffectiveTime().equals("")) {
      bolSetValue = true;
    }

    objCoveragePayer
        .setEndTime(mapTS2Date(Terser.get(objIN1, 13, 0, 1, 1)));
    if (objCoveragePayer.getEndTime() != null
        && !objCoveragePayer.getEndTime().equals("")) {
      bolSetValue = true;
    }

    // Role codes are assigned only for a non-empty payer: type PRF, class ASSIGNED and the
    // RoleClass concept PAYOR.
    if (bolSetValue) {
      objCoveragePayer.setTypeCode("PRF");
      objCoveragePayer.setClassCode("ASSIGNED");
      objCoveragePayer.setCode(CdaUtilities.createConceptDescriptor(
          "RoleClass", "PAYOR"));
      return objCoveragePayer;
    } else {
      return null;
    }

  }

  /**
   * Maps the insured from IN1-16 (name) and IN1-19 (address) and returns null when both are empty.
   * No template or role codes are set here.
   */
  public MedicalPerson mapIN12Insured(Segment objIN1) throws Exception {

    boolean bolSetValue = false;
    final MedicalPerson objInsured = new MedicalPerson();
    final SpiritUserClientDto objPerson = new SpiritUserClientDto();
    objInsured.setPerson(objPerson);

    boolean bolHasValue = mapXPN2Name(objIN1, 16, objInsured);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    bolHasValue = mapXAD2Address(objIN1, 19, objPerson);
    bolSetValue = bolHasValue ? bolHasValue : bolSetValue;

    if (bolSetValue) {
      return objInsured;
    } else {
      return null;
    }
  }

  /**
   * Maps every person in the given XCN field with type REF, class PROV and the referral template.
   * Each one is appended to objParticipantList, and only the newly mapped people are returned.
   */
  public ArrayList<MedicalPerson> mapReferralParticipant(Segment objSegment,
      int intField, ArrayList<MedicalPerson> objParticipantList)
    throws Exception {

    final ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
    objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.3.3.1.6"));

    final ArrayList<MedicalPerson> objReferralParticipantList = mapXCN2MedicalPerson(
        objSegment, intField, "REF", "PROV", objTemplateIdList);

    for (MedicalPerson objReferralParticipant : objReferralParticipantList) {
      addMedicalPersonToList(objParticipantList, objReferralParticipant);
    }

    return objReferralParticipantList;
  }

  /**
   * Same pattern as the referral mapping, with type AUTHEN, class PROV and no template list
   * (null).
   */
  public ArrayList<MedicalPerson> mapAuthenticator(Segment objSegment,
      int intField, ArrayList<MedicalPerson> objParticipantList)
    throws Exception {

    final ArrayList<MedicalPerson> objAuthenticatorList = mapXCN2MedicalPerson(
        objSegment, intField, "AUTHEN", "PROV", null);

    for (MedicalPerson objAuthenticator : objAuthenticatorList) {
      addMedicalPersonToList(objParticipantList, objAuthenticator);
    }

    return objAuthenticatorList;
  }

  /**
   * Same pattern again, with type VRF, class PROV and no template list.
   */
  public ArrayList<MedicalPerson> mapVerifier(Segment objSegment,
      int intField, ArrayList<MedicalPerson> objParticipantList)
    throws Exception {

    final ArrayList<MedicalPerson> objVerifierList = mapXCN2MedicalPerson(
        objSegment, intField, "VRF", "PROV", null);

    for (MedicalPerson objVerifier : objVerifierList) {
      addMedicalPersonToList(objParticipantList, objVerifier);
    }

    return objVerifierList;
  }

  /**
   * Map the information about the Author Person from the given segment field
   * to MedicalPerson objects and add them to the author list.
   * 
   * @throws Exception
   */
  public ArrayList<MedicalPerson> mapAuthor(Segment objSegment, int intField,
      ArrayList<MedicalPerson> objAuthorList) throws Exception {
    // The two-argument overload leaves the type and class codes to the base class defaults. Each
    // result is then appended to the caller's author list.
    final ArrayList<MedicalPerson> objAuthorPartList = mapXCN2MedicalPerson(
        objSegment, intField);

    for (MedicalPerson objAuthor : objAuthorPartList) {
      addMedicalPersonToList(objAuthorList, objAuthor);
    }

    return objAuthorPartList;
  }
}
