/*
 * Runs an HL7 request on a worker thread so the caller can bound how long it waits, and separately
 * checks query responses for results or errors. doThreadedPDQ starts the thread, which connects
 * through the shared Hl7Send and, unless connect-only mode is set, also sends the request. The
 * reply or failure comes back through the msg and threadedPDQException fields, and then the lock
 * is released. In connect-only mode the calling thread sends the request itself once the wait ends
 * without auto-release. getPatientsFromPdq is a separate static path that opens its own connection
 * and runs one synchronous PDQ query.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.GenericParser;

import com.lanbelor.adapter.config.SpiritAdapterPDQ;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.PixDto;
import com.tmed.dto.pix.PixPatientDto;
import com.tmed.hl7.util.HL7QueryResult;
import com.tmed.hl7.util.PdqClient;
import com.tmed.hl7.util.forwardQ.Hl7Send;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.tmed.util.LockObject;

public class PdqUtil {
	/**
	 * Request to send; fixed for the life of the instance, so each doThreadedPDQ call resends the
	 * same message.
	 */
	private Message in;
	/**
	 * Reply slot written by the worker thread or by the caller; reset to null at the start of each
	 * doThreadedPDQ call.
	 */
	private Message msg;
	/**
	 * Failure captured on the worker thread; check() rethrows it on the calling thread.
	 */
	private Exception threadedPDQException = null;
	private ArchiveLogMessage log;
	private SpiritHL7ConnectionCfg connectCfg;
	private SpiritAdapterPDQ adaPDQ; 
	/**
	 * Named after the connection configuration; the wait value passed to it is the one reported in
	 * the timeout message.
	 */
	private LockObject lock = null;
	/**
	 * One Hl7Send per instance, so the connection the worker opens is the one the caller sends on
	 * in connect-only mode.
	 */
	private Hl7Send send = new Hl7Send();

	public PdqUtil(Message in, ArchiveLogMessage log, SpiritHL7ConnectionCfg connectCfg, SpiritAdapterPDQ adaPDQ, int wait) {
		this.in = in;
		this.log = log;
		this.connectCfg = connectCfg;
		this.adaPDQ = adaPDQ;
		this.lock = new LockObject("doThreadedPDQ_" + connectCfg.getConnCfgName(), wait);
		log.addInfo("new PdqUtil to :" + connectCfg.getConnCfgName());
	}
	
	public Message doThreadedPDQ() throws Exception {
		this.log.addInfo("PdqUtil.doThreadedPDQ :" + this.connectCfg.getConnCfgName());
		// Clearing both slots stops check() from returning a reply or error left over from an
		// earlier call.
		this.msg = null;
		this.threadedPDQException = null;
		try {
			// Start time used only for the elapsed-time log lines.
			final long stop = System.currentTimeMillis();
			Thread td = new Thread(){
				public void run(){
					try {
						log.addInfo("PdqUtil.doThreadedPDQ start Thread.... connect to :" + connectCfg.getConnCfgName());
						send.connect(connectCfg, log, "ADAPTER_PDQ_CLIENT", "ADAPTER_PDQ, Ada<T:" + adaPDQ.getAdapterTypeStr() + ", N:" + adaPDQ.getAdapterName() + ">, CFG<" + connectCfg.getConnCfgName() + ">");
						log.addInfo("connect done in :" + (System.currentTimeMillis() - stop));
						if (!adaPDQ.isTimoutOnlyForConnect()){
							log.addInfo("(isTimoutOnlyForConnect == false) PdqUtil.doThreadedPDQ sendRQ .... ");
							TransactionTimerSwap tms = new TransactionTimerSwap("PDqUtil.sendHl7-One", log);

							msg = send.sendHl7(log, connectCfg, in, false, adaPDQ.isUseAdapterSndInfo(), adaPDQ.getSndAppName(), adaPDQ.getSndFacility());
							tms.stopAndReset();
							log.addInfo("(isTimoutOnlyForConnect == false) PdqUtil.doThreadedPDQ received rsp .... releaseLock .... in :" + (System.currentTimeMillis() - stop));
						}else {
							log.addInfo(" isTimoutOnlyForConnect == true ");
						}
					} catch (Exception e) {
						threadedPDQException = e;
						log.addError("PdqUtil.doThreadedPDQ Error:" + e.getMessage(), e);
						e.printStackTrace();
						log.addError("PdqUtil.doThreadedPDQ .... releaseLock ....");
						// Returning leaves msg null; the finally block still runs and releases the
						// lock, so the waiting caller wakes and check() rethrows this error.
						return;
					}finally {
						// In connect-only mode the caller still needs the connection, so it is
						// closed in the outer finally instead, unless the caller already gave up waiting.
						if (!adaPDQ.isTimoutOnlyForConnect() || lock.isAutoReleased()){
							send.closeConnection();
						}
						lock.releaseLock();
					}
				}
			};
			td.start();
			log.addInfo("PdqUtil.doThreadedPDQ Thread started to :" + this.connectCfg.getConnCfgName());
			// The worker may already have finished or failed before the caller reaches the wait;
			// this returns its reply early or rethrows its error.
			msg = check();
			if (msg != null){
				log.addInfo("PdqUtil.doThreadedPDQ RSP MSG != null before lockAndWait ??? return rsp msg ...");
				return msg;
			}
			
				log.addInfo("PdqUtil.doThreadedPDQ lockAndWait start ...");
				lock.lockAndWait();
				log.addInfo("PdqUtil.doThreadedPDQ lockAndWait end ... lock.isAutoReleased() : " + lock.isAutoReleased());

			// When the lock was not auto-released, connect-only mode sends the request here on the
			// calling thread, so the send itself is not bounded by the wait.
			if (!lock.isAutoReleased()){
				if (adaPDQ.isTimoutOnlyForConnect()){
					log.addInfo("(isTimoutOnlyForConnect == true) PdqUtil.doThreadedPDQ sendRQ ....");
					TransactionTimerSwap tms = new TransactionTimerSwap("PDqUtil.sendHl7-Two", log);

					msg = send.sendHl7(log, connectCfg, in, false, adaPDQ.isUseAdapterSndInfo(), adaPDQ.getSndAppName(), adaPDQ.getSndFacility());
					tms.stopAndReset();
					log.addInfo("received msg >" + msg);
					log.addInfo("(isTimoutOnlyForConnect == true) PdqUtil.doThreadedPDQ received rsp .... releaseLock .... in :" + (System.currentTimeMillis() - stop));
				}
			}
			// A stored worker error wins over any reply; a null result here means neither thread
			// produced a reply, which is reported as a timeout.
			msg = check();
			
			if (msg == null){
				throw new Exception("timeout PDQ-To:" + this.connectCfg.getConnCfgName() + "  (TO = " + this.lock.getWaitTime() + ")");
			}
			
			return msg;
		}finally{
			// The worker skips closing in connect-only mode unless the wait was auto-released, so
			// this block closes it on success, error and timeout alike.
			if (adaPDQ.isTimoutOnlyForConnect()){
				send.closeConnection();
			}
		}
	}

	/**
	 * Rethrows any worker exception first; otherwise returns the reply slot, which is null when
	 * nothing has arrived.
	 */
	private Message check() throws Exception {
		log.addInfo("check threadedPDQException :" + threadedPDQException);
		log.addInfo("check msg :" + msg);
		if (threadedPDQException != null) {
			log.addError("doThreadedPDQ thread finished but threadedPDQException != null throw it ...");
			throw threadedPDQException;
		} else if (msg != null) {
			return msg;
		} else {
			return null;
		}
	}

	/**
	 * The log and adaPDQ parameters shadow the fields, so only the passed-in ones are used. Every
	 * error, whether passed in, reported in ERR or thrown by the PIX check, gives false when
	 * isParentOnError is set and is thrown otherwise.
	 */
	public boolean pixPdqResultFound(Message inbound, ArchiveLogMessage log, SpiritAdapterPDQ adaPDQ, Exception prefException, String msgType) throws Exception {
		log.addInfo("check if result found ....");
		if (prefException != null) {
			log.addInfo("prefException != null ....");
			if (adaPDQ.isParentOnError()) {
				log.addWarn("Hl7AdapterHandler prefException != null isParentOnError - return false ... for error :");
				return false;
			}
			log.addInfo("prefException != null .... throw it ......");
			throw prefException;
		}
		log.addInfo("prefException == null ....");
		
		// For QBP_Q22, a result is found when at least one QUERY_RESPONSE group repeats; for
		// example, two matched patients give length 2 and true.
		if (msgType.equals("QBP_Q22")) {
			Segment inboundERR = (Segment) inbound.get("ERR");
			if (inboundERR != null && PdqClient.hasError(inboundERR)){
				String err = PdqClient.extractMessageFromERR(inboundERR);
				log.addError("Hl7AdapterHandler resultFound -> found Error :"  + err);
				if (adaPDQ.isParentOnError()) {
					log.addWarn("Hl7AdapterHandler resultFound -> isParentOnError - return false ... for error :"  + err);
					return false;
				}
				throw new Exception(err);
			}
			Structure[] inboundPIDs = inbound.getAll("QUERY_RESPONSE");
			boolean b = true;
			if (inboundPIDs.length <= 0) {
				b = false;
			}
			log.addInfo("Hl7AdapterHandler resultFound : " + b + " len :" + inboundPIDs.length);

			return b;
		}else {
			try {
				Hl7Send.checkPixQueryResponse(inbound, log, new GenericParser());
			}catch(Exception e){
				log.addError("Hl7AdapterHandler resultFound -> found Error :" +  e.getMessage());
				if (adaPDQ.isParentOnError()) {
					log.addWarn("Hl7AdapterHandler resultFound -> isParentOnError - return false ... for error :"  + e.getMessage());
					return false;
				}
				throw e;
			}
			
			// Other message types read only the first QUERY_RESPONSE group; a result is found when
			// its PID-3 has at least one repetition.
			Segment inboundPID = (Segment) ((Group) inbound.get("QUERY_RESPONSE")).get("PID");
			int len = inboundPID.getField(3).length;
			boolean b = true;
			if (len <= 0) {
				b = false;
			}
			log.addInfo("Hl7AdapterHandler resultFound : " + b + " len :" + len);
			return b;	
		}
	}
	

	public static HL7QueryResult getPatientsFromPdq(ArchiveLogMessage log, SpiritHL7ConnectionCfg pdqConCfg, Hl7PatId pID, String sndApp, String sndFac, String pdqAlgo) throws Exception {
		// Same query with an empty return-domain array.
		return getPatientsFromPdq(log, pdqConCfg, pID, sndApp, sndFac, pdqAlgo, new IdentityDomainDto [] {});
	}
			

	/**
	 * Builds a one-entry PixPatientDto carrying pID's patient ID and an identity domain whose
	 * universal ID is pID's domain ID, then queries over a newly opened connection. The null
	 * checks run before any connection is made.
	 */
	public static HL7QueryResult getPatientsFromPdq(ArchiveLogMessage log, SpiritHL7ConnectionCfg pdqConCfg, Hl7PatId pID, String sndApp, String sndFac, String pdqAlgo, IdentityDomainDto [] returnDoms) throws Exception {
		long stop = System.currentTimeMillis();
		log.addInfo("Used pID for Query >"  + pID);
		if (pdqConCfg == null) {
			throw new Exception ("PdqUtil pdqConCfg == null ?");
		}
		if (pID == null) {
			throw new Exception ("PdqUtil no patId for pdq found in msg ?");
		}
		Connection c = null;
		log.addInfo("PdqUtil connecto to " + pdqConCfg.toString() + "\n serach with ID :" + pID);
		c = PdqClient.getConnection(pdqConCfg.getHl7Device(), pdqConCfg.getHl7Conn(), log, false);
		PixPatientDto patDto = new PixPatientDto();
		PixDto pixDto = new PixDto();
		patDto.addPix(pixDto);
		pixDto.setPatientID(pID.getPatId());
		IdentityDomainDto ident = new IdentityDomainDto();
		pixDto.setIdentityDom(ident);
		pixDto.setPatientID(pID.getPatId());
		ident.setAuthUniversalID(pID.getDomainId());
		HL7QueryResult result = PdqClient.query(c, sndApp, sndFac, patDto, returnDoms, pdqAlgo);
		log.addInfo("PdqUtil PAT's from pdq len : " + result.getDtos().length + ", in :" + (System.currentTimeMillis() - stop));
		return result;
	}
}
