/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.HealthcareFacility: the
 * location/healthCareFacility of an encounter: id, facility type code, location and serving organization.
 */
package com.lanbelor.cda.base.data;

import com.tmed.cldtouser.IOrganization;

public class HealthcareFacility {

    private Identifier objId;
    private ConceptDescriptor objCode;
    private Location objLocation;
    private IOrganization objOrganization;

    public Identifier getId() {
        return objId;
    }

    public void setId(Identifier objId) {
        this.objId = objId;
    }

    public ConceptDescriptor getCode() {
        return objCode;
    }

    public void setCode(ConceptDescriptor objCode) {
        this.objCode = objCode;
    }

    public Location getLocation() {
        return objLocation;
    }

    public void setLocation(Location objLocation) {
        this.objLocation = objLocation;
    }

    public IOrganization getOrganization() {
        return objOrganization;
    }

    public void setOrganization(IOrganization objOrganization) {
        this.objOrganization = objOrganization;
    }

    @Override
    public String toString() {
        return "HealthcareFacility[id=" + objId + ", code=" + objCode + ", " + objLocation + ", organization="
                + (objOrganization != null ? objOrganization.getOid() : null) + "]";
    }
}
