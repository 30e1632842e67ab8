/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.MedicalPerson: a person in
 * a CDA role (author, dataEnterer, informant, participant, performer, payer, guardian ...): the person
 * with its organisation, the role's type/class/function codes, template ids, universal id and time span.
 * compareTo orders persons by role and identity; 0 means the same person in the same role (a duplicate).
 */
package com.lanbelor.cda.base.data;

import com.tmed.cldtouser.IPerson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MedicalPerson implements Comparable<MedicalPerson> {

    private IPerson objPerson;
    private String strUniversalId;
    private Date datEffectiveTime;
    private Date datEndTime;
    private String strTypeCode;
    private String strClassCode;
    private ConceptDescriptor objCode;
    private ConceptDescriptor objFunctionCode;
    private ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();

    public MedicalPerson() {
    }

    public MedicalPerson(Date datEffectiveTime, IPerson objPerson) {
        this.datEffectiveTime = datEffectiveTime;
        this.objPerson = objPerson;
    }

    public IPerson getPerson() {
        return objPerson;
    }

    public void setPerson(IPerson objPerson) {
        this.objPerson = objPerson;
    }

    /** The assigning authority (OID) of the person's ids. */
    public String getUniversalId() {
        return strUniversalId;
    }

    public void setUniversalId(String strUniversalId) {
        this.strUniversalId = strUniversalId;
    }

    public Date getEffectiveTime() {
        return datEffectiveTime;
    }

    public void setEffectiveTime(Date datEffectiveTime) {
        this.datEffectiveTime = datEffectiveTime;
    }

    public Date getEndTime() {
        return datEndTime;
    }

    public void setEndTime(Date datEndTime) {
        this.datEndTime = datEndTime;
    }

    public String getTypeCode() {
        return strTypeCode;
    }

    public void setTypeCode(String strTypeCode) {
        this.strTypeCode = strTypeCode;
    }

    public String getClassCode() {
        return strClassCode;
    }

    public void setClassCode(String strClassCode) {
        this.strClassCode = strClassCode;
    }

    public ConceptDescriptor getCode() {
        return objCode;
    }

    public void setCode(ConceptDescriptor objCode) {
        this.objCode = objCode;
    }

    public ConceptDescriptor getFunctionCode() {
        return objFunctionCode;
    }

    public void setFunctionCode(ConceptDescriptor objFunctionCode) {
        this.objFunctionCode = objFunctionCode;
    }

    /** Template ids of the role; never null (an empty list until set or added to). */
    public ArrayList<Identifier> getTemplateIdList() {
        return objTemplateIdList;
    }

    public void setTemplateIdList(ArrayList<Identifier> objTemplateIdList) {
        this.objTemplateIdList = objTemplateIdList != null ? objTemplateIdList : new ArrayList<Identifier>();
    }

    /** True when a person, universal id, role code or time was set. */
    public boolean hasValue() {
        return objPerson != null || (strUniversalId != null && !strUniversalId.isEmpty())
                || (objCode != null && objCode.hasValue()) || datEffectiveTime != null || datEndTime != null;
    }

    @Override
    public int compareTo(MedicalPerson other) {
        return key().compareTo(other.key());
    }

    /** Role and identity: type code, class code, universal id, person ids, organisation OID, surname, given names, title. */
    private String key() {
        StringBuilder sb = new StringBuilder();
        sb.append(nz(strTypeCode)).append('|').append(nz(strClassCode)).append('|').append(nz(strUniversalId));
        if (objPerson != null) {
            sb.append('|').append(join(objPerson.getUid()));
            sb.append('|').append(objPerson.getLoginOrganisation() != null ? nz(objPerson.getLoginOrganisation().getOid()) : "");
            sb.append('|').append(join(objPerson.getSurname())).append('|').append(join(objPerson.getGivenName()));
            sb.append('|').append(join(objPerson.getTitle()));
        }
        return sb.toString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String join(String[] values) {
        return values == null ? "" : String.join(" ", Arrays.stream(values).map(MedicalPerson::nz).toArray(String[]::new));
    }

    @Override
    public String toString() {
        return "MedicalPerson[typeCode=" + strTypeCode + ", classCode=" + strClassCode + ", universalId="
                + strUniversalId + ", name=" + (objPerson != null ? join(objPerson.getGivenName()) + " "
                + join(objPerson.getSurname()) : null) + ", code=" + objCode + ", effectiveTime=" + datEffectiveTime
                + ", endTime=" + datEndTime + "]";
    }
}
