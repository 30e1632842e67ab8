/*
 * Decides which child forward domains of a notify dispatcher receive a queued copy of an HL7
 * message. It collects the patient's domain IDs, either by a PIX query or from the message itself,
 * and for configured message types adds domains from earlier PIX queries. It then walks each
 * child's comma-separated domain list and queues through the shared Hl7AdapterHandler's addMsgToQ.
 * The map mapCheckSend lives for one addDipatcherOrders call and is passed to addDispatchOrderToQ,
 * so that call queues at most one order per domain ID and per adapter name.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.SpiritAdaNotifyDispatcher;
import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.SpiritHl7ForwardDomain;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.adapter.mapping.mdmss.MdmToXdsMapCfg;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimerSwap;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Dispatches HL7 messages to the forward queues of the child domains
 * of a {@link SpiritAdaNotifyDispatcher}.
 */
public class Hl7AdapterDispatHandler {
    
    private Hl7AdapterHandler  adaHandler= null;
    
    public Hl7AdapterDispatHandler(Hl7AdapterHandler adaHandler){
        this.adaHandler = adaHandler;
    }
    
    /**
     * Adds a forward order for every child domain the patient is known in.
     */
    public void addDipatcherOrders(SpiritAdaNotifyDispatcher ada,Message msg,ArchiveLogMessage log,MdmToXdsMapCfg mapper,String msgType,HashMap mapAllDomIdsFromAllPreviousPixQ) throws Exception {
        HashMap mapPatExists = null;
        Hl7AdapterUtil adaUtil = new Hl7AdapterUtil(log);
        Hl7Mapper hl7Mapper = new Hl7Mapper(log, msg, mapper);
        // May be null; when it is present, its domain is set on the util before any query.
        Hl7PatId locPatID = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(msg,log,hl7Mapper);
        if (locPatID!=null) adaUtil.setPatIdDomain(locPatID.getDomainId());
        log.addInfo("SpiritAdaNotifyDispatcher.addDipatcherOrders ->  start ..."+msgType);
        if (ada.getPixQCfg()!=null ){
            // A PIX query needs the local patient ID, while the message-only path accepts a null
            // ID.
            if (locPatID==null) throw new Exception("localPatId == null !!!!!" );
            log.addInfo("SpiritAdaNotifyDispatcher.addDipatcherOrders ->  found localPatID :"+locPatID);
            log.addInfo("SpiritAdaNotifyDispatcher.addDipatcherOrders ->  pixQCfg != null !!! do PixQ for know all IDS to dispatch ...");
            TransactionTimerSwap tms = new TransactionTimerSwap("HL7Dispatch.queryPix",log);
            mapPatExists =  adaUtil.queryPix(new PixQID(locPatID), ada);
            tms.stopAndReset();
        } else {
            log.addInfo("SpiritAdaNotifyDispatcher.addDipatcherOrders ->  pixQCfg IS null !!! do NO PixQ use only MSG IDS to  know all IDS to dispatch ...");
            mapPatExists = adaUtil.getAllDomsFromMsg(msg, log);
        }
        // For listed message types, domains missing from the current result are added from earlier
        // queries. For example, with current {A} and previous {A,B}, B is added with its stored
        // ID, keyed by that ID's own domain.
        if (ada.getUsePreviousPixQResultForMsgType().containsKey(msgType)) {//defined msgs..
              log.addInfo("SpiritAdaNotifyDispatcher.addDipatcherOrders -> UsePreviousPixQResultForMsgType :"+msgType);
              if (mapAllDomIdsFromAllPreviousPixQ!=null){
                  Iterator it = mapAllDomIdsFromAllPreviousPixQ.keySet().iterator();
                  while (it.hasNext()) {
                      String domId = it.next().toString();
                      if (!mapPatExists.containsKey(domId)){
                          Hl7PatId PID =  (Hl7PatId)mapAllDomIdsFromAllPreviousPixQ.get(domId);
                          log.addInfo("SpiritAdaNotifyDispatcher.addDipatcherOrders -> domId :"+domId+" N O T - F O U N D"+ " in mapPatExists (lastPixQ) add PID from mapAllDomIdsFromAllPreviousPixQ :"+PID);
                          mapPatExists.put(PID.getDomainId(),PID);
                      } else {
                          log.addInfo("SpiritAdaNotifyDispatcher.addDipatcherOrders -> domId :"+domId+" F O U N D "+ "  in mapPatExists (lastPixQ)");
                      }
                  }
              }else {
                  log.addWarn("SpiritAdaNotifyDispatcher.addDipatcherOrders -> UsePreviousPixQResultForMsgType :"+msgType+ " but mapAllDomIdsFromAllPreviousPixQ is NULL ??");
              }
        }else {
            log.addInfo("SpiritAdaNotifyDispatcher.addDipatcherOrders -> DO   N O T    UsePreviousPixQResultForMsgType :"+msgType);
        }
        
        SpiritHl7ForwardDomain[] domChilds = ada.getChildsHl7FwDomains();
        // A null child array is an error, while an empty one simply queues nothing.
        if (domChilds==null) throw new Exception("Hl7AdapterDispatHandler SpiritAdaNotifyDispatcher ChildsHl7FwDomains are null !!!!!" );
        log.addInfo("addDipatcherOrders ada.getChildsHl7FwDomains().len :"+domChilds.length);
        log.addInfo("addDipatcherOrders mapPatExists (PIDs of Patient) :"+mapPatExists);
        HashMap mapCheckSend = new HashMap(); //check that only one order is sent per domain and per adapter
        
        for (int i = 0; i < domChilds.length; i++) {
            log.addInfo("SpiritAdaNotifyDispatcher.addDipatcherOrders -> domainsFilter :"+domChilds[i].getDomainID());
            
            // The domain filter is split on commas and each part is trimmed, so "A, B" checks "A"
            // and then "B". Each break below ends the scan of this child after its first order
            // attempt.
            String[] allDoms = domChilds[i].getDomainID().split(",");
            for (int j = 0; j < allDoms.length; j++) {
                String usedDom = allDoms[j].trim();
                if (mapPatExists.containsKey(usedDom)){
                        log.addInfo("Domain mapping found for domID >"+usedDom+" dispatch msg !!!");        
                        // A null local ID means no PIX query was run, so the sender-domain rule
                        // cannot apply and the order is queued directly.
                        if (locPatID==null) {
                            log.addInfo( "locPatID == null NO PIXQ done !! unable to  use NotSendBackToSenderImpl ...."+ada.getDoNotSendBackToSenderImpl()+" add msg to FWQ" );
                            addDispatchOrderToQ(mapCheckSend,usedDom,domChilds[i],log,msgType,msg,mapAllDomIdsFromAllPreviousPixQ,ada);
                            break;//stop now
                        } 
                    log.addInfo("locPatID != null PIXQ done ... use NotSendBackToSenderImpl ...."+ada.getDoNotSendBackToSenderImpl() );
                    // SEND_TO_ALL queues even when the domain is the sender's own.
                    if ("SEND_TO_ALL".equals(ada.getDoNotSendBackToSenderImpl())){
                        log.addInfo("SpiritAdaNotifyDispatcher.doNotSendBackToSenderImpl_SEND_TO_ALL used add FwOrd ..."+domChilds[i].getHl7Fw().getAdapt().getAdapterName());
                        addDispatchOrderToQ(mapCheckSend,usedDom,domChilds[i],log,msgType,msg,mapAllDomIdsFromAllPreviousPixQ,ada);
                        break;
                    } else if (ada.getDoNotSendBackToSenderImpl().equals("NOT_IF_MSG_PI_DOM_EQUALS_RECEIVER_DOM")){
                            if (!usedDom.equals(locPatID.getDomainId())){
                                log.addInfo("No Domain MATCH add FwOrd SpiritAdaNotifyDispatcher.doNotSendBackToSenderImpl_NOT_IF_SINGLE_PI_DOM_EQUALS_RECEIVER_DOM used   ..."+domChilds[i].getHl7Fw().getAdapt().getAdapterName());
                                addDispatchOrderToQ(mapCheckSend,usedDom,domChilds[i],log,msgType,msg,mapAllDomIdsFromAllPreviousPixQ,ada);
                                break;
                            }else {
                                log.addInfo( " Domain match  "+locPatID.getDomainId()+"!! NO ORDER !! SpiritAdaNotifyDispatcher.doNotSendBackToSenderImpl_NOT_IF_SINGLE_PI_DOM_EQUALS_RECEIVER_DOM ..."+domChilds[i].getHl7Fw().getAdapt().getAdapterName());
                            }
                    }
                } else if (usedDom.equals("*")) {
                        log.addInfo("domChilds[i].getDomainID = '*'  add msg to FWQ !!!");
                        adaHandler.addMsgToQ(domChilds[i].getHl7Fw(),log,msgType,msg,mapAllDomIdsFromAllPreviousPixQ,ada);
                        break;
                } else {
                    log.addInfo("No domain mapping found for domID >"+usedDom+" do not dispatch !!!");
                }
            }//end for usedDoms
        }//end for domChilds
    }
    
    /**
     * Guards one queue attempt with two keys, the domain ID and "fw" plus the adapter name. For
     * example, if two children share adapter X, the first queues and the second is refused with a
     * warning even though its domain differs.
     */
    private void addDispatchOrderToQ(HashMap mapCheckSend,String usedDomId,SpiritHl7ForwardDomain fwDom,ArchiveLogMessage log,String msgType,Message msg,HashMap mapAllDomIdsFromAllPreviousPixQ,SpiritAdapter parentAdapter)throws Exception{
        boolean add = true;
        // Both keys are checked first and recorded only when the order is queued, so a refused
        // order marks neither its domain nor its adapter.
        if (mapCheckSend.containsKey(usedDomId)){
            log.addWarn("Msg already added to Q for domain : "+usedDomId+"!!!!!"); add=false;
        }
        if (mapCheckSend.containsKey("fw"+fwDom.getHl7Fw().getAdapt().getAdapterName())){
            log.addWarn("Msg already added to Q for Hl7Adapter : "+fwDom.getHl7Fw().getAdapt().getAdapterName()+"!!!!!"); add=false;
        }
        if (add) {
            mapCheckSend.put(usedDomId,null);
            mapCheckSend.put("fw"+fwDom.getHl7Fw().getAdapt().getAdapterName(),null);
            adaHandler.addMsgToQ(fwDom.getHl7Fw(),log,msgType,msg,mapAllDomIdsFromAllPreviousPixQ,parentAdapter);
        }
    }
}
