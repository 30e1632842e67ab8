/*
 * Stand-in for the maker's absent framework class com.tmed.dto.pix.PixPatientDto: a patient's
 * demographics (table PIX_PATIENT, fields after HL7 PID) with the patient's ids (PixDto list).
 */
package com.tmed.dto.pix;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.tmed.dto.base.DtoBase;
import com.tmed.dto.base.DtoTable;

public class PixPatientDto extends DtoBase {

    public static final int LAST_UPDATE_TIME = 1, FAMILY_NAME = 2, GIVEN_NAME = 3, DEGREE = 7, BIRTH_DATE = 8,
            SEX = 9, MULTIPLE_BIRTH = 40;

    public static final DtoTable TABLE = new DtoTable("PIX_PATIENT", PixPatientDto::new, "OBID:K",
            "LAST_UPDATE_TIME:T", "FAMILY_NAME:S", "GIVEN_NAME:S", "SECOND_NAME:S", "NAME_PREFIX:S",
            "NAME_SUFFIX:S", "DEGREE:S", "BIRTH_DATE:T", "SEX:S", "STREET:S", "OTHER_DESIGNATION:S", "CITY:S",
            "STATE:S", "ZIP:S", "COUNTRY:S", "ADDRESS_TYPE:S", "COUNTY:S", "PHONE_HOME:S", "PHONE_BUSINESS:S",
            "MOTHERS_MAIDEN_NAME:S", "PRIMARY_LANGUAGE:S", "MARITAL_STATUS:S", "RELIGION:S", "ACCOUNT_NUMBER:S",
            "SSN:S", "DRIVERS_LICENSE:S", "ETHNIC_GROUP:S", "BIRTH_PLACE:S", "BIRTH_ORDER:S", "CITIZENSHIP:S",
            "VETERANS_STATUS:S", "NATIONALITY:S", "DEATH_DATE:S", "DEATH_INDICATOR:S", "RACE:S",
            "ALIAS_FAMILY_NAME:S", "ALIAS_GIVEN_NAME:S", "PHONE_MOBILE:S", "EMAIL:S", "MULTIPLE_BIRTH:S");

    private ArrayList<PixDto> pix = new ArrayList<>();

    @Override
    public DtoTable getTable() {
        return TABLE;
    }

    /** When the patient's data was last updated (HL7 PID-33); DtoConnect sets "now" when it is empty. */
    public Date getLastUpdtateTime() {
        return (Date) values[LAST_UPDATE_TIME];
    }

    public void setLastUpdtateTime(Date v) {
        values[LAST_UPDATE_TIME] = v;
    }

    public String getFamilyName() {
        return str(FAMILY_NAME);
    }

    public void setFamilyName(String v) {
        values[FAMILY_NAME] = v;
    }

    public String getGivenName() {
        return str(GIVEN_NAME);
    }

    public void setGivenName(String v) {
        values[GIVEN_NAME] = v;
    }

    public String getDegree() {
        return str(DEGREE);
    }

    public void setDegree(String v) {
        values[DEGREE] = v;
    }

    public Date getBirthDate() {
        return (Date) values[BIRTH_DATE];
    }

    public void setBirthDate(Date v) {
        values[BIRTH_DATE] = v;
    }

    public String getSex() {
        return str(SEX);
    }

    public void setSex(String v) {
        values[SEX] = v;
    }

    /** Multiple birth indicator as HL7 PID-24: "Y" or "N". */
    public void setMultipleBirth(boolean v) {
        values[MULTIPLE_BIRTH] = v ? "Y" : "N";
    }

    /** Multiple birth indicator from a number: 0 = "N", otherwise "Y". */
    public void setMultipleBirth(int v) {
        setMultipleBirth(v != 0);
    }

    public ArrayList<PixDto> getPix() {
        return pix;
    }

    public void setPix(ArrayList<PixDto> pix) {
        this.pix = pix == null ? new ArrayList<>() : pix;
    }

    public void addPix(PixDto p) {
        pix.add(p);
    }

    @Override
    public List<DtoBase> getRelatedDtos() {
        return new ArrayList<>(pix);
    }

    @Override
    public void addRelatedDto(DtoBase related) {
        if (!(related instanceof PixDto)) {
            super.addRelatedDto(related);
        }
        addPix((PixDto) related);
    }
}
