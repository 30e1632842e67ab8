/*
 * Queries a PIX manager for every identifier of a patient and gathers them into maps keyed by
 * domain. It also reads and edits the patient ids in the PID-3 and MRG-1 fields of HL7 v2
 * messages, and sends messages over configured HL7 connections. The queryPix overloads lead into
 * getExistingDomainsPix, which files each returned PID-3 repetition through addPatIdFromQ (one id
 * per key) or addMultiplePatIdFromQ (a list per key). feedLocalToPix takes such a map, sets the
 * message type to insert or update, and appends XDS, parent and additional domain ids to the
 * message. It then sends it to the PIX feed and the XDS feed and queues it for child forwards. One
 * instance shares its log, its Hl7Send connection and a map of every id seen in all its queries;
 * when auditing is switched on, each PIX query also writes an audit record.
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
import com.tmed.dto.pix.PixDto;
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
import java.util.List;
import java.util.logging.Level;

import java.util.Base64;

public class Hl7AdapterUtil
{
	/**
	 * Used by every instance method; the static methods take their own log argument instead.
	 */
	private ArchiveLogMessage log;
	/**
	 * Encodes messages for FINE logging, for the audit payload and for the child queue log line.
	 */
	private GenericParser parser = new GenericParser();
	/**
	 * Shared by sendHl7Msg and checkChildFw; checkChildFw reads the message type of the last send
	 * made through this object.
	 */
	private Hl7Send send = new Hl7Send();
	/**
	 * Only the audit constructor sets this; when true, getExistingDomainsPix writes an audit
	 * record in its finally block whether the query succeeded or not.
	 */
	private boolean sendAudit = false;
	private String usr = null;
	private String auditSourceID = null;
	private Hl7PersonName personName = null;
    /**
     * MIME Base64 encoder, which breaks its output into lines; used only to wrap the encoded
     * outbound query for the audit record.
     */
    private Base64.Encoder encoder = Base64.getMimeEncoder();
	/**
	 * Keyed by the domain id of each PID-3 repetition returned by any query of this instance, so a
	 * later query overwrites an earlier id of the same domain. Nothing in this class clears it,
	 * and checkChildFw hands it to the child queues.
	 */
	private HashMap mapAllDomIdsFromAllPixQ = new HashMap();
	
    /**
     * Passed as the last argument to Hl7Send.sendHl7 in sendHl7Msg.
     */
    private String patIdDomain = null;
	    
	
	/**
	 * Plain instance without auditing; usr, personName and auditSourceID stay null.
	 */
	public Hl7AdapterUtil(ArchiveLogMessage log)
	{
		super();
		this.log = log;
	}
	/**
	 * Like the plain constructor, but the given domain goes to each send made by sendHl7Msg.
	 */
	public Hl7AdapterUtil(ArchiveLogMessage log, String patIdDomain)
	{
		super();
		this.log = log;
		this.patIdDomain = patIdDomain;
	}
	/**
	 * Turns auditing on or off; auditSourceID must be non-empty because auditLogPIXQuery builds
	 * the audit source from it, so an empty value fails construction even when sendAudit is false.
	 */
	public Hl7AdapterUtil(ArchiveLogMessage log, String usr, Hl7PersonName personName, String auditSourceID, boolean sendAudit) throws Exception 
	{
		super();
		this.log = log;
		this.usr = usr;
		this.personName  = personName;
		this.auditSourceID  = auditSourceID;
		this.sendAudit = sendAudit;
		if(auditSourceID == null || auditSourceID.length() == 0)
			throw new Exception("auditSourceID == null");
	}
	/**
	 * Single id per domain key; whether the XDS domain key rewriting applies follows the adapter's
	 * namespace-mapping flag.
	 */
	public HashMap<String, Hl7PatId> queryPix(PixQID pixQID, SpiritAdapter adapter) throws Exception
	{
		return queryPix(pixQID, adapter, adapter.isUseNameSpaceMapping());
	}
	/**
	 * Same query with the multiple-id flag, so each map value is an ArrayList; the unchecked cast
	 * relies on addMultiplePatIdFromQ being the only writer in that mode.
	 */
	public HashMap<String, ArrayList<Hl7PatId>> queryPixMIds(PixQID pixQID, SpiritAdapter adapter) throws Exception
	{
		return (HashMap<String, ArrayList<Hl7PatId>>)queryPix(pixQID, adapter, adapter.isUseNameSpaceMapping(), true);
	}
	public HashMap<String, Hl7PatId> queryPix(PixQID pixQID, SpiritAdapter adapter, boolean checkXdsDomNameSpace) throws Exception
	{
		return queryPix(pixQID, adapter, checkXdsDomNameSpace, false);
	}
	/**
	 * Convenience form without MQN fields and without a list of domains to return.
	 */
	public HashMap<String, ArrayList<Hl7PatId>> queryPix(PixQID pixQID, SpiritHL7ConnectionCfg pixQCfg, String sndAppl, String sndFac) throws Exception
	{
	    return queryPix(pixQID, pixQCfg, sndAppl, sndFac, null, null, null, null);
	}	
	/**
	 * Always collects lists per domain key and passes no XDS or parent domain, so keys are never
	 * rewritten with the namespace. Without a connection config it throws instead of returning an
	 * empty map.
	 */
	public HashMap<String, ArrayList<Hl7PatId>> queryPix(PixQID pixQID, SpiritHL7ConnectionCfg pixQCfg, String sndAppl, String sndFac, String mqnIdentifier, String mqnText, String mqnCodSys, IdentityDomainDto[] retDoms) throws Exception
	{
	    if (pixQCfg != null)
        {
            log.addInfo("AdaUtil, queryPix: PixQConnectionCfg found ..... query for patient with ID: "+ pixQID);
            return getExistingDomainsPix(pixQID, pixQCfg, null, null, true, sndAppl, sndFac, mqnIdentifier, mqnText, mqnCodSys, retDoms); 
        }
	    else
        {
	        throw new Exception("Hl7AdapterUtil.queryPix_PIXQCONNCFG_NULL");
        }
	}
	/**
	 * One id per key; checkDomIdCfg takes the place of the XDS domain in the key rewriting, and
	 * there is no parent domain.
	 */
	public HashMap<String, Hl7PatId> queryPix(PixQID pixQID, SpiritHL7ConnectionCfg pixQCfg, String checkDomIdCfg, String sndAppl, String sndFac) throws Exception
	{
		return getExistingDomainsPix(pixQID, pixQCfg, checkDomIdCfg, null, false, sndAppl, sndFac, null, null, null, null);
	}
	/**
	 * Unlike the connection-config overloads, a missing PixQueryCfg yields an empty map, not an
	 * exception. The XDS domain is only used for key rewriting when the adapter has an XDS source
	 * and checkXdsDomNameSpace is true.
	 */
	private HashMap queryPix(PixQID pixQID, SpiritAdapter adapter, boolean checkXdsDomNameSpace, boolean returnMultipleIdsForDomain) throws Exception
	{
		// Holds the start time; the log line at the end reports the elapsed milliseconds.
		long stop = System.currentTimeMillis();
		HashMap map = new HashMap(); 
		if(adapter.getPixQueryCfg() != null)
		{
		    log.addInfo("AdaUtil,  "+	
			        "PixQueryCfg found \n"+
			        "       ..... query for patient ..." + pixQID);
			String xdsDomIdCfg = null;
			if(adapter.getXdsSourceCfg() != null)
			{
				if(checkXdsDomNameSpace)
				xdsDomIdCfg = adapter.getXdsSourceCfg().getXdsDomainID(); 
			}
			map = getExistingDomainsPix(pixQID, adapter.getPixQueryCfg(), xdsDomIdCfg, adapter.getParentDomainID(), returnMultipleIdsForDomain, adapter.getSndAppName(), adapter.getSndFacility(), null, null, null, null);					    
		}
		else 
		{
		    log.addInfo("AdaUtil, PixQueryCfg == null ..... no query for patient ..." + pixQID);
		}
	    log.addInfo("AdaUtil, PixQuery done in :"+(System.currentTimeMillis() - stop));
		return map;
	}
	
	/**
	 * Validates the query id, runs the v2/v3 PIX query, and files each PID-3 repetition of the
	 * response into the returned map. If the response was accepted but did not list the queried
	 * id, it adds that id itself. The finally block runs the optional audit even when the query
	 * throws.
	 */
	private HashMap getExistingDomainsPix(PixQID patId, SpiritHL7ConnectionCfg connectCfg, String xdsDomIdCfg, String parentDomIdCfg, boolean returnMultipleIdsForDomain, String sndAppl, String sndFac, String mqnIdentifier, String mqnText, String mqnCodSys, IdentityDomainDto[] retDoms) throws Exception
	{
		long stop = System.currentTimeMillis();
		HashMap map = new HashMap();
        HL7QueryResult result = null;
		boolean success = false;
        // The checks run in order: a patient id is needed, then at least one of domain id or
        // namespace, then the config must allow sending at least one of them.
        if (patId.getPid().getPatId() == null)
        {
            throw new Exception ("Hl7AdapterUtil.getExistingDomainsPix -> NULL PatID : " + patId);
        }
        else if (patId.getPid().getDomainId() == null && patId.getPid().getNameSpace() == null)
        {
            throw new Exception ("Hl7AdapterUtil.getExistingDomainsPix -> NULL Dom & NULL NS : " + patId);
        }
        else if (!patId.isUseAuthUnID() && !patId.isUseNameSpace())
        {
            throw new Exception ("Hl7AdapterUtil.getExistingDomainsPix -> NotUse AuthUnID & NotUse NS in cfg ? : " + patId);
        }
		try
        {
		        log.addFine("AdaUtil, getExistingDomainsPix.PixClient.connect TO :" + connectCfg.toString());
                TransactionTimerSwap tms = new TransactionTimerSwap("AdaUtil.queryV2V3", log);
                // Each part of the query id is sent only when its matching use flag is set, so a
                // disabled part goes out as null.
                result = PixClient.queryV2V3(patId.getPid().getPatId(),
	                    patId.isUseNameSpace()    ? patId.getPid().getNameSpace()    : null,
	                    patId.isUseAuthUnID()     ? patId.getPid().getDomainId()     : null,
	                    patId.isUseAuthUnType()   ? patId.getPid().getDomainType()   : null,
	                    sndAppl,
	                    sndFac,
	                    connectCfg.getAppNameTranslated(),
	                    connectCfg.getRecFacTranslated(),
	                    retDoms,
	                    mqnIdentifier,
	                    mqnText,
	                    mqnCodSys,
	                    connectCfg,
	                    log);
                // Stops the swap timer so the query time is recorded apart from the response
                // handling below.
                tms.stopAndReset();
        	    if(log.shouldLogFine())
        			log.addFine("AdaUtil, getExistingDomainsPix.query.result :\n"+parser.encode(result.getMsgIn()));
        		TransactionTimer tm = log.addOrCreateTransactionTimer("AdaUtil.checkPixQueryResponse");
        		// The result is kept for the rule below that adds the queried id when the response
        		// does not contain it.
        		boolean aaRsp = Hl7Send.checkPixQueryResponse(result.getMsgIn(), log, parser);
        		// Only the first PID of the QUERY_RESPONSE group is read; len is the number of
        		// PID-3 repetitions in it.
        		Segment inboundPID = (Segment)((Group)(result.getMsgIn().get("QUERY_RESPONSE"))).get("PID"); 
    			int len = inboundPID.getField(3).length;
    			log.addInfo("AdaUtil, getExistingDomainsPix.query.reslut len >"+len+" in  >"+(System.currentTimeMillis()-stop));
    			tm.stopTimer();
    			boolean queryIDReturned = false;
    			tm = log.addOrCreateTransactionTimer("AdaUtil.addPIDsToRsp");

                // The queried id is compared by id plus domain, or plus namespace when the domain
                // id is blank. For example, id 123 in domain 1.2.3 gives the search string
                // 1231.2.3.
                String usedDom = patId.getPid().getDomainId();
                boolean usedNS = false;
    			if(usedDom == null || usedDom.trim().length() == 0)
    			{
    				usedDom = patId.getPid().getNameSpace();
    				usedNS = true; 
    			}
    			// Built once before the loop so each returned repetition is compared the same way.
    			String myIDIdent = (patId.getPid().getPatId()+usedDom);
    			if(log.shouldLog(Level.FINE))
    				log.addFine("AdaUtil, getExistingDomainsPix start check if QID is returned ... searchStr :"+myIDIdent);
    			for (int i = 0; i < len; i++)
    			{
    			    // Each repetition goes into the result map and into mapAllDomIdsFromAllPixQ.
    			    Hl7PatId addedPID = addPatIdFromQuery(patId.getPid(), inboundPID, i, map, xdsDomIdCfg, parentDomIdCfg, returnMultipleIdsForDomain);
    			    // The domain part is taken from the same source, domain id or namespace, that
    			    // the query id used, so both sides of the comparison match in form.
    			    usedDom = addedPID.getDomainId();
    			    if(usedNS)
    			        usedDom = addedPID.getNameSpace();
    			    if(log.shouldLog(Level.FINE))
                        log.addFine("AdaUtil, getExistingDomainsPix search QID: "+addedPID.getPatId()+usedDom+" in PID :"+addedPID);
    			    if(myIDIdent.equals(addedPID.getPatId()+usedDom))
                    {
                        queryIDReturned = true;
                        log.addFine("AdaUtil, getExistingDomainsPix queryID found ......" + addedPID);
                    }
    			}
    			tm.stopTimer();
    			tm = log.addOrCreateTransactionTimer("AdaUtil.check-FixQueryIDReturned");
    			// The queried id is passed as both arguments, so addPatIdFromQ treats it as the
    			// query domain with a matching id and stores it, unless that key is already
    			// filled.
    			if(aaRsp && !queryIDReturned)
    			{
    			    if(log.shouldLogFine())
    			        log.addFine("AdaUtil, getExistingDomainsPix 'aaRsp && ! queryIDReturned' ..... add my one ..." + patId);
    			    if(!returnMultipleIdsForDomain)
    			        addPatIdFromQ(patId.getPid(), patId.getPid(), map, xdsDomIdCfg, parentDomIdCfg);
    			    else
    			        addMultiplePatIdFromQ(patId.getPid(), map, xdsDomIdCfg, parentDomIdCfg);
    			}
    			else if(!queryIDReturned)
    			{
    			    if(log.shouldLogFine())
    			    {
        			    log.addFine("AdaUtil, getExistingDomainsPix isAARsp == false ..... DO NOT ADD MY ONE ...");
        			    log.addFine("AdaUtil, PID: " + patId);
    			    }
    			}
    			tm.stopTimer();
    			// Set only after every step succeeds, so any exception above leads to a failure
    			// outcome in the audit.
    			success = true;
		}
		finally
        {
            if(log.shouldLogFine())
                log.addFine("AdaUtil, sendAudit = " + sendAudit);
            // The audit payload is the Base64 text of the encoded outbound query; if the query
            // never returned a result, the payload stays null.
            if(sendAudit)
            {
                TransactionTimer tm = log.addOrCreateTransactionTimer("AdaUtil.sendPixQAudit");
                byte[] participantObjectQuery = null;
                if(result != null)
                    participantObjectQuery = encoder.encodeToString(parser.encode(result.getMsgOut()).getBytes()).getBytes();
                auditLogPIXQuery(log, success, usr, InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress(), sndFac, sndAppl , connectCfg, patId.getPid(), personName, auditSourceID, participantObjectQuery);
                tm.stopTimer();
            }
        }
		return map;
	}

    /**
     * Turns repetition i into an Hl7PatId, records it in mapAllDomIdsFromAllPixQ, and files it by
     * the single-id or list rule; the id is returned so the caller can compare it with the queried
     * id.
     */
    private Hl7PatId addPatIdFromQuery(Hl7PatId patId, Segment inboundPID, int i, HashMap map, String xdsDomIdCfg, String parentDomIdCfg, boolean returnMultipleIdsForDomain) throws Exception
    {
        Hl7PatId id = createHl7PatIdfromPID(inboundPID, i);
        log.addFine("AdaUtil, add PID "+id.getPatId()+"->"+id.getDomainId()+" to mapAllDomIdsFromAllPixQ size :"+mapAllDomIdsFromAllPixQ.size());
        // getDomainID falls back to the namespace, so this key is the universal id or the
        // namespace and is never null.
        mapAllDomIdsFromAllPixQ.put(id.getDomainId(), id);
        if(!returnMultipleIdsForDomain)
            addPatIdFromQ(id, patId, map, xdsDomIdCfg, parentDomIdCfg);
        else
            addMultiplePatIdFromQ(id, map, xdsDomIdCfg, parentDomIdCfg);
		return id;
    }
    
    /**
     * Reads repetition i of PID-3: component 1 is the id, 4.1 the namespace, 4.2 the universal id
     * (namespace when empty), 4.3 its type and 5 the id type. The repetition and segment are kept
     * so the id can be written back later.
     */
    public Hl7PatId createHl7PatIdfromPID(Segment inboundPID, int i) throws Exception
    {
		String idType = Terser.get(inboundPID, 3, i, 5, 1);
    	String domainType = Terser.get(inboundPID, 3, i, 4, 3);
        String domainId = getDomainID(inboundPID, i, log);
        String nameSpace = Terser.get(inboundPID, 3, i, 4, 1);
        String pid = Terser.get(inboundPID, 3, i, 1, 1);
        Hl7PatId id = new Hl7PatId(pid, idType, domainId, domainType, nameSpace, i, inboundPID);
        if(log.shouldLogFine())
            log.addFine("AdaUtil createHl7PatIdfromPID :" + id.toString());
        return id;
    }
	
	/**
	 * Builds a single-id map from stored PIX records instead of a live query. With no query id
	 * passed, every domain is filed, and for a repeated key only the first id is kept while later
	 * ones are logged.
	 */
	public HashMap createMapDomainsExist(ArrayList pixs, String xdsDomIdCfg, String parentDomIdCfg) throws Exception
	{
		HashMap map = new HashMap();
		for (int i = 0; i < pixs.size(); i++)
		{
			PixDto pix = (PixDto)pixs.get(i);
			addPatIdFromQ(new Hl7PatId(	pix.getPatientID(), 
					pix.getIdentityDom().getAuthUniversalID(),
					pix.getIdentityDom().getAuthUniversalIDType(),
					pix.getIdentityDom().getAuthNamespaceID(), 
					0,
					null), 
					null,
					map, 
					xdsDomIdCfg, 
					parentDomIdCfg);
		}
		return map;
	}
	
	/**
	 * Files the id into a list under its domain key. The key is the domain id or, failing that,
	 * the namespace. It gets the namespace appended when it equals the XDS or parent domain:
	 * domain 1.2.3 with namespace ABC and XDS domain 1.2.3 gives key 1.2.3ABC, and a null
	 * namespace appends the text null.
	 */
	private void addMultiplePatIdFromQ(Hl7PatId queryResultId, HashMap map, String xdsDomIdCfg, String parentIdCfg) throws Exception
	{								
		String domKey = queryResultId.getDomainId();
		if(domKey == null)
			domKey = queryResultId.getNameSpace();
		if(domKey == null) 
			throw new Exception("Hl7AdapterUtil.addMultiplePatIdFromQ : DomainId & NameSpace IS NULL");
		
		if(xdsDomIdCfg != null)
		{
		    log.addFine("AdaUtil, addMultiplePatIdFromQ: xdsDomIdCfg != null !!");
		    if(xdsDomIdCfg.equals(domKey))
			{
			    log.addFine("AdaUtil, addMultiplePatIdFromQ: recieved domId equals xdsDomIdCfg ... use domIdAndNameSpace as domKey !! ");
				domKey = domKey+queryResultId.getNameSpace(); 
			}
		    else
		    {
		        log.addFine("AdaUtil, addMultiplePatIdFromQ: recieved domId NOT equals xdsDomIdCfg ... use domId as domKey !! ");
		    }
		}
		else
			log.addFine("AdaUtil, addMultiplePatIdFromQ: xdsDomIdCfg == null !!");
		// The parent check compares with the key as possibly rewritten above, so a key already
		// extended by the XDS rule no longer matches a bare parent domain.
		if(parentIdCfg != null)
		{
		    log.addFine("AdaUtil, addMultiplePatIdFromQ: parentIdCfg != null !!");
		    if(parentIdCfg.equals(domKey))
			{
			    log.addFine("AdaUtil, addMultiplePatIdFromQ: recieved domId equals parentIdCfg ... use domIdAndNameSpace as domKey !! ");
				domKey = domKey+queryResultId.getNameSpace(); 
			}
		    else
		    {
		        log.addFine("AdaUtil, addMultiplePatIdFromQ: recieved domId NOT equals parentIdCfg ... use domId as domKey !! ");
		    }
		}
		else
			log.addFine("AdaUtil, addMultiplePatIdFromQ: parentIdCfg == null !!");
		
		// Lists keep arrival order and keep duplicates; getSingleIDForDomain returns the first
		// entry.
		ArrayList list = (ArrayList)map.get(domKey);
		if(list == null)
		{
			list = new ArrayList();
			map.put(domKey, list);
		}   
		list.add(queryResultId);
	}
	/**
	 * Files one id per domain key with the same namespace-append rule as addMultiplePatIdFromQ.
	 * The first id stored under a key wins, and later ones are only logged. In the query domain,
	 * only an id equal to the queried id is stored; other ids of that domain are dropped without a
	 * log line.
	 */
	private void addPatIdFromQ(Hl7PatId queryResultId, Hl7PatId patId, HashMap map, String xdsDomIdCfg, String parentIdCfg) throws Exception
	{								
		boolean isQueryDomain = false;
		String domKey = queryResultId.getDomainId();
		if(domKey == null)
		{
			domKey = queryResultId.getNameSpace();
			log.addWarn("addPatIdFromQ: no DomId given in queryResultId -> using NameSpace");
		}
		if(domKey == null) throw new Exception("DomId AND NameSpace are null");
		// A non-null patId is matched by its domain id, or by its namespace when it has no domain
		// id. Callers that have no query ID pass null, and then no domain counts as the
		// query domain.
		if((patId != null) && (patId.getDomainId() != null ? patId.getDomainId().equals(domKey)
				: (patId.getNameSpace() != null && patId.getNameSpace().equals(queryResultId.getNameSpace()))))
		{
			log.addFine("AdaUtil, query domain found >"+domKey);
			isQueryDomain = true;
		}
		// The query-domain check above uses the key before it is rewritten here, so a rewritten
		// key still counts as the query domain.
		if(xdsDomIdCfg != null)
		{
		    log.addFine("AdaUtil, xdsDomIdCfg != null !!");
		    if(xdsDomIdCfg.equals(domKey))
			{
			    log.addFine("AdaUtil, recieved domId equals xdsDomIdCfg ... use domIdAndNameSpace as domKey !! ");
				domKey = domKey+queryResultId.getNameSpace(); 
			}
		    else
		    {
		        log.addFine("AdaUtil, recieved domId NOT equals xdsDomIdCfg ... use domId as domKey !! ");
		    }
		}
		else
			log.addFine("AdaUtil, xdsDomIdCfg == null !!");
		if(parentIdCfg != null)
		{
		    log.addFine("AdaUtil, parentIdCfg != null !!");
		    if(parentIdCfg.equals(domKey))
			{
			    log.addFine("AdaUtil, recieved domId equals parentIdCfg ... use domIdAndNameSpace as domKey !! ");
				domKey = domKey+queryResultId.getNameSpace(); 
			}
		    else
		    {
		        log.addFine("AdaUtil, recieved domId NOT equals parentIdCfg ... use domId as domKey !! ");
		    }
		}
		else
			log.addFine("AdaUtil, parentIdCfg == null !!");
		if (map.containsKey(domKey))
		{
			log.addWarn("more than one Id for Domain :"+queryResultId+" \n"+"storedID: "+((Hl7PatId)map.get(domKey)));
		}
		else 
		{
			// isQueryDomain can only be true when patId is non-null, so patId is not dereferenced
			// as null here.
			if(isQueryDomain && (patId.getPatId().equals(queryResultId.getPatId())))
			{
			    log.addFine("AdaUtil, query domain with my ID found ... "+queryResultId+" dom :"+domKey);
				map.put(domKey, queryResultId);
			}
			else if (!isQueryDomain)
			{
			    log.addFine("AdaUtil, not query domain id found ... "+queryResultId+" dom :"+domKey);
				map.put(domKey, queryResultId);
			}
		}
	}

	
	/**
	 * Reads component 4.2 of the given repetition of field 3 and falls back to 4.1; if both are
	 * empty it throws, so callers that loop over PID-3 stop at the first repetition that has no
	 * domain.
	 */
	static public String getDomainID(Segment pid, int rep, ArchiveLogMessage log) throws Exception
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
	 * Picks an id from MRG-1: the first repetition of type PI, else the first of type RRI, else
	 * the first repetition. It returns null only when MRG-1 is empty. The domain here is 4.2
	 * alone, with no namespace fallback.
	 */
	public Hl7PatId getPatIDFromMrg(Message out, ArchiveLogMessage log) throws Exception
	{
		SegmentFinder finder = new SegmentFinder(out);
		Segment mrg = finder.findSegment("MRG", 0);
		int pidLen = mrg.getField(1).length;
		for (int ai = 0; ai < pidLen; ai++)
		{
			if("PI".equals(Terser.get(mrg, 1, ai, 5, 1)))
				return new Hl7PatId(Terser.get(mrg, 1, ai, 1, 1), 
						Terser.get(mrg, 1, ai, 4, 2), 
						Terser.get(mrg, 1, ai, 4, 3),
						Terser.get(mrg, 1, ai, 4, 1),
						ai, mrg);
		}
		
		log.addInfo("Hl7AdapterUtil NO pid found with IDType PI try to search for RRI");
		for (int ai = 0; ai < pidLen; ai++)
		{
			if("RRI".equals(Terser.get(mrg, 1, ai, 5, 1)))
			{
				return new Hl7PatId(Terser.get(mrg, 1, ai, 1, 1), 
				Terser.get(mrg, 1, ai, 4, 2), 
				Terser.get(mrg, 1, ai, 4, 3),
				Terser.get(mrg, 1, ai, 4, 1),
				ai, mrg);
			}
		}

		log.addWarn("Hl7AdapterUtil NO pid found with IDType PI or RRI .. use first one");
		// This loop returns on its first pass, so it only yields repetition 0 when MRG-1 has any
		// repetitions.
		for (int ai = 0; ai < pidLen; ai++)
		{
			return 	new Hl7PatId(Terser.get(mrg, 1, ai, 1, 1), 
				Terser.get(mrg, 1, ai, 4, 2), 
				Terser.get(mrg, 1, ai, 4, 3),
				Terser.get(mrg, 1, ai, 4, 1),
				ai, mrg);
		}
		log.addWarn("Hl7AdapterUtil NO pid found return NULL");
		return null;
	}
	
	/**
	 * Maps every PID-3 repetition by its raw 4.2 value with no namespace fallback, so a repetition
	 * without one goes under the null key. A later repetition with the same domain replaces an
	 * earlier one.
	 */
	public HashMap getAllDomsFromMsg(Message out, ArchiveLogMessage log) throws Exception
	{
		HashMap map = new HashMap();
		
		SegmentFinder finder = new SegmentFinder(out);
		Segment pid = finder.findSegment("PID", 0);
		int pidL = pid.getField(3).length;
		for (int ai = 0; ai < pidL; ai++)
		{
			Hl7PatId id = new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), 
					Terser.get(pid, 3, ai, 4, 2), 
					Terser.get(pid, 3, ai, 4, 3),
					Terser.get(pid, 3, ai, 4, 1),
					ai, pid);
			map.put(id.getDomainId(), id);
		}
		return map;
	}
	
	
	/**
	 * Builds a new ADT_A28 from copies of the message's MSH, EVN, PID and PV1. MSH and PID are
	 * required, and EVN and PV1 are required only when isMdm is true. MSH-9 is then set to
	 * ADT^A28^ADT_A05 and MSH-10 to a new control id, so the copy does not carry the source
	 * message type or id.
	 */
	public Message copyToA28(Message msg, boolean isMdm) throws Exception
	{
		long stop = System.currentTimeMillis();
		log.addFine("AdaUtil, SpiritHl7AdapterFw.start copyToA28  MSH/PID/EVN/PV1");
		ADT_A28 a28 = new ADT_A28();

		// HAPI 2: no phone number (TN) or other value validation on this copy.
		a28.getParser().setValidationContext(ca.uhn.hl7v2.validation.impl.ValidationContextFactory.noValidation());
		
		SegmentFinder finder = new SegmentFinder(msg);
		// Segments are looked up in message order through one finder; addSegTo28 resets it after a
		// failed lookup.
		addSegTo28(a28, "MSH",finder,true);
		addSegTo28(a28, "EVN",finder,isMdm);
		addSegTo28(a28, "PID",finder,true);
		addSegTo28(a28, "PV1",finder,isMdm);
		
		Terser te = new Terser(a28);
		te.set("/MSH-9-1", "ADT");
		te.set("/MSH-9-2", "A28");
		te.set("/MSH-9-3", "ADT_A05");
		String id = Hl7V2MsgIDGenerator.instance().createNewMsgID();
		te.set("/MSH-10", id);

		log.addFine("AdaUtil, SpiritHl7AdapterFw.copyToA28  in  >"+(System.currentTimeMillis() - stop));
		log.addInfo("AdaUtil, new A 28 :");
		log.addInfo(parser.encode(a28));
		return a28;
	}
	
	
	/**
	 * Copies the first segment of the given name into the matching A28 segment. Any Throwable from
	 * the lookup is wrapped and rethrown only for a required segment; otherwise the segment is
	 * skipped.
	 */
	private void addSegTo28(ADT_A28 a28, String segName, SegmentFinder finder, boolean mandatory) throws Exception
	{
		Segment seg = null;
		try
		{
			seg = finder.findSegment(segName, 0);
		} catch (Throwable e)
		{
			// Resets the finder after a failed search so the next segment lookup in copyToA28 is
			// not affected by it.
			finder.reset();
			log.addFine("AdaUtil, !!! addSegTo28 seg not found  :"+segName+" !!! mandatory : "+mandatory);
			if(mandatory) throw new Exception(e);
		}
		if(seg != null)
		{
			log.addFine("AdaUtil, addSegTo28 seg found :"+segName);
			DeepCopy.copy(seg,(Segment)a28.get(segName));
		}
		else
			log.addFine("AdaUtil, addSegTo28 seg == null :"+segName);
	}
	
	
	
	/**
	 * Collects every PID-3 repetition whose domain (4.2, else 4.1) fully matches the regular
	 * expression, or every repetition when it is null. A repetition with neither value throws even
	 * if it would not match.
	 */
	public static List<Hl7PatId> getPatIDsFromMsg(Message out, ArchiveLogMessage log, String domainRegEx) throws Exception
	{
		SegmentFinder finder = new SegmentFinder(out);
		Segment pid = finder.findSegment("PID", 0);
		int pidLen = pid.getField(3).length;
		List<Hl7PatId> ids = new ArrayList<Hl7PatId>();
		for (int ai = 0; ai < pidLen; ai++)
		{
			String domainID = getDomainID(pid, ai, log);
			if(domainRegEx == null || domainID.matches(domainRegEx))
				ids.add(new Hl7PatId(	Terser.get(pid, 3, ai, 1, 1), 
					getDomainID(pid, ai, log), 
					Terser.get(pid, 3, ai, 4, 3),
					Terser.get(pid, 3, ai, 4, 1),
					ai, pid));
		}
		return ids;
	}
	/**
	 * Fails when the IDDomainInfo code map is not loaded; otherwise returns whatever that map
	 * holds for the domain, cast to CodeItem.
	 */
	public static CodeItem codeItem4Domain(String domain) throws Exception
	{
		CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap("IDDomainInfo"); 
		if(cm == null)
			throw new Exception("NO IDDomainInfo codeMap found, please check domains.xml file");
		return (CodeItem)cm.get(domain);
	}
	
	/**
	 * Looks up the domain under the mapper key spirit.DomainId; when that value is null or empty,
	 * getPatIdFromMsg picks an id by type instead.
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
	 * Same lookup with the warning about several PI or RRI ids turned on.
	 */
	public static Hl7PatId getPatIdFromMsg(Message out, ArchiveLogMessage log, String domainID) throws Exception
	{
	    return getPatIdFromMsg(out, log, domainID, true);
	}
	/**
	 * With a domain given, returns the first PID-3 repetition whose domain (4.2, else 4.1) equals
	 * it exactly. If none matches it throws, with no fallback to PI. With no domain, the id type
	 * decides through getPID_PI_RRI_OR_FIRST. The exception text holds the whole encoded message.
	 */
	public static Hl7PatId getPatIdFromMsg(Message out, ArchiveLogMessage log, String domainID, boolean warnIfMorePIAndSeachDomIsNUll) throws Exception
	{
		SegmentFinder finder = new SegmentFinder(out);
		Segment pid = finder.findSegment("PID", 0);
		int pidLen = pid.getField(3).length;
        log.addFine("AdaUtil, getPatIdFromMsg search for domainID '"+domainID+"', is search domainID NULL :"+(domainID == null)+", PID Field3 len :"+pidLen);
        Hl7PatId pID = null;
		
		if((domainID != null) && (domainID.length() > 0))
		{
	        if(log.shouldLogFinest())
	            log.addFinest("AdaUtil, getPatIdFromMsg searchDomainID != NULL search for domain :"+domainID);
		    for (int ai = 0; ai < pidLen; ai++)
		    {
	            String domIDMsg = getDomainID(pid, ai, log);
		        if(domIDMsg.equals(domainID))
			    {
		            log.addFine("AdaUtil, getPatIdFromMsg domainID match >"+domainID);
			        return new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), 
			        		getDomainID(pid, ai, log), 
			        		Terser.get(pid, 3, ai, 4, 3),
			        		Terser.get(pid, 3, ai, 4, 1),
			        		ai, pid);
			    }
                if(log.shouldLogFinest())
                    log.addFinest("AdaUtil, getPatIdFromMsg domainID NO match"+" domIDMsg :"+domIDMsg+", searchDomainID :"+domainID+", rep :"+ai);
		    }
		}
	    else
    	{
	        pID = getPID_PI_RRI_OR_FIRST(pidLen, pid, warnIfMorePIAndSeachDomIsNUll, log);
    	}
		if(pID != null) return pID;

		throw new Exception("No patID found in MSG ! serachDomID :"+domainID+", msg :\n"+(new GenericParser().encode(out)));
	}
	
    /**
     * Returns the first repetition of type PI, else the first of type RRI, else repetition 0, and
     * null only when PID-3 is empty. Later matches are only logged when the warn flag is set. In
     * the last loop that warning repeats for each repetition after the first.
     */
    private static Hl7PatId getPID_PI_RRI_OR_FIRST(int pidLen, Segment pid, boolean warnIfMorePIAndSeachDomIsNUll, ArchiveLogMessage log) throws HL7Exception, Exception
    {
        if(log.shouldLogFinest())
            log.addFinest("AdaUtil, getPID_PI_RRI_OR_FIRST searchDomainID IS NULL, try to use first PI or first RRI or first PID");
        Hl7PatId pID = null;

        if(log.shouldLogFinest())
            log.addFinest("AdaUtil, getPID_PI_RRI_OR_FIRST search for first PI");
        for (int ai = 0; ai < pidLen; ai++)
        {
            if("PI".equals(Terser.get(pid, 3, ai, 5, 1)))
        	{
                log.addFine("AdaUtil, getPID_PI_RRI_OR_FIRST 'PI' IDType match !!");
        		if(warnIfMorePIAndSeachDomIsNUll)
        		{
	        		if(pID != null) 
	        			log.addWarn("getPatIdFromMsg -> serachDomID == null !! but more than one PI found !!! use: "+pID);
        		}
        		if(pID == null) 
        			pID = new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), 
                					getDomainID(pid, ai, log), 
                					Terser.get(pid, 3, ai, 4, 3),
                					Terser.get(pid, 3, ai, 4, 1),
                					ai, pid);
        	}
        }
        if(pID == null)
        {
    		log.addInfo("Hl7AdapterUtil getPID_PI_RRI_OR_FIRST NO pid found with IDType PI try to search for RRI");
    		for (int ai = 0; ai < pidLen; ai++)
    		{
    			if("RRI".equals(Terser.get(pid, 3, ai, 5, 1)))
    			{
                    log.addFine("AdaUtil, getPID_PI_RRI_OR_FIRST 'RRI' IDType match !!");
            		if(warnIfMorePIAndSeachDomIsNUll)
            		{
	            		if(pID != null)
	            			log.addWarn("getPatIdFromMsg -> serachDomID == null !! but more than one RRI found !!! use: "+pID);
            		}
                	if(pID == null) 
                		pID = new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), 
            				getDomainID(pid, ai, log), 
            				Terser.get(pid, 3, ai, 4, 3),
            				Terser.get(pid, 3, ai, 4, 1),
            				ai, pid);
    			}
    		}
        }
        if(pID == null)
        {
    		log.addInfo("Hl7AdapterUtil getPID_PI_RRI_OR_FIRST NO pid found with IDType PI or RRI use first PID");
    		for (int ai = 0; ai < pidLen; ai++)
    		{
        		if(warnIfMorePIAndSeachDomIsNUll)
        		{
	        		if(pID != null)
	        			log.addWarn("getPatIdFromMsg -> serachDomID == null !! but more than one PID found !!! use: "+pID);
        		}
            	if(pID == null) 
            		pID = new Hl7PatId(Terser.get(pid, 3, ai, 1, 1), 
        				getDomainID(pid, ai, log), 
        				Terser.get(pid, 3, ai, 4, 3),
        				Terser.get(pid, 3, ai, 4, 1),
        				ai, pid);
    		}
        }
        return pID;
    }	
	
	
	/**
	 * Returns the first PID-3 repetition whose domain (4.2, else 4.1) equals domainID and, when
	 * nameSpace is non-null, whose 4.1 equals it too; returns null otherwise.
	 */
	public Hl7PatId getXdsPatIdFromMsg(Message out, ArchiveLogMessage log, String domainID, String nameSpace) throws Exception
	{
		SegmentFinder finder = new SegmentFinder(out);
		Segment pid = finder.findSegment("PID", 0);
		int pidLen = pid.getField(3).length;

		for (int ai = 0; ai < pidLen; ai++)
		{
			if(((getDomainID(pid, ai, log)).equals(domainID)) &&
				((nameSpace == null) || (nameSpace.equals(Terser.get(pid,3, ai, 4, 1))))) 
			{
				return 	new Hl7PatId(	Terser.get(pid, 3, ai, 1, 1), 
						getDomainID(pid, ai, log), 
						Terser.get(pid, 3, ai, 4, 3),
						Terser.get(pid, 3, ai, 4, 1),
						ai, pid);
			}
		}
		return null;
	}
	/**
	 * Only MSH-9-1 and MSH-9-2 change: A31 when the patient already has an id in the domain, A28
	 * when not. MSH-9-3 is left as it is.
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
	/**
	 * Appends sndAppExt to the adapter's sending application for the length of one send. The
	 * finally block restores the name and closes the connection even when connect or send fails.
	 * The transaction string defaults to the adapter type and name plus the config name.
	 */
	public void sendHl7Msg(String sndAppExt, Message out, SpiritAdapter adapter, SpiritHL7ConnectionCfg connectCfg, ArchiveLogMessage log, String transactionExtentionStr) throws Exception
	{
		long stop = System.currentTimeMillis();
		String origSndApp = adapter.getSndAppName();
		try
		{
			adapter.setSndAppName(origSndApp+sndAppExt);
			String ss = null;
			if(transactionExtentionStr == null)
				ss = 
					", Ada<T:"+adapter.getAdapterTypeStr()+", N:"+adapter.getAdapterName()+">"+
					", CFG<"+connectCfg.getConnCfgName()+">";
					
			else
				ss = ", "+transactionExtentionStr+", CFG<"+connectCfg.getConnCfgName()+">";
			
			send.connect(connectCfg, log, "ADAPTER_HL7_CLIENT", ss);
			send.sendHl7(log, connectCfg, out, true, adapter.isUseAdapterSndInfo(), adapter.getSndAppName(), adapter.getSndFacility(), getPatIdDomain());
		} finally
		{
			adapter.setSndAppName(origSndApp);
			send.closeConnection();
		}
		log.addInfo("AdaUtil, SpiritHl7AdapterFw.sendHl7 in  >"+(System.currentTimeMillis() - stop));
	}
	
	
	/**
	 * Returns the XDS id for the feed: first from the message itself, matched by XDS domain and
	 * namespace. Failing that, it takes the id from the PIX map under XDS domain plus namespace
	 * extension, the key form addPatIdFromQ builds for the XDS domain. Otherwise addID creates a
	 * new id and appends it. It returns null when the adapter has no XDS source.
	 */
	private Hl7PatId addXdsIdentForPixFeed(Message outPix, SpiritAdapter adapter, String nameSpaceIdExt, HashMap mapDomainExist, Hl7PatId localId, Boolean isUpdPat) throws Exception
	{
		Hl7PatId xdsPatId = null; 
		if(adapter.getXdsSourceCfg() != null)
		{
		    log.addFine("AdaUtil, w.getAdapt().getXdsCfg() != null ... try to add XdsIdent for pix feed");
		    log.addInfo(
		    "AdaUtil, search for XdsDom >"+adapter.getXdsSourceCfg().getXdsDomainID()+nameSpaceIdExt+""+
		        " (XDS_DOM = '"+adapter.getXdsSourceCfg().getXdsDomainID()+"', NameSpaceExt (IDDomainCodes.Classification) = '"+nameSpaceIdExt+"' )"
		      );
			xdsPatId = getXdsPatIdFromMsg(outPix, log, adapter.getXdsSourceCfg().getXdsDomainID(), nameSpaceIdExt);
		    log.addFine("AdaUtil, XdsPat id from local received msg >"+xdsPatId);
			if(xdsPatId == null)
			{
				xdsPatId = (Hl7PatId)mapDomainExist.get(adapter.getXdsSourceCfg().getXdsDomainID()+nameSpaceIdExt);
			    log.addFine("AdaUtil, XdsPat id from pix query >"+xdsPatId);
				
				// When the local domain already is the XDS domain, a copy of the local id is
				// returned and nothing is added to the message; its repetition and segment still
				// point at the local entry.
				if(adapter.getXdsSourceCfg().getXdsDomainID().equals(localId.getDomainId()))
				{
				    log.addFine("AdaUtil, do NOT create XdsPID ( XdsDom & localDom are the same ) XdsSrcXdsDom :"+adapter.getXdsSourceCfg().getXdsDomainID()+", localDom: "+localId.getDomainId());
					return new Hl7PatId(	localId.getPatId(),
							localId.getPatIdType(),
							localId.getDomainId(),
							localId.getDomainType(),
							localId.getNameSpace(),
							localId.getFieldRep(),
							localId.getRefPid());
				}
			    log.addFine("AdaUtil, create XdsPID and add to Hl7Msg, XdsSrcXdsDom :"+adapter.getXdsSourceCfg().getXdsDomainID()+", localDom: "+localId.getDomainId());
				xdsPatId = addID(outPix, adapter, xdsPatId, adapter.getXdsSourceCfg().getXdsDomainID(), nameSpaceIdExt, null, isUpdPat);
			}
			else
			{
			    log.addFine("AdaUtil, Xds PatId found in local received message ?? >"+getXdsPatIdFromMsg(outPix, log, adapter.getXdsSourceCfg().getXdsDomainID(), nameSpaceIdExt));
			}
		}
		else 
		{
		    log.addFine("AdaUtil, w.getAdapt().getXdsCfg() == null ... unable to add Xds Ident for PixFeed ...");
		}
		return xdsPatId;
	}
	/**
	 * Same pattern as the XDS id, for the parent domain; the adapter's parent id type is passed so
	 * a newly made id uses it instead of the code map default.
	 */
	private Hl7PatId addParentIdentForPixFeed(Message outPix, Hl7PatId localPatId, SpiritAdapter adapter, String nameSpaceIdExt, HashMap mapDomainExist, Boolean isUpdPat) throws Exception
	{
		Hl7PatId patID = null; 
		if(adapter.getParentDomainID() != null)
		{
		    log.addFine("AdaUtil, w.getAdapt().getParentDomainID() != null ... try to add Ident for pix feed");
		    log.addInfo(
		    "AdaUtil, search for XdsDom >"+adapter.getParentDomainID()+nameSpaceIdExt+""+
		        " (PARENT_DOM = '"+adapter.getParentDomainID()+"', NameSpaceExt (IDDomainCodes.Classification) = '"+nameSpaceIdExt+"' )"
		      );
			patID = getXdsPatIdFromMsg(outPix, log, adapter.getParentDomainID(), nameSpaceIdExt);
		    log.addFine("AdaUtil, parentID id from local received msg >"+patID);
			if(patID == null)
			{
			    patID = (Hl7PatId)mapDomainExist.get(adapter.getParentDomainID()+nameSpaceIdExt);
			    log.addFine("AdaUtil, parentID id from pix query >"+patID);
			    patID = addID(outPix, adapter, patID, adapter.getParentDomainID(), nameSpaceIdExt, adapter.getParentIDType(), isUpdPat);
			}
			else
			{
			    log.addFine("AdaUtil, Parent PatId found in local received message ?? >"+getXdsPatIdFromMsg(outPix, log, adapter.getParentDomainID(), nameSpaceIdExt));
			}
		}
		else 
		{
		    log.addFine("AdaUtil, w.getAdapt().getParentDomainID() == null ... unable to add Parent Ident for PixFeed ...");
		}
		return patID;
	}
	
    /**
     * Same pattern for one additional domain, matched without a namespace and filed in the map
     * under the bare domain; a new id gets the type AID.
     */
    private Hl7PatId addAdditionalID(Message outPix, Hl7PatId localPatId, SpiritAdapter adapter, HashMap mapDomainExist, Boolean isUpdPat, String addIndentifier) throws Exception
    {
        Hl7PatId patID = null; 
        if(addIndentifier != null)
        {
            log.addFine("AdaUtil, addAdditionalID != null ... try to add Ident for pix feed");
            log.addInfo("AdaUtil, addAdditionalID search for domain >"+addIndentifier);
            patID = getXdsPatIdFromMsg(outPix, log, addIndentifier, null);
            log.addFine("AdaUtil, addAdditionalID id from local received msg >"+patID);
            if(patID == null)
            {
                patID = (Hl7PatId)mapDomainExist.get(addIndentifier);
                log.addFine("AdaUtil, addAdditionalID id from pix query >"+patID);
                patID = addID(outPix, adapter, patID, addIndentifier, null, "AID", isUpdPat);
            }
            else
            {
                log.addFine("AdaUtil, addAdditionalID found in local received message ?? >"+getXdsPatIdFromMsg(outPix, log, addIndentifier, null));
            }
        }
        else 
        {
            log.addFine("AdaUtil, addAdditionalID == null ... unable to add addAdditionalID for PixFeed ...");
        }
        return patID;
    }
	
    /**
     * Writes patID into a new PID-3 repetition after the existing ones; with two repetitions
     * present, it becomes repetition index 2. If patID is null, a new id is made from the
     * IDDomainInfo entry of the domain. Its coding scheme is the prefix, its classification the
     * default id type, and its class code the domain type, ISO when missing. Nothing happens when
     * the adapter has no PIX query config, and patID is returned unchanged.
     */
    private Hl7PatId addID(Message outPix, SpiritAdapter adapter, Hl7PatId patID, String domain, String nameSpace, String idType, Boolean isUpdPat) throws Exception
	{
		if(adapter.getPixQueryCfg() != null)
		{
			SegmentFinder finder = new SegmentFinder(outPix);
			Segment pid = finder.findSegment("PID", 0);
			
			int pidLen = pid.getField(3).length;
			if(patID == null)
			{
				CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap("IDDomainInfo"); 
				if((cm == null) || (cm.isEmpty()))
					throw new Exception("Hl7AdapterUtil CodeMap (IDDomainInfo) is empty or null !!!");
				CodeItem ci = (CodeItem)cm.getCodeItem(domain);
				if(ci == null)
					throw new Exception("Hl7AdapterUtil.getCodeItem: CodeItem for "+
						"Domain = '"+domain+"' in Map= IDDomainInfo is null !!!");
				String IDPrefix = ci.getCodingScheme();
				if(IDPrefix == null)
					throw new Exception("Hl7AdapterUtil.IDPrefix (CodingScheme)  == null for "+
						"Domain = '"+domain+"' in Map= IDDomainInfo !!!");
				if(idType == null)
					idType = ci.getClassification();
				if(idType == null)
					throw new Exception("Hl7AdapterUtil.idType (Classification)  == null for "+
						"Domain = '"+domain+"' in Map= IDDomainInfo !!!");
				String domType = ci.getClassCode();
				if(domType == null)
				{
				    log.addWarn("domainType (ClassCode)  == null for "+
						"Domain = '"+domain+"' in Map= IDDomainInfo !!! use ISO !!!");
					domType = "ISO";
				}
				patID = new Hl7PatId(Hl7PatIDCreator.createNewPatID(IDPrefix), idType, domain, domType, nameSpace, pidLen, pid);
	      		// isUpdPat is null when no PIX query was made, so only a known insert leaves
	      		// PID-33 alone; updates and unknown cases get the current time as last update.
	      		if(isUpdPat != null && !isUpdPat.booleanValue())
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
			}
			else
			{
				// an id of the PIX result now lives in this message's new repetition
				patID.setRefPid(pid);
				// Map values are shared objects, so this also moves the entry held in
				// mapDomainExist to point at the new repetition.
				patID.setFieldRep(pidLen);
			}
		    log.addFine("AdaUtil, addID to PID 3, rep '"+pidLen+"' :"+patID);
			Terser.set(pid, 3, pidLen, 1, 1, patID.getPatId());
			// An empty namespace is not written, so component 4.1 stays unset for ids without one.
			if(patID.getNameSpace() != null && patID.getNameSpace().length() > 0)
				Terser.set(pid, 3, pidLen, 4, 1, patID.getNameSpace());
			Terser.set(pid, 3, pidLen, 4, 2, patID.getDomainId());
			Terser.set(pid, 3, pidLen, 4, 3, patID.getDomainType());
			Terser.set(pid, 3, pidLen, 5, 1, patID.getPatIdType());
		}
		else 
		{
		    log.addFine("AdaUtil, addID fw.getAdapt().getPixQueryCfg()==null ... unable to add Xds Ident...");
		}
		return patID;
	}
	
	
	/**
	 * Replaces the dominant patient's local PID-3 repetition and the slave's local MRG-1
	 * repetition with their XDS ids of type RRI. The field repetitions of the local ids must refer
	 * to those fields. Component 4.1 is not touched. Returns false, leaving the message unchanged,
	 * unless both XDS ids are present.
	 */
	public boolean addIdsForXdsMerge(Message outPix, Hl7PatId localPatIdSlave, Hl7PatId xdsPatIdSlaveQ, Hl7PatId localPatIdDominant, Hl7PatId xdsPatIdDominantQ)throws Exception
	{
		if((xdsPatIdSlaveQ != null) && (xdsPatIdDominantQ != null))
		{
			SegmentFinder finder = new SegmentFinder(outPix);
			Segment pid = finder.findSegment("PID", 0);

			Terser.set(pid, 3, localPatIdDominant.getFieldRep(), 1, 1, xdsPatIdDominantQ.getPatId());
			Terser.set(pid, 3, localPatIdDominant.getFieldRep(), 4, 2, xdsPatIdDominantQ.getDomainId());
			Terser.set(pid, 3, localPatIdDominant.getFieldRep(), 4, 3, xdsPatIdDominantQ.getDomainType());
			Terser.set(pid, 3, localPatIdDominant.getFieldRep(), 5, 1, "RRI");
			
			finder = new SegmentFinder(outPix);
			pid = finder.findSegment("MRG", 0);
			Terser.set(pid, 1, localPatIdSlave.getFieldRep(), 1, 1, xdsPatIdSlaveQ.getPatId());
			Terser.set(pid, 1, localPatIdSlave.getFieldRep(), 4, 2, xdsPatIdSlaveQ.getDomainId());
			Terser.set(pid, 1, localPatIdSlave.getFieldRep(), 4, 3, xdsPatIdSlaveQ.getDomainType());
			Terser.set(pid, 1, localPatIdSlave.getFieldRep(), 5, 1, "RRI");
			return true;
		}
		else
			log.addWarn("unable to addIdsForXdsMerge xdsPatIdSlave==null || xdsPatIdDominant==null xdsPatIdSlave :"+xdsPatIdSlaveQ+", xdsPatIdDominant :"+xdsPatIdDominantQ);
		return false;
	}
	
	
	
	
	/**
	 * Same feed without additional domains.
	 */
	public Hl7PatId feedLocalToPix(	Message out, SpiritAdapter adapter, String nameSpaceIdExt, HashMap mapDomainExist, 
									Hl7PatId localPatId, boolean useChilds, FQTimeLine timeLine, String identInfo)throws Exception
	{
		return feedLocalToPix(out, adapter, nameSpaceIdExt, mapDomainExist, localPatId, useChilds, timeLine, identInfo, null);
	}
	
	
	/**
	 * Sets the message type to insert or update from the PIX map, adds the XDS, parent and
	 * additional ids, and sends the result to the PIX feed. When a PIX query config, XDS feed and
	 * XDS source are all set, it also sends to the XDS feed. Child forwards are queued before or
	 * after, by adapter setting. Returns the XDS id, which may be null.
	 */
	public Hl7PatId feedLocalToPix(	Message out, SpiritAdapter adapter, String nameSpaceIdExt, HashMap mapDomainExist, 
									Hl7PatId localPatId, boolean useChilds, FQTimeLine timeLine, String identInfo, String additionalIdentifier)throws Exception
	{
	    if (timeLine == null)
        {
	        throw new Exception("feedLocalToPix FQTimeLine==null .. ?? ");
        }
	    else if(adapter.getPixFeedCfg() == null)
		{
            throw new Exception("fw.getAdapt().getPixFeedCfg()==null .. unable to handle feedLocalToPix without PixFeedCfg !");
		}
	    else
	    {
	    	long stop = System.currentTimeMillis();
	    	log.addFine("AdaUtil, feedLocalToPix PixFeedCfg != null ... feedLocalToPix ... ");
	    	Boolean isUpdPat = null;
	    	if(adapter.getPixQueryCfg() != null)
	    	{
	    		log.addFine("AdaUtil, feedLocalToPix PixQueryCfg != null ... correctInsertUpdateHeader  ");
	    		String domId = localPatId.getDomainId();
	    		if(domId == null)
	    			domId = localPatId.getNameSpace();
	    		if(domId == null)
	    			throw new Exception("DomId AND NameSpace == null");
	    		// The local id's domain, or its namespace, decides: a key already in the PIX map
	    		// means the patient exists in that domain, so the message is an update.
	    		isUpdPat = new Boolean(mapDomainExist.containsKey(domId));
	    		correctInsertUpdateHeader(isUpdPat.booleanValue(), out);
	    	}
	    	else 
	    	{
	    		log.addFine("AdaUtil, feedLocalToPix PixQueryCfg == null ... no correctInsertUpdateHeader ... ");
	    	}
	    	Hl7PatId xdsPatId = null;
	    	if(adapter.isFeedXdsID())
	    		xdsPatId = addXdsIdentForPixFeed(out, adapter, nameSpaceIdExt, mapDomainExist, localPatId, isUpdPat);	    	
	    	log.addInfo("AdaUtil, SpiritHl7AdapterFw.usedXdsPatID :"+xdsPatId);
	    	addParentIdentForPixFeed(out, localPatId, adapter, nameSpaceIdExt, mapDomainExist, isUpdPat);

	        if(additionalIdentifier != null)
	        {
	            // The list is split on commas without trimming, so a value such as A, B looks up
	            // the domain A and then a domain starting with a space.
	            String[] addDomains = additionalIdentifier.split(",");
	            for (int i = 0; i < addDomains.length; i++)
	            {
	                addAdditionalID(out, localPatId, adapter, mapDomainExist, isUpdPat, addDomains[i]);
                }
	        }
	    	
	    	if(log.shouldLog(Level.FINE))
	    		log.addFine(parser.encode(out));
	    	
			// The timeline marks keep a repeated call with the same identInfo from queuing the
			// children twice.
			if(	adapter.getPixFeedCfg() != null && useChilds && adapter.isAddChildBevoreOrgMsg() &&
					!timeLine.isDone(identInfo+"feedLocalToPixFQChildsBeforeOrgMsg"))
			{
				checkChildFw(out, adapter, "checkChild.feedLocalToPix ( before org msg)");
				timeLine.addTimeLineInfo(identInfo+"feedLocalToPixFQChildsBeforeOrgMsg", null);
			}
	    	
		    log.addFine("AdaUtil, feedLocalToPix sendHl7 ....");
	    	
			boolean processed = false;
			if(adapter.getPixFeedCfg() != null)
			{
				sendHl7Msg("", out, adapter, adapter.getPixFeedCfg(), log, "AdaUtil-FEED-LOCAL, Ada<T:"+adapter.getAdapterTypeStr()+", N:"+adapter.getAdapterName()+">");
				processed = true;
			}

			// The XDS feed needs an id that refers to a message segment, so it throws when none
			// was found or created.
			if(adapter.getPixQueryCfg() != null && adapter.getXdsFeedCfg() != null && adapter.getXdsSourceCfg() != null)
			{
				log.addFine("AdaUtil, feedXds (feedToXds) ...sendHl7 ....");
				if(xdsPatId == null)
					 throw new Exception("unable to feed Xds xdsPatId == null");
				if(xdsPatId.getRefPid() == null)
					 throw new Exception("unable to feed Xds xdsPatId.RefPID == null");
				log.addFine("AdaUtil, clear nameSpace in pid 3 f3  ....");
				// Clears the namespace of the XDS repetition after the PIX feed was sent, so only
				// the XDS feed and any later child queue see the message without it.
				Terser.set(xdsPatId.getRefPid(), 3, xdsPatId.getFieldRep(), 4, 1, null);
				sendHl7Msg("", out, adapter, adapter.getXdsFeedCfg(), log, "AdaUtil-FEED-XDS, Ada<T:"+adapter.getAdapterTypeStr()+", N:"+adapter.getAdapterName()+">");
			}
			if(	processed && useChilds && !adapter.isAddChildBevoreOrgMsg() &&
					!timeLine.isDone(identInfo+"feedLocalToPixFQChildsAfterOrgMsg"))
			{
					checkChildFw(out, adapter, "checkChild.feedLocalToPix ( after org msg )");
					timeLine.addTimeLineInfo(identInfo+"feedLocalToPixFQChildsAfterOrgMsg", null);
			}
	        
		    log.addFine("AdaUtil, SpiritHl7AdapterFw.feedLocalToPix  in  >"+(System.currentTimeMillis() - stop));
	        return xdsPatId;
	    }
	}
	/**
	 * Queues the message once per child forward through a new handler, along with
	 * mapAllDomIdsFromAllPixQ. The message type comes from the last send of this instance or, when
	 * none is known, from MSH-9-1 and MSH-9-2, for example ADT_A31.
	 */
	public void checkChildFw(Message msg, SpiritAdapter adapter, String info) throws Exception
	{
		if(adapter.getChildHl7fFw() != null && adapter.getChildHl7fFw().length > 0)
		{
		    log.addInfo(
		    	"\nAdaUtil, ##### Hl7AdapterUtil checkChildFw\n"+
		    	"    found "+adapter.getChildHl7fFw().length+
		    	" ChildHl7fFw for adapter : "+adapter.getAdapterName()+
	    		", INFO : "+info+"\n");
			Hl7AdapterHandler adapterHandler = new Hl7AdapterHandler(Hl7FQUtil.getGlobalHelperListener());
			for (int i = 0; i < adapter.getChildHl7fFw().length; i++)
			{
			    log.addInfo("AdaUtil, Hl7AdapterUtil addMsgToQ for ChildHl7fFw :"+adapter.getChildHl7fFw()[i].getHl7ForwardName()+", INFO : "+info);
				String messageType = send.getLastUsedMsgType();
				if(send.getLastUsedMsgType() == null || send.getLastUsedMsgType().length() == 0)
				{
					long stop = System.currentTimeMillis();
					Terser terser = new Terser(msg);
			  	    log.addFine("AdaUtil, Hl7AdapterUtil checkChildFw ... LastUsedMsgType from hl7Send is null ... create new terser in :"+(System.currentTimeMillis() - stop));
					messageType = terser.get("/MSH-9-1")+"_"+terser.get("/MSH-9-2");
				}
				log.addInfo("AdaUtil, msgToQ :"+parser.encode(msg)+"\n");
				adapterHandler.addMsgToQ(adapter.getChildHl7fFw()[i], log, messageType, msg, mapAllDomIdsFromAllPixQ, adapter);
			}
		}
		else
		{
		    log.addFine("AdaUtil, Hl7AdapterUtil checkChildFw found NO child adapters for adapter : "+adapter.getAdapterName()+", INFO : "+info);
		}
	}
    public ArchiveLogMessage getLog()
    {
        return log;
    }
    public void setLog(ArchiveLogMessage log)
    {
        this.log = log;
    }
    public GenericParser getParser()
    {
        return parser;
    }
    public void setParser(GenericParser parser)
    {
        this.parser = parser;
    }
    public Hl7Send getSend()
    {
        return send;
    }
    /**
     * Replacing the sender also changes which last message type checkChildFw reads.
     */
    public void setSend(Hl7Send send)
    {
        this.send = send;
    }
    
    
    /**
     * Builds and sends a PIX query audit record. The outcome is success or serious failure, and
     * the audit source is auditSourceID plus the local host name and address. Sending and
     * receiving sides are given as facility|application. The patient comes from the XDS form of
     * hl7PatId, which must be non-null. A second object carries the current time in milliseconds
     * as a timestamp.
     */
    public static void auditLogPIXQuery(ArchiveLogMessage log, boolean isSuccess, String loggedInUsr, String loggedInRemHost, String loggedInRemIP,
            String sendFac, String sendAppl , SpiritHL7ConnectionCfg connectionCfg, 
    		Hl7PatId hl7PatId, Hl7PersonName personName, String auditSourceID, byte[] participantObjectQuery)throws Exception
    {
	    long stop = System.currentTimeMillis();
	    String _eventOutcome = General.EventOutcomeIndicator.SUCCESS.getCode();
	    if (!isSuccess)
        {
	        _eventOutcome = General.EventOutcomeIndicator.SERIOUSFAILURE.getCode();
        }
	    String _auditSourceID = auditSourceID + " on " + loggedInRemHost + "/" + loggedInRemIP;
    	PatientQueryPIX aMsg = new PatientQueryPIX(
        		_eventOutcome, //String eventOutcome,
            _auditSourceID, //String auditSourceID,
            "Example Vendor Ltd", //String auditEnterpriseSiteID, 
            AuditSourceType.IHE_PIX_CONSUMER, //AuditSourceType auditSource,
            new ActiveParticipant(sendFac+"|"+sendAppl, null), //ActiveParticipant sourceP
            new ActiveParticipant(connectionCfg.getRecFacTranslated()+"|"+connectionCfg.getAppNameTranslated(), null), //ActiveParticipant destP, 
            new ActiveParticipant(loggedInUsr, null), //ActiveParticipant queryP,
            participantObjectQuery, //byte[] participantObjectQuery, 
            null,
            new ParticipantObject(hl7PatId.createXdsPatId(), //String participantObjectID,
            		personName != null ? personName.getHl7PersonName() : null, //String patientName,
            		null,
            		null,
            		null),
            ParticipantObjectIDType.IHE_TRANSACTION_PIXQUERY, //ParticipantObjectIDType idType, 
            new ParticipantObject(
            		null, 
            		null, 
            		null, 
            		"TIMESTAMP",
            		new String(""+System.currentTimeMillis()).getBytes()));
    	
    	aMsg.send(_auditSourceID);
	    log.addFine("AdaUtil, auditLogPIXQuery in > "+(System.currentTimeMillis() - stop));
    }

    /**
     * Returns the live map, so callers see and change the same entries this instance keeps adding
     * to.
     */
    public HashMap getMapAllDomIdsFromAllPixQ()
    {
        return mapAllDomIdsFromAllPixQ;
    }
    /**
     * Returns the classification of the domain's IDDomainCodes entry, and throws when the entry or
     * its classification is missing.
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
     * Takes the first id in the domain's list, the first one filed by addMultiplePatIdFromQ;
     * returns null when the domain is absent or its list is empty, and throws on null arguments.
     */
    public Hl7PatId getSingleIDForDomain(String searchDomain, HashMap<String, ArrayList<Hl7PatId>> mapIds) throws Exception 
    {
        if(mapIds == null)
            throw new Exception("Hl7AdapterUtil getSingleIDForDomain, mapIds == null, searchDomain :"+searchDomain);
        if(searchDomain == null)
            throw new Exception("Hl7AdapterUtil getSingleIDForDomain, searchDomain == null, mapIds :"+mapIds);
        ArrayList<Hl7PatId> l = (ArrayList<Hl7PatId>)mapIds.get(searchDomain);
        if(l == null || l.size() == 0) return null;
        return l.get(0);
    }
    public String getPatIdDomain()
    {
        return patIdDomain;
    }
    public void setPatIdDomain(String patIdDomain)
    {
        this.patIdDomain = patIdDomain;
    }
}
