/*
 * Handles an HL7 message for the LGUpd adapter. It maps the message's patient ID and queries a PDQ
 * service with it. For each patient found, it builds a v2.5 ADT message and may feed it to the PIX
 * feed target, running child forwards before or after that feed. It then sends one update-notify
 * message. That message is either the original one or, when IDs are grouped from PDQ, one built
 * from the newest patient carrying the merged, de-duplicated identifier list. Each step checks
 * isDone on a timeline key first and records that key afterwards, so a step already recorded under
 * the same key is skipped.
 */
package com.lanbelor.adapter.forward;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.config.SpiritAdapterLGUpd;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PdqUtil;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.base.DtoBase;
import com.tmed.dto.forward.ForwardDto;
import com.tmed.dto.pix.PixDto;
import com.tmed.dto.pix.PixPatientDto;
import com.tmed.hl7.applications.pdq.PDQuery;
import com.tmed.hl7.util.AdtMsgBuilder;
import com.tmed.hl7.util.HL7QueryResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * führt den Adapter LGUpd aus
 */
public class SpiritHl7AdapterLgUpd {
	
	private SpiritHl7Forward fw = null;
	private ArchiveLogMessage log = null;
	private Hl7AdapterUtil hl7AdaptUtil = null;
	private SpiritAdapterLGUpd adaLgUpd = null;
	private GenericParser parser = new GenericParser();
	private FQTimeLine timeLine = null;
	private ForwardDto dto = null;
	
	public SpiritHl7AdapterLgUpd(SpiritHl7Forward fw, ArchiveLogMessage log, FQTimeLine timeLine, Hl7AdapterUtil hl7AdaptUtil, ForwardDto dto) throws Exception {
		this.fw = fw;
		this.log = log;
		this.timeLine = timeLine;
		this.hl7AdaptUtil = hl7AdaptUtil;

		// The forward's adapter must be a SpiritAdapterLGUpd, or this cast throws
		// ClassCastException while the object is being built.
		this.adaLgUpd = (SpiritAdapterLGUpd)fw.getAdapt();
		
		this.dto = dto;
	}
	

	public void handleLgUpd(Message msg) throws Exception {
		
		Hl7Mapper mapper = new Hl7Mapper(this.log, msg, fw.getMdmXdsMappingCfg());
		this.log.addInfo("SpiritHl7AdapterLgUpd try to get PID -> getPatIdFromMsgWithMappedDomID ...");
		Hl7PatId pidQ = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(msg, this.log, mapper);
		
		this.log.addInfo("SpiritHl7AdapterLgUpd use PID :" + pidQ + " ....");
		
		Terser terser = new Terser(msg);
		// Component 2 of MSH-3 and MSH-4 is preferred. Component 1 is only used when component 2
		// is null or empty.
		String orgSndApp = terser.get("/MSH-3-2");
		String orgSndFac = terser.get("/MSH-4-2");
		
		if (orgSndApp == null || orgSndApp.length() == 0) {
			orgSndApp = terser.get("/MSH-3-1");
			this.log.addInfo("usr OrgSndApp from MSH-3-1 (MSH-3-2 == null) :" + orgSndApp);
		}
		if (orgSndFac == null || orgSndFac.length() == 0) {
			orgSndFac = terser.get("/MSH-4-1");
			this.log.addInfo("usr OrgSndFac from MSH-4-1 (MSH-4-2 == null) :" + orgSndFac);
		}
		
		// The sending application and facility in the query come from the adapter config when
		// isUseAdapterSndInfo is set, otherwise from the original message.
		HL7QueryResult result = PdqUtil.getPatientsFromPdq(
				this.log, 
				this.adaLgUpd.getPdqCfg(), 
				pidQ, 
				this.adaLgUpd.isUseAdapterSndInfo() ? this.adaLgUpd.getSndAppName() : orgSndApp,  
				this.adaLgUpd.isUseAdapterSndInfo() ? this.adaLgUpd.getSndFacility() : orgSndFac, 
				PDQuery.PDQ_ALGORITHM_LINK);
		

		DtoBase[] dtos = result.getDtos();
		
		boolean childForFeed = 
			this.adaLgUpd.getUseChildsImp().equals(SpiritAdapterLGUpd.useChildsImpl_FEED) ||
			this.adaLgUpd.getUseChildsImp().equals(SpiritAdapterLGUpd.useChildsImpl_FEED_ORG);
		
		this.log.addInfo("childForFeed >" + childForFeed);
		
		// With lastUsedPat starting at 0, the first patient that has a non-null update time beats
		// a newest patient whose time was null.
		PixPatientDto newestPat = null;
		long lastUsedPat = 0;
		
		
		// The map is used only as a set of keys, for duplicate checks in addToAllPix. The list
		// keeps the order in which identifiers were first seen.
		HashMap mapAllPix = new HashMap();
		ArrayList listAllPix = new java.util.ArrayList();
		
		for (int i = 0; i < dtos.length; i++) {
			// Each per-patient message always carries the original message's sender values,
			// whatever isUseAdapterSndInfo says.
			Message msgNew = AdtMsgBuilder.buildMsg((PixPatientDto)dtos[i], false, orgSndApp, orgSndFac, null, null, null, null, false, "2.5");
			
			this.log.addFine("adaLgUpd Pat from ##### PDQ ##### : " + parser.encode(msgNew));
			
			if (this.adaLgUpd.isGroupIdsFromPDQ()) {
				this.log.addInfo("adaLgUpd.isGroupIdsFromPDQ == true ");
				
				Date lastUpdDT = ((PixPatientDto)dtos[i]).getLastUpdtateTime();
				// The first patient is always taken. A later one replaces it only if its update
				// time is non-null and strictly later. Example: times 10, null, 20 pick the first,
				// keep it, then pick the third. Equal times keep the earlier patient.
				if (newestPat == null || (lastUpdDT != null && lastUpdDT.getTime() > lastUsedPat)) { 
					this.log.addInfo("is new PAT ... lastUpdDT :" + lastUpdDT);
					newestPat = (PixPatientDto)dtos[i];
					if (lastUpdDT != null) lastUsedPat = lastUpdDT.getTime();
				} else {
					this.log.addInfo("old PAT ... ");
				}
				
				addToAllPix(((PixPatientDto)dtos[i]).getPix(), listAllPix, mapAllPix, this.log);
				
			} else {
				this.log.addInfo("adaLgUpd.isGroupIdsFromPDQ == false ");
			}
			
			Hl7PatId pidFromMsg = Hl7AdapterUtil.getPatIdFromMsg(msgNew, this.log, null, false);
			this.log.addInfo("locaID of Msg :" + pidFromMsg);
			// Patient ID plus domain ID makes each timeline key unique per patient, so the same
			// step can be recorded for several patients.
			String id = pidFromMsg.getPatId() + pidFromMsg.getDomainId();
			
			// Exactly one of the before-feed and after-feed child checks can run for a patient,
			// depending on isAddChildBevoreOrgMsg. Both also need childForFeed.
			if (this.adaLgUpd.isAddChildBevoreOrgMsg() && !this.timeLine.isDone("checkChild.handleLgUpd (bevore feed msg)" + id) && childForFeed) {
				this.hl7AdaptUtil.checkChildFw(msgNew, this.adaLgUpd, "checkChild.handleLgUpd (bevore feed msg)" + id);
				this.timeLine.addTimeLineInfo("checkChild.handleLgUpd (bevore feed msg)" + id, null);
			}
			
			if (this.adaLgUpd.getPixFeedCfg() != null && !this.timeLine.isDone("checkChild.handleLgUpd (feed msg)" + id)) {
				this.log.addInfo("adaLgUpd.getPixFeedCfg != null feed to :" + this.adaLgUpd.getPixFeedCfg());
				this.log.addInfo("adaLgUpd **** FEED **** msg : " + parser.encode(msgNew));
				
				this.hl7AdaptUtil.sendHl7Msg("", msgNew, this.adaLgUpd, this.adaLgUpd.getPixFeedCfg(), this.log, this.dto.getForwardChain());
				this.timeLine.addTimeLineInfo("checkChild.handleLgUpd (feed msg)" + id, null);
			} else {
				this.log.addInfo("adaLgUpd.getPixFeedCfg == null no feed !!!!");
			}
			
			if (!this.adaLgUpd.isAddChildBevoreOrgMsg() && !this.timeLine.isDone("checkChild.handleLgUpd (after feed msg)" + id) && childForFeed) {
				this.hl7AdaptUtil.checkChildFw(msgNew, this.adaLgUpd, "checkChild.handleLgUpd (after feed msg)" + id);
				this.timeLine.addTimeLineInfo("checkChild.handleLgUpd (after feed msg)" + id, null);
			}
			
		}
		
		
		// für LGUpd array mit mehreren PIDs 
		
		boolean childForUpdNot = 
			this.adaLgUpd.getUseChildsImp().equals(SpiritAdapterLGUpd.useChildsImpl_ORG) ||
			this.adaLgUpd.getUseChildsImp().equals(SpiritAdapterLGUpd.useChildsImpl_FEED_ORG);
		
		this.log.addInfo("childForUpdNot >" + childForUpdNot);
		
		// Without grouping, the unchanged incoming message is what gets sent as the update
		// notification.
		Message msgUpdNot = msg; // falls adaLgUpd.isGroupIdsFromPDQ() == false
		
		if (this.adaLgUpd.isGroupIdsFromPDQ()) {
			this.log.addInfo("adaLgUpd.isGroupIdsFromPDQ() == true ... create New UpdNotify Msg ....");
			
			// This is reached when grouping is on but PDQ returned no patients, because newestPat
			// is then never set.
			if (newestPat == null) {
				throw new Exception("adaLgUpd.newestPat == null but adaLgUpd.isGroupIdsFromPDQ() == true ??? ");
			}
			
			// The newest patient's own identifiers are replaced by the merged list from every PDQ
			// result. This includes its own, since it was merged in the loop too.
			newestPat.setPix(listAllPix);
			
			msgUpdNot = AdtMsgBuilder.buildMsg(newestPat, false, orgSndApp, orgSndFac, null, null);
			this.log.addInfo("adaLgUpd New UpdNotify Msg : " + parser.encode(msgUpdNot));
		}
		
		// These keys carry no patient ID, so each update-notify step is recorded at most once per
		// timeline.
		if (this.adaLgUpd.isAddChildBevoreOrgMsg() && !this.timeLine.isDone("checkChild.handleLgUpd (updNotMsg beforeOrg)") && childForUpdNot) {
				this.hl7AdaptUtil.checkChildFw(msgUpdNot, this.adaLgUpd, "checkChild.handleLgUpd (updNotMsg beforeOrg)");
				this.timeLine.addTimeLineInfo("checkChild.handleLgUpd (updNotMsg beforeOrg)", null);
		}
		
		if (this.adaLgUpd.getUpdNotifyFeedCfg() != null && !this.timeLine.isDone("checkChild.handleLgUpd (updNotMsg)")) {
			this.log.addInfo("adaLgUpd.getUpdNotifyFeedCfg != null feed to :" + this.adaLgUpd.getUpdNotifyFeedCfg());
			this.log.addInfo("adaLgUpd ----- UPD-NOTIFY ----- msg : " + parser.encode(msgUpdNot));
			
			this.hl7AdaptUtil.sendHl7Msg("", msgUpdNot, this.adaLgUpd, this.adaLgUpd.getUpdNotifyFeedCfg(), this.log, this.dto.getForwardChain());
			this.timeLine.addTimeLineInfo("checkChild.handleLgUpd (updNotMsg)", null);
		} else {
			this.log.addInfo("adaLgUpd.getUpdNotifyFeedCfg == null no feed !!!!");
		}
		
		if (!this.adaLgUpd.isAddChildBevoreOrgMsg() && !this.timeLine.isDone("checkChild.handleLgUpd (updNotMsg afterOrg)") && childForUpdNot) {
			this.hl7AdaptUtil.checkChildFw(msgUpdNot, this.adaLgUpd, "checkChild.handleLgUpd (updNotMsg afterOrg)");
			this.timeLine.addTimeLineInfo("checkChild.handleLgUpd (updNotMsg afterOrg)", null);
		}
	}	
	
	
	/**
	 * Appends each identifier from listPix to listAllPix unless its key of patient ID, universal
	 * ID and namespace ID joined by underscores is already in mapAllPix. For example, identifier
	 * 123 in domain A with namespace N, seen in two patients, is added only once, from the first
	 * patient.
	 */
	private void addToAllPix(ArrayList listPix, ArrayList listAllPix, HashMap mapAllPix, ArchiveLogMessage log) {
		
		for (int j = 0; j < listPix.size(); j++) {
			PixDto pix = (PixDto)listPix.get(j);
			
			String id = pix.getPatientID() + "_" + pix.getIdentityDom().getAuthUniversalID() + "_" + pix.getIdentityDom().getAuthNamespaceID();
			
			if (!mapAllPix.containsKey(id)) {
				log.addInfo("adaLgUpd addToAllPix add id :" + id);
				listAllPix.add(pix);
				mapAllPix.put(id, null);
			} else {
				log.addInfo("adaLgUpd addToAllPix id already added :" + id);
				
			}
		}
	}
}
