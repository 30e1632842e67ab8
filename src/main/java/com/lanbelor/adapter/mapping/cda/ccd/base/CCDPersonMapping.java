package com.lanbelor.adapter.mapping.cda.ccd.base;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.adapter.mapping.cda.base.CDAPersonMappingBase;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

/**
 * Maps persons from TXA document header fields into MedicalPerson objects for CCD documents. Every
 * mapping here delegates to mapXCN2MedicalPerson.
 */
public class CCDPersonMapping extends CDAPersonMappingBase {

  public CCDPersonMapping(ArchiveLogMessage log, Message objHL7Msg,
      String strDefaultUniversalId, boolean bolAddDefaultOrganization) {
    super(log, objHL7Msg, strDefaultUniversalId, bolAddDefaultOrganization);
  }

  /**
   * Map the Author from the document header segment (TXA) to a list of
   * {@link MedicalPerson}.
   * 
   * @param objTXA
   *            document header segment containing the author in field 9
   * @return the authors
   * @throws Exception
   */
  public ArrayList<MedicalPerson> mapTXA2AuthorPerson(Segment objTXA)
    throws Exception {
    return mapXCN2MedicalPerson(objTXA, 9, 8);
  }

  /**
   * Map the LegalAuthenticator from the document header segment (TXA) to a
   * {@link MedicalPerson}.
   * 
   * @param objTXA
   *            document header segment containing the legal authenticator in
   *            field 10
   * @return the legal authenticator, or null if none is available
   * @throws Exception
   */
  public MedicalPerson mapTXA2LegalAuthenticator(Segment objTXA)
    throws Exception {

    MedicalPerson objLegalAuthenticator = null;

    final ArrayList<MedicalPerson> objLegalAuthenticatorList = mapXCN2MedicalPerson(
        objTXA, 10, -1);

    // A null or empty result makes this method return null, so callers must handle a document
    // without a legal authenticator.
    if (objLegalAuthenticatorList != null
        && objLegalAuthenticatorList.size() > 0) {

      // Several repetitions are not an error. They are only logged, and list order decides which
      // one is kept.
      if (objLegalAuthenticatorList.size() > 1) {
        log.warn("mapTXA2LegalAuthenticator: There are "
            + objLegalAuthenticatorList.size()
            + " legalAuthenticator available. "
            + "The CDA only can embedd the first one.");
      }
      // only the first legal authenticator is used
      objLegalAuthenticator = objLegalAuthenticatorList.get(0);
    }

    return objLegalAuthenticator;
  }

  /**
   * Intended recipients come from TXA-23, and every repetition is returned, unlike the
   * single-valued header roles.
   */
  public ArrayList<MedicalPerson> mapTXA2IntendedRecipient(Segment objTXA)
    throws Exception {
    return mapXCN2MedicalPerson(objTXA, 23, -1);
  }

  /**
   * Map the DataEnterer from the document header segment (TXA) to a
   * {@link MedicalPerson}.
   * 
   * 
   * @param objTXA
   *            document header segment containing the data enterer in field 11
   * @return the data enterer, or null if none is available
   * @throws Exception
   */
  public MedicalPerson mapTXA2DataEnterer(Segment objTXA) throws Exception {

    MedicalPerson objDataEnterer = null;

    final ArrayList<MedicalPerson> objDataEntererList = mapXCN2MedicalPerson(
        objTXA, 11, 7);

    // This follows the legal authenticator rule: null when none is found, and the first entry plus
    // a warning when there are several.
    if (objDataEntererList != null && objDataEntererList.size() > 0) {

      if (objDataEntererList.size() > 1) {
        log.warn("mapTXA2DataEnterer: There are " + objDataEntererList.size()
            + " dataEnterer available. "
            + "The CDA only can embedd the first one.");
      }

      objDataEnterer = objDataEntererList.get(0);
    }

    return objDataEnterer;
  }

  /**
   * Map the information about the Performer from the TXA Segment to a list of
   * MedicalPerson objects.
   * 
   */

  public ArrayList<MedicalPerson> mapTXA2Performer(Segment objTXA)
    throws Exception {

    // Performers are read from TXA-5 with the extra code "PRF", and all repetitions are returned.
    return mapXCN2MedicalPerson(objTXA, 5, -1, "PRF");
  }
}
