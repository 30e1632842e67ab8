/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Payer: a coverage
 * (payer) entry: the paying organisation, the policy id, the covered member and the subscriber.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;

public class Payer {

    private MedicalPerson objCoveragePayer;
    private Identifier objPolicyId;
    private MedicalPerson objPolicyMember;
    private MedicalPerson objPolicySubscriber;

    public MedicalPerson getCoveragePayer() {
        return objCoveragePayer;
    }

    public void setCoveragePayer(MedicalPerson objCoveragePayer) {
        this.objCoveragePayer = objCoveragePayer;
    }

    public Identifier getPolicyId() {
        return objPolicyId;
    }

    public void setPolicyId(Identifier objPolicyId) {
        this.objPolicyId = objPolicyId;
    }

    public MedicalPerson getPolicyMember() {
        return objPolicyMember;
    }

    public void setPolicyMember(MedicalPerson objPolicyMember) {
        this.objPolicyMember = objPolicyMember;
    }

    public MedicalPerson getPolicySubscriber() {
        return objPolicySubscriber;
    }

    public void setPolicySubscriber(MedicalPerson objPolicySubscriber) {
        this.objPolicySubscriber = objPolicySubscriber;
    }

    @Override
    public String toString() {
        return "Payer[payer=" + objCoveragePayer + ", policyId=" + objPolicyId + ", member=" + objPolicyMember
                + ", subscriber=" + objPolicySubscriber + "]";
    }
}
