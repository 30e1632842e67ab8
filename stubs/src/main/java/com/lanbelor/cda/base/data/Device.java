/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.Device: the authoring
 * device (assignedAuthor/assignedAuthoringDevice) with its id, codes, model and software name, address,
 * telecom and represented organization. The address always exists.
 */
package com.lanbelor.cda.base.data;

import com.tmed.cldtouser.IOrganization;

public class Device {

    private Identifier objIdentifier;
    private String strClassCode;
    private String strTypeCode;
    private ConceptDescriptor objCode;
    private ConceptDescriptor objFunctionCode;
    private String strManufacturerModelName;
    private String strSoftwareName;
    private String strTelephoneNumber;
    private String strMailAddress;
    private final Addr objAddr = new Addr();
    private IOrganization objOrganization;

    public Device() {
    }

    public Device(Identifier objIdentifier, String strManufacturerModelName, String strSoftwareName) {
        this.objIdentifier = objIdentifier;
        this.strManufacturerModelName = strManufacturerModelName;
        this.strSoftwareName = strSoftwareName;
    }

    public Identifier getIdentifier() {
        return objIdentifier;
    }

    public void setIdentifier(Identifier objIdentifier) {
        this.objIdentifier = objIdentifier;
    }

    public String getClassCode() {
        return strClassCode;
    }

    public void setClassCode(String strClassCode) {
        this.strClassCode = strClassCode;
    }

    public String getTypeCode() {
        return strTypeCode;
    }

    public void setTypeCode(String strTypeCode) {
        this.strTypeCode = strTypeCode;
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

    public String getManufacturerModelName() {
        return strManufacturerModelName;
    }

    public void setManufacturerModelName(String strManufacturerModelName) {
        this.strManufacturerModelName = strManufacturerModelName;
    }

    public String getSoftwareName() {
        return strSoftwareName;
    }

    public void setSoftwareName(String strSoftwareName) {
        this.strSoftwareName = strSoftwareName;
    }

    public String getTelephoneNumber() {
        return strTelephoneNumber;
    }

    public void setTelephoneNumber(String strTelephoneNumber) {
        this.strTelephoneNumber = strTelephoneNumber;
    }

    public String getMailAddress() {
        return strMailAddress;
    }

    public void setMailAddress(String strMailAddress) {
        this.strMailAddress = strMailAddress;
    }

    /** The device address; never null, filled through its setters. */
    public Addr getAddr() {
        return objAddr;
    }

    public IOrganization getOrganization() {
        return objOrganization;
    }

    public void setOrganization(IOrganization objOrganization) {
        this.objOrganization = objOrganization;
    }

    @Override
    public String toString() {
        return "Device[id=" + objIdentifier + ", classCode=" + strClassCode + ", typeCode=" + strTypeCode
                + ", code=" + objCode + ", manufacturerModelName=" + strManufacturerModelName + ", softwareName="
                + strSoftwareName + ", telephone=" + strTelephoneNumber + ", mail=" + strMailAddress + ", " + objAddr
                + ", organization=" + (objOrganization != null ? objOrganization.getOid() : null) + "]";
    }
}
