/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.bppc.BPPCDocument: an IHE BPPC patient
 * privacy consent. getCda() builds the CDA R2 ClinicalDocument with a generated document id, one
 * documentationOf/serviceEvent per consent policy (policy code and validity low/high) and a structuredBody
 * whose section states the policies.
 */
package com.lanbelor.cda.bppc;

import com.lanbelor.cda.base.CdaDocumentBase;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

public class BPPCDocument extends CdaDocumentBase {

    private final ArrayList<BPPCPolicy> objPolicyList;

    public BPPCDocument(String strCountryCode, String strTypeCode, String strTitle, Date datEffectiveTime,
            String strConfidentialityCode, String strLocale, EhrPatientClientDto objPatient, Device objAuthoringDevice,
            IOrganization objCustodian, ArrayList<InFulfillmentOf> objInFulfillmentOfList,
            EncompassingEncounter objEncompassingEncounter, ArrayList<BPPCPolicy> objPolicyList, String strLevel2Template) {
        super(strCountryCode, new Identifier(CdaUtilities.generateOID()), strTypeCode, strTitle, datEffectiveTime,
                strConfidentialityCode, strLocale, objPatient, null, objAuthoringDevice, null, null, objCustodian, null,
                null, null, objInFulfillmentOfList, null, null, objEncompassingEncounter, strLevel2Template);
        this.objPolicyList = objPolicyList;
    }

    private static ConceptDescriptor code(BPPCPolicy objPolicy) {
        return new ConceptDescriptor(objPolicy.getCode(), objPolicy.getDisplay(), objPolicy.getCodeSystem(),
                objPolicy.getCodeSystemName());
    }

    @Override
    protected void appendDocumentationOf(Element root) {
        for (BPPCPolicy objPolicy : nn(objPolicyList)) {
            Element elemEvent = attr(attr(el(el(root, "documentationOf"), "serviceEvent"), "classCode", "ACT"), "moodCode", "EVN");
            code(elemEvent, "code", code(objPolicy));
            interval(elemEvent, objPolicy.getEffectiveDateFrom(), objPolicy.getEffectiveDateTo());
        }
    }

    @Override
    protected void appendBody(Element elemRoot) {
        Element elemBody = el(el(elemRoot, "component"), "structuredBody");
        Element elemSection = appendSection(elemBody, null, null, strTitle);
        Element elemList = el(el(elemSection, "text"), "list");
        for (BPPCPolicy objPolicy : nn(objPolicyList)) {
            String strFrom = objPolicy.getEffectiveDateFrom() != null ? ", from " + ts(objPolicy.getEffectiveDateFrom()).substring(0, 8) : "";
            String strTo = objPolicy.getEffectiveDateTo() != null ? ", to " + ts(objPolicy.getEffectiveDateTo()).substring(0, 8) : "";
            String strName = objPolicy.getDisplay() != null ? objPolicy.getDisplay() : objPolicy.getCode();
            el(elemList, "item").setTextContent(strName + " (" + objPolicy.getCode() + ")" + strFrom + strTo);
        }
    }
}
