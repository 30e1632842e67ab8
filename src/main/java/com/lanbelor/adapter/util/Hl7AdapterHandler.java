/*
 * Routes an inbound HL7 v2 message to the forwards configured for its connection and message type.
 * PDQ and PIX queries (QBP_Q22, QBP_Q23) are answered at once: handlePDQAndPIX and
 * localAndParentPDQ query a local PDQ connection, a parent one, or both, using getConnectionCfg to
 * pick a connection per country, and return the response. Every other message is first rewritten
 * in place in its PID identifiers (moveIds, manipulateIDs, mapIds) where a forward's mapping
 * config asks for it. It is then handed to addMsgToQ, which validates it and either passes it to
 * the dispatcher, forwards it synchronously, or stores it as a ForwardDto in the queue. Both
 * public methods swap the log's transaction timer for their own and restore the caller's timer in
 * finally.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.config.SpiritAdaNotifyDispatcher;
import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.SpiritAdapterPDQ;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.config.SpiritXdsSourceConnectionCfg;
import com.lanbelor.adapter.forward.SpiritHl7AdapterFwNew;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.adapter.mapping.mdmss.MdmToXdsMapCfg;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationCfg;
import com.lanbelor.adapter.validation.hl7.Hl7Validator;
import com.lanbelor.archive.hl7.v2.Hl7AdapterListener;
import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.hl7v2.protocol.TmedLLPWriter;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.lanbelor.system.SpiritSysHl7FwHelper;
import com.lanbelor.system.SpiritSysManag;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.dto.base.connect.DtoConnect;
import com.tmed.dto.forward.ForwardDto;
import com.tmed.dto.forward.ForwardDtoHandle;
import com.tmed.helper.AdapterHelperListener;
import com.tmed.hl7.util.DemogField;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.tmed.hl7.util.forwardQ.SpiritHl7ConnectionCfgRegionMapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

public class Hl7AdapterHandler implements Hl7AdapterListener
{
	/**
	 * Source of the forward lists, named HL7 connections, the archive host name and
	 * forward-manager notification; the constructor guarantees it is non-null.
	 */
	private AdapterHelperListener helperListener = null;
	
	/**
	 * Rejecting a null listener here lets every later call use helperListener without checks.
	 */
	public Hl7AdapterHandler(AdapterHelperListener _helperListener) throws Exception
    {
        helperListener = _helperListener;
        if(helperListener == null)
        {
            throw new Exception("Hl7AdapterHandler AdapterHelperListener == null");
        }
    }

	/**
	 * Returns the query response for QBP_Q22 and QBP_Q23 and null for every other type once each
	 * forward has been queued; isSocketInput is only logged.
	 */
	public Message processMessage(Message in, String hL7NwConName, String msgType, ArchiveLogMessage log, 
														boolean isSocketInput ) throws Exception
	{
        // The caller's timer is kept so the finally block can put it back, even when an exception
        // leaves this method.
        TransactionTimer timerOld = log.getTransactionTimer();
		TransactionTimer timerHl7Fw = log.addOrCreateTransactionTimer("[Hl7AdaHandler] processMessage :"+hL7NwConName+", MsgType: "+msgType);
        log.setTransactionTimer(timerHl7Fw);
		
        try
		{
			log.addInfo("Hl7AdapterHandler processMessage start ..................... isSocketInput >"+isSocketInput);
			
			// get SpiritHl7Forward
			//----------------------
			log.addInfo(" Hl7AdapterHandler ... handle msg "+msgType + " from connection >"+hL7NwConName + "\n");
			// The list holds SpiritHl7Forward entries for this connection and message type; null
			// is an error, while an empty list queues nothing and returns null.
			ArrayList listHl7Adapt = helperListener.getHl7ForwardMapFor(hL7NwConName, msgType);
            if(listHl7Adapt==null)
            {
                throw new Exception("listHl7Adapter is null for connection >"+hL7NwConName+" and msg >"+msgType);
            }
			
			//handling for PIX, PDQ
            if(msgType.equals("QBP_Q22"))
            {
                // Query types return here, before the loop, so they are never queued through
                // addMsgToQ.
                return handlePDQAndPIX(log, listHl7Adapt, in, "QBP_Q22");
            }
            else if(msgType.equals("QBP_Q23"))
            {
                return handlePDQAndPIX(log, listHl7Adapt, in, "QBP_Q23");
            }
			
            if(log.shouldLog(Level.FINEST)){
				log.addFinest("found adapters >"+listHl7Adapt+" for >"+hL7NwConName+msgType);
			}
            
			// Every forward works on the same Message object, so PID changes made for one forward
			// are still present when later forwards encode the message.
			for(int i=0; i<listHl7Adapt.size(); i++)
            {
                SpiritHl7Forward hl7fw = (SpiritHl7Forward) listHl7Adapt.get(i);
                
                if(hl7fw.getHl7V2MappingCfg() != null)
                {
                    // Names the code map used by mapIds; without it, the authority and type values
                    // are written back unchanged.
                    String domainMapping = hl7fw.getHl7V2MappingCfg().getCIValue("domainMapping",null);
                    
                    // When both flags are set, the IDs moved into PID-3 are mapped once in moveIds
                    // and then mapped again, together with the other PID-3 repetitions, in
                    // manipulateIDs.
                    if(hl7fw.getHl7V2MappingCfg().getCIValueBool("moveIDs", false))
                    {
                        log.fine("Hl7AdapterHandler - moveIDs is TRUE");
                        // Only the first PID segment of the message is changed.
                        moveIds(new SegmentFinder(in).findSegment("PID", 0), domainMapping != null ? HL7CodeMapper.instance().getMapper().getCodeMapNotNull(domainMapping) : null, log);
                    }
                    if(hl7fw.getHl7V2MappingCfg().getCIValueBool("manipulateIDs", false))
                    {
                        log.fine("Hl7AdapterHandler - manipulateIDs is TRUE");
                        manipulateIDs(new SegmentFinder(in).findSegment("PID", 0), domainMapping != null ? HL7CodeMapper.instance().getMapper().getCodeMapNotNull(domainMapping) : null, log);
                    }
                }
				
                // Passing null for the domain-ID map and the parent adapter means no parent entry
                // is added to the forward chain.
                addMsgToQ(hl7fw, log, msgType, in, null, null);
			}
			log.addFine("Hl7AdapterHandler processMessage end ..................");
    		
    		return null;
		}
		finally
		{
			timerHl7Fw.stopTimer();
			log.setTransactionTimer(timerOld);
		}
	}

	/**
	 * Queues one forward by one of three paths, chosen by the adapter: dispatcher orders for a
	 * SpiritAdaNotifyDispatcher, a synchronous SpiritHl7AdapterFwNew for a sync adapter, or a
	 * database insert of a ForwardDto otherwise.
	 */
	public void addMsgToQ(SpiritHl7Forward hl7Fw, ArchiveLogMessage log, 
    								String msgType, Message in, 
    									HashMap mapAllDomIdsFromAllPreviousPixQ, 
                                            SpiritAdapter parentAdapter) throws Exception
	{
		TransactionTimer timerOld = log.getTransactionTimer();
        TransactionTimer timerHl7Fw = log.addOrCreateTransactionTimer("[Hl7AdaHandler] handle :"+hl7Fw.getHl7ForwardName()+", MsgType: "+msgType);
		log.setTransactionTimer(timerHl7Fw);
		
        try
		{
			// 3. create forward-dto(s)
			//--------------------------
			long stop = System.currentTimeMillis();
			

            
            // Validation is optional and runs before any DTO is built, so an exception from
            // validate or checkDocExists stops this forward before anything is queued.
            Hl7ValidationCfg validationCfg = hl7Fw.getValidationCfg();
            
            log.addInfo("## create ForwardDto for :"+hl7Fw.getHl7ForwardName() + "\n");

            if(validationCfg != null)
            {
                log.addInfo("Hl7ValidationCfg " + validationCfg.getName() + " found ..." );
                Hl7Validator hl7Validator = new Hl7Validator(validationCfg,log);
                hl7Validator.validate(in);
                
                if(hl7Validator.isCheckDocExists( msgType))
                {
                    SpiritXdsSourceConnectionCfg xdsCfg = hl7Fw.getAdapt().getXdsSourceCfg();
                    
                    // The document-existence check needs the adapter's XDS source config; a
                    // missing one fails the forward rather than skipping the check.
                    if(xdsCfg==null)
                    {
                        throw new Exception("Hl7AdapterHandler unable to checkDocExists,... no SpiritXdsConnectionCfg found");
                    }
                    
                    hl7Validator.checkDocExists(in, msgType, hl7Fw.getAdapt().getXdsSourceCfg());
                }
            }


            
            if(log.shouldLog(Level.FINEST)){
				log.addFinest("Hl7AdapterHandler found SpiritHl7Forward >"+hl7Fw);
			}
            
            log.addInfo("hl7Fw.getAdapt()>"+hl7Fw.getAdapt().getAdapterName());
			
            // Dispatcher adapters get no ForwardDto from this method; the dispatch handler
            // receives the mapping config and the domain-ID map instead.
            if(hl7Fw.getAdapt() instanceof SpiritAdaNotifyDispatcher)
            {
                log.addInfo("add SpiritAdaNotifyDispatcher orders for ada :"+((SpiritAdaNotifyDispatcher) hl7Fw.getAdapt()).getAdapterName());
                new Hl7AdapterDispatHandler(this).addDipatcherOrders( (SpiritAdaNotifyDispatcher) hl7Fw.getAdapt(),
                													in,
                													log,
                													hl7Fw.getMdmXdsMappingCfg(),
                													msgType,
                													mapAllDomIdsFromAllPreviousPixQ);
            }
            else
            {
                ForwardDto dto = new ForwardDto();
                
                // set doc id and parent doc id for MDM messages
                if(msgType.startsWith("MDM_"))
                 {
                	log.addInfo("msgType starts with MDM_.... try to map doc- and parentdoc- id for fq check !!");
                	MdmToXdsMapCfg mappingCfg = hl7Fw.getMdmXdsMappingCfg();
                	if(mappingCfg != null)
                	{
                		Hl7Mapper mapper = new Hl7Mapper(log, in, mappingCfg);
                            
                		String docId = mapper.getDocId(msgType);
                		String parentDocId = mapper.getParentDocId(msgType);
                		
                		log.addInfo("Hl7AdapterHandler set FwDt docId to " + docId +  ", parentDocId >" + parentDocId );
                		dto.setDocumentID(docId);
                		dto.setParentDocumentID(parentDocId);
                	}
                	else
                	{
                		log.addWarn("unable to add doc- and parentdoc- id for fq check !!! no " +
                                    "MdmToXdsMapCfg "
                                    +"found in Hl7Fw :"+hl7Fw.getHl7ForwardName());
                	}                
                	 
                }
                // The adapter's thread group is the default forward group; it is replaced by a
                // group derived from the patient's domain ID when the system helper reports that
                // this group is split by domain.
                String threadGr = hl7Fw.getAdapt().getThreadGroup();
                
                if(SpiritSysHl7FwHelper.isForwardThreadGrForDomID(hl7Fw.getAdapt().getThreadGroup(), log))
                {
                    
                	Hl7Mapper hl7Mapper = new Hl7Mapper(log, in, hl7Fw.getMdmXdsMappingCfg());
                	
                	// A patient ID with a mapped domain is required for the domain-specific group,
                	// so a null result aborts this forward.
                	Hl7PatId localPatId = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(in, log, hl7Mapper);
                	
                    if(localPatId==null)
                    {
                        throw new Exception("localPatId == null !!!!!");
                    }

                    threadGr = SpiritSysManag.getInstance().getSystemHl7FwHelper().
                        getForwardThreadGrForDomID(hl7Fw.getAdapt().getThreadGroup(), 
                                					localPatId.getDomainId(), log);
                }
                
                dto.setForwardGroup(threadGr);
                
                
                
                // A new order starts as CREATED with retry 0; for msgType "ADT_A01" the forward
                // type becomes "HL7_FW_ADT_A01".
                dto.setOrderStatus("CREATED");
                dto.setForwardType("HL7_FW_"+msgType);
                
                if(parentAdapter != null)
                {
                    // The parent entry, when present, comes first, giving for example ", PAda<T:X,
                    // PN:P>FG<G>, Ada<T:Y, N:Z>".
                    dto.addToForwardChain(", PAda<T:"+parentAdapter.getAdapterTypeStr()+", PN:"+parentAdapter.getAdapterName()+">");
                }
                dto.addToForwardChain("FG<"+threadGr+">, Ada<T:"+hl7Fw.getAdapt().getAdapterTypeStr()+", N:"+hl7Fw.getAdapt().getAdapterName()+">");   
                
                
                dto.setCreationNode(helperListener.getArchiveDeviceHost());
                dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
                dto.setRetry(0);
                dto.setServiceCfgName(hl7Fw.getAdapt().getAdapterName());
                dto.setDestination(hl7Fw.getHl7ForwardName());
                //set from address
                dto.setCalling(hl7Fw.getAdapt().getSndFacility());
                
                
                // The message is encoded by the generic parser and written through the lower-layer
                // protocol writer, so the stored data file holds the bytes that writer emits, not
                // the bare encoded string.
                GenericParser genParser = new GenericParser();
                TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
                llp.setLog(log);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TmedLLPWriter writer = (TmedLLPWriter)llp.getWriter(out);
                writer.write(genParser.encode(in));

                dto.setDataFile(out.toByteArray());
                
                DtoConnect connect = null;
                
                // The sync path builds the forward object directly with the DTO and a timeline;
                // nothing is inserted in the database and the forward manager is not notified.
                if(hl7Fw.getAdapt().isSyncAdapter())
                {
                    log.addInfo("IS SYNC Adapter : "+hl7Fw.getAdapt().getAdapterName()+" .... create SpiritHl7AdapterFw sync ....");
                    new SpiritHl7AdapterFwNew(hl7Fw, log, new FQTimeLine(dto, log), dto);
                    
                }
                else
                {	
	                // The async path inserts the DTO with one handle whose output goes to the log;
	                // the connection is removed in finally, even when create or insert throws.
	                try
	                {
	                    log.addInfo("IS ASYNC Adapter : "+ hl7Fw.getAdapt().getAdapterName());
	                    connect = new DtoConnect();
	                        
	                    Vector vec = new Vector();
	                    ForwardDtoHandle handle = new ForwardDtoHandle();
	                    vec.add(handle);
	                    
	                    handle.setOutPutListener(log);
	
	                    connect.create();
	                    connect.insert(dto,vec);   
	                    
	                    // notify forwardManager
	                    //--------------------------------
	                    if(hl7Fw.getAdapt().isNotifyFwQueue())
	                    {
		                    log.addInfo("Hl7AdapterHandler notify ForwardManag for group >"+threadGr);
		                    helperListener.notifyForwardManag(threadGr);
	                    }
	                }
	                finally
	                {
	                    if (connect != null)
	                    {
	                        connect.remove();
	                    }
	                }
                }
            }
			
			log.addInfo("## all of addMsgToQ done in :"+
					(System.currentTimeMillis()-stop)+", for :"+hl7Fw.getHl7ForwardName() + "\n");
		}
		finally
		{
			timerHl7Fw.stopTimer();
			log.setTransactionTimer(timerOld);
		}
	}

    /**
     * Needs exactly one forward entry; more than one is rejected, and its adapter is cast to
     * SpiritAdapterPDQ, so any other adapter type fails with a ClassCastException.
     */
    private Message handlePDQAndPIX(ArchiveLogMessage log, 
            						ArrayList listHl7Adapt, 
                                        Message in, 
                                            String msgType) throws Exception
    {
        log.addInfo("Hl7AdapterHandler.received "+msgType +" ............");

        // search for SpiritAdapterPDQ in listHl7Adapt
        //---------------------------------------------
        if(listHl7Adapt.size()>1)
        {
            throw new Exception("more than one Adapter found for "+msgType + " !!! unable to handle !!!");
        }

        SpiritAdapterPDQ adaPDQ = (SpiritAdapterPDQ) ((SpiritHl7Forward) listHl7Adapt.get(0)).getAdapt();
        if(adaPDQ == null)
        {
            throw new Exception("SpiritAdapterPDQ is NULL !! "+listHl7Adapt);
        }
        else if(adaPDQ.getPdqCfg() == null)
        {
            throw new Exception("SpiritAdapterPDQ.getPdqCfg() is NULL !! "+listHl7Adapt);
        }
        
        long stop = System.currentTimeMillis();
        
        // MSH-10 is read before the query; the finally block writes this value back into the
        // request whether the query succeeds or fails.
        Terser terserIN = new Terser(in);
        String msgID = terserIN.get("/MSH-10");
		
        try
        {
            log.addInfo("Hl7AdapterHandler.received msgID >"+msgID);
            
            // fetch country
            //---------------
            // use country from QPD if configured in SpiritAdapterPDQ
            // ====> QBP_Q22
            //----------------
            String country = null;
            // A country is looked up only for QBP_Q22 and only when the adapter forwards by
            // country; QBP_Q23 always passes a null country.
            if(adaPDQ.isForwardIfCountryExists() && msgType.equals("QBP_Q22"))
            {
                log.addFine("Hl7AdapterHandler.received QBP_Q22 msgType, try to find region info from PID-0 ");
                country = getCountryFromQPD(in);
                log.addFine("Hl7AdapterHandler.received QBP_Q22 msgType, found region info : country :"+country);
            }
            
            // The pid argument is passed as null, so getConnectionCfg receives no segment from
            // this path.
            return localAndParentPDQ(log, in, adaPDQ, msgType, msgID, country, null);
        }
        
        finally
        {
            if(terserIN!=null)
            {
                terserIN.set("/MSH-10", msgID);
            }
            
            log.addInfo("Hl7AdapterHandler handle all of handlePDQAndPIX ("+msgType + ") in :"+
                    (System.currentTimeMillis()-stop));

        }
    }
    
    /**
     * Runs up to two PDQ queries: a first one on the adapter's PDQ config, then one on the parent
     * config when the first found no result. The response gets the request's control ID.
     */
    private Message localAndParentPDQ(	ArchiveLogMessage log, 
    										Message in, 
    											SpiritAdapterPDQ adaPDQ, 
    												String msgType, 
    													String msgID, 
    														String country, 
                                                                Segment pid) throws Exception
    {
        log.addInfo("is a localAndParentPDQ , country :"+country);
        
        Exception prefException = null;
        Message msg = null;
        
        long stopPDQ = System.currentTimeMillis();
        boolean pdqResultFound=false;
        String dstInfo="";
        // firstPdq stays null only when the first query is skipped; that happens when forwarding
        // by country is on, a country was found and the PDQ config is not a region mapper.
        SpiritHL7ConnectionCfg firstPdq = null;
        // do first PDQ set in PROPS
        //----------------------------
        // dont send request to home community if country in PID-11.6 exists
        if(!adaPDQ.isForwardIfCountryExists()||(country==null)||(adaPDQ.getPdqCfg() instanceof SpiritHl7ConnectionCfgRegionMapper))
        {
            // country==null --->> set in getConnectionCfg()
            
            firstPdq = getConnectionCfg(country,adaPDQ.getPdqCfg(),log, pid);
            
            // Uses the adapter's PDQ wait setting; the parent query below uses its own parent wait
            // setting.
            PdqUtil pdq = new PdqUtil(in, log,firstPdq,
                    					adaPDQ,adaPDQ.getPdqWait());
            
            try
            {
            	dstInfo = firstPdq.getConnCfgName();
                msg = pdq.doThreadedPDQ();
            }
            catch(Exception e)
            {
                // An error on the first query is kept rather than thrown, so the parent query can
                // still run; it is passed to pixPdqResultFound.
                prefException = e;
                log.addError("Error first Pix/PDQ :"+e.getMessage(),e);
            }

            // This flag alone decides whether the parent query runs; a skipped first query leaves
            // it false.
            pdqResultFound = pdq.pixPdqResultFound(msg, log, adaPDQ,prefException,msgType);
            log.addInfo("first pdq done in :"+(System.currentTimeMillis()-stopPDQ)+", resultFound :"+pdqResultFound);
        }
        else
        {
            log.addInfo("skip first pdq, country found :"+country+", fw to parent ....");
        }
        
        // do parent PDQ if set
        //----------------------
        if((adaPDQ.getParentPdqCfg()!=null)&& !pdqResultFound)
        {
            // An exception from the parent query is not caught and leaves this method.
            stopPDQ = System.currentTimeMillis();
            SpiritHL7ConnectionCfg parentPdq = getConnectionCfg(country,adaPDQ.getParentPdqCfg(),log, pid);
            // Collects the queried connection names for the error below, e.g. "LOCAL, PARENT";
            // when the first query was skipped the text starts with ", ".
            dstInfo = dstInfo + ", " + parentPdq.getConnCfgName();
            log.addInfo("No PDQ result found on "+(firstPdq != null ? firstPdq.getConnCfgName() : null)+" try to select next one ... "+parentPdq.getConnCfgName());
            PdqUtil pdq = new PdqUtil(in, log,parentPdq,
                    adaPDQ,adaPDQ.getPdqParentWait());

            // The parent response replaces any message returned by the first query, even one that
            // held no result.
            msg = pdq.doThreadedPDQ();
            log.addInfo("next pdq done in :"+(System.currentTimeMillis()-stopPDQ));
        }
        else
        {
            if(pdqResultFound)
            {
                log.addInfo("Pix/PDQ result found on "+firstPdq.getConnCfgName());
            }
            else
            {
                log.addInfo("Pix/PDQ NO result FOUND on first destination and ParentPdq destination == null");
            }
        }
        
        // set msgID for SpiritHL7ConnectionCfg listener and return rsp back
        //--------------------------------------------------------------------
        if(msg!=null)
        {
            // The response gets the request's control ID in MSH-10 and MSA-2, so the waiting
            // sender can match it to its query.
            Terser terserOUT = new Terser(msg);
            
    		log.addInfo("Hl7AdapterHandler.set (origReq) msgID to rsp to MSH-10 & MSA-2 >"+msgID);
            
    		terserOUT.set("/MSH-10", msgID);
    		terserOUT.set("/MSA-2", msgID);
    		
            return msg;
        }
        else
        {
        	// A null message at this point means neither query returned a response; dstInfo names
        	// the connections that were tried.
        	throw new Exception("NO result from PDQ (msg==null), dstInfo '" + dstInfo + "'");
        }
    }
    
    /**
     * Any config that is not a region mapper is returned unchanged. For a region mapper, country
     * "AT" looks up code map "AT_CFG", item "PDQ_V2", and uses that item's display value as the
     * connection name; pid is not used.
     */
    private SpiritHL7ConnectionCfg getConnectionCfg(String country, SpiritHL7ConnectionCfg selectedCfg, ArchiveLogMessage log, Segment pid) throws Exception
    {
        String header = "SpiritHl7ConnectionCfgRegionMapper configured but ";
        
        if(selectedCfg instanceof SpiritHl7ConnectionCfgRegionMapper)
        {
            log.addInfo("selectedPDQCfg is instanceof SpiritHl7ConnectionCfgRegionMapper, try to find SpiritHL7ConnectionCfg for country :"+country);
            
            if(country==null)
            {
                // If rplc returns the placeholder text unchanged, no home country is defined, and
                // that is treated as an error just like null.
                country = CfgMapper.rplc("$HOME_COUNTRY");
                
                log.addInfo("selectedPDQCfg country null in PDQ-RQ, $HOME_COUNTRY variable returned :"+country);
                
                if((country == null)||(country.equals("$HOME_COUNTRY")))
                {
                    throw new Exception(header+"country search value == null and NO $HOME_COUNTRY variable found");                    
                }
            }
        
            CodeItem ci = GlobalCodeMapper.getCodeMapper().getCodeMapNotNull(country + "_CFG").getCodeItem("PDQ_V2");

            log.addInfo("SpiritHl7ConnectionCfgRegionMapper found codeItem for country '"+country+"' and service 'PDQ_V2' : "+ci);
            
            if(ci==null)
            {
                throw new Exception(header+"NO CodeItem found for country :"+country);
            }
            
            String usedPdqCfg = ci.getDisplay();
            if(usedPdqCfg==null)
            {
                throw new Exception("SpiritHl7ConnectionCfgRegionMapper configured and CodeItem found but usedPdqCfgStr (display) for country :"+country+" IS NULL !!!");
            }
            
            SpiritHL7ConnectionCfg cfg = (SpiritHL7ConnectionCfg) helperListener.getHl7Connection(usedPdqCfg);
            if(cfg==null)
            {
                throw new Exception("SpiritHl7ConnectionCfgRegionMapper configured and CodeItem found but usedPdqCfg for name :"+usedPdqCfg+" IS NULL !!!");
            }
            
            log.addInfo("found PDQ-CFG '"+usedPdqCfg+"', for country '"+country);
            
            return cfg;
        }
        else
        {
            return selectedCfg;
        }
    }
    

    /**
     * Scans the QPD-3 repetitions for a pair whose first component is a dotted path and whose
     * second is a value. The path "PID.11.6" gives tokens PID, 11 and 6, so field is 11, component
     * 6 and subcomponent 1, and the value is returned. Returns null when no repetition matches.
     */
    private String getCountryFromQPD(Message msg) throws Exception
    {
        SegmentFinder finder = new SegmentFinder(msg);
        Segment inboundQPD = finder.findSegment("QPD", 0);
        DemogField demog_field;
        
        for( int i = 0; i < inboundQPD.getField(3).length; i++ )
        {
            // The defaults are reset for each repetition; repetition is never changed, so only the
            // field, component and subcomponent decide a match.
            int field = -1, repetition = 0, component = 1, subcomponent = 1;
            
            demog_field = new DemogField( Terser.get( inboundQPD, 3, i, 1, 1 ), Terser.get( inboundQPD, 3, i, 2, 1 ) );

            if( demog_field.getField() != null && demog_field.getValue() != null )
            {
                StringTokenizer tkn = new StringTokenizer( demog_field.getField(), "." );
                int count_comps = 0;

                while( tkn.hasMoreTokens() )
                {
                    String sub_field = tkn.nextToken();

                    // Token 0 is the segment name and is skipped; tokens after the third are
                    // ignored.
                    switch( count_comps )
                    {
                        case 1:
                            try
                            {
                                // A part that is not a number leaves the default in place; a field
                                // left at -1 can never match.
                                field = Integer.parseInt( sub_field );
                            }
                            catch( Exception ex )
                            {
                                // Unexpected value in field
                            }
                            break;
                        case 2:
                            try
                            {
                                component = Integer.parseInt( sub_field );
                            }
                            catch( Exception ex )
                            {
                                // Unexpected value in field
                            }
                            break;
                        case 3:
                            try
                            {
                                subcomponent = Integer.parseInt( sub_field );
                            }
                            catch( Exception ex )
                            {
                                // Unexpected value in field
                            }
                            break;
                        default:
                            // Unprocessed subfields
                    }
                    count_comps++;
                }

                // If extracting country, always ensure that this is the correct field
                if( field == 11 && repetition == 0 && component == 6 && subcomponent == 1 )
                {
                    return demog_field.getValue();
                }
            }
        }
        
        return null;
    }

    private static void createPIDFromField(SpiritHl7Forward hl7fw)
    {
    }
    
    /**
     * Appends each PID-2 repetition after the existing PID-3 repetitions. If PID-3 has 2
     * repetitions and PID-2 has 1, the ID goes to PID-3 repetition 2. Both counts are read before
     * the loop, so the appended entries do not change the loop bound.
     */
    private static void moveIds(Segment pid, CodeMap domainMapping, ArchiveLogMessage log) throws Exception
    {
        // move all PID-2 into PID-3 and nullify PID-2 afterwards
        
        int idsNumber = pid.getField(2).length;
        int currentIdsNumber = pid.getField(3).length;
        
        for(int i=0;i<idsNumber;i++)
        {
            // Only component 1 is copied here; components 4 and 5 are written by mapIds.
            Terser.set(pid, 3, currentIdsNumber+i, 1, 1, Terser.get(pid, 2, i, 1, 1));
            
            // Must run before PID-2 is cleared, because mapIds reads the authority and type from
            // PID-2.
            mapIds(pid, 2, i, currentIdsNumber+i, domainMapping, log);
            
            // Only components 1, 4.1 to 4.3 and 5.1 of PID-2 are cleared; any other components
            // keep their values.
            Terser.set(pid, 2, i, 1, 1, null);
            Terser.set(pid, 2, i, 4, 1, null); // all of PID-2.4
            Terser.set(pid, 2, i, 4, 2, null); 
            Terser.set(pid, 2, i, 4, 3, null);
            Terser.set(pid, 2, i, 5, 1, null); // all of PID-2.5
        } 
    }
    
    /**
     * Rewrites each PID-3 repetition in place, with source and target at the same index.
     */
    private static void manipulateIDs(Segment pid, CodeMap domainMapping, ArchiveLogMessage log) throws Exception
    {
        int idsNumber = pid.getField(3).length;
        
        for(int i=0;i<idsNumber;i++)
        {
            mapIds(pid, 3, i, i, domainMapping, log);
        }
    }
    
    /**
     * Builds a key such as "HOSP,DOM,ISO,PI" from the source CX components 4.1, 4.2, 4.3 and 5.1;
     * a missing value appears as "null" in the key. It then writes the mapped or original values
     * into PID-3 at index to.
     */
    private static void mapIds(Segment pid, int pidFrom, int from, int to, CodeMap domainMapping, ArchiveLogMessage log) throws Exception
    {
        String ns = Terser.get(pid, pidFrom, from, 4, 1); 
        String dom = Terser.get(pid, pidFrom, from, 4, 2);
        String type = Terser.get(pid, pidFrom, from, 4, 3);
        String idType = Terser.get(pid, pidFrom, from, 5, 1);
        
        if(domainMapping != null)
        {
            String key = ns+","+dom+","+type+","+idType;
            String newKey = domainMapping.getCIValue(key, null);
            
            if(newKey != null)
            {
                log.info("Hl7AdapterHandler mapIds - found domainMapping, map incoming PIDDomainInfo '"+key+"' to '"+newKey+"'");
                
                // The mapped value is read as four comma-separated parts in the key's order; a
                // blank part such as the second in "A, ,B,C" sets that component to null.
                String[] args = newKey.split(",");
                
                ns = args[0].trim().length()==0 ? null : args[0];
                dom = args[1].trim().length()==0 ? null : args[1];
                type = args[2].trim().length()==0 ? null : args[2];
                idType = args[3].trim().length()==0 ? null : args[3];
            }
            else
            {
                log.info("Hl7AdapterHandler mapIds - NO mapping found for key :"+key);
            }
        }
        
        // The target is always PID-3, even when the values were read from PID-2.
        Terser.set(pid, 3, to, 4, 1, ns);
        Terser.set(pid, 3, to, 4, 2, dom);
        Terser.set(pid, 3, to, 4, 3, type);
        Terser.set(pid, 3, to, 5, 1, idType); 
    }
    
}
