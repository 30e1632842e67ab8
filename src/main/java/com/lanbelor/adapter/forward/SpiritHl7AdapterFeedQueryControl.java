/*
 * Runs one HL7 message through a feed-then-verify check against PIX and PDQ services set up on the
 * adapter. process first calls handleInsertOrUpdate, which clears PID-3 identifiers from domains
 * not allowed to feed. It then resolves the local patient ID, queries PIX and feeds the message.
 * After that, process collects the remaining PID-3 IDs, queries PIX again, then PDQ with the
 * configured return domains, and checks both results for unexpected domains or a missing local ID.
 * Mismatches are logged through addError, not thrown. The message is edited in place, so the PID-3
 * scan in process relies on handleInsertOrUpdate having run first.
 */
package com.lanbelor.adapter.forward;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.config.SpiritAdapterFeedQueryControl;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PdqUtil;
import com.lanbelor.adapter.util.PixQID;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.dto.base.DtoBase;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.PixDto;
import com.tmed.dto.pix.PixPatientDto;
import com.tmed.hl7.applications.pdq.PDQuery;
import com.tmed.hl7.util.HL7QueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SpiritHl7AdapterFeedQueryControl {

	private Message msg;

	private SpiritHl7Forward hl7Fw;

	private ArchiveLogMessage log;

	private Hl7AdapterUtil hl7AdaptUtil;

	private FQTimeLine timeLine;
	
	/**
	 * Obtained by casting hl7Fw.getAdapt(). If the adapter is of another type, the constructor
	 * fails with a ClassCastException.
	 */
	private SpiritAdapterFeedQueryControl ada = null;

	/**
	 * Set only when isUseReturnDomainForLocalPatSearch is true; otherwise it stays null.
	 */
	private IdentityDomainDto[] localRetDoms = null;

	/**
	 * Appended to on every call to process and never cleared here, so repeated calls on one
	 * instance accumulate IDs.
	 */
	private ArrayList<Hl7PatId> listFeededPids = new ArrayList<Hl7PatId>();


	/**
	 * 
	 * @param msg
	 * @param hl7Fw
	 * @param log
	 * @param hl7AdaptUtil
	 * @param timeLine
	 * @throws Exception
	 */
	public SpiritHl7AdapterFeedQueryControl(Message msg, SpiritHl7Forward hl7Fw, ArchiveLogMessage log, Hl7AdapterUtil hl7AdaptUtil, FQTimeLine timeLine) throws Exception {
		this.msg = msg;
		this.hl7Fw = hl7Fw;
		this.log = log;
		this.hl7AdaptUtil = hl7AdaptUtil;
		this.timeLine = timeLine;
		ada = (SpiritAdapterFeedQueryControl) hl7Fw.getAdapt();
	}


	/**
	 * Sender data for PDQ comes from the message given to the constructor, not from this
	 * parameter. Passing a different message therefore mixes the two.
	 */
	public void process(Message msg) throws Exception {
		log.info("\n\nSpiritHl7AdapterFeedQueryControl handleInsertOrUpdate \n\n");
		//////////////////////////
		Hl7PatId localPatId = handleInsertOrUpdate(msg); // ==> after that is is more sure the localPatId is inside the external system !

		// fill listFeededPids ... 
		SegmentFinder finder = new SegmentFinder(msg);
		// This runs after handleInsertOrUpdate has already edited the same message. Disallowed
		// PID-3 repetitions have had their components cleared but still exist: they are skipped.
		Segment pid = finder.findSegment("PID", 0);
		int pidLen = pid.getField(3).length;
		for (int i = 0; i<pidLen; i++) {
			// A repetition cleared in handleInsertOrUpdate has a null first component, so it is
			// not collected.
			if (Terser.get(pid, 3, i, 1, 1) != null)
				listFeededPids.add(this.hl7AdaptUtil.createHl7PatIdfromPID(pid, i));
		}

		log.info("\n\nSpiritHl7AdapterFeedQueryControl queryPIX \n\n");
		//////////////////////////
		IdentityDomainDto[] retDomains = null;
		// check if in adapterConfig a retDoms is defined
		String retDomsStr = this.ada.getReturnDomains();
		// Entries are split on commas and not trimmed. For example, "A,B" gives two domains "A"
		// and "B", while "A, B" gives "A" and " B". A null or empty setting yields a zero-length
		// array, which turns off both domain checks further down.
		if (retDomsStr != null && retDomsStr.length()>0) {
			log.info("SpiritHl7AdapterFeedQueryControl use returnDomains '"+retDomsStr+"' for queryPIX and PDQ");
			String[] doms = retDomsStr.split(",");
			retDomains = new IdentityDomainDto[doms.length];
			for (int i = 0; i < doms.length; i++) {
				retDomains[i] = new IdentityDomainDto();
				retDomains[i].setAuthUniversalID(doms[i]);
			}
		} else {
			retDomains = new IdentityDomainDto[0];
		}

		HashMap<String, Hl7PatId> mapDomainExist = queryPIX(localPatId, retDomains);

		//////////////////////////
		checkIfWrongDomainsReturnedPix(retDomsStr, retDomains, mapDomainExist, localPatId);


		// If no PIX query config exists, queryPIX returns an empty map, so this branch always logs
		// an error.
		if (mapDomainExist.get(localPatId.getDomainId())==null) {
			log.addError("localPatId DOMAIN not returned from PIXQ, localPatId :"+localPatId, new Exception("localPatId DOMAIN not returned from PIXQ"));
		} else if ( mapDomainExist.get(localPatId.getDomainId()).getPatId() == null ||
				!mapDomainExist.get(localPatId.getDomainId()).getPatId().equals(localPatId.getPatId())) {
			log.addError("localPatId returned from PIXQ does NOT match, localPatId :"+localPatId, new Exception("localPatId returned from PIXQ does NOT match"));
		}

		// #################################################
		log.info("\n\nSpiritHl7AdapterFeedQueryControl queryPDQ \n\n");
		HL7QueryResult result = queryPDQ(localPatId, retDomains);
		// #################################################
		checkIfWrongDomainsReturnedPDQ(retDomsStr, retDomains, result, localPatId);

		log.info("\n\nSpiritHl7AdapterFeedQueryControl F I N I S H E D \n\n");
	}


	/**
	 * check if PIXQ query results includes correct domainIDs, if not create an error message !
	 * 
	 * @param retDomsStr
	 * @param retDomains
	 * @param mapDomainExist
	 * @param localPatId
	 */
	private void checkIfWrongDomainsReturnedPix(String retDomsStr, IdentityDomainDto[] retDomains, HashMap<String, Hl7PatId> mapDomainExist, Hl7PatId localPatId) {
		// Only runs when return domains were configured.
		if (retDomains != null && retDomains.length>0) {
			Iterator<String> it = mapDomainExist.keySet().iterator();
			while (it.hasNext()) {
				String dom = it.next();
				// The local patient's own domain is allowed even when it is not among the return
				// domains.
				if (dom.equals(localPatId.getDomainId())) {
					// we don't need to check if dom is included ...
					continue;
				}
				boolean found = false;
				for (int i = 0; i < retDomains.length; i++) {
					// The loop does not stop at the first match; found only goes from false to
					// true.
					if (retDomains[i].getAuthUniversalID().equals(dom))
						found = true;
				}
				if (!found) {
					log.addError("returned DOMAIN '"+dom+"' was NOT included in retDomains of PIXQ :"+retDomsStr, new Exception("returned DOMAIN '"+dom+"' was NOT included in retDomains of PIXQ:"+retDomsStr));
				}	
			}
		}
	}

	
	/**
	 * check if PDQ query results includes correct domainIDs, if not create an error message !
	 * 
	 * @param retDomsStr
	 * @param retDomains
	 * @param result
	 * @param localPatId
	 */
	private void checkIfWrongDomainsReturnedPDQ(String retDomsStr, IdentityDomainDto[] retDomains, HL7QueryResult result, Hl7PatId localPatId) {
		if (retDomains != null && retDomains.length>0) {
			// Each DTO is cast to PixPatientDto. Any other type in the result throws a
			// ClassCastException.
			DtoBase[] dtos = result.getDtos();
			for (int i = 0; i < dtos.length; i++) {
				PixPatientDto pat = (PixPatientDto) dtos[i];
				ArrayList<PixDto> pixe = pat.getPix();
				for (int j = 0; j < pixe.size(); j++) {
					PixDto pix = pixe.get(j);
					boolean found = false;
					for (int x = 0; x < retDomains.length; x++) {
						// Unlike the PIX check, the local domain is not skipped here. A local
						// identifier in the PDQ result is logged as an error unless its domain is
						// listed in the return domains.
						if (retDomains[x].getAuthUniversalID().equals(pix.getIdentityDom().getAuthUniversalID())) {
							found = true;
						}
					}
					if (!found) {
						log.addError("returned DOMAIN '"+pix.getIdentityDom().getAuthUniversalID()+"' was NOT included in retDomains of PDQ :"+retDomsStr, new Exception("returned DOMAIN '"+pix.getIdentityDom().getAuthUniversalID()+"' was NOT included in retDomains of PDQ:"+retDomsStr));
					}
				}
			}
		}
	}

	/**
	 * Removes the non-allowed PIDs, queries PIX and feeds the local patient to PIX.
	 * 
	 * @param outPix
	 * @return
	 * @throws Exception
	 */
	private Hl7PatId handleInsertOrUpdate(Message outPix) throws Exception {
		{
			// Start time for the duration logged at the end of the method.
			long stop =  System.currentTimeMillis();
			log.addInfo("[Hl7AdaFw] handleInsertOrUpdate ");

			// #######################################

			if (ada.getAllowedFeedDomain() != null && ada.getAllowedFeedDomain().trim().length()>0) {
				// Only PID-3 identifiers from domains in the comma-separated allowed-feed list are
				// fed. The filter is skipped entirely when the list is null or blank.
				SegmentFinder finder = new SegmentFinder(outPix);
				Segment pid = finder.findSegment("PID", 0);
				int pidLen = pid.getField(3).length;
				for (int i = 0; i<pidLen; i++) {
					String domID = Hl7AdapterUtil.getDomainID(pid, i, log);
					// Example: allowed list "X,Y" and PID-3 repetitions with domains X and Z. Z is
					// not found, so its repetition is cleared.
					String[] stra = ada.getAllowedFeedDomain().split(",");

					boolean allowed = false;
					for (int a = 0; a < stra.length; a++) {
						if (domID.equals(stra[a])) {
							allowed = true;
						}
					}
					if (!allowed) {
						// remove via terser...
						log.addInfo("[Hl7AdaFw] handleInsertOrUpdate PID with domID '"+domID+"' will be removed, not allowed to feed");
						// Clears the ID, the three assigning-authority subcomponents and the type
						// code. The repetition itself stays, so later loops still count it but
						// find a null ID.
						Terser.set(pid, 3, i, 1, 1, null);
						Terser.set(pid, 3, i, 4, 1, null);
						Terser.set(pid, 3, i, 4, 2, null);
						Terser.set(pid, 3, i, 4, 3, null);
						Terser.set(pid, 3, i, 5, 1, null);
					} else {
						log.addFine("[Hl7AdaFw] handleInsertOrUpdate feed PID with domID '"+domID+"', is allowed == true");
					}
				}
			}
			// #######################################
			Hl7Mapper hl7Mapper = new Hl7Mapper(log, outPix, hl7Fw.getMdmXdsMappingCfg());
			Hl7AdapterUtil hl7AdaptUtil = this.hl7AdaptUtil;
			// The local patient ID is read from the edited message with its domain mapped through
			// the MDM/XDS mapping config. Without an ID the whole process aborts with an
			// exception.
			Hl7PatId localPatId = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(outPix, log, hl7Mapper);
			if(localPatId == null) throw new Exception("localPatId == null !!!!!");
			// Builds a single return domain equal to the local patient's own domain and keeps it
			// in localRetDoms.
			if(ada.isUseReturnDomainForLocalPatSearch()) {
				IdentityDomainDto id = new IdentityDomainDto();
				id.setAuthUniversalID(localPatId.getDomainId()); log.addInfo("SpiritHl7AdapterFeedQueryControl isUseReturnDomainForLocalPatSearch :"+localPatId.getDomainId());
				localRetDoms = new IdentityDomainDto[]{id};
			}
			// #######################################
			HashMap<String, Hl7PatId> mapDomainExist = queryPIX(localPatId, localRetDoms);
			log.addInfo("SpiritHl7AdapterFeedQueryControl localReceivedPatId :"+localPatId);
			// #######################################
			TransactionTimerSwap tms = new TransactionTimerSwap("hl7AdaFwQCont.feedLocalToPix", log);
			// Feeds the edited message to PIX, using the namespace mapped from the local ID and
			// the PIX result from just before. The trailing string labels this call.
			this.hl7AdaptUtil.feedLocalToPix(outPix, ada, this.hl7AdaptUtil.getMappedNameSpaceFromLocalPatID(localPatId), mapDomainExist, localPatId, true, timeLine, "handleInsertUpdate");
			// Stops the timer started just above so the feed's duration is recorded under its
			// label.
			tms.stopAndReset();
			// #######################################
			log.addFine("SpiritHl7AdapterFeedQueryControl handleInsertOrUpdate in  >"+(System.currentTimeMillis() - stop));
			return localPatId;
		}
	}



	private HL7QueryResult queryPDQ(Hl7PatId localPatId, IdentityDomainDto[] retDomains) throws Exception {
		HL7QueryResult result;
		Terser terser = new Terser(msg);
		// Sender application and facility are taken from the second component of MSH-3 and MSH-4.
		// The first component is used when the second is empty.
		String orgSndApp = terser.get("/MSH-3-2");
		String orgSndFac = terser.get("/MSH-4-2");
		if (orgSndApp == null || orgSndApp.length() == 0) {
			orgSndApp = terser.get("/MSH-3-1");
			log.addInfo("SpiritHl7AdapterFeedQueryControl usr OrgSndApp from MSH-3-1 (MSH-3-2 == null) :"+orgSndApp);
		}
		if (orgSndFac == null || orgSndFac.length() == 0) {
			orgSndFac = terser.get("/MSH-4-1");
			log.addInfo("SpiritHl7AdapterFeedQueryControl usr OrgSndApp from MSH-4-1 (MSH-4-2 == null) :"+orgSndApp);
		}
		// When isUseAdapterSndInfo is true, the adapter's configured sender name and facility
		// replace the values read from the message. The query uses the link algorithm and the
		// given return domains.
		result = PdqUtil.getPatientsFromPdq(log, this.ada.getPdqCfg(), localPatId, this.ada.isUseAdapterSndInfo() ? this.ada.getSndAppName() : orgSndApp, this.ada.isUseAdapterSndInfo() ? this.ada.getSndFacility() : orgSndFac, PDQuery.PDQ_ALGORITHM_LINK, retDomains);
		return result;
	}

	/**
	 * @param localPatId
	 * @param retDoms
	 * @return
	 * @throws Exception
	 */
	private HashMap<String, Hl7PatId> queryPIX(Hl7PatId localPatId, IdentityDomainDto[] retDoms) throws Exception {
		log.info("SpiritHl7AdapterFeedQueryControl queryPix");
		HashMap<String, Hl7PatId> mapDomainExist = null;
		// With no PIX query config, an empty map is returned instead of querying. Callers then see
		// no domain at all.
		if (this.ada.getPixQueryCfg() != null) {
			TransactionTimerSwap tms = new TransactionTimerSwap("Control.queryPix", log);
			mapDomainExist = hl7AdaptUtil.queryPix(new PixQID(localPatId), this.ada);
			tms.stopAndReset();
		} else {
			log.addFine("SpiritHl7AdapterFeedQueryControl handleInsertOrUpdate PixQueryCfg of adapter '"+this.ada.getAdapterName()+"' is NULL !! no query is performed ...");
			mapDomainExist = new HashMap<String, Hl7PatId>();
		}
		return mapDomainExist;
	}


}
