/*
 * Finds the patients linked to an incoming HL7 message's identifiers in the pix store and forwards
 * ADT messages built from them to a parent destination and to child forward queues.
 * getPatientsFromPdq picks one PID-3 id, queries linked patients through getAllPatientFromLG and
 * fills mapAllDomains. createChildFQOrders later reads that map to pick matching child forwards,
 * so getPatientsFromPdq must run before send on the same instance. send sends each patient to the
 * parent first and queues child orders only after that succeeds. Both steps record themselves in
 * the shared FQTimeLine and return early when already recorded, so a repeated run skips finished
 * steps.
 */
package com.lanbelor.adapter.forward;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.config.SpiritAdapterNotify;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.config.SpiritHl7ForwardDomain;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterHandler;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.base.connect.DtoConnect;
import com.tmed.dto.base.connect.DtoSqlFetcher;
import com.tmed.dto.filter.Filter;
import com.tmed.dto.filter.FilterElement;
import com.tmed.dto.filter.FilterGroup;
import com.tmed.dto.filter.FilterValue;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.IdentityDomainDtoHandle;
import com.tmed.dto.pix.PixDto;
import com.tmed.dto.pix.PixDtoHandle;
import com.tmed.dto.pix.PixPatientDto;
import com.tmed.dto.pix.PixPatientDtoHandle;
import com.tmed.hl7.util.AdtMsgBuilder;
import com.tmed.hl7.util.forwardQ.Hl7FQUtil;
import com.tmed.hl7.util.forwardQ.Hl7Send;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SpiritHl7AdapterNotify {
	
	private Message 					msg;
	private SpiritHl7Forward 			hl7Fw;
	private ArchiveLogMessage 			log;
	private Hl7AdapterUtil 				hl7AdaptUtil;
	/**
	 * Maps each domain id seen in the message's PID-3, and in the PDQ result when ids are grouped,
	 * to its Hl7PatId. It is cleared at the start of getPatientsFromPdq, and createChildFQOrders
	 * uses its keys to decide which child forwards receive an order.
	 */
	private HashMap mapAllDomains=new HashMap();
	
	/**
	 * The sending application and facility of the received message, reused as sender in every ADT
	 * message built by sendToParent and createChildFQOrders.
	 */
	private String orgSndApp;
	private String orgSndFac;
	private FQTimeLine timeLine=null;
	
	public SpiritHl7AdapterNotify(Message msg,SpiritHl7Forward hl7Fw,ArchiveLogMessage log,Hl7AdapterUtil hl7AdaptUtil,FQTimeLine timeLine) throws Exception {
		super();
		this.msg 				= msg;
		this.hl7Fw 				= hl7Fw;
		this.log 				= log;
		this.hl7AdaptUtil 		= hl7AdaptUtil;
		// MSH-3-2 and MSH-4-2 are read once here, so every later build reuses the same sender
		// values.
		Terser terser=new Terser(msg);
		orgSndApp = terser.get("/MSH-3-2");
		orgSndFac = terser.get("/MSH-4-2");
		
		// Only logs the configured child forward domains; createChildFQOrders reads the array
		// again from the adapter rather than using this local.
		SpiritHl7ForwardDomain[] hl7FwDomains=((SpiritAdapterNotify)hl7Fw.getAdapt()).getChildsHl7FwDomains();
		if (hl7FwDomains == null || hl7FwDomains.length ==0){
			log.addInfo("SpiritHl7AdapterNotify SpiritHl7ForwardDomain NULL or empty !! no child forward !!!");
		}
		else{
			log.addInfo("SpiritHl7AdapterNotify "+hl7FwDomains+" SpiritHl7ForwardDomains found !!!");
			for (int i = 0; i < hl7FwDomains.length; i++) {
				log.addInfo("Name "+hl7FwDomains[i].getName());
				log.addInfo("DomID "+hl7FwDomains[i].getDomainID());
				log.addInfo("hl7Fw "+hl7FwDomains[i].getHl7Fw().getHl7ForwardName());
			}
		}
		
		this.timeLine=timeLine;
	}
	/**
	 * Used only to encode built messages for the log.
	 */
	private GenericParser parser=new GenericParser();
	/**
	 * Returns the PixPatientDto list found for one selected PID-3 id. As a side effect it refills
	 * mapAllDomains, which send relies on.
	 */
	public ArrayList getPatientsFromPdq() throws Exception {
		mapAllDomains.clear();
		log.addInfo("SpiritHl7AdapterNotify.getPatientsFromPdq .........");
		SpiritAdapterNotify adaptNotify=(SpiritAdapterNotify)hl7Fw.getAdapt();
		log.addInfo("found SpiritAdapterNotify DomPDQ >"+adaptNotify.getDomainForPdq());
		SegmentFinder finder = new SegmentFinder(msg);
        Segment	pid	=	finder.findSegment("PID",0);
        // The number of PID-3 repetitions, one per patient identifier in the message.
        int pidLen	=	(pid.getField(3)).length;
        Hl7PatId pID	=null;
		boolean idFound=false;
		HashMap mapAllHl7Ids=new HashMap();

		for(int ai=0;ai<pidLen;ai++){
        	// Each repetition becomes an Hl7PatId built from components 1, 5 and 4.2, 4.3 and 4.1
        	// of that repetition.
        	Hl7PatId pppID	= new Hl7PatId(Terser.get(pid,3, ai, 1, 1),
        			Terser.get(pid, 3, ai, 5, 1),
        			Terser.get(pid, 3, ai, 4, 2),
        			Terser.get(pid, 3, ai, 4, 3),
        			Terser.get(pid, 3, ai, 4, 1),
        			ai,
        			pid);

        	// A later repetition with the same domain id replaces the earlier one in this map, but
        	// both still go into mapAllHl7Ids when their full keys differ.
        	mapAllDomains.put(pppID.getDomainId(), pppID);
        	log.addInfo("found PID"+pppID.toString());
        	// Only the first matching repetition is used for the query; later matches are still
        	// collected into both maps but never replace pID.
        	if (!idFound){
        		log.addInfo("searchPIdFor PDQ ...");
        		// With a non-blank configured PDQ domain, only an id of exactly that domain is
        		// chosen. No fallback to the PI rule happens, so a message lacking that domain
        		// ends in the exception below.
        		if (    adaptNotify.getDomainForPdq() != null
        				&& adaptNotify.getDomainForPdq().trim().length()>0){
        			log.addInfo("searchPIdFor PDQ (adaptNotify.getDomainForPdq()!=null) ....");
        			if (pppID.getDomainId().equals(adaptNotify.getDomainForPdq())){
        				log.addInfo("PID found for pdq ....");
        				pID			= pppID;
        				idFound=true;
        			}
        			else{
        				log.addInfo("NO PID for pdq .... NOT (getDomainId().equals(adaptNotify.getDomainForPdq()))");
        			}
        		}
        		else{
        			// Without a configured PDQ domain, the first repetition typed PI is chosen.
        			log.addInfo("searchPIdFor PDQ (take first 'PI') ....");
        			if ("PI".equals(pppID.getPatIdType())){
        				log.addInfo("searchPIdFor PDQ (take first 'PI') PI found take this id..");
        				pID			= pppID;
        				idFound=true;
        			}
        			else{
        				log.addInfo("searchPIdFor PDQ (take first 'PI')  !! NO PI id !!");

        			}
        		}
        	}
        	log.addInfo("add Hl7Id from receivedMsg to mapAllHl7Ids  :"+pppID);
        	// The key concatenates patient id, domain id and namespace with no separator; for
        	// example "123", "1.2.3", "HOSP" gives "1231.2.3HOSP", and a null part becomes the
        	// text "null". addExtraIds builds its keys in the same order, so both must stay in
        	// step.
        	String key=pppID.getPatId()+""+pppID.getDomainId()+""+pppID.getNameSpace();
    		if (mapAllHl7Ids.containsKey(key)){
				log.addWarn("Hl7PatID allready added ??? "+pppID);	
			}
    		else{
    			mapAllHl7Ids.put(key, pppID);
    		}
		}
		log.addInfo("Used pID for Query >"+pID);

		
		// Thrown when no repetition met the selection rule, including when PID-3 is empty.
		if (pID == null){
        	throw new Exception("SpiritHl7AdapterNotify no patId for pdq found in msg ?");
        }
		Hl7Send hl7Send=new Hl7Send();


		// The collected ids are handed over so the PDQ result can be grouped with, or extended by,
		// every id from the message.
		ArrayList list=getAllPatientFromLG(pID,mapAllHl7Ids);
		log.addInfo("pats from pdq ......");
    	for (int i = 0; i < list.size(); i++) {
    		log.addInfo(((PixPatientDto)list.get(i)).toStringDto(true, true));
		}

    	return list;
	}
	public void send(ArrayList list) throws Exception {
		// Hard-coded false: a parent failure is logged and rethrown without child orders, and
		// child orders are created only after sendToParent returns normally.
		boolean createChildOrdersOnlyIfParentFailed=false;
		log.addInfo("SpiritHl7AdapterNotify.createChildOrdersOnlyIfParentFailed >"+createChildOrdersOnlyIfParentFailed);
		try {
			sendToParent(list);
		} catch (Exception e) {
			log.addError("SpiritHl7AdapterNotify send error:",e);
			if (createChildOrdersOnlyIfParentFailed==true){
				log.addWarn("SpiritHl7AdapterNotify failed to send to parentDst :"+e.getMessage(),e);
				log.addWarn("SpiritHl7AdapterNotify.createChildFQOrders ....");
				createChildFQOrders(list);
				log.addWarn("SpiritHl7AdapterNotify createChildOrdersOnlyIfParentFailed  success");
			}
			else{
				log.addWarn("SpiritHl7AdapterNotify createChildOrdersOnlyIfParentFailed  == false");
			}
			// The original exception is rethrown, so the caller sees the parent failure and
			// createChildFQOrders is not reached.
			throw e;
		}
		if (createChildOrdersOnlyIfParentFailed==false){
			log.addInfo("SpiritHl7AdapterNotify.createChildFQOrders ....");

			createChildFQOrders(list);
		}
	}

	private void sendToParent(ArrayList list) throws Exception {
		log.addInfo("createParentFQorders ...PatList.size :"+list.size());

		// A timeline entry written by an earlier run makes this a no-op. The entry is added only
		// after the loop, so a failure partway through leaves it unset and a rerun sends every
		// patient again.
		if (timeLine.isDone("AdapterNotifySndToParent")){
			log.addWarn("AdapterNotifySndToParent already done !!!! ... return !!!");
			return;
		}
		for (int i = 0; i < list.size(); i++) {

			// The parent destination is checked per patient. When it is missing, each patient gets
			// a warning and the step is still recorded as done.
			if (((SpiritAdapterNotify)hl7Fw.getAdapt()).getParentDst() != null){
				Message msgNew=AdtMsgBuilder.buildMsg(
						(PixPatientDto)list.get(i),
						false,
						orgSndApp,
						orgSndFac,
						((SpiritAdapterNotify)hl7Fw.getAdapt()).getParentDst().getAppNameTranslated(),
						((SpiritAdapterNotify)hl7Fw.getAdapt()).getParentDst().getRecFacTranslated()
				);
				log.addInfo("ParentDst for SpiritAdapterNotify '"+hl7Fw.getAdapt().getAdapterName()+"' found :"+((SpiritAdapterNotify)hl7Fw.getAdapt()).getParentDst().getConnCfgName());
				log.addInfo(parser.encode(msgNew));
				// The receiving application and facility come from the parent destination's
				// translated names, while the sender stays the received message's.
				hl7AdaptUtil.sendHl7Msg("", msgNew, hl7Fw.getAdapt(), ((SpiritAdapterNotify)hl7Fw.getAdapt()).getParentDst(), log,null);
			}
			else{
				log.addWarn("NO ParentDst for SpiritAdapterNotify '"+hl7Fw.getAdapt().getAdapterName()+"' found !!! ");
			}
		}
		timeLine.addTimeLineInfo("AdapterNotifySndToParent", null);
	}

	private void createChildFQOrders(ArrayList list) throws Exception {
		log.addInfo("createChildFQOrders ...PatList.size :"+list.size());

		// Guarded by its own timeline entry, written only after all patients are processed, like
		// the parent step.
		if (timeLine.isDone("AdapterNotifyCreateChildOrders")){
			log.addWarn("AdapterNotifyCreateChildOrders  already done !!!! ... return !!!");
			return;
		}
		for (int i = 0; i < list.size(); i++) {

			SpiritHl7ForwardDomain[] forwardDoms=((SpiritAdapterNotify)hl7Fw.getAdapt()).getChildsHl7FwDomains();

			// Created per patient, so the duplicate checks below stop a second order to the same
			// forward or adapter for one patient but not across patients.
			HashMap mapAllreadyDoneCheck=new HashMap();
			if (forwardDoms != null && forwardDoms.length >0){
				for (int j = 0; j < forwardDoms.length; j++) {
					Hl7AdapterHandler adapterHandler=new Hl7AdapterHandler(Hl7FQUtil.getGlobalHelperListener());

					SpiritHl7ForwardDomain fowDomain=(SpiritHl7ForwardDomain)forwardDoms[j];
					// A child forward gets an order only when its domain id was among the ids
					// collected from the message or PDQ result.
					if (mapAllDomains.containsKey(fowDomain.getDomainID())){
						log.addInfo(" SpiritAdapterNotify createChildFQOrders !! DomainMatch !! "+fowDomain.getDomainID());
						// The forward object's string form and its adapter name are tracked
						// separately. Two domain entries pointing to the same forward, or to
						// different forwards on the same adapter, yield one order.
						if (mapAllreadyDoneCheck.containsKey("fw"+fowDomain.getHl7Fw())){
							log.addWarn("SpiritAdapterNotify createChildFQOrders Hl7FW to "+fowDomain.getHl7Fw()+" allready done ??? check cfg ???");
							log.addWarn("no create order for "+fowDomain.getHl7Fw()+" ... continue");
						}
						else if (mapAllreadyDoneCheck.containsKey("ad"+fowDomain.getHl7Fw().getAdapt().getAdapterName())){
							log.addWarn("SpiritAdapterNotify createChildFQOrders dapterName "+fowDomain.getHl7Fw().getAdapt().getAdapterName()+""+"of Hl7FW to "+fowDomain.getHl7Fw()+" allready done ??? check cfg ???");
							log.addWarn("no create order for "+fowDomain.getHl7Fw().getAdapt().getAdapterName()+" ... continue");
						}
						else{
							String messageType=null;
							// The message type of the last send is preferred. When it is null or
							// empty, the type is rebuilt from the received message's MSH-9-1 and
							// MSH-9-2, for example "ADT" and "A08" become "ADT_A08".
							messageType=hl7AdaptUtil.getSend().getLastUsedMsgType();
							if (hl7AdaptUtil.getSend().getLastUsedMsgType() == null 
									|| hl7AdaptUtil.getSend().getLastUsedMsgType().length() == 0){
								long stop=System.currentTimeMillis();


								Terser terser=new Terser(msg);								
								log.addInfo("SpiritAdapterNotify createChildFQOrders ... LastUsedMsgType from hl7Send is null ... create new terser in :"+(System.currentTimeMillis()-stop));
								messageType = terser.get("/MSH-9-1")+"_"+terser.get("/MSH-9-2");

							}
							Message msgNew=AdtMsgBuilder.buildMsg(
									(PixPatientDto)list.get(i),
									false,
									orgSndApp,
									orgSndFac,
									"must-fixRApp",
									"must-fixRFac"
							);
							log.addInfo("ChildDst for SpiritAdapterNotify create order ... '"+hl7Fw.getAdapt().getAdapterName()+"' found :"+fowDomain.getHl7Fw().getHl7ForwardName());
							log.addInfo(parser.encode(msgNew));
							// The order is queued through the child forward, passing this adapter
							// as the origin.
							adapterHandler.addMsgToQ(fowDomain.getHl7Fw(), log, messageType, msgNew, null,hl7Fw.getAdapt());
							// Recorded only after a successful queue call, so a throwing addMsgToQ
							// leaves no duplicate mark and aborts the remaining domains and
							// patients.
							mapAllreadyDoneCheck.put("fw"+fowDomain.getHl7Fw(), null);
							mapAllreadyDoneCheck.put("ad"+fowDomain.getHl7Fw().getAdapt().getAdapterName(), null);
						}
					}
					else{
						log.addInfo(" SpiritAdapterNotify createChildFQOrders !!! NO !!! DomainMatch !! "+fowDomain.getDomainID());
					}

				}
			}
			else{
				log.addWarn("NO ChildDst for SpiritAdapterNotify '"+hl7Fw.getAdapt().getAdapterName()+"' found !!! ");
			}
		}
		timeLine.addTimeLineInfo("AdapterNotifyCreateChildOrders", null);
	}
	/**
	 * Queries the pix store for all patients linked to pId, closes the connection, then optionally
	 * groups and extends their ids depending on the adapter flags.
	 */
	private ArrayList getAllPatientFromLG(Hl7PatId pId,HashMap listAllIds) throws Exception{
		
		DtoConnect connect=new DtoConnect();
		connect.create();
		
		Filter f = new Filter();
		// The outer filter fetches patients together with their pix entries and identity domains;
		// fePix is kept so the PNT exclusion below can be attached.
		FilterElement fePat		= f.createFetchResultAndRelation(new PixPatientDtoHandle());
		FilterElement fePix		= f.createFetchResultAndRelation(new PixDtoHandle());
	    f.createFetchResultAndRelation(new IdentityDomainDtoHandle());
	    /* find pixpatient id where */
	    Filter innerSql = new Filter();
	    PixDtoHandle pixhandle=new PixDtoHandle();
	    pixhandle.addWithoutPKToTmpReturnFields(2);	    
	    FilterElement fePix0=innerSql.createFetchResultAndRelation(pixhandle);

	    innerSql.createOnlyRelationWithoutFetchResult(new IdentityDomainDtoHandle());
	    // The id and domain values are compared through the two FilterValue conditions joined with
	    // AND inside one group.
	    FilterGroup gr=fePix0.createORFilterGroup(new FilterValue(3,"=",pId.getPatId(),true));	    
	    gr.setANDValue(new FilterValue(2,"=",pId.getDomainId(),true,new IdentityDomainDtoHandle()));
	    String isql=innerSql.createSQLString();
	    
	    /* get OBID for this obj from pix where  */
	    Filter innerSql1 = new Filter();
	    PixDtoHandle pixhandle1=new PixDtoHandle();
	    pixhandle1.addWithoutPKToTmpReturnFields(3);	    
	    FilterElement fePix1=innerSql1.createFetchResultAndRelation(pixhandle1);
	    // The second level keeps rows whose field 2 is in the first result and whose field 4 is
	    // "PNT".
	    FilterGroup fg=fePix1.createANDFilterGroup(new FilterValue(2,"IN","("+isql+")"));
	    fg.setANDValue(new FilterValue(4,"=","PNT",true));
	    String isql1=innerSql1.createSQLString();
	    
	    
	    
	    /* get OBID for this obj from pix where  */
	    Filter innerSql2 = new Filter();
	    PixDtoHandle pixhandle2=new PixDtoHandle();
	    pixhandle2.addWithoutPKToTmpReturnFields(2);	    
	    FilterElement fePix2=innerSql2.createFetchResultAndRelation(pixhandle2);
	    // setNotUpper is applied only to this IN condition, which compares field 3 against the
	    // second level's result.
	    FilterValue fva=new FilterValue(3,"IN","("+isql1+")");
	    fva.setNotUpper();
	    FilterGroup fg2=fePix2.createANDFilterGroup(fva);
	    String isql2=innerSql2.createSQLString();
		
		/* get pat by pix address where  */	    
		FilterValue fv=new FilterValue(0, "IN", "("+isql2+")");
		FilterGroup fgg=fePat.createANDFilterGroup(fv);

		// Without the add-LG-id flag, the fetched pix entries are filtered with field 4 != "PNT",
		// which the log names PatientIDType.
		if (((SpiritAdapterNotify)hl7Fw.getAdapt()).isAddLGId() == false){
			log.addInfo("isAddLGId == false !!! add FilterValue(PixDto.PatientIDType,FilterValue.UNEQUALS_OPERATOR,'PNT') ");
			FilterGroup fgN=fePix.createANDFilterGroup(new FilterValue(4,"!=","PNT"));

		}
		else{
			log.addInfo("isAddLGId == true !!! No UNEQUALS_OPERATOR 'PNT' for PatientIDType ");
		}
		DtoSqlFetcher fetcher=new DtoSqlFetcher(connect,f);
		ArrayList list;
		try {
			list=fetcher.all();
		} finally {
			// The connection is released in every case, including a failed fetch.
			connect.remove();
		}
		log.addInfo(list.size()+" Patients from PDQ(Dto) ...");

		// Runs before addExtraIds so grouped PDQ ids are already in listAllIds when missing ids
		// are added.
		groupIdsFromPdq(list,listAllIds);
		
		
		if (((SpiritAdapterNotify)hl7Fw.getAdapt()).isAddExtraIds() == false){
			log.addFine("isAddExtraIds == false !!! return unchanged DtoList");
			return list;
		}
		
		
		addExtraIds(list,listAllIds);
		
		return list;
	}
	
	/**
	 * When GroupIdsFromPDQ is set, every pix id of every fetched patient is added to mapAllDomains
	 * and to the id map. This lets child forwards match domains known only from the PDQ result.
	 * Otherwise nothing changes.
	 */
	private void groupIdsFromPdq(ArrayList listPat,HashMap mapAllIds) throws Exception {
		if (((SpiritAdapterNotify)hl7Fw.getAdapt()).isGroupIdsFromPDQ()){
			log.addInfo("addExtraIds GroupIdsFromPDQ ...   ");
			for (int i = 0; i < listPat.size(); i++) {
				PixPatientDto pixPat=(PixPatientDto)listPat.get(i);
				ArrayList allPix=pixPat.getPix();		
				for (int j = 0; j < allPix.size(); j++) {
					PixDto pix=(PixDto)allPix.get(j);
					// Built without a PID segment or repetition index, since these ids come from
					// the store, not the message.
					Hl7PatId pppID	= new Hl7PatId(
							pix.getPatientID(),
							pix.getIdentityDom().getAuthUniversalID(),
			        		pix.getIdentityDom().getAuthUniversalIDType(), 
			        		pix.getIdentityDom().getAuthNamespaceID(), 
			        		0,
			        		null);
					// Overwrites any entry from the message with the same domain id.
					mapAllDomains.put(pppID.getDomainId(), pppID);
					String key=pppID.getPatId()+""+pppID.getDomainId()+""+pppID.getNameSpace();
					if (mapAllIds.containsKey(key)){
						log.addFine("GroupIdsFromPDQ Hl7PatID allready added ??? "+pppID);
					}
					else{
						log.addFine("add Hl7Id from Pdq to mapAllHl7Ids  :"+pppID);
						mapAllIds.put(key, pppID);
					}
				}
			}	
		}
		
	}
	
	/**
	 * For each patient, appends a new pix entry for every collected id the patient does not
	 * already carry, typed with the configured extra id type.
	 */
	private void addExtraIds(ArrayList listPat,HashMap mapAllIds) throws Exception {
		log.addInfo("isAddExtraIds == true !!! add extra ids ......... GroupIdsFromPDQ :"+((SpiritAdapterNotify)hl7Fw.getAdapt()).isGroupIdsFromPDQ());
		for (int i = 0; i < listPat.size(); i++) {
			PixPatientDto pixPat=(PixPatientDto)listPat.get(i);
			ArrayList allPix=pixPat.getPix();	
			HashMap mapPix=new HashMap(); 
			for (int j = 0; j < allPix.size(); j++) {
				PixDto pix=(PixDto)allPix.get(j);
				// Keys use patient id, universal id and namespace id in the same order as the id
				// map's keys, so an id already on the patient is recognised and not added again.
				mapPix.put(pix.getPatientID()+""+pix.getIdentityDom().getAuthUniversalID()+""+pix.getIdentityDom().getAuthNamespaceID(), pix);
			}
			Iterator it=mapAllIds.keySet().iterator();
			while(it.hasNext()){
				String key=it.next().toString();
				Hl7PatId hl7PatID=(Hl7PatId)mapAllIds.get(key);
				// Missing ids are added with universal id and namespace only; no universal id type
				// is set on the new identity domain.
				if (mapPix.containsKey(key) == false){
					String extraIDType=((SpiritAdapterNotify)hl7Fw.getAdapt()).getExtraIDsType();
					log.addFine("add extra Hl7PatID :"+hl7PatID+", extraIDType :"+extraIDType);
					PixDto pixNew=new PixDto();
					pixNew.setPatientID(hl7PatID.getPatId());
					pixNew.setPatientIDType(extraIDType);
					IdentityDomainDto ident=new IdentityDomainDto();
					ident.setAuthUniversalID(hl7PatID.getDomainId());
					ident.setAuthNamespaceID(hl7PatID.getNameSpace());
					pixNew.setIdentityDom(ident);
					// The new entry is appended to the list returned by getPix and also recorded
					// in mapPix.
					allPix.add(pixNew);
					mapPix.put(key,pixNew);
				}
				else{
					log.addFine("Hl7PatID allready added :"+hl7PatID);
				}

			}
		}		
	} 


}
