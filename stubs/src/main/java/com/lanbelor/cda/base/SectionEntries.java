/*
 * Stand-in support for the maker's absent CDA document classes: writes the entries of the typed C32
 * sections (allergies, problems, medications, payers, results, procedures) as a narrative table and as
 * coded CDA entries (observation, substanceAdministration, procedure, organizer, act).
 */
package com.lanbelor.cda.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.base.data.ValueInterval;
import com.lanbelor.cda.base.data.entry.Allergy;
import com.lanbelor.cda.base.data.entry.Medication;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.entry.Payer;
import com.lanbelor.cda.base.data.entry.Problem;
import com.lanbelor.cda.base.data.entry.Procedure;
import com.lanbelor.cda.base.data.section.ActiveProblemsSection;
import com.lanbelor.cda.base.data.section.AllergiesSection;
import com.lanbelor.cda.base.data.section.DiagnosticResultsSection;
import com.lanbelor.cda.base.data.section.PayersSection;
import com.lanbelor.cda.base.data.section.ResolvedProblemsSection;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.base.data.section.medication.MedicationsSection;
import com.lanbelor.cda.base.data.section.procedures.ProceduresSection;
import com.lanbelor.constant.EnumStatusCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

final class SectionEntries {

    private final CdaDocumentBase doc;
    private final Element elemSection;
    private final List<String[]> rows = new ArrayList<>();

    private SectionEntries(CdaDocumentBase doc, Element elemSection) {
        this.doc = doc;
        this.elemSection = elemSection;
    }

    static void append(CdaDocumentBase doc, Element elemSection, Element elemText, Section objSection) {
        SectionEntries w = new SectionEntries(doc, elemSection);
        if (objSection instanceof AllergiesSection) {
            ((AllergiesSection) objSection).getEntryList().forEach(w::allergy);
        } else if (objSection instanceof ActiveProblemsSection) {
            ((ActiveProblemsSection) objSection).getEntryList().forEach(w::problem);
        } else if (objSection instanceof ResolvedProblemsSection) {
            ((ResolvedProblemsSection) objSection).getEntryList().forEach(w::problem);
        } else if (objSection instanceof MedicationsSection) {
            ((MedicationsSection) objSection).getEntryList().forEach(w::medication);
        } else if (objSection instanceof PayersSection) {
            ((PayersSection) objSection).getEntryList().forEach(w::payer);
        } else if (objSection instanceof DiagnosticResultsSection) {
            ((DiagnosticResultsSection) objSection).getEntryList().forEach(o -> w.organizer(w.entry(), o));
        } else if (objSection instanceof ProceduresSection) {
            ((ProceduresSection) objSection).getEntryList().forEach(w::procedure);
        }
        w.table(elemText);
    }

    static void organizers(CdaDocumentBase doc, Element elemSection, Element elemText, List<ObservationOrganizer> objList) {
        SectionEntries w = new SectionEntries(doc, elemSection);
        objList.forEach(o -> w.organizer(w.entry(), o));
        w.table(elemText);
    }

    private void table(Element elemText) {
        if (rows.isEmpty()) {
            return;
        }
        Element elemList = doc.el(elemText, "list");
        for (String[] row : rows) {
            StringBuilder sb = new StringBuilder();
            for (String s : row) {
                if (s != null && !s.isEmpty()) {
                    sb.append(sb.length() > 0 ? "; " : "").append(s);
                }
            }
            doc.el(elemList, "item").setTextContent(sb.toString());
        }
    }

    private Element entry() {
        return doc.el(elemSection, "entry");
    }

    private Element act(Element elemParent, String strName, String strClass, String strMood, Identifier objId) {
        Element elem = doc.attr(doc.attr(doc.el(elemParent, strName), "classCode", strClass), "moodCode", strMood);
        if (objId != null) {
            doc.createIdentifier(elem, "id", objId);
        }
        return elem;
    }

    private void value(Element elemParent, Value objValue) {
        if (objValue == null || objValue.getValue() == null) {
            return;
        }
        String strType = objValue.getDataType() != null ? objValue.getDataType() : "CD";
        Element elem;
        if ("PQ".equals(strType) || "ST".equals(strType) || "INT".equals(strType) || "REAL".equals(strType)) {
            elem = doc.el(elemParent, "value");
            if ("ST".equals(strType)) {
                elem.setTextContent(display(objValue.getValue()));
            } else {
                doc.attr(elem, "value", objValue.getValue().getCode());
                doc.attr(elem, "unit", objValue.getUnit() != null ? objValue.getUnit().getCode() : null);
            }
        } else {
            elem = doc.code(elemParent, "value", objValue.getValue());
        }
        elem.setAttributeNS(CdaDocumentBase.XSI, "xsi:type", strType);
    }

    private static String text(Value objValue) {
        if (objValue == null || objValue.getValue() == null) {
            return null;
        }
        String s = display(objValue.getValue());
        return objValue.getUnit() != null && objValue.getUnit().getCode() != null ? s + " " + objValue.getUnit().getCode() : s;
    }

    private static String display(ConceptDescriptor objCode) {
        if (objCode == null) {
            return null;
        }
        return objCode.getDisplay() != null ? objCode.getDisplay() : objCode.getCode();
    }

    private static String date(Date datTime) {
        return datTime == null ? null : CdaDocumentBase.ts(datTime).substring(0, 8);
    }

    private static String status(EnumStatusCode objStatus) {
        return objStatus != null ? objStatus.getCode() : EnumStatusCode.Completed.getCode();
    }

    private void allergy(Allergy a) {
        rows.add(new String[] { display(a.getAgent()), display(a.getIntoleranceType()), text(a.getAllergyDescription()),
                text(a.getSeverity()), date(a.getEffectiveTime()) });
        Element elemObs = act(doc.attr(entry(), "typeCode", "DRIV"), "observation", "OBS", "EVN", a.getId());
        doc.code(elemObs, "code", a.getIntoleranceType());
        doc.attr(doc.el(elemObs, "statusCode"), "code", "completed");
        if (a.getEffectiveTime() != null) {
            doc.interval(elemObs, a.getEffectiveTime(), null);
        }
        value(elemObs, a.getAllergyDescription());
        if (a.getAgent() != null) {
            Element elemRole = doc.attr(doc.el(doc.attr(doc.el(elemObs, "participant"), "typeCode", "CSM"), "participantRole"), "classCode", "MANU");
            doc.code(doc.attr(doc.el(elemRole, "playingEntity"), "classCode", "MMAT"), "code", a.getAgent());
        }
        severity(elemObs, a.getSeverity());
    }

    private void severity(Element elemObs, Value objSeverity) {
        if (objSeverity != null && objSeverity.getValue() != null) {
            Element elemSev = act(doc.attr(doc.el(elemObs, "entryRelationship"), "typeCode", "SUBJ"), "observation", "OBS", "EVN", null);
            doc.attr(doc.attr(doc.el(elemSev, "code"), "code", "SEV"), "codeSystem", "2.16.840.1.113883.5.4");
            doc.attr(doc.el(elemSev, "statusCode"), "code", "completed");
            value(elemSev, objSeverity);
        }
    }

    private void problem(Problem p) {
        rows.add(new String[] { display(p.getProblem()), text(p.getObservation()), p.getDescription(), text(p.getStatus()),
                date(p.getEffectiveTime()), date(p.getEndTime()) });
        Element elemObs = act(doc.attr(entry(), "typeCode", "DRIV"), "observation", "OBS", "EVN", p.getId());
        doc.code(elemObs, "code", p.getProblem());
        doc.text(elemObs, "text", p.getDescription());
        doc.attr(doc.el(elemObs, "statusCode"), "code", "completed");
        if (p.getEffectiveTime() != null || p.getEndTime() != null) {
            doc.interval(elemObs, p.getEffectiveTime(), p.getEndTime());
        }
        value(elemObs, p.getObservation());
        severity(elemObs, p.getSeverity());
        if (p.getStatus() != null && p.getStatus().getValue() != null) {
            Element elemStatus = act(doc.attr(doc.el(elemObs, "entryRelationship"), "typeCode", "REFR"), "observation", "OBS", "EVN", null);
            doc.attr(doc.attr(doc.el(elemStatus, "code"), "code", "33999-4"), "codeSystem", "2.16.840.1.113883.6.1");
            doc.attr(doc.el(elemStatus, "statusCode"), "code", "completed");
            value(elemStatus, p.getStatus());
        }
    }

    private void medication(Medication m) {
        String strName = m.getMedication() != null ? (m.getMedication().getName() != null ? m.getMedication().getName()
                : display(m.getMedication().getCode())) : display(m.getNoMedication());
        rows.add(new String[] { strName, interval(m.getDoseQuantity()), display(m.getRouteOfAdministration()),
                m.getMedicalInstructions(), date(m.getEffectiveTime()) });
        Element elemSa = act(doc.attr(entry(), "typeCode", "DRIV"), "substanceAdministration", "SBADM", "INT", m.getId());
        doc.text(elemSa, "text", m.getMedicalInstructions());
        doc.attr(doc.el(elemSa, "statusCode"), "code", "completed");
        if (m.getEffectiveTime() != null) {
            doc.interval(elemSa, m.getEffectiveTime(), null);
        }
        doc.code(elemSa, "routeCode", m.getRouteOfAdministration());
        doc.code(elemSa, "approachSiteCode", m.getMedicationSite());
        quantity(elemSa, "doseQuantity", m.getDoseQuantity());
        quantity(elemSa, "rateQuantity", m.getRateQuantity());
        Element elemMat = doc.el(doc.attr(doc.el(doc.el(elemSa, "consumable"), "manufacturedProduct"), "classCode", "MANU"), "manufacturedMaterial");
        ConceptDescriptor objCode = m.getMedication() != null ? m.getMedication().getCode() : m.getNoMedication();
        if (objCode == null) {
            doc.attr(doc.el(elemMat, "code"), "nullFlavor", "UNK");
        } else {
            doc.code(elemMat, "code", objCode);
        }
        doc.text(elemMat, "name", strName);
    }

    private void quantity(Element elemParent, String strName, ValueInterval objInterval) {
        if (objInterval == null) {
            return;
        }
        Element elem = doc.el(elemParent, strName);
        bound(elem, "low", objInterval.getLow());
        bound(elem, "high", objInterval.getHigh());
    }

    private void bound(Element elem, String strName, Value objBound) {
        if (objBound != null && objBound.getValue() != null) {
            Element elemBound = doc.attr(doc.el(elem, strName), "value", objBound.getValue().getCode());
            doc.attr(elemBound, "unit", objBound.getUnit() != null ? objBound.getUnit().getCode() : null);
        }
    }

    private static String interval(ValueInterval objInterval) {
        if (objInterval == null) {
            return null;
        }
        String strLow = text(objInterval.getLow());
        String strHigh = text(objInterval.getHigh());
        return strHigh == null ? strLow : (strLow == null ? "" : strLow) + " - " + strHigh;
    }

    private void payer(Payer p) {
        MedicalPerson objPayer = p.getCoveragePayer();
        String strPayer = objPayer != null && objPayer.getPerson() != null && objPayer.getPerson().getLoginOrganisation() != null
                ? objPayer.getPerson().getLoginOrganisation().getOrganisationName() : null;
        rows.add(new String[] { strPayer, p.getPolicyId() != null ? p.getPolicyId().getIdentifier() : null });
        Element elemAct = act(doc.attr(entry(), "typeCode", "DRIV"), "act", "ACT", "DEF", null);
        doc.attr(doc.attr(doc.el(elemAct, "code"), "code", "48768-6"), "codeSystem", "2.16.840.1.113883.6.1");
        doc.attr(doc.el(elemAct, "statusCode"), "code", "completed");
        Element elemPolicy = act(doc.attr(doc.el(elemAct, "entryRelationship"), "typeCode", "COMP"), "act", "ACT", "EVN", p.getPolicyId());
        doc.attr(doc.el(elemPolicy, "statusCode"), "code", "completed");
        person(elemPolicy, "PRF", objPayer);
        person(elemPolicy, "COV", p.getPolicyMember());
        person(elemPolicy, "HLD", p.getPolicySubscriber());
    }

    private void person(Element elemParent, String strType, MedicalPerson objPerson) {
        if (objPerson != null) {
            String strElement = "PRF".equals(strType) ? "performer" : "participant";
            Element elem = doc.attr(doc.el(elemParent, strElement), "typeCode", strType);
            doc.appendEntity(elem, "PRF".equals(strType) ? "assignedEntity" : "participantRole",
                    "PRF".equals(strType) ? "assignedPerson" : "playingEntity", "representedOrganization", objPerson);
        }
    }

    /** An observation organizer (battery) with its observations, below the given entry element. */
    void organizer(Element elemEntry, ObservationOrganizer o) {
        Element elemOrg = act(doc.attr(elemEntry, "typeCode", "DRIV"), "organizer", "BATTERY", "EVN", null);
        for (Identifier objOrderId : CdaDocumentBase.nn(o.getOrderIdList())) {
            doc.createIdentifier(elemOrg, "id", objOrderId);
        }
        if (o.getType() != null) {
            doc.code(elemOrg, "code", o.getType());
        } else {
            doc.attr(doc.el(elemOrg, "code"), "nullFlavor", "UNK");
        }
        doc.attr(doc.el(elemOrg, "statusCode"), "code", status(o.getStatusCode()));
        if (o.getEffectiveTime() != null || o.getEndTime() != null) {
            doc.interval(elemOrg, o.getEffectiveTime(), o.getEndTime());
        }
        if (o.getSpecimen() != null && o.getSpecimen().hasValue()) {
            Element elemRole = doc.el(doc.attr(doc.el(elemOrg, "specimen"), "typeCode", "SPC"), "specimenRole");
            doc.createIdentifier(elemRole, "id", o.getSpecimen().getId());
            doc.code(doc.el(elemRole, "specimenPlayingEntity"), "code", o.getSpecimen().getType());
        }
        for (Observation obs : CdaDocumentBase.nn(o.getObservationList())) {
            StringBuilder sb = new StringBuilder();
            for (Value v : CdaDocumentBase.nn(obs.getObservationValueList())) {
                sb.append(sb.length() > 0 ? ", " : "").append(text(v));
            }
            rows.add(new String[] { display(o.getType()), display(obs.getObservationType()), sb.toString(),
                    date(obs.getEffectiveTime() != null ? obs.getEffectiveTime() : o.getEffectiveTime()), obs.getComment() });
            Element elemObs = act(doc.attr(doc.el(elemOrg, "component"), "typeCode", "COMP"), "observation", "OBS", "EVN", obs.getId());
            if (obs.getObservationType() != null) {
                doc.code(elemObs, "code", obs.getObservationType());
            } else {
                doc.attr(doc.el(elemObs, "code"), "nullFlavor", "UNK");
            }
            doc.text(elemObs, "text", obs.getComment());
            doc.attr(doc.el(elemObs, "statusCode"), "code", status(obs.getStatusCode()));
            doc.optTime(elemObs, "effectiveTime", obs.getEffectiveTime());
            for (Value v : CdaDocumentBase.nn(obs.getObservationValueList())) {
                value(elemObs, v);
            }
            for (ConceptDescriptor objInterpretation : CdaDocumentBase.nn(obs.getInterpretationCodeList())) {
                doc.code(elemObs, "interpretationCode", objInterpretation);
            }
            doc.code(elemObs, "methodCode", obs.getMethodCode());
            if (obs.getReferencedRange() != null && obs.getReferencedRange().getValueInterval() != null) {
                ValueInterval objRange = obs.getReferencedRange().getValueInterval();
                Element elemRange = act(doc.attr(doc.el(elemObs, "referenceRange"), "typeCode", "REFV"), "observationRange", "OBS", "EVN.CRT", null);
                doc.text(elemRange, "text", interval(objRange));
                Element elemValue = doc.el(elemRange, "value");
                elemValue.setAttributeNS(CdaDocumentBase.XSI, "xsi:type", "IVL_PQ");
                bound(elemValue, "low", objRange.getLow());
                bound(elemValue, "high", objRange.getHigh());
            }
        }
    }

    private void procedure(Procedure p) {
        rows.add(new String[] { display(p.getProcedureType()), p.getDescription(), date(p.getEffectiveTime()) });
        Element elemProc = act(doc.attr(entry(), "typeCode", "DRIV"), "procedure", "PROC", "EVN", p.getId());
        if (p.getProcedureType() != null) {
            doc.code(elemProc, "code", p.getProcedureType());
        } else {
            doc.attr(doc.el(elemProc, "code"), "nullFlavor", "UNK");
        }
        doc.text(elemProc, "text", p.getDescription());
        doc.attr(doc.el(elemProc, "statusCode"), "code", "completed");
        doc.optTime(elemProc, "effectiveTime", p.getEffectiveTime());
        doc.code(elemProc, "priorityCode", p.getPriorityCode());
    }
}
