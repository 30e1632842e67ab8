/*
 * Turns HL7 v2 segment fields into MedicalPerson objects and fills person and organization details
 * on them, reading each value with HAPI's Terser by field, repetition, component and subcomponent.
 * The full mapXCN2MedicalPerson overload builds one MedicalPerson per field repetition, and every
 * shorter overload forwards to it. The other map methods fill attributes of an existing person,
 * address or organization and return whether anything non-empty was written. The default universal
 * id and the default-organization flag set in the constructor are used whenever a field has
 * neither an assigning authority nor a facility. addMedicalPersonToList merges results into
 * caller-owned sorted lists without duplicates.
 */
package com.lanbelor.adapter.mapping.cda.base;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldtouser.IAddr;
import com.tmed.cldtouser.IOrganization;
import com.tmed.cldtouser.IPerson;
import com.tmed.cldtouser.SpiritOrganisationClientDto;
import com.tmed.cldtouser.SpiritUserClientDto;

import java.util.ArrayList;
import java.util.Date;

/**
 * CDAPersonMappingBase: Base class to map different 
 *                       participants with their name, address, 
 *                       telecom, etc.
 */
public class CDAPersonMappingBase extends CDAMappingBase
{
    /**
     * Fallback universal id, used when a person field has no assigning authority and no facility.
     * It also serves as the organization OID when bolAddDefaultOrganization is set.
     */
    protected String strDefaultUniversalId;
    /**
     * When true, a person that falls back to strDefaultUniversalId also gets a login organisation
     * with that OID.
     */
    protected boolean bolAddDefaultOrganization;

    public CDAPersonMappingBase(ArchiveLogMessage log, Message objHL7Msg, String strDefaultUniversalId, boolean bolAddDefaultOrganization)
    {
        super(log, objHL7Msg);
        this.strDefaultUniversalId = strDefaultUniversalId;
        this.bolAddDefaultOrganization = bolAddDefaultOrganization;
    }

    // ------------------------------------------------------------
    // Map XCN data type to MedicalPerson.
    // ------------------------------------------------------------    

    public ArrayList<MedicalPerson> mapXCN2MedicalPerson(Segment objSeg, int intField) throws Exception
    {
        // Reads no effective time: -1 for intFieldTime disables the time lookup, and 1 is the
        // default component.
        return mapXCN2MedicalPerson(objSeg, intField, null, null, null, -1, 1);
    }

    public ArrayList<MedicalPerson> mapXCN2MedicalPerson(Segment objSeg, int intField, int intFieldTime) throws Exception
    {
        return mapXCN2MedicalPerson(objSeg, intField, null, null, null, intFieldTime, 1);
    }

    public ArrayList<MedicalPerson> mapXCN2MedicalPerson(Segment objSeg, int intField, int intFieldTime, int intComponentTime) throws Exception
    {
        return mapXCN2MedicalPerson(objSeg, intField, null, null, null, intFieldTime, intComponentTime);
    }

    public ArrayList<MedicalPerson> mapXCN2MedicalPerson(Segment objSeg, int intField, int intFieldTime, String strTypeCode) throws Exception
    {
        return mapXCN2MedicalPerson(objSeg, intField, strTypeCode, null, null, intFieldTime, 1);
    }

    public ArrayList<MedicalPerson> mapXCN2MedicalPerson(Segment objSeg, int intField, String strTypeCode, String strClassCode, ArrayList<Identifier> objTemplateIdList) throws Exception
    {
        return mapXCN2MedicalPerson(objSeg, intField, strTypeCode, strClassCode, objTemplateIdList, -1, 1);
    }

    /**
     * Returns an empty list, never null, when the segment or field is absent. Otherwise it returns
     * one entry per repetition, in repetition order. intFieldTime of -1 or lower means no
     * effective time is read. The classCode, typeCode and template list are copied unchanged onto
     * every entry.
     */
    public ArrayList<MedicalPerson> mapXCN2MedicalPerson(Segment objSeg, int intField, String strTypeCode, String strClassCode, ArrayList<Identifier> objTemplateIdList, int intFieldTime, int intComponentTime) throws Exception
    {
        ArrayList<MedicalPerson> objPersonList = new ArrayList<MedicalPerson>();

        // Guards both a null segment and a null field array. If either is missing, the loop is
        // skipped and the empty list is returned.
        if ((objSeg != null) && (objSeg.getField(intField) != null))
        {
            int intRepLen = objSeg.getField(intField).length;
            for (int intRep = 0; intRep < intRepLen; intRep++)
            {
                MedicalPerson objMedicalPerson = new MedicalPerson();
                SpiritUserClientDto objPerson = new SpiritUserClientDto();
                // Get informatios from segment
                String strUid = Terser.get(objSeg, intField, intRep, 1, 1);
                // Besides the id in component 1, components 2, 3, 4 and 6 give surname, two given
                // names and title. Component 9 gives the assigning authority and component 14 the
                // facility.
                String strSurname = Terser.get(objSeg, intField, intRep, 2, 1);
                String strGivenname = Terser.get(objSeg, intField, intRep, 3, 1);
                String strGivenname2 = Terser.get(objSeg, intField, intRep, 4, 1);
                String strTitle = Terser.get(objSeg, intField, intRep, 6, 1);
                String strAuthorUniversalID = mapHD2ID(objSeg, intField, intRep, 9);
                Identifier objFacilityID = mapHD2Identifier(objSeg, intField, intRep, 14);

                Date datEffectiveTime = null;
                try
                {
                    // The time always comes from repetition 0 of intFieldTime, so every person
                    // mapped from this field gets the same effective time. A parse failure is only
                    // logged, and the time stays null.
                    datEffectiveTime = (intFieldTime > -1) ? mapTS2Date(Terser.get(objSeg, intFieldTime, 0, intComponentTime, 1)) : null;
                }
                catch (Exception e)
                {
                    log.warn("mapXCN2MedicalPerson: No effectiveTime available for medical person. " + e.getMessage());
                    datEffectiveTime = null;
                }

                // Merge GivenName
                String[] strGivenArray = null;
                // A second given name is kept only if the first is present. For example, "Anna"
                // and "Maria" give two entries, "Anna" and "" give one entry, and "" and "Maria"
                // give null.
                if ((strGivenname != null) && (!strGivenname.equals("")) && (strGivenname2 != null) && (!strGivenname2.equals("")))
                {
                    strGivenArray = new String[] { strGivenname, strGivenname2 };
                }
                else if ((strGivenname != null) && (!strGivenname.equals("")))
                {
                    strGivenArray = new String[] { strGivenname };
                }

                // Set data to response person
                objPerson.setUid((strUid != null) && (!strUid.equals("")) ? new String[] { strUid } : null);
                // Empty or missing components are stored as null rather than as arrays holding an
                // empty string. This lets later null checks detect absence.
                objPerson.setSurname((strSurname != null) && (!strSurname.equals("")) ? new String[] { strSurname } : null);
                objPerson.setGivenName(strGivenArray);
                objPerson.setTitle((strTitle != null) && (!strTitle.equals("")) ? new String[] { strTitle } : null);

                // The default is used only if neither the assigning authority nor the facility
                // root is present. Each branch below that finds data clears this flag.
                boolean bolUseDefaultUniversalId = true;
                log.addFinest("mapXCN2MedicalPerson: AuthorUniversalID=" + strAuthorUniversalID + ", FacilityID=" + objFacilityID);
                // Set UniversalId of medical person
                if ((strAuthorUniversalID != null) && (!strAuthorUniversalID.equals("")))
                {
                    // The assigning authority becomes the person's universal id. If only a
                    // facility is present, no universal id is set here.
                    objMedicalPerson.setUniversalId(strAuthorUniversalID);
                    bolUseDefaultUniversalId = false;
                }

                // Set Organization of person
                if ((objFacilityID != null) && (objFacilityID.getRoot() != null) && (!objFacilityID.getRoot().equals("")))
                {
                    // The lookup uses the facility's full identifier. When it finds nothing, a new
                    // organisation is built from the facility's root as OID and its extension as
                    // OID extension.
                    SpiritOrganisationClientDto objOrganization = ContentMapper.getInstance().getOrganization(objFacilityID.getIdentifier());
                    if (objOrganization == null)
                    {
                        objOrganization = new SpiritOrganisationClientDto();
                        objOrganization.setOid(objFacilityID.getRoot());
                        objOrganization.setOidExt(objFacilityID.getExtension());
                    }
                    objPerson.setLoginOrganisation(objOrganization);
                    bolUseDefaultUniversalId = false;
                }
                else if ((strAuthorUniversalID != null) && (!strAuthorUniversalID.equals("")))
                {
                    // No information of the user's organization
                    // Try to use the AuthorUniversalId as OID for the organization
                    SpiritOrganisationClientDto objOrganization = ContentMapper.getInstance().getOrganization(strAuthorUniversalID);
                    // The assigning authority then doubles as the organisation OID, and the
                    // organisation is looked up by it before a new one is created.
                    if (objOrganization == null)
                    {
                        objOrganization = new SpiritOrganisationClientDto();
                        objOrganization.setOid(strAuthorUniversalID);
                    }
                    objPerson.setLoginOrganisation(objOrganization);
                    bolUseDefaultUniversalId = false;
                }

                // Use default universal id or organization
                if (bolUseDefaultUniversalId)
                {
                    // This branch is reached only when components 9 and 14 are both empty. The
                    // person's universal id is then set to the configured default.
                    log.addWarn("mapXCN2MedicalPerson: No AuthorUniversalID is given in the HL7 v2 message. Set default UniversalID '" + strDefaultUniversalId + "' for medical person.");
                    objMedicalPerson.setUniversalId(strDefaultUniversalId);
                    if (bolAddDefaultOrganization)
                    {
                        log.addWarn("mapXCN2MedicalPerson: No FacilityID is given in the HL7 v2 message. Set default OID '" + strDefaultUniversalId + "' for organization.");
                        SpiritOrganisationClientDto objOrganization = ContentMapper.getInstance().getOrganization(strDefaultUniversalId);
                        if (objOrganization == null)
                        {
                            objOrganization = new SpiritOrganisationClientDto();
                            objOrganization.setOid(strDefaultUniversalId);
                        }
                        objPerson.setLoginOrganisation(objOrganization);
                    }
                }

                // Set data to MedicalPerson
                objMedicalPerson.setPerson(objPerson);
                // A null effective time is also stored, so no earlier value survives.
                objMedicalPerson.setEffectiveTime(datEffectiveTime);
                objMedicalPerson.setClassCode(strClassCode);
                objMedicalPerson.setTypeCode(strTypeCode);
                // A null template list leaves the template ids at whatever MedicalPerson starts
                // with.
                if (objTemplateIdList != null)
                    objMedicalPerson.setTemplateIdList(objTemplateIdList);
                objPersonList.add(objMedicalPerson);

            }
        }

        return objPersonList;
    }

    // ------------------------------------------------------------
    // Map attributes of person
    // ------------------------------------------------------------

    public boolean mapXPN2Name(Segment objSeg, int intField, MedicalPerson objMedicalPerson) throws Exception
    {
        // Only repetition 0 of the field is read. The segment and objMedicalPerson.getPerson()
        // must both be non-null, because neither is checked.
        boolean bolSetValue = false;
        if (objSeg.getField(intField) != null)
        {
            // The name is written into the existing person object. Surname, given name and title
            // are replaced even when the message leaves them empty.
            IPerson objPerson = objMedicalPerson.getPerson();

            // Get information from segment
            String strSurname = Terser.get(objSeg, intField, 0, 1, 1);
            // Components are shifted by one compared with the person field read in
            // mapXCN2MedicalPerson. Here component 1 is the surname, 2 and 3 are given names and 5
            // is the title.
            String strGivenname = Terser.get(objSeg, intField, 0, 2, 1);
            String strGivenname2 = Terser.get(objSeg, intField, 0, 3, 1);
            String strTitle = Terser.get(objSeg, intField, 0, 5, 1);

            // Merge GivenName
            String[] strGivenArray = null;
            // Given names are merged with the same rule as in mapXCN2MedicalPerson. The second
            // name is dropped when the first is empty.
            if ((strGivenname != null) && (!strGivenname.equals("")) && (strGivenname2 != null) && (!strGivenname2.equals("")))
            {
                strGivenArray = new String[] { strGivenname, strGivenname2 };
            }
            else if ((strGivenname != null) && (!strGivenname.equals("")))
            {
                strGivenArray = new String[] { strGivenname };
            }

            objPerson.setSurname((strSurname != null) && (!strSurname.equals("")) ? new String[] { strSurname } : null);
            objPerson.setGivenName(strGivenArray);
            objPerson.setTitle((strTitle != null) && (!strTitle.equals("")) ? new String[] { strTitle } : null);

            // The result reads the values back after setting them. It is true if at least one of
            // surname, given name or title is non-null.
            if ((objPerson.getSurname() != null) || (objPerson.getGivenName() != null) || (objPerson.getTitle() != null))
                bolSetValue = true;
        }

        return bolSetValue;
    }

    /**
     * Fills the address from repetition 0 of the field. Components 1 and 2 are street lines, 3 is
     * the city, 4 the state and 5 the postal code. The method overwrites each of the four
     * properties, clearing it when empty. It returns true if any property ends up non-null.
     */
    public boolean mapXAD2Address(Segment objSeg, int intField, IAddr objAddr) throws Exception
    {
        boolean bolSetValue = false;
        if (objSeg.getField(intField) != null)
        {
            // Get information from segment
            String strStreetAddress = Terser.get(objSeg, intField, 0, 1, 1);
            String strStreetAddress2 = Terser.get(objSeg, intField, 0, 2, 1);
            String strState = Terser.get(objSeg, intField, 0, 4, 1);
            String strPostalCode = Terser.get(objSeg, intField, 0, 5, 1);
            String strCity = Terser.get(objSeg, intField, 0, 3, 1);

            // Either street line alone yields a one-line street. For example, "" and "Building B"
            // give ["Building B"].
            if ((strStreetAddress != null) && (!strStreetAddress.equals("")) && (strStreetAddress2 != null) && (!strStreetAddress2.equals("")))
                objAddr.setStreet(new String[] { strStreetAddress, strStreetAddress2 });
            else if ((strStreetAddress != null) && (!strStreetAddress.equals("")))
                objAddr.setStreet(new String[] { strStreetAddress });
            else if ((strStreetAddress2 != null) && (!strStreetAddress2.equals("")))
                objAddr.setStreet(new String[] { strStreetAddress2 });
            else
                objAddr.setStreet(null);
            // The address keeps the city in state and the state in locality, as ContentMapper does.
            objAddr.setLocality((strState != null) && (!strState.equals("")) ? new String[] { strState } : null);
            objAddr.setState((strCity != null) && (!strCity.equals("")) ? new String[] { strCity } : null);
            objAddr.setPostalCode((strPostalCode != null) && (!strPostalCode.equals("")) ? new String[] { strPostalCode } : null);

            // The check covers all four properties, so an address with only a postal code still
            // counts as set.
            if ((objAddr.getLocality() != null) || (objAddr.getState() != null) || (objAddr.getPostalCode() != null) || (objAddr.getStreet() != null))
                bolSetValue = true;
        }

        return bolSetValue;
    }

    /**
     * Sorts every repetition's number into work, home or pager lists and collects e-mail addresses
     * separately. The four lists are then written to the person, replacing earlier values.
     * bolIsBusiness sends unclassified numbers to the work list.
     */
    public boolean mapXTN2Telecom(Segment objSeg, int intField, boolean bolIsBusiness, MedicalPerson objMedicalPerson) throws Exception
    {
        boolean bolSetValue = false;
        if (objSeg.getField(intField) != null)
        {
            IPerson objPerson = objMedicalPerson.getPerson();
            ArrayList<String> objPhoneNumberList = new ArrayList<String>();
            ArrayList<String> objWorkNumberList = new ArrayList<String>();
            ArrayList<String> objMailList = new ArrayList<String>();
            ArrayList<String> objPagerList = new ArrayList<String>();

            // Mail in component 4 is taken independently of the phone number. One repetition can
            // therefore add both a mail address and a number.
            for (int intRep = 0; intRep < objSeg.getField(intField).length; intRep++)
            {
                String strMail = Terser.get(objSeg, intField, intRep, 4, 1);
                if ((strMail != null) && (!strMail.equals("")))
                {
                    objMailList.add(strMail);
                }
                String strPhoneNumber = Terser.get(objSeg, intField, intRep, 1, 1);
                if ((strPhoneNumber != null) && (!strPhoneNumber.equals("")))
                {
                    // A missing use code is turned into "" so the equals checks below cannot hit
                    // null. Such a number then lands in the work or home list depending on
                    // bolIsBusiness.
                    String strUseCode = Terser.get(objSeg, intField, intRep, 2, 1);
                    strUseCode = (strUseCode != null) ? strUseCode : "";
                    // The order matters. PRN and BPN are checked before bolIsBusiness, so a PRN
                    // number stays a home phone even for a business contact.
                    if (strUseCode.equals("PRN"))
                    {
                        objPhoneNumberList.add(strPhoneNumber);
                    }
                    else if (strUseCode.equals("BPN"))
                    {
                        objPagerList.add(strPhoneNumber);
                    }
                    else if ((strUseCode.equals("WPN")) || (bolIsBusiness))
                    {
                        // This branch takes WPN numbers, and also numbers with any other use code
                        // when bolIsBusiness is true.
                        objWorkNumberList.add(strPhoneNumber);
                    }
                    else
                    {
                        objPhoneNumberList.add(strPhoneNumber);
                    }
                }
            }

            // All four setters run even when their list is empty, so telecom values from a
            // previous call are replaced.
            objPerson.setTelephoneNumber(CdaUtilities.list2Array(objWorkNumberList));
            objPerson.setHomePhone(CdaUtilities.list2Array(objPhoneNumberList));
            objPerson.setPager(CdaUtilities.list2Array(objPagerList));
            objPerson.setMail(CdaUtilities.list2Array(objMailList));

            // The result is true if any repetition gave a number or a mail address.
            if ((objPhoneNumberList.size() > 0) || (objWorkNumberList.size() > 0) || (objMailList.size() > 0) || (objPagerList.size() > 0))
                bolSetValue = true;
        }

        return bolSetValue;
    }

    // ------------------------------------------------------------
    // Map attributes of organization
    // ------------------------------------------------------------

    public boolean mapXON2OrganizationName(Segment objSeg, int intField, IOrganization objOrganization) throws Exception
    {
        // Reads only repetition 0. A name alone is enough to return true, even without an
        // identifier.
        boolean bolSetValue = false;
        if (objSeg.getField(intField) != null)
        {
            // Get information form segment
            String strName = Terser.get(objSeg, intField, 0, 1, 1);
            // The assigning authority and the facility are read from subcomponent 2 of components
            // 6 and 8. The identifier comes from component 10.
            String strAssigningAuthority = Terser.get(objSeg, intField, 0, 6, 2);
            String strFacilityID = Terser.get(objSeg, intField, 0, 8, 2);
            String strOrganizationIdentifier = Terser.get(objSeg, intField, 0, 10, 1);

            if ((strName != null) && (!strName.equals("")))
            {
                objOrganization.setOrganisationName(strName);
                bolSetValue = true;
            }

            // The OID is set only when an identifier exists. Without one, an existing OID on the
            // organization is left untouched.
            if ((strOrganizationIdentifier != null) && (!strOrganizationIdentifier.equals("")))
            {
                // OID priority: the assigning authority first, then the facility, each with the
                // identifier as extension. Otherwise the identifier itself becomes the OID without
                // an extension.
                if ((strAssigningAuthority != null) && (!strAssigningAuthority.equals("")))
                {
                    objOrganization.setOid(strAssigningAuthority);
                    objOrganization.setOidExt(strOrganizationIdentifier);
                }
                else if ((strFacilityID != null) && (!strFacilityID.equals("")))
                {
                    objOrganization.setOid(strFacilityID);
                    objOrganization.setOidExt(strOrganizationIdentifier);
                }
                else
                {
                    objOrganization.setOid(strOrganizationIdentifier);
                }
                bolSetValue = true;
            }
        }
        return bolSetValue;
    }

    // ------------------------------------------------------------
    // Map attributes of MedicalPerson
    // ------------------------------------------------------------    

    public boolean mapHL7ContactType(Segment objSeg, int intField, MedicalPerson objPerson) throws Exception
    {
        // Writes the class code only when the table gives a non-empty value. An unmapped type
        // leaves the person's class code unchanged and returns false.
        boolean bolSetValue = false;
        if (objSeg.getField(intField) != null)
        {
            String strHL7ContactType = Terser.get(objSeg, intField, 0, 1, 1);
            // Component 1 is translated through the "HL7ContactType" mapping table, and the result
            // is used as the CDA class code.
            String strContactType = CdaUtilities.getMappedValue("HL7ContactType", strHL7ContactType);
            if ((strContactType != null) && (!strContactType.equals("")))
            {
                objPerson.setClassCode(strContactType);
                bolSetValue = true;
            }
        }
        return bolSetValue;
    }

    /**
     * Maps a coded relationship to either the function code or the role code of the person. The
     * choice depends on which code system the mapping table returned.
     */
    public boolean mapHL7Relationship(Segment objSeg, int intField, MedicalPerson objPerson) throws Exception
    {
        boolean bolSetValue = false;
        if (objSeg.getField(intField) != null)
        {
            ConceptDescriptor objRoleCode = mapCE(objSeg, intField);

            // The mapping may produce a code from either the RoleCode or the ParticipationFunction
            // target. The result can be null or empty, and both cases are checked next.
            objRoleCode = CdaUtilities.getMappedCode(objRoleCode, "HL7Relationship", new String[] { "RoleCode", "ParticipationFunction" });
            if ((objRoleCode != null) && (objRoleCode.hasValue()))
            {
                // Set code according to the code system of the mapped code
                String strParticipationFunctionCodeSystem = CdaUtilities.getCodeSystem("ParticipationFunction");
                // Only a code whose system equals the ParticipationFunction system becomes a
                // function code. Everything else, including a code without a system, becomes the
                // role code.
                if ((objRoleCode.getCodeSystem() != null) && (objRoleCode.getCodeSystem().equals(strParticipationFunctionCodeSystem)))
                {
                    objPerson.setFunctionCode(objRoleCode);
                }
                else
                {
                    objPerson.setCode(objRoleCode);
                }
                bolSetValue = true;
            }
        }
        return bolSetValue;
    }

    /**
     * Does nothing and returns false unless component 1 holds an id. The person object inside
     * objPerson must be non-null. Organisation and universal-id handling follows
     * mapXCN2MedicalPerson, except that the assigning authority is never reused as an organisation
     * OID.
     */
    public boolean mapCX2UID(Segment objSeg, int intField, MedicalPerson objPerson) throws Exception
    {
        boolean bolSetValue = false;
        if (objSeg.getField(intField) != null)
        {
            // Get informatios from segment
            String strUid = Terser.get(objSeg, intField, 0, 1, 1);
            // Universal-id and organisation handling happens only inside this branch. An empty id
            // leaves the person untouched.
            if ((strUid != null) && (!strUid.equals("")))
            {
                objPerson.getPerson().setUid(new String[] { strUid });
                bolSetValue = true;

                // Here the assigning authority comes from component 4 and the facility from
                // component 6.
                String strAuthorUniversalID = mapHD2ID(objSeg, intField, 0, 4);
                Identifier objFacilityID = mapHD2Identifier(objSeg, intField, 0, 6);

                boolean bolUseDefaultUniversalId = true;
                // Set UniversalId of medical person
                if ((strAuthorUniversalID != null) && (!strAuthorUniversalID.equals("")))
                {
                    objPerson.setUniversalId(strAuthorUniversalID);
                    bolUseDefaultUniversalId = false;
                }

                // Set Organization of person
                if ((objFacilityID != null) && (objFacilityID.getRoot() != null) && (!objFacilityID.getRoot().equals("")))
                {
                    // Same lookup-or-create rule as for person fields: the full identifier is
                    // looked up first, with root and extension as fallback.
                    SpiritOrganisationClientDto objOrganization = ContentMapper.getInstance().getOrganization(objFacilityID.getIdentifier());
                    if (objOrganization == null)
                    {
                        objOrganization = new SpiritOrganisationClientDto();
                        objOrganization.setOid(objFacilityID.getRoot());
                        objOrganization.setOidExt(objFacilityID.getExtension());
                    }
                    objPerson.getPerson().setLoginOrganisation(objOrganization);
                    bolUseDefaultUniversalId = false;
                }

                // Use default universal id or organization
                if (bolUseDefaultUniversalId)
                {
                    // The default applies when both component 4 and component 6 are empty. With a
                    // facility but no assigning authority, the person gets an organisation but no
                    // universal id here.
                    log.addWarn("No AuthorUniversalID is given in the HL7 v2 message. Set default UniversalID '" + strDefaultUniversalId + "' for medical person.");
                    objPerson.setUniversalId(strDefaultUniversalId);
                    if (bolAddDefaultOrganization)
                    {
                        log.addWarn("No FacilityID is given in the HL7 v2 message. Set default OID '" + strDefaultUniversalId + "' for organization.");
                        SpiritOrganisationClientDto objOrganization = ContentMapper.getInstance().getOrganization(strDefaultUniversalId);
                        if (objOrganization == null)
                        {
                            objOrganization = new SpiritOrganisationClientDto();
                            objOrganization.setOid(strDefaultUniversalId);
                        }
                        objPerson.getPerson().setLoginOrganisation(objOrganization);
                    }
                }
            }
        }

        return bolSetValue;

    }

    /**
     * Uses the same OID priority as mapXON2OrganizationName. Here the identifier is component 1,
     * and the assigning authority and facility come from components 4 and 6 through mapHD2ID.
     */
    public boolean mapCX2OID(Segment objSeg, int intField, IOrganization objOrganization) throws Exception
    {
        boolean bolSetValue = false;
        if (objSeg.getField(intField) != null)
        {
            // Get information from segment
            String strOrganizationIdentifier = Terser.get(objSeg, intField, 0, 1, 1);
            String strAssigningAuthority = mapHD2ID(objSeg, intField, 0, 4);
            String strFacilityID = mapHD2ID(objSeg, intField, 0, 6);

            // Without an identifier, nothing is set and false is returned, even if an assigning
            // authority is present.
            if ((strOrganizationIdentifier != null) && (!strOrganizationIdentifier.equals("")))
            {
                if ((strAssigningAuthority != null) && (!strAssigningAuthority.equals("")))
                {
                    objOrganization.setOid(strAssigningAuthority);
                    objOrganization.setOidExt(strOrganizationIdentifier);
                }
                else if ((strFacilityID != null) && (!strFacilityID.equals("")))
                {
                    objOrganization.setOid(strFacilityID);
                    objOrganization.setOidExt(strOrganizationIdentifier);
                }
                else
                {
                    objOrganization.setOid(strOrganizationIdentifier);
                }
                bolSetValue = true;
            }
        }
        return bolSetValue;
    }

    /**
     * Inserts objPerson into a list kept in ascending compareTo order. The list must already be
     * sorted. It returns false and leaves the list unchanged if an equal entry is found or if any
     * exception occurs.
     */
    public boolean addMedicalPersonToList(ArrayList<MedicalPerson> objPersonList, MedicalPerson objPerson) throws Exception
    {
        // higherlimit starts at size rather than size-1. Once both ends are excluded below, the
        // new person always lies strictly between positions lowerlimit and higherlimit.
        int lowerlimit = 0;
        int higherlimit = objPersonList.size();
        int middle = objPersonList.size() / 2;

        try
        {
            // An empty list takes the person directly, with no comparison.
            if (objPersonList.size() == 0)
            {
                objPersonList.add(objPerson);
                return true;
            }
            else
            {
                // An equal person at either end counts as a duplicate and is rejected.
                if (objPersonList.get(0).compareTo(objPerson) == 0 || objPersonList.get(objPersonList.size() - 1).compareTo(objPerson) == 0)
                {
                    return false;
                }
                // The two end checks handle insertion before the first or after the last element.
                // After them, first < objPerson < last holds, and the loop below relies on this.
                if (objPersonList.get(0).compareTo(objPerson) > 0)
                {
                    objPersonList.add(0, objPerson);
                    return true;
                }
                if (objPersonList.get(objPersonList.size() - 1).compareTo(objPerson) < 0)
                {
                    objPersonList.add(objPerson);
                    return true;
                }
                // Binary search narrows the range until it is one wide, then inserts at
                // higherlimit. For example, inserting D into [A,C,E]: middle 1 (C<D) gives lower 1
                // and middle 2. E>D gives higher 2 and middle 1. The range is now 1, so D is
                // inserted at index 2, giving [A,C,D,E].
                while (true)
                {
                    // An entry equal to objPerson matches neither branch. It is caught by the
                    // equality check right after.
                    if (objPersonList.get(middle).compareTo(objPerson) > 0)
                    {
                        higherlimit = middle;
                        middle = (lowerlimit + higherlimit) / 2;

                    }
                    else if (objPersonList.get(middle).compareTo(objPerson) < 0)
                    {
                        lowerlimit = middle;
                        middle = (lowerlimit + higherlimit) / 2;
                    }

                    // The check uses the newly computed middle, so an equal entry is found as soon
                    // as the search reaches it.
                    if (objPersonList.get(middle).compareTo(objPerson) == 0)
                    {
                        return false;
                    }
                    if (higherlimit - lowerlimit == 1)
                    {
                        objPersonList.add(higherlimit, objPerson);
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures, such as one thrown by compareTo, are only logged, together with the
            // person. The caller receives false.
            log.error("Error when try to insert person into the list. " + e.getMessage() + "\n" + objPerson, e);
            return false;
        }
    }

    public MedicalPerson mapORC2DataEnterer(Segment objORC) throws Exception
    {
        MedicalPerson objDataEnterer = null;
        // Field 10 of the segment is mapped with no time and no codes. Only the first resulting
        // person is returned, or null when the field yields none.
        ArrayList<MedicalPerson> objDataEntererList = mapXCN2MedicalPerson(objORC, 10);

        if ((objDataEntererList != null) && (objDataEntererList.size() > 0))
        {
            // Extra persons are reported but not returned.
            if (objDataEntererList.size() > 1)
                log.warn("mapORC2DataEnterer: There are " + objDataEntererList.size() + " dataEnterers available. " + "The CDA standard only can embedd the first one.");
            objDataEnterer = objDataEntererList.get(0);
        }

        return objDataEnterer;
    }

    public ArrayList<MedicalPerson> mapPV12EncounterParticipant(Segment objPV1, int intField, ArrayList<MedicalPerson> objEncounterParticipantList, String strTypeCode) throws Exception
    {
        // Every participant is tagged with strTypeCode, without class code, template ids or
        // effective time.
        ArrayList<MedicalPerson> objParticipantList = mapXCN2MedicalPerson(objPV1, intField, strTypeCode, null, null);
        for (MedicalPerson objEncounterParticipant : objParticipantList)
        {
            // Duplicates are left out of the shared list, because the return value is ignored. The
            // returned list still holds every mapped participant.
            addMedicalPersonToList(objEncounterParticipantList, objEncounterParticipant);
        }
        return objParticipantList;
    }

    public ArrayList<MedicalPerson> mapPV12Performer(Segment objPV1, ArrayList<MedicalPerson> objPerformerList) throws Exception
    {
        // Maps the performers of field 52, then merges them into the caller's sorted list without
        // duplicates.
        ArrayList<MedicalPerson> objPersonList = mapPV12Performer(objPV1);
        for (MedicalPerson objPerson : objPersonList)
        {
            addMedicalPersonToList(objPerformerList, objPerson);
        }
        return objPersonList;
    }

    public ArrayList<MedicalPerson> mapPV12Performer(Segment objPV1) throws Exception
    {
        // Uses type code "PRF" and no effective time (-1).
        return mapXCN2MedicalPerson(objPV1, 52, -1, "PRF");
    }

    public ArrayList<MedicalPerson> mapORC2ReferralParticipant(Segment objORC, ArrayList<MedicalPerson> objParticipantList) throws Exception
    {
        ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
        // This single template id is attached to every referral participant.
        objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.3.3.1.6"));

        // Field 12 gives the persons, with type code "REF" and class code "PROV". The effective
        // time comes from component 1 of the first repetition of field 6.
        ArrayList<MedicalPerson> objReferralParticipantList = mapXCN2MedicalPerson(objORC, 12, "REF", "PROV", objTemplateIdList, 6, 1);
        for (MedicalPerson objReferralParticipant : objReferralParticipantList)
        {
            // The shared list receives only persons not already in it. The returned list keeps
            // every mapped referral participant.
            addMedicalPersonToList(objParticipantList, objReferralParticipant);
        }
        return objReferralParticipantList;
    }
}
