/*
 * Queries a PIX manager for a patient's identifiers in other domains, collects the returned PID-3
 * repetitions into maps keyed by domain, and reads patient identifiers out of incoming HL7 v2 PID
 * and MRG segments. For a PIX feed, feedLocalToPix uses the map from an earlier queryPix call: it
 * sets the message type to A28 or A31 depending on whether the local domain was already known, and
 * it appends XDS, parent and additional domain identifiers to PID-3, creating new ones from the
 * IDDomainInfo code map when neither the message nor the query result has one. It then sends the
 * message through the shared Hl7Send and, if configured, to the XDS feed and to child forwarders.
 * The instance keeps state across calls: mapAllDomIdsFromAllPixQ gathers every domain ID from
 * every query this instance runs and is handed to the child forward queues, and checkChildFw reads
 * the message type that the shared Hl7Send last used.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v231.message.ADT_A28;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.DeepCopy;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.hl7.datetime.CommonTS;
import com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.hl7.util.HL7QueryResult;
import com.tmed.hl7.util.PixClient;
import com.tmed.hl7.util.forwardQ.Hl7FQUtil;
import com.tmed.hl7.util.forwardQ.Hl7Send;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.tmed.log.audittrail2.PatientQueryPIX;
import com.tmed.log.base.ActiveParticipant;
import com.tmed.log.base.ParticipantObject;
import com.tmed.log.tables.AuditSourceType;
import com.tmed.log.tables.General;
import com.tmed.log.tables.ParticipantObjectIDType;
import com.tmed.util.Hl7PatIDCreator;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.logging.Level;

import java.util.Base64;

/**
 * Instances hold per-use state (the log, audit settings, the accumulated domain map and the
 * Hl7Send connection object), so one instance serves one processing flow rather than being shared.
 */
public class Hl7AdapterUtil_NoUpIfFound
{
	/**
	 * Every method logs and times its steps through this log; each constructor sets it.
	 */
	private ArchiveLogMessage log = null; 
	/**
	 * Used only to encode messages as text for logging and for the audit payload.
	 */
	private GenericParser parser = new GenericParser();
	/**
	 * sendHl7Msg reuses this one Hl7Send for each send, connecting before and closing after.
	 * checkChildFw reads its last used message type, so that value comes from the most recent send
	 * on this instance.
	 */
	private Hl7Send send = new Hl7Send();
	/**
	 * Only the audit constructor can set this to true; when it is true, getExistingDomainsPix
	 * sends a PIX query audit from its finally block, so a failed query is audited as well.
	 */
	private boolean sendAudit = false;
	private String usr = null;
	private String auditSourceID = null;
	private Hl7PersonName personName = null;
	/**
	 * The MIME variant of Base64 inserts line breaks into long output; it encodes the outbound
	 * query message that goes into the audit record.
	 */
	private Base64.Encoder encoder = Base64.getMimeEncoder();
	/**
	 * Each PID-3 repetition from every query made through this instance is put here under its raw
	 * domain ID, with no namespace suffix. A later entry for the same domain replaces the earlier
	 * one, nothing clears the map, and checkChildFw passes it to every child forward.
	 */
	private HashMap mapAllDomIdsFromAllPixQ = new HashMap();
	/**
	 * Passed unchanged to Hl7Send.sendHl7 as the last argument; only the second constructor and
	 * the setter assign it.
	 */
	private String patIdDomain = null; 
	
	/**
	 * With this constructor sendAudit stays false, so queries are never audited.
	 */
	public Hl7AdapterUtil_NoUpIfFound(ArchiveLogMessage log)
	{
		this.log = log;
	}
	
	public Hl7AdapterUtil_NoUpIfFound(ArchiveLogMessage log, String patIdDomain)
	{
		this.log = log;
		this.patIdDomain = patIdDomain;
	}
	
	/**
	 * Audit constructor: usr, personName and auditSourceID are later written into the PIX query
	 * audit record built in auditLogPIXQuery.
	 */
	public Hl7AdapterUtil_NoUpIfFound(	ArchiveLogMessage log, 
											String usr,
											Hl7PersonName personName,
											String auditSourceID,
											boolean sendAudit) throws Exception
	{
		this.log = log;
		this.usr = usr;
		this.personName = personName;
		this.auditSourceID = auditSourceID;
		this.sendAudit = sendAudit;
		
		// The audit source ID starts the audit source string ("id on host/ip"), so a null or empty
		// value is refused here and no instance is returned.
		if(auditSourceID == null || auditSourceID.length() == 0) 
		{
			throw new Exception("auditSourceID == null");
		}
	}
	
	/**
	 * The adapter's namespace-mapping flag decides whether the XDS domain ID is passed on, and
	 * with it whether identifiers of that domain get their namespace appended to the map key.
	 */
	public HashMap<String, Hl7PatId> queryPix(PixQID pixQID, SpiritAdapter adapter) throws Exception
	{
		return queryPix(pixQID, adapter, adapter.isUseNameSpaceMapping());
	}
	
	/**
	 * Same query, but each domain key maps to a list of every identifier returned for it; the
	 * unchecked cast holds because the flag passed as true makes addMultiplePatIdFromQ fill the
	 * map with lists.
	 */
	public HashMap<String, ArrayList<Hl7PatId>> queryPixMIds(PixQID pixQID, SpiritAdapter adapter) throws Exception
	{
		return (HashMap<String, ArrayList<Hl7PatId>>)queryPix(pixQID, adapter, adapter.isUseNameSpaceMapping(), true);
	}
	
	/**
	 * Single-ID variant: for each domain key the map holds one Hl7PatId, the first one accepted by
	 * addPatIdFromQ.
	 */
	public HashMap<String, Hl7PatId> queryPix(	PixQID pixQID, 
												SpiritAdapter adapter,
												boolean checkXdsDomNameSpace) throws Exception
	{
		return queryPix(pixQID, adapter, checkXdsDomNameSpace, false);
	}
	
	/**
	 * Query with an explicit connection and no extra query parameters; the result lists every
	 * returned ID per domain.
	 */
	public HashMap<String, ArrayList<Hl7PatId>> queryPix(	PixQID pixQID, 
															SpiritHL7ConnectionCfg pixQCfg,
															String sndAppl,
															String sndFac) throws Exception
	{
		return queryPix(pixQID, pixQCfg, sndAppl, sndFac, null, null, null, null);
	}
	/**
	 * With an explicit connection config, no XDS or parent domain is given, so map keys are the
	 * raw domain IDs, or the namespace when a repetition has no domain ID. The mqn values and
	 * retDoms go unchanged to PixClient.queryV2V3.
	 */
	public HashMap<String, ArrayList<Hl7PatId>> queryPix(	PixQID pixQID, 
															SpiritHL7ConnectionCfg pixQCfg,
															String sndAppl,
															String sndFac,
															String mqnIdentifier,
															String mqnText,
															String mqnCodSys,
															IdentityDomainDto[] retDoms) throws Exception
	{
		// Unlike the adapter-based overload, which returns an empty map when no query config
		// exists, a missing config here is an error.
		if(pixQCfg != null)
		{
			log.addInfo("AdaUtil, queryPix: PixQConnectionCfg found ..... query for patient with ID: "+pixQID);
			return getExistingDomainsPix(pixQID, pixQCfg, null, null, true, sndAppl, sndFac, mqnIdentifier, mqnText, mqnCodSys, retDoms);			
		}
		else throw new Exception("Hl7AdapterUtil.queryPix_PIXQCONNCFG_NULL");
	}
	
	/**
	 * returns the found identities
	 * @param pixQID
	 * @param pixQCfg
	 * @param checkDomIdCfg
	 * @param sndAppl
	 * @param sndFac
	 * @return a map stored with [DomainId, id] pairs
	 * @throws Exception
	 */
	
	public HashMap<String, Hl7PatId> queryPix(	PixQID pixQID, 
			SpiritHL7ConnectionCfg pixQCfg,
			String checkDomIdCfg,
			String sndAppl,
			String sndFac) throws Exception
	{
		// checkDomIdCfg takes the xdsDomIdCfg position: a returned domain equal to it is stored
		// under domain plus namespace. No parent domain is given, and each key holds one Hl7PatId.
		return getExistingDomainsPix(pixQID, pixQCfg, checkDomIdCfg, null, false, sndAppl, sndFac, null, null, null, null);
	}
	
	/**
	 * Core adapter-based query. When the adapter has no PIX query config it performs no query and
	 * returns an empty map. The parent domain ID is always passed on, but the XDS domain ID only
	 * when checkXdsDomNameSpace is set and an XDS source is configured.
	 */
	private HashMap queryPix(	PixQID pixQID, 
									SpiritAdapter adapter,
									boolean checkXdsDomNameSpace,
									boolean returnMultipleIdsForDomain) throws Exception
	{
		// Holds the start time; the log line below prints the elapsed milliseconds.
		long stop = System.currentTimeMillis();
		HashMap map = new HashMap();
		
		if(adapter.getPixQueryCfg() != null)
		{
			log.addInfo("AdaUtil,  PixQueryCfg found \n       ..... query for patient ..."+pixQID);
			String xdsDomIdCfg = null;
			if(adapter.getXdsSourceCfg() != null && checkXdsDomNameSpace)
			{
				xdsDomIdCfg = adapter.getXdsSourceCfg().getXdsDomainID();
			}
			map = getExistingDomainsPix(pixQID, adapter.getPixQueryCfg(), xdsDomIdCfg, adapter.getParentDomainID(), returnMultipleIdsForDomain, adapter.getSndAppName(), adapter.getSndFacility(), null, null, null, null);			
		}
		else log.addInfo("AdaUtil, PixQueryCfg == null ..... no query for patient ..."+pixQID);
		
		log.addInfo("AdaUtil, PixQuery done in :"+(System.currentTimeMillis()-stop));
		return map;
	}
	
	/** 
  	 * @param xdsDomIdCfg (if it equals the domain, the namespace is appended to the domkey)
  	 * @param parentDomIdCfg (if it equals the domain, the namespace is appended to the domkey)
  	 * 
  	 * @return a map with pairs of[domainId, Hl7PatId] stored 
  	 */
	private HashMap getExistingDomainsPix(	PixQID patId, 
											SpiritHL7ConnectionCfg connectCfg, 
											String xdsDomIdCfg, String parentDomIdCfg, 
											boolean returnMultipleIdsForDomain,
											String sndAppl,
											String sndFac,
											String mqnIdentifier,
											String mqnText,
											String mqnCodSys,
											IdentityDomainDto[] retDoms) throws Exception
	{
		// Runs the PIX query, walks every PID-3 repetition of the response into the map, and
		// checks whether the querying identifier itself came back. The audit in finally runs
		// whether the query succeeded or threw.
		long stop = System.currentTimeMillis();
		HashMap map = new HashMap(); 
		Segment inboundPID = null;
		HL7QueryResult result = null;
		boolean success = false;
		
		// A query needs the patient ID plus at least one way to name its domain, either the
		// universal domain ID or the namespace.
		if(patId.getPid().getPatId() == null) 
			throw new Exception("Hl7AdapterUtil.getExistingDomainsPix -> NULL PatID : "+patId);
		if(patId.getPid().getDomainId() == null && patId.getPid().getNameSpace() == null)
			throw new Exception("Hl7AdapterUtil.getExistingDomainsPix -> NULL Dom & NULL NS : "+patId);		
		
		// The config flags decide which of those values are actually sent, so at least one of them
		// must be enabled or the query would carry no domain at all.
		if(!patId.isUseAuthUnID() && !patId.isUseNameSpace())
			throw new Exception("Hl7AdapterUtil.getExistingDomainsPix -> NotUse AuthUnID & NotUse NS in cfg ? : "+patId);
		
		try
		{
			log.addFine("AdaUtil, getExistingDomainsPix."+"PixClient.connect TO :"+connectCfg.toString());
			TransactionTimerSwap tms = new TransactionTimerSwap("AdaUtil.queryV2V3", log);
		
			// Namespace, domain ID and domain type are each sent only when the matching use flag
			// is set; otherwise null goes in their place.
			result = PixClient.queryV2V3(	
										patId.getPid().getPatId(),										
							      		patId.isUseNameSpace() ? patId.getPid().getNameSpace() : null, 
							      		patId.isUseAuthUnID() ? patId.getPid().getDomainId() : null,
							      		patId.isUseAuthUnType() ? patId.getPid().getDomainType() : null,
										
										sndAppl, 
										sndFac, 
										connectCfg.getAppNameTranslated(),//recAppl,
										connectCfg.getRecFacTranslated(),//recFac,
										
										retDoms,
										mqnIdentifier,
										mqnText,
										mqnCodSys,
										
										connectCfg, log);
			
			tms.stopAndReset();
			
			// Encoding the whole response only for a fine log is costly, so it is guarded by the
			// level check.
			if(log.shouldLogFine()) log.addFine("AdaUtil, getExistingDomainsPix.query.result :\n"+parser.encode(result.getMsgIn()));
		
			TransactionTimer tm = log.addOrCreateTransactionTimer("AdaUtil.checkPixQueryResponse");
			
			// The boolean it returns (aaRsp) later decides, together with whether the querying ID
			// came back, if that ID is added to the map.
			boolean aaRsp = Hl7Send.checkPixQueryResponse(result.getMsgIn(), log, parser);
				
			// The response's PID sits inside the QUERY_RESPONSE group; the number of PID-3
			// repetitions is the number of identifiers to walk.
			inboundPID = (Segment)((Group)result.getMsgIn().get("QUERY_RESPONSE")).get("PID");
			
			int len = inboundPID.getField(3).length;
			log.addInfo("AdaUtil, getExistingDomainsPix.query.reslut len >"+len+" in  >"+(System.currentTimeMillis()-stop) );
			
			tm.stopTimer();
			
			boolean queryIDReturned = false;
			String myIDIdent = null;
			tm = log.addOrCreateTransactionTimer("AdaUtil.addPIDsToRsp");
			
			// The querying identity is matched by patient ID joined to its domain ID, or to its
			// namespace when the domain ID is null or blank. Example: ID "123" in domain "1.2.3"
			// gives the search string "1231.2.3".
			String usedDom = patId.getPid().getDomainId();
			boolean usedNS = false;
			if(usedDom == null || usedDom.trim().length() == 0) 
			{
				usedDom = patId.getPid().getNameSpace();
				// usedNS records that the namespace was used, so each returned identifier is
				// compared by its namespace too rather than its domain ID.
				usedNS = true;
			}
			
			myIDIdent = patId.getPid().getPatId()+usedDom;
			
			if(log.shouldLog(Level.FINE)) log.addFine("AdaUtil, getExistingDomainsPix start check if QID is returned ... searchStr :"+myIDIdent);
			
			// Each repetition is added to the result map (and to mapAllDomIdsFromAllPixQ) before
			// it is compared, so it counts whether or not it is the querying ID.
			for(int i=0; i<len; i++)
			{
				Hl7PatId addedPID = addPatIdFromQuery(patId.getPid(), inboundPID, i, map, xdsDomIdCfg, parentDomIdCfg, returnMultipleIdsForDomain);				
				
				usedDom = addedPID.getDomainId();
				if(usedNS) usedDom = addedPID.getNameSpace();
				
				if(log.shouldLog(Level.FINE))
					log.addFine("AdaUtil, getExistingDomainsPix search QID: "+addedPID.getPatId()+usedDom+" in PID :"+addedPID);
			
				if(myIDIdent.equals(addedPID.getPatId()+usedDom))
				{
					queryIDReturned = true;
					log.addFine("AdaUtil, getExistingDomainsPix queryID found ......"+addedPID);
				}
			}
			tm.stopTimer();
			tm = log.addOrCreateTransactionTimer("AdaUtil.check-FixQueryIDReturned");
			
			// When aaRsp is set but the querying ID was not among the returned ones, the querying
			// ID is added itself. Passing it as both arguments makes addPatIdFromQ treat it as the
			// query domain with a matching ID, so it is stored unless that key is already present.
			if(aaRsp && !queryIDReturned)
			{
				if(log.shouldLogFine()) log.addFine("AdaUtil, getExistingDomainsPix 'aaRsp && ! queryIDReturned' ..... add my one ..."+patId);
				
				if(!returnMultipleIdsForDomain) addPatIdFromQ(patId.getPid(), patId.getPid(), map, xdsDomIdCfg, parentDomIdCfg);
				else addMultiplePatIdFromQ(patId.getPid(), map, xdsDomIdCfg, parentDomIdCfg);
			}
			else if(!queryIDReturned && log.shouldLogFine())
			{
				log.addFine("AdaUtil, getExistingDomainsPix isAARsp == false ..... DO NOT ADD MY ONE ...");
				log.addFine("AdaUtil, PID: "+patId);				
					
			}
			tm.stopTimer();
			success = true;
		}
		finally
		{
			if(log.shouldLogFine()) log.addFine("AdaUtil, sendAudit = "+sendAudit);
			
			// The audit runs inside finally, so success is false whenever the try block threw
			// before it was set.
			if(sendAudit)
			{
				TransactionTimer tm = log.addOrCreateTransactionTimer("AdaUtil.sendPixQAudit");	
				
				byte[] participantObjectQuery = null;
				
				// result is null when PixClient.queryV2V3 itself failed; the audit is then sent
				// without the query payload.
				if(result != null) 
				{
					// The audit payload is the outbound query message, encoded to HL7 text, then
					// Base64-encoded with the MIME encoder and turned into bytes.
					participantObjectQuery = encoder.encodeToString(parser.encode(result.getMsgOut()).getBytes()).getBytes();
				}
				
				// Local host name and address become part of the audit source string built in
				// auditLogPIXQuery.
				auditLogPIXQuery(	log,
									success,
									usr,
				            		InetAddress.getLocalHost().getHostName(), 
				            		InetAddress.getLocalHost().getHostAddress(), 
				            		sndFac,
				            		sndAppl,
				            		connectCfg,
				            		patId.getPid(),
				            		personName,
				            		auditSourceID,				
				            		participantObjectQuery);
				tm.stopTimer();
			}
		}
		
		return map;
	}
	
	/**
 	 * try to add a HL7PatID found in the query result
 	 * 
 	 * !!! do only add the RECIEVED found PID for the domainID (not my own)
 	 * 
 	 * @param patId my own PID with which the query was made
 	 * @param inboundPID a PID in the query result
 	 * @param i the repetition index in the PID field 3
 	 */
	private Hl7PatId addPatIdFromQuery(Hl7PatId patId, Segment inboundPID, int i, HashMap map, String xdsDomIdCfg, String parentDomIdCfg, boolean returnMultipleIdsForDomain) throws Exception
	{
		// Converts repetition i into an Hl7PatId and records it in the instance-wide map under its
		// raw domain ID before placing it in the result map. It returns the identifier so that
		// getExistingDomainsPix can compare it with the querying ID.
		Hl7PatId id = createHl7PatIdfromPID(inboundPID, i);	
		log.addFine("AdaUtil, add PID "+id.getPatId()+"->"+id.getDomainId()+" to mapAllDomIdsFromAllPixQ size :"+mapAllDomIdsFromAllPixQ.size());
		
		mapAllDomIdsFromAllPixQ.put(id.getDomainId(), id);
		
		if(!returnMultipleIdsForDomain)	addPatIdFromQ(id, patId, map, xdsDomIdCfg, parentDomIdCfg);
		else addMultiplePatIdFromQ(id, map, xdsDomIdCfg, parentDomIdCfg);
		
		return id;
	}
	
	/**
	 * Reads one PID-3 repetition as CX parts through Terser.get(segment, field, rep, component,
	 * subcomponent). CX-1 is the ID, CX-4.1 the namespace, CX-4.2 the domain ID, CX-4.3 the domain
	 * type and CX-5 the ID type. The domain comes from getDomainID, so it falls back to the
	 * namespace and throws when both are absent. The segment and repetition index are kept in the
	 * result.
	 */
	public Hl7PatId createHl7PatIdfromPID(Segment inboundPID, int i) throws Exception
	{
		String idType = Terser.get(inboundPID, 3, i, 5, 1);
		String domainType = Terser.get(inboundPID, 3, i, 4, 3);
		String domainId = getDomainID(inboundPID, i, log);
		String nameSpace = Terser.get(inboundPID, 3, i, 4, 1);
		String pid = Terser.get(inboundPID, 3, i, 1, 1);
		
		Hl7PatId id = new Hl7PatId( pid, idType, domainId, 
									domainType, nameSpace, i, inboundPID);
		if(log.shouldLogFine()) log.addFine("AdaUtil createHl7PatIdfromPID :"+id.toString());
		return id;
	}
	
	/**
	 * 
	 * @param queryResultId
	 * @param map
	 * @param xdsDomIdCfg (if it equals the domain, the namespace is appended to the domkey)
	 * @param parentIdCfg (if it equals the domain, the namespace is appended to the domkey)
	 * @throws Exception
	 */
	private void addMultiplePatIdFromQ(	Hl7PatId queryResultId, 
			HashMap map, String xdsDomIdCfg, String parentIdCfg) throws Exception
	{		
		// Builds the map key from the domain ID, or from the namespace when the domain ID is null.
		// When the key equals the XDS domain or the parent domain, the namespace is appended.
		// Example: XDS domain "1.2.3" and a result in "1.2.3" with namespace "XDS" gives key
		// "1.2.3XDS", while a result in "2.16" keeps "2.16".
		String domKey = queryResultId.getDomainId();
		if(domKey == null) domKey = queryResultId.getNameSpace();
		if(domKey == null) throw new Exception("Hl7AdapterUtil.addMultiplePatIdFromQ : DomainId & NameSpace IS NULL"); 
			
		if(xdsDomIdCfg != null) 
		{
			log.addFine("AdaUtil, addMultiplePatIdFromQ: xdsDomIdCfg != null !!");
			
			if(xdsDomIdCfg.equals(domKey))
			{
				log.addFine("AdaUtil, addMultiplePatIdFromQ: recieved domId equals xdsDomIdCfg ... use domIdAndNameSpace as domKey !! ");
				domKey = domKey+queryResultId.getNameSpace();
			}
			else log.addFine("AdaUtil, addMultiplePatIdFromQ: recieved domId NOT equals xdsDomIdCfg ... use domId as domKey !! ");			
		}
		else log.addFine("AdaUtil, addMultiplePatIdFromQ: xdsDomIdCfg == null !!");
		
		if(parentIdCfg != null) 
		{
			log.addFine("AdaUtil, addMultiplePatIdFromQ: parentIdCfg != null !!");
			
			// The parent check compares against the key as it stands after the XDS step, so a key
			// already extended with the namespace no longer matches the plain parent domain.
			if(parentIdCfg.equals(domKey))
			{
				log.addFine("AdaUtil, addMultiplePatIdFromQ: recieved domId equals parentIdCfg ... use domIdAndNameSpace as domKey !! ");
				domKey = domKey+queryResultId.getNameSpace();
			}
			else log.addFine("AdaUtil, addMultiplePatIdFromQ: recieved domId NOT equals parentIdCfg ... use domId as domKey !! ");			
		}
		else log.addFine("AdaUtil, addMultiplePatIdFromQ: parentIdCfg == null !!");
		
		// Each key holds a list. Identifiers for the same key are appended in response order, and
		// duplicates are kept.
		ArrayList l = (ArrayList)map.get(domKey);
		if(l == null)
		{
			l = new ArrayList();
			map.put(domKey, l);
		}
		l.add(queryResultId);
	}
	
	/**
	 * 
	 * @param queryResultId
	 * @param patId
	 * @param map
	 * @param xdsDomIdCfg (if it equals the domain, the namespace is appended to the domkey)
	 * @param parentIdCfg (if it equals the domain, the namespace is appended to the domkey)
	 * @throws Exception
	 */
	private void addPatIdFromQ(	Hl7PatId queryResultId, Hl7PatId patId, 
									HashMap map, String xdsDomIdCfg, String parentIdCfg) throws Exception
	{
		// Stores at most one identifier per key, using the same key derivation as
		// addMultiplePatIdFromQ. In the querying patient's own domain it stores only the querying
		// patient's ID.
		boolean isQueryDomain = false;
		String domKey = queryResultId.getDomainId();
		if(domKey == null)
		{
			domKey = queryResultId.getNameSpace();
			log.addWarn("addPatIdFromQ: no DomId given in queryResultId -> using NameSpace");
		}
		if(domKey == null) throw new Exception("DomId AND NameSpace are null");
		
		// The query-domain test uses the key before any namespace is appended, and compares it
		// with the querying ID's domain ID only, not its namespace.
		if(patId != null && domKey.equals(patId.getDomainId()))
		{
			log.addFine("AdaUtil, query domain found >"+domKey);
			isQueryDomain = true;
		}
	
		if(xdsDomIdCfg != null) 
		{
			log.addFine("AdaUtil, xdsDomIdCfg != null !!");
			
			if(xdsDomIdCfg.equals(domKey))
			{
				log.addFine("AdaUtil, recieved domId equals xdsDomIdCfg ... use domIdAndNameSpace as domKey !! ");
				domKey = domKey+queryResultId.getNameSpace();
			}
			else log.addFine("AdaUtil, recieved domId NOT equals xdsDomIdCfg ... use domId as domKey !! ");			
		}
		else log.addFine("AdaUtil, xdsDomIdCfg == null !!");
		
		if(parentIdCfg != null) 
		{
			log.addFine("AdaUtil, parentIdCfg != null !!");
			
			if(parentIdCfg.equals(domKey))
			{
				log.addFine("AdaUtil, recieved domId equals parentIdCfg ... use domIdAndNameSpace as domKey !! ");
				domKey = domKey+queryResultId.getNameSpace();
			}
			else log.addFine("AdaUtil, recieved domId NOT equals parentIdCfg ... use domId as domKey !! ");			
		}
		else log.addFine("AdaUtil, parentIdCfg == null !!");
		
		// The first identifier stored for a key wins; later ones for the same key are only logged
		// as a warning.
		if(map.containsKey(domKey)) log.addWarn("more than one Id for Domain :"+queryResultId+" \n storedID: "+(Hl7PatId)map.get(domKey));
		else
		{
			// Example: querying 123 in domain A with a response of 999@A and 123@A stores only 123
			// under A; 999 is skipped without a warning.
			if(isQueryDomain && patId.getPatId().equals(queryResultId.getPatId()))
			{
				// if query domain set only MY PATIENT ID ( not all(first) PatiendId for domain
				log.addFine("AdaUtil, query domain with my ID found ... "+queryResultId+" dom :"+domKey);
				map.put(domKey, queryResultId);
			}
			else if(!isQueryDomain) 
			{
				log.addFine("AdaUtil, not query domain id found ... "+queryResultId+" dom :"+domKey);
				map.put(domKey, queryResultId);
			}
		}		
	}

	/**
	 * Returns CX-4.2 of the given PID-3 repetition, or CX-4.1 when CX-4.2 is null, and throws when
	 * both are null. Every caller that uses it aborts on a repetition that has neither.
	 */
	public static String getDomainID(Segment pid, int rep, ArchiveLogMessage log) throws Exception
	{
		String domainID = Terser.get(pid, 3, rep, 4, 2);
		
		if(domainID == null)
		{
			log.addWarn("domainId (pid,3,ai,4,2) is null ... try with (pid,3,ai,4,1) ..");
			domainID = Terser.get(pid, 3, rep, 4, 1);
			log.addWarn("domainId (pid,3,ai,4,1) == "+domainID);
			if(domainID == null) throw new Exception("domainId == null");
		}
		return domainID;
	}
	
	/**
	 * Picks the identifier from MRG-1 in this order: the first repetition of ID type PI, then the
	 * first of type RRI, then the first repetition of any type. The domain ID is read straight
	 * from CX-4.2 with no namespace fallback, so it can be null.
	 */
	public Hl7PatId getPatIDFromMrg(Message out, ArchiveLogMessage log) throws Exception
	{
		SegmentFinder finder = new SegmentFinder(out);
		Segment mrg = finder.findSegment("MRG", 0);
		int pidLen = mrg.getField(1).length;
		
		for(int ai=0; ai < pidLen; ai++)
		{
			if("PI".equals(Terser.get(mrg, 1, ai, 5, 1)))
			{
				return new Hl7PatId(Terser.get(mrg, 1, ai, 1, 1), Terser.get(mrg, 1, ai, 4, 2),
									Terser.get(mrg, 1, ai, 4, 3), Terser.get(mrg, 1, ai, 4, 1), ai, mrg);
			}
		}
		log.addInfo("Hl7AdapterUtil NO pid found with IDType PI try to search for RRI");
		
		for(int ai=0; ai < pidLen; ai++)
		{
			if("RRI".equals(Terser.get(mrg, 1, ai, 5, 1)))
			{
				return new Hl7PatId(Terser.get(mrg, 1, ai, 1, 1), Terser.get(mrg, 1, ai, 4, 2),
									Terser.get(mrg, 1, ai, 4, 3), Terser.get(mrg, 1, ai, 4, 1), ai, mrg);				
			}
		}
		log.addWarn("Hl7AdapterUtil NO pid found with IDType PI or RRI .. use first one");
		
		// This loop returns on its first pass, so it simply takes repetition 0; the null return
		// below is reached only when MRG-1 has no repetitions.
		for(int ai=0; ai < pidLen; ai++)
		{
			return new Hl7PatId(Terser.get(mrg, 1, ai, 1, 1), Terser.get(mrg, 1, ai, 4, 2),
					Terser.get(mrg, 1, ai, 4, 3), Terser.get(mrg, 1, ai, 4, 1), ai, mrg);		
		}
		log.addWarn("Hl7AdapterUtil NO pid found return NULL");
		return null;
	}
	
	/**
	 * 
	 * @param out
	 * @param log
	 * @return a hashmap containig Hl7PatIDs stored with key=DomainId 
	 * @throws Exception
	 */
	public HashMap getAllDomsFromMsg(Message out, ArchiveLogMessage log) throws Exception
	{
		// The domain ID here is CX-4.2 read directly, with no fallback, so repetitions without it
		// share the null key. A later repetition with the same domain replaces an earlier one.
		// This map is separate from mapAllDomIdsFromAllPixQ.
		HashMap map = new HashMap();
		
		SegmentFinder finder = new SegmentFinder(out);			
		Segment pid = finder.findSegment("PID", 0);
		
		int pidL = pid.getField(3).length;
		for(int ai = 0; ai<pidL; ai++)
		{
			Hl7PatId id = new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), Terser.get(pid, 3, ai, 4, 2),
                    Terser.get(pid, 3, ai, 4, 3), Terser.get(pid, 3, ai, 4, 1), ai, pid);
			map.put(id.getDomainId(), id);
		}
		
		return map;		
	}
	
	/**
	 * Builds a fresh ADT_A28 from the MSH, EVN, PID and PV1 of msg and retypes its header. The
	 * segments are looked up in message order through one shared finder.
	 */
	public Message copyToA28(Message msg, boolean isMdm) throws Exception
	{
		long stop = System.currentTimeMillis();
		log.addFine("AdaUtil, SpiritHl7AdapterFw."+"start copyToA28  MSH/PID/EVN/PV1");
		ADT_A28 a28 = new ADT_A28();
		// HAPI 2: no phone number (TN) or other value validation on this copy.
		a28.getParser().setValidationContext(ca.uhn.hl7v2.validation.impl.ValidationContextFactory.noValidation());
		
		SegmentFinder finder = new SegmentFinder(msg);
		
		// MSH
		addSegTo28(a28, "MSH", finder, true);
		
		// EVN
		addSegTo28(a28, "EVN", finder, isMdm);
		
		// PID
		addSegTo28(a28, "PID", finder, true);
		
		// PV1
		addSegTo28(a28, "PV1", finder, isMdm);	
		
		Terser te = new Terser(a28);		
		// The copied MSH still carries the source's type and control ID, so both are overwritten:
		// the type becomes ADT^A28^ADT_A05, and MSH-10 gets a newly generated ID so the copy does
		// not reuse the source's control ID.
		te.set("/MSH-9-1", "ADT");
		te.set("/MSH-9-2", "A28");
		te.set("/MSH-9-3", "ADT_A05");
		
		String id = Hl7V2MsgIDGenerator.instance().createNewMsgID();
		
		te.set("/MSH-10", id);
				
		log.addFine("AdaUtil, SpiritHl7AdapterFw."+"copyToA28  in  >"+(System.currentTimeMillis()-stop));
		log.addInfo("AdaUtil, new A 28 :");
		log.addInfo(parser.encode(a28));
		
		return a28;
	}
	
	/**
	 * Copies the first segment with that name into the A28's own segment of the same name.
	 */
	private void addSegTo28(ADT_A28 a28, String segName, SegmentFinder finder, boolean mandatory) throws Exception
	{
		Segment seg = null;
		// findSegment throws when the segment is missing. The catch turns that into "not found",
		// and rethrows only for a mandatory segment.
		try { seg = finder.findSegment(segName, 0); }
		catch(Throwable e) 
		{
			// The failed search has moved the shared finder, so it is reset to let the next
			// segment lookup search from the message root again.
			finder.reset();
			log.addFine("AdaUtil, !!! addSegTo28 seg not found  :"+segName+" !!! mandatory : "+mandatory);
			if(mandatory) throw new Exception(e);
		}
		
		if(seg != null)
		{
			log.addFine("AdaUtil, addSegTo28 seg found :"+segName);
			// DeepCopy copies the fields from the source segment into the segment already present
			// in the A28 structure.
			DeepCopy.copy(seg, (Segment)a28.get(segName));
		}
		else log.addFine("AdaUtil, addSegTo28 seg == null :"+segName);
	}

	/**
	 * The search domain comes from the mapper's "spirit.DomainId" value. Only null or an empty
	 * string make getPatIdFromMsg fall back to picking by ID type; a blank string of spaces is
	 * searched for literally and fails with an exception unless a domain equals it.
	 */
	public static Hl7PatId getPatIdFromMsgWithMappedDomID(Message msg, ArchiveLogMessage log, Hl7Mapper hl7Mapper) throws Exception
	{
		String mappedDomId = (String)hl7Mapper.getValueForKey("spirit.DomainId");
		log.addInfo("AdaUtil, mappedDomId from receivedMsg : '"+mappedDomId+"' try to get PatID  ...");
		if(mappedDomId == null || mappedDomId.trim().length() == 0) 
			log.addInfo("AdaUtil, mappedDomId == null 'spirit.DomainId' .... try to use first PI ...");
		
		return getPatIdFromMsg(msg, log, mappedDomId);
	}

	/**
	 * 
	 * @param out
	 * @param log
	 * @param domainID can be null (then the first PI, RRI or PID is used)
	 * @throws Exception
	 */
	public static Hl7PatId getPatIdFromMsg(Message out, ArchiveLogMessage log, String domainID) throws Exception 
	{
		return getPatIdFromMsg(out, log, domainID, true);
	}

	/**
	 * 
	 * @param out
	 * @param log
	 * @param domainID can be null (then the first PI, RRI or PID is used)
	 * @throws Exception
	 */
	public static Hl7PatId getPatIdFromMsg(	Message out, ArchiveLogMessage log, 
											String domainID, boolean warnIfMorePIAndSeachDomIsNUll) throws Exception 
	{	
		// With a search domain it returns the first PID-3 repetition whose domain (CX-4.2, else
		// CX-4.1) equals it. Without one it picks by ID type. Both ways end in an exception
		// carrying the encoded message when nothing is found, so this method never returns null.
		SegmentFinder finder = new SegmentFinder(out);
		Segment pid = finder.findSegment("PID", 0);
		
		int pidLen = pid.getField(3).length;
		
		log.addFine("AdaUtil, getPatIdFromMsg search for domainID '"+domainID+"', is search domainID NULL :"+(domainID == null)+", PID Field3 len :"+pidLen);
		
		Hl7PatId pID = null;
		// look for given search domain
		if(domainID != null && domainID.length() > 0)
		{
			if(log.shouldLogFinest()) log.addFinest("AdaUtil, getPatIdFromMsg searchDomainID != NULL search for domain :"+domainID);
			
			// getDomainID throws on a repetition with neither CX-4.2 nor CX-4.1, which ends the
			// search even if a later repetition would have matched.
			for(int ai = 0; ai<pidLen; ai++)
			{
				String domIDMsg = getDomainID(pid, ai, log);
				if(domIDMsg.equals(domainID))
				{
					log.addFine("AdaUtil, getPatIdFromMsg domainID match >"+domainID);
					return new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), getDomainID(pid, ai, log),
							Terser.get(pid, 3, ai, 4, 3), Terser.get(pid, 3, ai, 4, 1), ai, pid);				
				}
				else if(log.shouldLogFinest()) 
					log.addFinest("AdaUtil, getPatIdFromMsg domainID NO match domIDMsg :"+domIDMsg+", searchDomainID :"+domainID+", rep :"+ai);
			}
		}
		// if no search domain given
		else pID = getPID_PI_RRI_OR_FIRST(pidLen, pid, warnIfMorePIAndSeachDomIsNUll, log);
		
		if(pID == null)
			throw new Exception("No patID found in MSG ! serachDomID :"+domainID+", msg :\n"+(new GenericParser()).encode(out));
		
		return pID;
	}

	/**
	 * 
	 * @param pidLen
	 * @param pid
	 * @param warnIfMorePIAndSeachDomIsNUll
	 * @param log
	 * @throws HL7Exception
	 * @throws Exception
	 */
	private static Hl7PatId getPID_PI_RRI_OR_FIRST(	int pidLen,
													Segment pid, 
													boolean warnIfMorePIAndSeachDomIsNUll,
													ArchiveLogMessage log) throws HL7Exception, Exception 
	{
		if(log.shouldLogFinest()) log.addFinest("AdaUtil, getPID_PI_RRI_OR_FIRST searchDomainID IS NULL, try to use first PI or first RRI or first PID");
		
		Hl7PatId pID = null;
		if(log.shouldLogFinest()) log.addFinest("AdaUtil, getPID_PI_RRI_OR_FIRST search for first PI");
		
		// search for PI, RRI, PID
		for(int ai = 0; ai<pidLen; ai++)
		{
			if("PI".equals(Terser.get(pid, 3, ai, 5, 1)))
			{
				log.addFine("AdaUtil, getPID_PI_RRI_OR_FIRST 'PI' IDType match !!");
				
				if(warnIfMorePIAndSeachDomIsNUll && pID != null) 
					log.addWarn("getPatIdFromMsg -> serachDomID == null !! but more than one PI found !!! use: "+pID);
				
				if(pID == null)	pID = new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), getDomainID(pid, ai, log),
																		Terser.get(pid, 3, ai, 4, 3), Terser.get(pid, 3, ai, 4, 1), ai, pid);									
			}
		}
		if(pID == null)
		{
			log.addInfo("Hl7AdapterUtil getPID_PI_RRI_OR_FIRST NO pid found with IDType PI try to search for RRI");
			
			for(int ai = 0; ai<pidLen; ai++)
			{
				if("RRI".equals(Terser.get(pid, 3, ai, 5, 1)))
				{
					log.addFine("AdaUtil, getPID_PI_RRI_OR_FIRST 'RRI' IDType match !!");
					
					if(warnIfMorePIAndSeachDomIsNUll && pID != null) 
						log.addWarn("getPatIdFromMsg -> serachDomID == null !! but more than one RRI found !!! use: "+pID);	
					
					if(pID == null)
					{
						pID = new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), getDomainID(pid, ai, log),
								Terser.get(pid, 3, ai, 4, 3), Terser.get(pid, 3, ai, 4, 1), ai, pid);				
					}
				}
			}
		}
		if(pID == null)
		{
			log.addInfo("Hl7AdapterUtil getPID_PI_RRI_OR_FIRST NO pid found with IDType PI or RRI use first PID");
		
			// In this last pass every repetition after the first matches, so with the flag set
			// each one logs a warning.
			for(int ai = 0; ai<pidLen; ai++)
			{
				if(warnIfMorePIAndSeachDomIsNUll && pID != null)
					log.addWarn("getPatIdFromMsg -> serachDomID == null !! but more than one PID found !!! use: "+pID);				
				if(pID == null)
				{
					pID = new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), getDomainID(pid, ai, log),
							Terser.get(pid, 3, ai, 4, 3), Terser.get(pid, 3, ai, 4, 1), ai, pid);
				}
			}
		}	
		return pID;
	}

	/**
	 * Finds the first PID-3 repetition whose domain (CX-4.2, else CX-4.1) equals domainID and,
	 * when nameSpace is non-null, whose CX-4.1 also equals nameSpace. A null nameSpace matches any
	 * namespace. It returns null when no repetition matches.
	 */
	public Hl7PatId getXdsPatIdFromMsg(Message out, ArchiveLogMessage log, String domainID, String nameSpace) throws Exception 
	{		
		SegmentFinder finder = new SegmentFinder(out);
		Segment pid = finder.findSegment("PID", 0);
		
		int pidLen = pid.getField(3).length;
		
		for(int ai = 0; ai<pidLen; ai++)
		{
			if(getDomainID(pid, ai, log).equals(domainID) &&
					(nameSpace == null || nameSpace.equals(Terser.get(pid, 3, ai, 4, 1))) )
			{
				return new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), getDomainID(pid, ai, log),
										Terser.get(pid, 3, ai, 4, 3), Terser.get(pid, 3, ai, 4, 1), ai, pid);
			}
		}
		return null;
	}

	/**
	 * Sets only MSH-9-1 and MSH-9-2 (A31 for a known patient, A28 otherwise); the message
	 * structure in MSH-9-3 is left unchanged.
	 */
	public void correctInsertUpdateHeader(boolean patIdForDomExists, Message out) throws Exception 
	{
		if(patIdForDomExists)
		{
			log.addFine("AdaUtil correctInsertUpdateHeader, domain for patient found !!!... is a update .. set to ADT_A31 ....");
			Terser te = new Terser(out);
			te.set("/MSH-9-1", "ADT");
			te.set("/MSH-9-2", "A31");
		}
		else
		{
			log.addFine("AdaUtil correctInsertUpdateHeader, domain not found for patient !!!... is a insert ..set to ADT_A28 ....");
			Terser te = new Terser(out);
			te.set("/MSH-9-1", "ADT");
			te.set("/MSH-9-2", "A28");
		}
	}

	public void sendHl7Msg(	
							String sndAppExt,
							Message out, SpiritAdapter adapter,
							SpiritHL7ConnectionCfg connectCfg, ArchiveLogMessage log,
							String transactionExtentionStr) throws Exception 
	{
		// Temporarily appends sndAppExt to the adapter's sending application name for the send.
		// The finally block restores the original name and closes the connection even when connect
		// or send throws.
		long stop = System.currentTimeMillis();
		
		String origSndApp = adapter.getSndAppName();
		
		try { 
			adapter.setSndAppName(origSndApp+""+sndAppExt);
			
			// Label passed to connect to describe this transaction: adapter type and name by
			// default, or the caller's text, each followed by the connection config name.
			String ss = null; 
			if(transactionExtentionStr == null)
			{
				ss = ", Ada<"+"T:"+adapter.getAdapterTypeStr()+", N:"+adapter.getAdapterName()+">, CFG<"+
						connectCfg.getConnCfgName()+">"; 
			}
			else ss = ", "+transactionExtentionStr+", CFG<"+connectCfg.getConnCfgName()+">"; 
			
			send.connect(connectCfg, log, "ADAPTER_HL7_CLIENT", ss);				
			// The adapter's sending application read here already includes the extension set
			// above.
			send.sendHl7(log, connectCfg, out, true, 
						adapter.isUseAdapterSndInfo(), 					
						adapter.getSndAppName(), 
						adapter.getSndFacility(),
						getPatIdDomain());
		} 
		finally
		{
			adapter.setSndAppName(origSndApp);
			send.closeConnection(); 
		}
		
		log.addInfo("AdaUtil, SpiritHl7AdapterFw."+"sendHl7 in  >"+(System.currentTimeMillis()-stop));
	}
	
	/**
	 * Pairs an identifier with idAdded, which is true only when addID created a new identifier.
	 * feedLocalToPix reads both fields directly to decide whether an update feed is worth sending.
	 */
	class IDRsp
	{
		private Hl7PatId id = null;
		private boolean idAdded = false;
		
		public IDRsp(Hl7PatId id, boolean idAdded)
		{
			this.id = id;
			this.idAdded = idAdded;
		}
	}

	/**
	 * 
	 * @param outPix HL7 send msg
	 * @param adapter
	 * @param nameSpaceIdExt
	 * @param mapDomainExist
	 * @param localPatId
	 * @throws Exception
	 */
	private IDRsp addXdsIdentForPixFeed(	Message outPix, SpiritAdapter adapter, 
			String nameSpaceIdExt, HashMap mapDomainExist, Hl7PatId localPatId,
			Boolean isUpdPat) throws Exception 
	{
		// Settles the XDS identifier in this order: one already in the message for the XDS domain
		// and namespace extension, then the one from the PIX query map, then a newly created one.
		// Only the map and created cases can be appended to PID-3, through addID.
		Hl7PatId xdsPatId = null;
		
		// feed XDS ident for PIX if an XDS source is configured
		if(adapter.getXdsSourceCfg() != null)
		{
			log.addFine("AdaUtil, w.getAdapt().getXdsCfg() != null ... try to add XdsIdent for pix feed");
			
			log.addInfo("AdaUtil, search for XdsDom >"+adapter.getXdsSourceCfg().getXdsDomainID()+nameSpaceIdExt+""
						+" (XDS_DOM = '"+adapter.getXdsSourceCfg().getXdsDomainID()+"', "
						+"NameSpaceExt (IDDomainCodes.Classification) = '"+nameSpaceIdExt+"' )");
			
			// 1. if found in msg use ... else 2. if used myID ... else 3. if null create myID
			xdsPatId = getXdsPatIdFromMsg(outPix, log, adapter.getXdsSourceCfg().getXdsDomainID(), nameSpaceIdExt);
			log.addFine("AdaUtil, XdsPat id from local received msg >"+xdsPatId);
			
			if(xdsPatId == null) 
			{
				// The lookup key is XDS domain plus namespace extension, the same form that
				// addPatIdFromQ builds when the returned domain equals the configured XDS domain.
				// Example: "1.2.3" plus "XDS" looks up "1.2.3XDS".
				xdsPatId = (Hl7PatId)mapDomainExist.get(adapter.getXdsSourceCfg().getXdsDomainID()+nameSpaceIdExt);
				log.addFine("AdaUtil, XdsPat id from pix query >"+xdsPatId);				
				
				// WHEN CREATE A LOCAL ID CHECK DOMAIN CONFIG
				if(!adapter.getXdsSourceCfg().getXdsDomainID().equals(localPatId.getDomainId()))
				{
					log.addFine("AdaUtil, create XdsPID and add to Hl7Msg, XdsSrcXdsDom :"+adapter.getXdsSourceCfg().getXdsDomainID()+", localDom: "+localPatId.getDomainId());
					return addID(outPix, adapter, xdsPatId, adapter.getXdsSourceCfg().getXdsDomainID(), nameSpaceIdExt, null, isUpdPat);
				}
				else
				{
					log.addFine("AdaUtil, do NOT create XdsPID ( XdsDom & localDom are the same ) XdsSrcXdsDom :"+adapter.getXdsSourceCfg().getXdsDomainID()+", localDom: "+localPatId.getDomainId());
					return new IDRsp(new Hl7PatId(localPatId.getPatId(), localPatId.getPatIdType(), 
									  				localPatId.getDomainId(), localPatId.getDomainType(), 
									  				localPatId.getNameSpace(), localPatId.getFieldRep(), localPatId.getRefPid()), false);				
				}
			}
			else
			{
				// Only logs; the identifier found in the message is returned below with idAdded
				// false.
				log.addFine("AdaUtil, Xds PatId found in local received message ?? >"+
						getXdsPatIdFromMsg(outPix, log, adapter.getXdsSourceCfg().getXdsDomainID(), nameSpaceIdExt));
			}
		}		
		else log.addFine("AdaUtil, w.getAdapt().getXdsCfg() == null ... unable to add Xds Ident for PixFeed ...");
		
		return new IDRsp(xdsPatId, false);
	}

	/**
	 * add a id for a domain (configured in param key parentDomainID)
	 * if it is neither in the message nor in the pix query result, a new id is created
	 * 
	 * @param outPix
	 * @param adapter to check cfg parentDomainID from the param Cfg
	 * @param nameSpaceIdExt namespace of the searched domain, also used inside a created PID
	 * @param mapDomainExist
	 * @param localPatId
	 * @param isUpdPat
	 * @throws Exception
	 */
	private IDRsp addParentIdentForPixFeed(Message outPix, Hl7PatId localPatId, 
			SpiritAdapter adapter, 
			String nameSpaceIdExt, HashMap mapDomainExist, Boolean isUpdPat) throws Exception 
	{
		
		// Works like the XDS step for the adapter's parent domain, but it has no same-domain
		// check. The ID type passed on is the adapter's parent ID type; when that is null, addID
		// takes it from the code map.
		Hl7PatId patID = null;
		// feed parent ident for PIX if a parent domain is configured
		if(adapter.getParentDomainID() != null)
		{
			log.addFine("AdaUtil, w.getAdapt().getParentDomainID() != null ... try to add Ident for pix feed");
			
			log.addInfo("AdaUtil, search for XdsDom >"+adapter.getParentDomainID()+nameSpaceIdExt+""
						+" (PARENT_DOM = '"+adapter.getParentDomainID()+"', "
						+"NameSpaceExt (IDDomainCodes.Classification) = '"+nameSpaceIdExt+"' )");
			
			// 1. if found in msg use ... else 2. if used myID ... else 3. if null create myID
			patID = getXdsPatIdFromMsg(outPix, log, adapter.getParentDomainID(), nameSpaceIdExt);
			log.addFine("AdaUtil, parentID id from local received msg >"+patID);
			
			if(patID == null) 
			{
				// Same key form as the XDS step: parent domain plus namespace extension, matching
				// what addPatIdFromQ stores when the returned domain equals the parent domain.
				patID = (Hl7PatId)mapDomainExist.get(adapter.getParentDomainID()+nameSpaceIdExt);
				log.addFine("AdaUtil, parentID id from pix query >"+patID);
				
				return addID(outPix, adapter, patID, adapter.getParentDomainID(), nameSpaceIdExt, adapter.getParentIDType(), isUpdPat);
			}
			else
			{
				log.addFine("AdaUtil, Parent PatId found in local received message ?? >"+
						getXdsPatIdFromMsg(outPix, log, adapter.getParentDomainID(), nameSpaceIdExt));
			}
		}
		else log.addFine("AdaUtil, w.getAdapt().getParentDomainID() == null ... unable to add Parent Ident for PixFeed ...");
		
		return new IDRsp(patID, false);
	}
	
	/**
	 * add a id for a domain (from input param addIndentifier)
	 * if patient identifier does not exist yet
	 * 
	 * @param outPix
	 * @param localPatId
	 * @param adapter
	 * @param mapDomainExist
	 * @param isUpdPat
	 * @param addIndentifier
	 * @throws Exception
	 */
	private IDRsp addAdditionalID(Message outPix, Hl7PatId localPatId, 
			SpiritAdapter adapter, 
			HashMap mapDomainExist, Boolean isUpdPat, String addIndentifier) throws Exception 
	{
		
		// Handles one extra domain from the caller's list. The namespace filter is null, so any
		// namespace matches in the message, and the map lookup uses the raw domain ID. Appended
		// identifiers get ID type "AID".
		Hl7PatId patID = null;
		// feed additional ident for PIX if one is given
		if(addIndentifier != null)
		{
			log.addFine("AdaUtil, addAdditionalID != null ... try to add Ident for pix feed");
			
			log.addInfo("AdaUtil, addAdditionalID search for domain >"+addIndentifier);
						
			// 1. if found in msg use ... else 2. if used myID ... else 3. if null create myID
			patID = getXdsPatIdFromMsg(outPix, log, addIndentifier, null);
			log.addFine("AdaUtil, addAdditionalID id from local received msg >"+patID);
			
			if(patID == null) 
			{
				patID = (Hl7PatId)mapDomainExist.get(addIndentifier);
				log.addFine("AdaUtil, addAdditionalID id from pix query >"+patID);
				
				return addID(outPix, adapter, patID, addIndentifier, null, "AID", isUpdPat);
			}
			else
			{
				log.addFine("AdaUtil, addAdditionalID found in local received message ?? >"+
						getXdsPatIdFromMsg(outPix, log, addIndentifier, null));
			}
		}
		else log.addFine("AdaUtil, addAdditionalID == null ... unable to add addAdditionalID for PixFeed ...");
		
		return new IDRsp(patID, false);
	}
 
	/**
	 * returns identifier, sets identifier to patient if identifier was created
	 * 
	 * @param outPix
	 * @param adapter
	 * @param patID
	 * @param domain id
	 * @param nameSpace
	 * @param idType
	 * @param isUpdPat
	 * @throws Exception
	 */
	private IDRsp addID(Message outPix,	SpiritAdapter adapter, Hl7PatId patID, 
			   							String domain, String nameSpace, String idType, 
			   							Boolean isUpdPat) throws Exception 
	{
		// Appends patID, or a newly created ID when patID is null, as a new PID-3 repetition. This
		// happens only when a PIX query config exists; without one, patID is returned untouched
		// (possibly null) and created stays false.
		boolean created = false;		
		
		if(adapter.getPixQueryCfg() != null)
		{						
			SegmentFinder finder = new SegmentFinder(outPix);
			Segment pid = finder.findSegment("PID", 0);			
			
			// The current repetition count is the index of the next free repetition, so the
			// identifier is written after all existing ones.
			int pidLen = pid.getField(3).length;
						
			if(patID == null)
			{
				// create and add Xds ID to PIX Feed msg
				CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap("IDDomainInfo");				
				if(cm == null || cm.isEmpty())
					throw new Exception("Hl7AdapterUtil CodeMap ("+"IDDomainInfo"+") is empty or null !!!");
					
				CodeItem ci = cm.getCodeItem(domain);				
				if(ci == null)
					throw new Exception("Hl7AdapterUtil.getCodeItem: CodeItem for Domain = '"+domain+"' in Map= "+"IDDomainInfo"+" is null !!!");
					
				String IDPrefix = ci.getCodingScheme();
				if(IDPrefix == null)
					throw new Exception("Hl7AdapterUtil.IDPrefix (CodingScheme)  == null for Domain = '"+domain+"' in Map= "+"IDDomainInfo"+" !!!");
				
				if(idType == null) idType = ci.getClassification();
				if(idType == null) 
					throw new Exception("Hl7AdapterUtil.idType (Classification)  == null for Domain = '"+domain+"' in Map= "+"IDDomainInfo"+" !!!");
				
				String domType = ci.getClassCode();				
				if(domType == null) 
				{
					log.addWarn("domainType (ClassCode)  == null for Domain = '"+domain+"' in Map= "+"IDDomainInfo"+" !!! use ISO !!!");
					// A missing ClassCode defaults the domain type to ISO.
					domType = "ISO";
				}
				
				patID = new Hl7PatId(	Hl7PatIDCreator.createNewPatID(IDPrefix), idType, domain, domType, nameSpace, pidLen, pid);
						
				// isUpdPat is null when no PIX query was configured and false for an insert. Only
				// an insert leaves PID-33 alone; both other cases stamp PID-33 with the current
				// time in HL7 TS format.
				if(isUpdPat != null && !isUpdPat)
				{
					log.addFine("AdaUtil addID, (is a patient INSERT message) do NOT set new LastUpdDateTime");
				}
				else
				{					
					GregorianCalendar gc = new GregorianCalendar();
					String ludt = CommonTS.toHl7TSFormat(gc);
					
					log.addFine("AdaUtil addID ("+(isUpdPat == null ? "NoPixQueryDone" : "is a patient UPD message")+") set new LastUpdDateTime to :"+ludt);
					Terser.set(pid, 33, 0, 1, 1, ludt);					
				}
				
				created = true;
			}
			else
			{
				// an id of the PIX result now lives in this message's new repetition
				patID.setRefPid(pid);
				// This updates the same object held in mapDomainExist, so later readers of that
				// map see the identifier pointing at this message's segment and repetition.
				patID.setFieldRep(pidLen);
			}
			
			log.addFine("AdaUtil, addID to PID 3, rep '"+pidLen+"' :"+patID);
			Terser.set(pid, 3, pidLen, 1, 1, patID.getPatId());
			
			// CX-4.1 is written only when a namespace is present; CX-4.2, CX-4.3 and CX-5 are
			// always written, even when null.
			if(patID.getNameSpace() != null && patID.getNameSpace().length() > 0)
			{
				Terser.set(pid, 3, pidLen, 4, 1, patID.getNameSpace());
			}			
			Terser.set(pid, 3, pidLen, 4, 2, patID.getDomainId());
			Terser.set(pid, 3, pidLen, 4, 3, patID.getDomainType());
			Terser.set(pid, 3, pidLen, 5, 1, patID.getPatIdType());
		}
		else log.addFine("AdaUtil, addID fw.getAdapt().getPixQueryCfg()==null ... unable to add Xds Ident...");
		return new IDRsp(patID, created);
	}

	/**
	 * For an XDS merge, rewrites the dominant patient's repetition in PID-3 and the slave's
	 * repetition in MRG-1 in place, using the field repetitions stored in the local IDs, to the
	 * XDS IDs with type RRI. CX-4.1 of those repetitions is left unchanged. The local IDs must
	 * come from this same message, and nothing is written unless both XDS IDs are present.
	 */
	public boolean addIdsForXdsMerge(	Message outPix, 			
										Hl7PatId localPatIdSlave,
										Hl7PatId xdsPatIdSlaveQ,
										Hl7PatId localPatIdDominant,
										Hl7PatId xdsPatIdDominantQ) throws Exception 
	{											
		if(xdsPatIdSlaveQ != null && xdsPatIdDominantQ != null)
		{
			SegmentFinder finder = new SegmentFinder(outPix);
			Segment pid = finder.findSegment("PID", 0);						

			Terser.set(pid, 3,localPatIdDominant.getFieldRep(),1,1,xdsPatIdDominantQ.getPatId());
			Terser.set(pid, 3,localPatIdDominant.getFieldRep(),4,2,xdsPatIdDominantQ.getDomainId());
			Terser.set(pid, 3,localPatIdDominant.getFieldRep(),4,3,xdsPatIdDominantQ.getDomainType());
			Terser.set(pid, 3,localPatIdDominant.getFieldRep(),5,1,"RRI");
			
			finder = new SegmentFinder(outPix);
			// The variable pid is reused here for the MRG segment.
			pid = finder.findSegment("MRG", 0);
			
			Terser.set(pid, 1,localPatIdSlave.getFieldRep(),1,1,xdsPatIdSlaveQ.getPatId());
			Terser.set(pid, 1,localPatIdSlave.getFieldRep(),4,2,xdsPatIdSlaveQ.getDomainId());
			Terser.set(pid, 1,localPatIdSlave.getFieldRep(),4,3,xdsPatIdSlaveQ.getDomainType());
			Terser.set(pid, 1,localPatIdSlave.getFieldRep(),5,1,"RRI");
		}
		else
		{
			log.addWarn("unable to addIdsForXdsMerge xdsPatIdSlave==null || xdsPatIdDominant==null xdsPatIdSlave :"+xdsPatIdSlaveQ+", xdsPatIdDominant :"+xdsPatIdDominantQ);
			return false;
		}
		return true;
	}

	/**
	 * Convenience form: the update is sent even if the patient is known, and no additional domains
	 * are handled.
	 */
	public Hl7PatId feedLocalToPix(	Message out, SpiritAdapter adapter, String nameSpaceIdExt, 
									HashMap mapDomainExist, Hl7PatId localPatId,
									boolean useChilds, FQTimeLine timeLine, String identInfo) throws Exception 
	{
		return feedLocalToPix(out, adapter, nameSpaceIdExt, mapDomainExist, localPatId, useChilds, timeLine, identInfo, null, true);
	}
	
	/**
	 * As above but the caller chooses whether an update for an already known patient is sent.
	 */
	public Hl7PatId feedLocalToPix(	Message out, SpiritAdapter adapter, String nameSpaceIdExt, 
			HashMap mapDomainExist, Hl7PatId localPatId,
			boolean useChilds, FQTimeLine timeLine, String identInfo, 
			boolean updIfFound) throws Exception 
	{
		return feedLocalToPix(out, adapter, nameSpaceIdExt, mapDomainExist, localPatId, useChilds, timeLine, identInfo, null, updIfFound);
	}
	
	/**
	 * Feeds the local patient to the PIX manager. It first corrects the message type from the
	 * earlier query result, then appends XDS, parent and additional identifiers, then sends to the
	 * PIX feed and optionally the XDS feed, and queues child forwards before or after, as
	 * configured. It returns the XDS identifier, which may be null.
	 */
	public Hl7PatId feedLocalToPix(	Message out, SpiritAdapter adapter, String nameSpaceIdExt, 
									HashMap mapDomainExist, Hl7PatId localPatId,
									boolean useChilds, FQTimeLine timeLine, String identInfo, 
									String additionalIdentifier,
									boolean updIfFound) throws Exception 
	{
		if(timeLine == null)
			throw new Exception("feedLocalToPix FQTimeLine==null .. ?? ");
		
		if(adapter.getPixFeedCfg() == null)
			throw new Exception("fw.getAdapt().getPixFeedCfg()==null .. unable to handle feedLocalToPix without PixFeedCfg !");
		
		long stop = System.currentTimeMillis();
		log.addFine("AdaUtil, feedLocalToPix PixFeedCfg != null ... feedLocalToPix ... ");							
				
		Boolean isUpdPat = null;
		if(adapter.getPixQueryCfg() != null)
		{
			log.addFine("AdaUtil, feedLocalToPix PixQueryCfg != null ... correctInsertUpdateHeader  ");
			
			// The local domain, or its namespace when the domain ID is null, is looked up directly
			// in the query map. Example: local domain "A" with "A" among the keys makes isUpdPat
			// true and the message A31.
			String domId = localPatId.getDomainId();
			if(domId == null) domId = localPatId.getNameSpace();
			if(domId == null) throw new Exception("DomId AND NameSpace == null");
			
			// Without a query config isUpdPat stays null, which addID treats like an update and
			// the skip test below never matches.
			isUpdPat = new Boolean(mapDomainExist.containsKey(domId)); 
			correctInsertUpdateHeader(isUpdPat, out);
		}
		else log.addFine("AdaUtil, feedLocalToPix PixQueryCfg == null ... no correctInsertUpdateHeader ... ");
		
		IDRsp xdsPatId = null;
		if(adapter.isFeedXdsID())
		{
			xdsPatId = addXdsIdentForPixFeed(out, adapter, nameSpaceIdExt, mapDomainExist, localPatId, isUpdPat);
		}
		
		// When the XDS ID is not fed, an empty response stands in so later field reads do not fail
		// on null.
		if(xdsPatId == null) xdsPatId = new IDRsp(null, false);
		log.addInfo("AdaUtil, SpiritHl7AdapterFw.usedXdsPatID :"+xdsPatId);
		
		// add parent id if missing
		IDRsp addedPatId = addParentIdentForPixFeed(out, localPatId, adapter, nameSpaceIdExt, mapDomainExist, isUpdPat);
		if(addedPatId == null) addedPatId = new IDRsp(null, false);
		
		
		boolean additionalIDAdded = false;
		
		if(additionalIdentifier != null)
		{
			// The list is split on commas with no trimming. Example: "1.2.3,4.5.6" runs two
			// lookups, while "1.2.3, 4.5.6" searches for " 4.5.6" with its space.
			String[] addDomains = additionalIdentifier.split(",");
			for(int i=0; i<addDomains.length; i++)
			{
				IDRsp rsp = addAdditionalID(out, localPatId, adapter, mapDomainExist, isUpdPat, addDomains[i]);
				if(rsp != null && rsp.idAdded)
				{
					additionalIDAdded = true;
				}
			}	
		}
		
		if(log.shouldLog(Level.FINE))
			log.addFine(parser.encode(out));
		
		// Children go first only when configured so. The timeline key, built from identInfo, makes
		// sure they are queued once per identInfo even if this method runs again.
		if(adapter.getPixFeedCfg() != null && 
				useChilds && adapter.isAddChildBevoreOrgMsg() && 
				!timeLine.isDone(identInfo+"feedLocalToPixFQChildsBeforeOrgMsg"))
		{
			checkChildFw(out, adapter, "checkChild.feedLocalToPix ( before org msg)");
			timeLine.addTimeLineInfo(identInfo+"feedLocalToPixFQChildsBeforeOrgMsg", null);
		}
		
		boolean processed = false;
		
		log.addFine("AdaUtil, feedLocalToPix sendHl7 ....");
		boolean shouldPerformFeed = true;
		// an update of an already known patient is only sent if a new identifier was added
		if(updIfFound != true && isUpdPat != null && isUpdPat == true && !additionalIDAdded && !addedPatId.idAdded && !xdsPatId.idAdded)
		{
			log.info("AdaUtil - shouldPerformFeed == false! updIfFound=false And is UPD transaction and NO additionalIDAdded,parentID or XDSID added - skip upd message! ");
			shouldPerformFeed = false;
		}
		
		if(adapter.getPixFeedCfg() != null && shouldPerformFeed) 
		{
			sendHl7Msg("", out, adapter, adapter.getPixFeedCfg(), log, 
				"AdaUtil-FEED-LOCAL, Ada<"+"T:"+adapter.getAdapterTypeStr()+", N:"+adapter.getAdapterName()+">");
			processed = true;
		}
		// The XDS feed does not depend on shouldPerformFeed; it runs whenever query, XDS feed and
		// XDS source configs all exist, and then needs an XDS identifier tied to a segment.
		if(adapter.getPixQueryCfg() != null && adapter.getXdsFeedCfg() != null && adapter.getXdsSourceCfg() != null)
		{
			if(xdsPatId.id == null) throw new Exception("unable to feed Xds xdsPatId == null");
			if(xdsPatId.id.getRefPid() == null) throw new Exception("unable to feed Xds xdsPatId.RefPID == null");
			
			log.addFine("AdaUtil, feedXds (feedToXds) ...sendHl7 ....");
			log.addFine("AdaUtil, clear nameSpace in pid 3 f3  ....");
			// Clears the namespace of the XDS repetition in the message itself, so the XDS feed
			// and any child queued afterwards see the message without it.
			Terser.set(xdsPatId.id.getRefPid(), 3,xdsPatId.id.getFieldRep(),4,1, null);
			sendHl7Msg("", out, adapter, adapter.getXdsFeedCfg(), log, 
					"AdaUtil-FEED-XDS, Ada<"+"T:"+adapter.getAdapterTypeStr()+", N:"+adapter.getAdapterName()+">");
		}
		
		// Children are queued after the message only if the PIX feed was actually sent, and again
		// only once per identInfo.
		if(processed && useChilds && !adapter.isAddChildBevoreOrgMsg() && 
				!timeLine.isDone(identInfo+"feedLocalToPixFQChildsAfterOrgMsg"))
		{
			checkChildFw(out, adapter, "checkChild.feedLocalToPix ( after org msg )");
			timeLine.addTimeLineInfo(identInfo+"feedLocalToPixFQChildsAfterOrgMsg", null);
		}
		
		log.addFine("AdaUtil, SpiritHl7AdapterFw."+"feedLocalToPix  in  >"+(System.currentTimeMillis()-stop));
		
		return xdsPatId.id;
	}	

	/**
	 * Queues msg once per child forward configured on the adapter and hands each the accumulated
	 * mapAllDomIdsFromAllPixQ. A new handler is created for each call.
	 */
	public void checkChildFw(Message msg, SpiritAdapter adapter, String info) throws Exception 
	{
		if(adapter.getChildHl7fFw() != null && adapter.getChildHl7fFw().length > 0)
		{
			log.addInfo("\nAdaUtil, ##### Hl7AdapterUtil checkChildFw\n    found "+adapter.getChildHl7fFw().length+
					" ChildHl7fFw for adapter : "+adapter.getAdapterName()+", INFO : "+info+"\n");
			
			Hl7AdapterHandler adapterHandler = new Hl7AdapterHandler(Hl7FQUtil.getGlobalHelperListener());
			
			for(int i=0; i<adapter.getChildHl7fFw().length; i++)
			{
				log.addInfo("AdaUtil, Hl7AdapterUtil addMsgToQ for ChildHl7fFw :"+adapter.getChildHl7fFw()[i].getHl7ForwardName()+", INFO : "+info);
				
                // The message type comes from the last send on this instance. When that is empty
                // it is read from MSH-9-1 and MSH-9-2 of msg and joined with an underscore, for
                // example "ADT_A31".
                String messageType = send.getLastUsedMsgType();
                if(send.getLastUsedMsgType() == null || send.getLastUsedMsgType().length() == 0)
                {   
                    long stop = System.currentTimeMillis();
                    Terser terser = new Terser(msg); 
                    log.addFine("AdaUtil, Hl7AdapterUtil checkChildFw ... LastUsedMsgType from hl7Send is null ... create new terser in :"+(System.currentTimeMillis()-stop));
            
                    messageType = terser.get("/MSH-9-1")+"_"+terser.get("/MSH-9-2");
                }
            			    
			    log.addInfo("AdaUtil, msgToQ :"+parser.encode(msg)+"\n");
			    
			    adapterHandler.addMsgToQ(adapter.getChildHl7fFw()[i], log, 
									messageType, msg, mapAllDomIdsFromAllPixQ, adapter);
			}
		}
		else
		{
			log.addFine("AdaUtil, Hl7AdapterUtil checkChildFw found NO child adapters for adapter : "+adapter.getAdapterName()+", INFO : "+info);
		}
	}

	public ArchiveLogMessage getLog() { return log; }
	public void setLog(ArchiveLogMessage log) { this.log = log; }
	public GenericParser getParser() { return parser; }
	public void setParser(GenericParser parser) { this.parser = parser; }
	public Hl7Send getSend() { return send; }
	/**
	 * Replacing the Hl7Send also changes which last used message type checkChildFw reads.
	 */
	public void setSend(Hl7Send send) { this.send = send; }

	/**
	 * audit consumer PIX Query <br>
	 * 
	 * @param log
	 * @param isSuccess
	 * @param loggedInUsr
	 * @param loggedInRemHost
	 * @param loggedInRemIP
	 * @param sendFac
	 * @param sendAppl
	 * @param connectionCfg
	 * @param hl7PatId
	 * @param personName
	 * @param auditSourceID
	 * @param participantObjectQuery
	 * @throws Exception
	 */
	public static void auditLogPIXQuery(	ArchiveLogMessage log,
											boolean isSuccess, 
											String loggedInUsr, 
											String loggedInRemHost, 
                                            String loggedInRemIP,
                                            String sendFac,
                                            String sendAppl,
                                            SpiritHL7ConnectionCfg connectionCfg,
                                            Hl7PatId hl7PatId,
                                            Hl7PersonName personName,
                                            String auditSourceID, 
                                            byte[] participantObjectQuery) throws Exception
	{	
		// Builds and sends a PIX consumer query audit. The outcome is SUCCESS or SERIOUSFAILURE,
		// and the audit source string has the form "auditSourceID on host/ip".
		long stop = System.currentTimeMillis();

		String _eventOutcome = General.EventOutcomeIndicator.SUCCESS.getCode();		
		if(!isSuccess) 
			_eventOutcome = General.EventOutcomeIndicator.SERIOUSFAILURE.getCode(); 
							 	
		String _auditSourceID = auditSourceID+" on "+loggedInRemHost+"/"+loggedInRemIP; 
		
		 PatientQueryPIX aMsg =
		 	new PatientQueryPIX( 
		 			_eventOutcome, // eventOutcome
		 			_auditSourceID, // auditSourceID
		 			"Example Vendor", // auditEnterpriseSiteID
		 			AuditSourceType.IHE_PIX_CONSUMER, // auditSourceType
		 			new ActiveParticipant(sendFac+"|"+sendAppl, null),
		 			new ActiveParticipant(connectionCfg.getRecFacTranslated()+"|"+connectionCfg.getAppNameTranslated(), null),
		 			new ActiveParticipant(loggedInUsr, null),
		 			participantObjectQuery,
		 			null,//participantObjectRsp,
		 			new ParticipantObject(hl7PatId.createXdsPatId(), 
		 					(personName != null ? personName.getHl7PersonName() : null), null,
		 					null, null),
		 			ParticipantObjectIDType.IHE_TRANSACTION_PIXQUERY,						 			
		 			new ParticipantObject(null, null, null, "TIMESTAMP", (new String(""+System.currentTimeMillis())).getBytes()));
		 			
		 aMsg.send(_auditSourceID);
		 log.addFine("AdaUtil, auditLogPIXQuery in > "+(System.currentTimeMillis()-stop));
	}
	
	/**
	 * Returns the instance's own map, so callers see, and can change, the identifiers gathered
	 * from all queries.
	 */
	public HashMap getMapAllDomIdsFromAllPixQ() { return mapAllDomIdsFromAllPixQ; }
	
	/**
	 * Looks up the patient's domain in the IDDomain codes and returns its Classification, throwing
	 * when either the entry or its Classification is missing.
	 */
	public String getMappedNameSpaceFromLocalPatID(Hl7PatId patID) throws Exception 
	{
		CodeItem codeItem = GlobalCodeMapper.getCodeMapper().getIDDomain(patID.getDomainId());
		if(codeItem == null) 
			throw new Exception("CodeItem for DomID '"+patID.getDomainId()+"' is null (in IDDomainCodes)");
		
		if(codeItem.getClassification() == null) 
			throw new Exception("CodeItem Classification for DomID '"+patID.getDomainId()+"' is null (in IDDomainCodes.Classification)");
		
		return codeItem.getClassification();		
	}
	
	/**
	 * Returns the first identifier listed for the domain, which for a query map is the first one
	 * in response order, or null when the domain is absent or its list is empty. A null map or
	 * domain is an error.
	 */
	public Hl7PatId getSingleIDForDomain(	String searchDomain, HashMap<String, ArrayList<Hl7PatId>> mapIds ) throws Exception 
	{
		if(mapIds == null) throw new Exception("Hl7AdapterUtil getSingleIDForDomain, mapIds == null, searchDomain :"+searchDomain);
		if(searchDomain == null) throw new Exception("Hl7AdapterUtil getSingleIDForDomain, searchDomain == null, mapIds :"+mapIds);
		
		ArrayList<Hl7PatId> l = (ArrayList<Hl7PatId>)mapIds.get(searchDomain);
		if(l == null || l.size() == 0) return null; 
		
		return (Hl7PatId)l.get(0);		
	}
	
	public String getPatIdDomain() { return patIdDomain; }
	public void setPatIdDomain(String patIdDomain) { this.patIdDomain = patIdDomain; }
}
