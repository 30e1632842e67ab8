/*
 * Forwards one queued HL7 message: the constructor reads it from the forward DTO's data file,
 * parses it, builds a type key from MSH-9 and dispatches on the adapter's integer type to one
 * handler. Most handlers delegate to a specialised adapter or handler object. The ADT/MDM handlers
 * share instance state: localPatId and xdsPatId, filled by handleInsertOrUpdate or set directly,
 * and mapDomainExist, which holds the last PIX query result. For MDM_T02, handleInsertOrUpdate
 * must run before the MdmXdsHandler is built, because it supplies both IDs. Named timeline markers
 * skip child forwards that are already recorded as done.
 */
package com.lanbelor.adapter.forward;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.config.SpiritAdapterUtil;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMapper;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.LabAdapterHandler;
import com.lanbelor.adapter.util.MdmXdsHandler;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.adapter.util.SpiritCdaAdapterHandler;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.dto.forward.ForwardDto;
import com.tmed.hl7.util.forwardQ.Hl7Send;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All the work happens inside the constructor, which is the only public member, so each instance
 * handles exactly one message.
 */
public class SpiritHl7AdapterFwNew
{

	/**
	 * Forward configuration. Its getAdapt() picks the handler and supplies the PIX query, PIX
	 * feed, XDS source, XDS feed and child-forward settings.
	 */
	private SpiritHl7Forward fw = null;
	/**
	 * HAPI's GenericParser accepts both pipe-encoded and XML messages. It is also reused in
	 * handleMerge to parse the data file again.
	 */
	private GenericParser parser = new GenericParser();
	/**
	 * Result of the most recent PIX query, keyed by domain ID; XDS entries are keyed by the XDS
	 * domain ID plus an optional namespace suffix. It is replaced on every query and reset to an
	 * empty map when no query is configured.
	 */
	private HashMap mapDomainExist = new HashMap();
	private ArchiveLogMessage log = null;
	/**
	 * localPatId is the patient ID from the message with its domain mapped, and xdsPatId is the
	 * XDS-side ID. The handler objects built later read both.
	 */
	private Hl7PatId localPatId,xdsPatId;
	
	/**
	 * Used here only to read the raw message text from the DTO's data file.
	 */
	private Hl7Send send = new Hl7Send();
	private CodeMapper codeMapper = GlobalCodeMapper.getCodeMapper();
	/**
	 * Created in the constructor with the log. Handlers call setPatIdDomain on it before sending,
	 * so it carries the current patient domain between calls.
	 */
	private Hl7AdapterUtil hl7AdaptUtil = null;
	/**
	 * Records named steps; isDone checks keep a child forward from being sent again once its
	 * marker exists.
	 */
	private FQTimeLine timeLine = null;	
	/**
	 * Provides the data file, the forward chain passed to every send, and the retry value set when
	 * a parent document is missing.
	 */
	private ForwardDto dto = null;
	
	/**
	 * Type keys, each mapped to itself and used as a set, that adapter types 1 and 2 route to
	 * handleInsertOrUpdate. Matching uses msgType.toUpperCase(), so MSH-9 "adt^a08" becomes
	 * "adt_a08" and then "ADT_A08", which matches.
	 */
	private static HashMap<String, String> insertUpdateMsgTypes = new HashMap<String, String>();
	static {
		insertUpdateMsgTypes.put("ADT_A28", "ADT_A28");
		insertUpdateMsgTypes.put("ADT_A31", "ADT_A31");
		insertUpdateMsgTypes.put("ADT_A01", "ADT_A01");
		insertUpdateMsgTypes.put("ADT_A08", "ADT_A08");
		insertUpdateMsgTypes.put("ADT_A04", "ADT_A04");
		insertUpdateMsgTypes.put("ADT_A05", "ADT_A05");
		insertUpdateMsgTypes.put("ADT_A02", "ADT_A02");
		insertUpdateMsgTypes.put("ADT_A03", "ADT_A03");
		// A06 and A07 are handled like any other insert or update.
		insertUpdateMsgTypes.put("ADT_A06", "ADT_A06"); // changes patient class to  ("O") Outpatient
		insertUpdateMsgTypes.put("ADT_A07", "ADT_A07"); // changes patient class to "O" Outpatient
		insertUpdateMsgTypes.put("ADT_A11", "ADT_A11");
		insertUpdateMsgTypes.put("ADT_A12", "ADT_A12");
		insertUpdateMsgTypes.put("ADT_A24", "ADT_A24");
		insertUpdateMsgTypes.put("ADT_A30", "ADT_A30");
		insertUpdateMsgTypes.put("ADT_A37", "ADT_A37");
		insertUpdateMsgTypes.put("ADT_A38", "ADT_A38");

	}

	/**
	 * Throws FwExceptionNonBlocking only from the MDM_T06/T10 path when the parent document is
	 * missing; every other failure surfaces as a plain Exception.
	 */
	public SpiritHl7AdapterFwNew(SpiritHl7Forward fw,
			ArchiveLogMessage log,FQTimeLine timeLine,ForwardDto dto) throws Exception,FwExceptionNonBlocking {

		// Keeps the caller's timer so the finally block can restore it after nested timers have
		// replaced it on the log.
		TransactionTimer timerOld = log.getTransactionTimer();
		TransactionTimer timerHl7Fw = log
				.addOrCreateTransactionTimer("[Hl7AdaFw] handle :"
						+ fw.getHl7Connection() + ", MsgType: " + fw.getHl7MsgType());

		try // to ensure  log.setTransactionTimer(timerOld);
		{

			// This child timer covers reading, parsing and the first info log.
			TransactionTimer prep = timerHl7Fw.addChild("[Hl7AdaFw] prepareHl7Msg ");
			long r = System.currentTimeMillis();
			hl7AdaptUtil = new Hl7AdapterUtil(log);
			this.fw = fw;
			this.dto = dto;
			this.log = log;
			this.timeLine = timeLine;

			// Reads the whole message file into one string before parsing.
			String mes = send.readMessage(dto.getDataFile());
		
			// remove leading and trailing whitespace before parsing
			mes = mes.trim();
			
			// A parse failure throws before any dispatch; the finally block still stops the outer
			// timer and restores the old one.
			Message msg = parser.parse(mes);
			Terser terser = new Terser(msg);
			// Joins the message code and trigger event, for example MSH-9 "MDM^T02" gives
			// "MDM_T02". The dispatch below compares against this key.
			String msgType = terser.get("/MSH-9-1") + "_" + terser.get("/MSH-9-2");
			log
					.addInfo("\n[Hl7AdaFw] **************************************** SpiritHl7Adapter handle  ****************************************\n"
							+ "[Hl7AdaFw] handle -> Hl7Con. :"
							+ fw.getHl7Connection()
							+ ", MsgType from Hl7FwCfg : "
							+ fw.getHl7MsgType()
							+ "\n"
							+ "[Hl7AdaFw] realMsgMsgType :"
							+ msgType
							+ "\n"
							+ "[Hl7AdaFw] usedAdapter :"
							+ fw.getAdapt().getAdapterName()   
							+ "\n"
							+ "[Hl7AdaFw] msg :"
							+ mes
							+ "\n");
			prep.stopTimer();

			// Made the log's current timer so the timers the handlers create nest under it.
			TransactionTimer specific = timerHl7Fw
					.addChild("[Hl7AdaFw] handle specific HL7Msg, AdaType :"
							+ fw.getAdapt().getAdapterTypeStr() + ", MsgType :"
							+ msgType);
			log.setTransactionTimer(specific);

			// Adapter types are compared as plain integers, in this order: 5, 11, 9, 6, 4, 10, 0,
			// then 1 or 2. The log text names each one. A value outside these falls through with
			// no handler and no error.
			if (this.fw.getAdapt().getAdapterType() == 5)
			{
				log.addInfo("[Hl7AdaFw] is ADAPTER_NOTIFY_DISPATCHER forward ...");
				throw new Exception("ADAPTER_NOTIFY_DISPATCHER forward not IMPL");
			} else if (this.fw.getAdapt().getAdapterType() == 11) {
				log.addInfo("[Hl7AdaFw] is ADAPTER_CDA forward ...");
				this.handleAdapterCda(msgType, msg);
			}
			else if (this.fw.getAdapt().getAdapterType() == 9) {
				log.addInfo("[Hl7AdaFw] is ADAPTER_LAB_RESULT_TRACKER_XD_LAB forward ...");
				this.handleAdapterLabResultTracker(msgType, msg);
			} else if (this.fw.getAdapt().getAdapterType() == 6) {
				log.addInfo("[Hl7AdaFw] is ADAPTER_LG_UPD forward ...");
				this.handleAdapterLG_UPD(msg);
			} else if (this.fw.getAdapt().getAdapterType() == 4) {
				log.addInfo("[Hl7AdaFw] is ADAPTER_NOTIFY forward ...");
				this.handleAdapterNotify(msg);
			} else if (this.fw.getAdapt().getAdapterType() == 10) {
				log.addInfo("[Hl7AdaFw] is ADAPTER_FEED_QUERY_CONTROL_ADAPTER forward ...");
				this.handleFeedQueryControl(msg);
			} else if (this.fw.getAdapt().getAdapterType() == 0) {
				log.addInfo("[Hl7AdaFw] is ADAPTER_FORWARD forward ...");

				// When children are configured to go first, they are forwarded before the original
				// message. The marker is set afterwards, so a second pass with the same timeline
				// skips them.
				if (fw.getAdapt().isAddChildBevoreOrgMsg() && !timeLine.isDone("NormalAdapterFW.ChildFwBeforeOrgMsg"))
				{
					hl7AdaptUtil.checkChildFw(msg, fw.getAdapt(),
							"checkChild.sendHl7Msg ( before org msg )");
					timeLine.addTimeLineInfo("NormalAdapterFW.ChildFwBeforeOrgMsg", null);
				}
				
				// do domain mapping on plain forward, errors are ignored
				try
				{
			
							// Only the mapped domain ID is used here. Any exception, including a
							// null pid, is caught and logged, and the plain forward continues.
							Hl7PatId pid = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(msg, 
							log,new Hl7Mapper(log, msg,fw.getMdmXdsMappingCfg()));
					hl7AdaptUtil.setPatIdDomain(pid.getDomainId());
				}
				catch (Exception ee) {
					log.warn("NormalAdapterFW - ignore error :"+ee.getMessage());
				}
				
				// The original message goes to the PIX feed destination, with the DTO's forward
				// chain.
				hl7AdaptUtil.sendHl7Msg("", msg, fw.getAdapt(), fw
						.getAdapt().getPixFeedCfg(), log, dto.getForwardChain());
				// This is the counterpart of the before-branch. The isAddChildBevoreOrgMsg flag
				// lets only one of the two child forwards run for a message.
				if (!fw.getAdapt().isAddChildBevoreOrgMsg() &&	!timeLine.isDone("NormalAdapterFW.ChildFwAfterOrgMsg")) 
				{
					hl7AdaptUtil.checkChildFw(msg, fw.getAdapt(),
							"checkChild.sendHl7Msg ( after org msg )");
					timeLine.addTimeLineInfo("NormalAdapterFW.ChildFwAfterOrgMsg", null);
				}
			}
			else if (this.fw.getAdapt().getAdapterType() == 1
					|| this.fw.getAdapt().getAdapterType() == 2) {
				log.addInfo("[Hl7AdaFw] is ADAPTER_FORWARD ADAPTER_MDM or  ADAPTER_ADT ...");

				// Insert and update types are checked first, then A45, A40, T02 and the
				// T06/T10/T11 group. Any other type throws, so the forward fails.
				if (this.insertUpdateMsgTypes.containsKey(msgType.toUpperCase())) {
					this.handleInsertOrUpdate(msg);
				} else if (msgType.equalsIgnoreCase("ADT_A45")) {
					this.handleMoveServiceEpisode(msg);
				} else if (msgType.equalsIgnoreCase("ADT_A40")) {
					this.handleMerge(msg);
				} else if (msgType.equalsIgnoreCase("MDM_T02")) {
					this.handleMdmT02(msg, msgType);
				} else if (msgType.equalsIgnoreCase("MDM_T10") || msgType.equalsIgnoreCase("MDM_T06") || msgType.equalsIgnoreCase("MDM_T11"))// replace,addendum,storno
				{
					// parentDocNotFoundTries starts at 0 on this only call, which selects the
					// first-miss handling inside.
					this.handleMdmT06_T10_T11(msg, msgType,0);
				} else {
					throw new Exception("unsupported msg type >" + msgType);
				}

			}
			// Reached only on success; the finally block stops the outer timer in every case.
			specific.stopTimer();
		} finally {
			timerHl7Fw.stopTimer();
			log.setTransactionTimer(timerOld);
		}
	}
	
	/**
	 * Hands the shared util and DTO to SpiritHl7AdapterMoveSE, which does all the A45 work.
	 */
	private void handleMoveServiceEpisode(Message msg) throws Exception {

		SpiritHl7AdapterMoveSE moveSe = new SpiritHl7AdapterMoveSE(
				this.fw, log, timeLine, this.hl7AdaptUtil,dto);
		moveSe.moveServiceEpisode(msg,dto);

	}

	private void handleFeedQueryControl(Message msg) throws Exception {
		// Receives the message twice, once in the constructor and once in process.
		SpiritHl7AdapterFeedQueryControl feedQueryControl = new SpiritHl7AdapterFeedQueryControl(
				msg, this.fw, log, this.hl7AdaptUtil, timeLine);
		feedQueryControl.process(msg);

	}

	private void handleAdapterLG_UPD(Message msg) throws Exception
	{

		// Shares this forward's timeline and util, so the domain and markers stay consistent.
		SpiritHl7AdapterLgUpd lgUpdAda = new SpiritHl7AdapterLgUpd(fw,log,timeLine,hl7AdaptUtil,dto);
		lgUpdAda.handleLgUpd(msg);
	}

	private void handleAdapterNotify(Message msg) throws Exception {

		SpiritHl7AdapterNotify adaNotify = new SpiritHl7AdapterNotify(msg, this.fw,log,hl7AdaptUtil,timeLine);
		// First queries PDQ for patients, then sends the notification for that result.
		adaNotify.send(adaNotify.getPatientsFromPdq());

	}

	/**
	 * Fills localPatId and xdsPatId in one of two ways before running LabAdapterHandler on the
	 * original message, not on the A28 copy.
	 */
	private void handleAdapterLabResultTracker(String msgType,
			Message msg) throws Exception {
	
		log.addInfo("[Hl7AdaFw] handleAdapterLabResultTracker msgType :"+msgType);
		
		// With a PIX feed configured, the A28 copy goes through the full query, feed and re-query
		// in handleInsertOrUpdate, which sets both IDs.
		if (this.fw.getAdapt().getPixFeedCfg() != null)
		{
			
			Message pixMsg = hl7AdaptUtil.copyToA28(msg,false);
			log.addFine("[Hl7AdaFw] handleAdapterLabResultTracker... start handleInsertOrUpdate .... ");
			this.handleInsertOrUpdate(pixMsg);
			
		}
		else
		{
			// fill localPatId & xdsPatId
			Message pixMsg = hl7AdaptUtil.copyToA28(msg,false);
			// Without a PIX feed there is no XDS lookup, so the mapped local ID is used as the XDS
			// ID too.
			this.localPatId =  Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(pixMsg, log, new Hl7Mapper(log, pixMsg, fw.getMdmXdsMappingCfg()));
			if (localPatId == null)
				throw new Exception("handleAdapterLabResultTracker localPatId == null");
			hl7AdaptUtil.setPatIdDomain(localPatId.getDomainId());
			this.xdsPatId = this.localPatId; // just set
			log.addFine("[Hl7AdaFw] handleAdapterLabResultTracker getPixFeedCfg == null, localPatId & xdsPatId is :"+localPatId);
		}
		
		log.addFine("[Hl7AdaFw] handleAdapterLabResultTracker...... create new LabResultTrackerToXdLab ");
		long stop = System.currentTimeMillis();
		// The handler is given the original lab message; the A28 copy served only to derive the
		// patient IDs.
		LabAdapterHandler mdmXdsHandler = new LabAdapterHandler(
				msg, this.localPatId, this.xdsPatId,this.fw,log);
		mdmXdsHandler.handle();
		log.addFine("[Hl7AdaFw] handleAdapterLabResultTracker done in :"+(System.currentTimeMillis()-stop));
		
	}
	
/**
 * Resolves the patient IDs exactly like handleAdapterLabResultTracker, then builds a
 * SpiritCdaAdapterHandler from the original message and both IDs.
 */
private void handleAdapterCda(String msgType,
			Message msg) throws Exception {
	
	log.addInfo("[Hl7AdaFw] handleAdapterCda msgType :"+msgType);
		
		// The PIX feed branch delegates ID resolution to handleInsertOrUpdate, as the lab path
		// does.
		if (this.fw.getAdapt().getPixFeedCfg() != null)
		{
			
			Message pixMsg = hl7AdaptUtil.copyToA28(msg,false);
			log.addFine("[Hl7AdaFw] handleAdapterCda... start handleInsertOrUpdate .... ");
			this.handleInsertOrUpdate(pixMsg);
			
		}
		else
		{
			// fill localPatId & xdsPatId
			Message pixMsg = hl7AdaptUtil.copyToA28(msg,false);
			// No PIX feed: the mapped local ID serves as both localPatId and xdsPatId.
			this.localPatId =  Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(pixMsg, log, new Hl7Mapper(log, pixMsg, fw.getMdmXdsMappingCfg()));
			if (localPatId == null)
				throw new Exception("handleAdapterCda localPatId == null");
			hl7AdaptUtil.setPatIdDomain(localPatId.getDomainId());
			this.xdsPatId = this.localPatId; // just set
			log.addFine("[Hl7AdaFw] handleAdapterCda getPixFeedCfg == null, localPatId & xdsPatId is :"+localPatId);
		}
		
		log.addFine("[Hl7AdaFw] handleAdapterCda...... create new LabResultTrackerToXdLab ");
		long stop = System.currentTimeMillis();
		SpiritCdaAdapterHandler mdmXdsHandler = new SpiritCdaAdapterHandler(
				msg, this.localPatId, this.xdsPatId,this.fw,log);
		log.addFine("[Hl7AdaFw] handleAdapterCda done in :"+(System.currentTimeMillis()-stop));
		
	}

	/**
	 * Inserts a new document. It checks the configuration, registers the patient from an A28 copy
	 * to obtain localPatId and xdsPatId, then maps and sends the MDM. The null first argument
	 * passes no parent document UUID.
	 */
	private void handleMdmT02(Message mdm, String what) throws Exception// insert
	// of doc
	{

		log.addInfo("[Hl7AdaFw] handleMdmT01 (Insert Dokument) msgType > " + what);

		// Fails early if the PIX query, PIX feed or XDS source configuration is missing, before
		// any patient work is done.
		this.checkMdmCfg();

		// Unlike the lab and CDA paths, this passes true as the second argument of copyToA28.
		Message pixMsg = hl7AdaptUtil.copyToA28(mdm,true);
		log.addFine("[Hl7AdaFw] handleMdmT01... start handleInsertOrUpdate .... ");
		this.handleInsertOrUpdate(pixMsg);
		log.addFine("[Hl7AdaFw] handleMdmT01... MdmXdsHandler .... ");
			long stop = System.currentTimeMillis();
		MdmXdsHandler mdmXdsHandler = new MdmXdsHandler(
				mdm, this.localPatId, this.xdsPatId,this.fw,log);
		mdmXdsHandler.mapAndSend(null,what);
		log.addFine("[Hl7AdaFw] MdmXdsHandler handleMdm in >" + (System.currentTimeMillis()-stop));
	
	}

	/**
	 * Addendum, replace and storno all need the parent document. The parent ID comes from the
	 * message, and its existence is checked through the XDS consumer. The XDS patient ID is taken
	 * from the found document entry, not from PIX.
	 */
	private void handleMdmT06_T10_T11(Message mdm, String what,int parentDocNotFoundTries)
			throws Exception,FwExceptionNonBlocking// 6=addendum, 11=storno, 10= REPLACE !!!
	{
		
		log.addInfo("[Hl7AdaFw] handleMdmT06_T10_T11 : " + what +"  parentDocNotFoundTries >"+parentDocNotFoundTries);
		this.checkMdmCfg();
		// get doc Id first.......
		MdmXdsMapper mapper = new MdmXdsMapper(mdm,fw.getMdmXdsMappingCfg(),log);
		// A message that carries no parent document ID throws at once.
		String docId = mapper.getHl7Mapper().getParentDocId(what);
		if (docId == null)
			throw new Exception("ParentDocId == null !!!!! ");
		
		DocumentItem docItem = SpiritAdapterUtil.docExists(docId, fw
				.getAdapt().getXdsConsumerCfg(), fw.getAdapt()
				.getDummyTokenCfg(), log);
		if (docItem != null)
		{
			// Taking xdsPatId from the existing document keeps the new version in the same XDS
			// patient as its parent.
			xdsPatId = Hl7PatId.createHl7PatIdFromXdsPatID(docItem
					.getPatientID());
			
			log.addInfo("[Hl7AdaFw] doc exists ID >" + docId);
			log.addFine("[Hl7AdaFw] handleMdmT06_T10_T11... MdmXdsHandler .... ");
			long stop = System.currentTimeMillis();
			
			// Clears a legal authenticator that holds only ^ separators. Authors are filtered the
			// same way before the entry is reused.
			docItem.setLegalAuthenticator(correctHL7String(docItem.getLegalAuthenticator()));
			docItem.setAuthor(correctAuthors(docItem.getAuthor()));
			
			// Unlike T02, no PIX feed happens here; the local ID is only mapped from the message
			// itself.
			localPatId = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(mdm, log, mapper.getHl7Mapper());
			
			if (localPatId == null)
				throw new Exception("localPatId == null !!!!! ");
			
			log.addInfo("[Hl7AdaFw] localReceivedPatId :" + localPatId);

			MdmXdsHandler mdmXdsHandler = new MdmXdsHandler(
					mdm, this.localPatId, this.xdsPatId,this.fw,log);
			
			// A storno sends the existing entry without URI, size or hash, together with its UUID.
			if (what.equals("MDM_T11"))
			{
				docItem.setURI(null);
				docItem.setSize(null);
				docItem.setHash(null);
				mdmXdsHandler.mapAndSendStorno(docItem.getUUID(),docItem);
			}
			else
				mdmXdsHandler.mapAndSend(docItem.getUUID(),what);
			
			log.addFine("[Hl7AdaFw] MdmXdsHandler handleMdm in >" + (System.currentTimeMillis()-stop));
		}
		else {
			// Any call with a nonzero count fails hard after setting the DTO retry value.
			if (parentDocNotFoundTries!= 0)
			{
				dto.setRetry(Integer.MAX_VALUE);
				throw new Exception(
						"parentDocNotFoundTries != 0 "+
						"parent doc not found >" + docId + " for doc "
								+ mapper.getHl7Mapper().getDocId(what));
			}
			
			parentDocNotFoundTries++;
			
			// A missing parent for an addendum or replace ends in a non-blocking exception
			// labelled ERROR_IGNORE, with the retry value set to Integer.MAX_VALUE.
			if (what.equals("MDM_T06")
					|| what.equals("MDM_T10")
					) {
				
				log.addError(what+ " (06=addendum,10=replace) parent doc NOT exists ID >" + docId
						+ " for doc "
						+ mapper.getHl7Mapper().getDocId(what));
				dto.setRetry(Integer.MAX_VALUE);
				throw new FwExceptionNonBlocking(
						what + " (06=addendum,10=replace) parent doc not found >" + docId
								+ " for doc "
								+ mapper.getHl7Mapper().getDocId(what),
						"ERROR_IGNORE");
			}

			// A storno whose parent is missing is logged as a warning and returns normally, so the
			// forward counts as handled.
			if (what.equals("MDM_T11")) // storno of a missing doc is ignored
			{
				log.addWarn(what+ " (storno) parent doc NOT exists (ignore) ID >" + docId
						+ " for doc "
						+ mapper.getHl7Mapper().getDocId(what));
				return;
			}

			// Reached only by a type outside T06/T10/T11, which the constructor's dispatch does
			// not send here.
			throw new Exception(
					what+  " parent doc not found >" + docId + " for doc "
							+ mapper.getHl7Mapper().getDocId(what));

		}

	}

	/**
	 * Returns the list of Authors but with all values corrected by
	 * correctHL7String/Strings; authors without any value are removed
	 * 
	 * @param authors
	 *            the original list
	 * @return the corrected list
	 */
	private List<AuthorMetadata> correctAuthors(List<AuthorMetadata> authors) {
		// A null list stays null instead of becoming empty, so callers can still tell "no authors"
		// from "all authors removed".
		if (authors == null) {
			return null;
		}
		final List<AuthorMetadata> correctedAuthors = new ArrayList<AuthorMetadata>();
		// Null entries and authors left empty after correction are dropped. For example, three
		// authors where one has only "^^" in every field gives a list of two.
		for (AuthorMetadata author : authors) {
			final AuthorMetadata correctAuthor = correctAuthor(author);
			if (null != correctAuthor) {
				correctedAuthors.add(correctAuthor);
			} else {
				log.info("correctAuthor remove Author from list");
			}
		}
		return correctedAuthors;
	}

	/**
	 * Returns the input Author but with all Values corrected by
	 * correctHL7String/Strings, can return null if no institution, person
	 * or telecommunication remains
	 * 
	 * @param author
	 *            the input author
	 */
	private AuthorMetadata correctAuthor(AuthorMetadata author) {
		// Changes the given author in place and returns that same object, or null.
		if (author == null) {
			return null;
		}

		author.setAuthorInstitution(correctHL7Strings(author
				.getAuthorInstitution()));
		author.setAuthorPerson(correctHL7String(author.getAuthorPerson()));
		author.setAuthorTelecommunication(correctHL7Strings(author
				.getAuthorTelecommunication()));
		
		// The author is kept if at least one of institution, person or telecommunication is still
		// non-empty after correction.
		if ((author.getAuthorInstitution() != null && author
				.getAuthorInstitution().size() != 0)
				|| (author.getAuthorPerson() != null && author.getAuthorPerson()
						.length() != 0)
				|| (author.getAuthorTelecommunication() != null && author
						.getAuthorTelecommunication().size() != 0))
			return author;
		log.info("correctAuthor Author contains no Instution, Person or Telecommunication");
		return null;
	}

	/**
	 * Returns the list of Values but with all values corrected by
	 * correctHL7String; removed values are dropped
	 * 
	 * @param hl7Values
	 *            the original list
	 * @return the corrected list
	 */
	private List<String> correctHL7Strings(List<String> hl7Values) {
		// Entries that correctHL7String turns to null are dropped, and the order of the others is
		// kept. For example, ["A^B", "^^"] becomes ["A^B"].
		if (hl7Values == null) {
			return null;
		}
		final List<String> correctedList = new ArrayList<String>();
		for (String hl7Value : hl7Values) {
			String value = correctHL7String(hl7Value);
			if (null != value) {
				correctedList.add(value);
			} else {
				log.info("correctHL7String '" + hl7Value + "' remove from list");
			}
		}
		return correctedList;
	}

	/**
	 * Returns the value unchanged, or null if it contains no text
	 * besides the ^ separators
	 * 
	 * @param hl7Value
	 *            the original value
	 * @return the corrected value
	 */
	private String correctHL7String(String hl7Value) {
		// Only values that contain a caret are checked. "   " has no caret and is returned
		// unchanged.
		if (hl7Value == null || !hl7Value.contains("^")) {
			return hl7Value;
		}

		{
			// Removes every caret and then trims. "Smith^John" gives "SmithJohn" and is kept as
			// is; " ^ ^" gives "  ", which trims to empty, so the value becomes null.
			final String plainValue = hl7Value.replaceAll("\\^", "");
			if (plainValue.trim().length() != 0) {
				return hl7Value;
			}
		}
		log.info("correctHL7String '" + hl7Value + "' delete value");
		return null;
	}

	/**
	 * Registers or updates the patient and sets localPatId and xdsPatId. It maps the local ID,
	 * runs an optional PIX query, feeds the local ID to PIX, and re-queries when the feed gives no
	 * XDS ID.
	 */
	private void handleInsertOrUpdate(Message outPix) throws Exception {

		long stop = System.currentTimeMillis();
		log.addInfo("[Hl7AdaFw] handleInsertOrUpdate ");

		Hl7Mapper hl7Mapper = new Hl7Mapper(log, outPix,fw.getMdmXdsMappingCfg());
			// The domain of the message's patient ID is mapped through the MDM/XDS mapping
			// configuration; no ID throws.
			localPatId = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(outPix, log, hl7Mapper);

		if (localPatId == null)
			throw new Exception("localPatId == null !!!!!");

		hl7AdaptUtil.setPatIdDomain(localPatId.getDomainId());
		// keep the original local ID for a possible re-query
		Hl7PatId queryID = localPatId;

		log.addInfo("[Hl7AdaFw] localReceivedPatId :" + localPatId);
		// The query result decides, inside feedLocalToPix, which domains already exist. Without a
		// query configuration, an empty map is passed.
		if (fw.getAdapt().getPixQueryCfg() != null) {
			// The PIX query is timed under its own name, and stopAndReset ends the timing.
			TransactionTimerSwap tms = new TransactionTimerSwap(
					"Hl7AdaFwInsertOrUpd.queryPix", log);
			mapDomainExist = hl7AdaptUtil.queryPix(new PixQID(localPatId), fw
					.getAdapt());
			tms.stopAndReset();
		} else {
			log.addFine("[Hl7AdaFw] handleInsertOrUpdate PixQueryCfg of adapter '"+fw.getAdapt().getAdapterName()+"' is NULL !! no query is performed ...");
			mapDomainExist = new HashMap();
		}

		TransactionTimerSwap tms = new TransactionTimerSwap(
				"hl7AdaFw.feedLocalToPix", log);
		
		
		String localNs = hl7AdaptUtil
				.getMappedNameSpaceFromLocalPatID(localPatId);
		
		// With namespace mapping off, the empty namespace is used both for the feed and for the
		// re-query key below.
		if (!fw.getAdapt().isUseNameSpaceMapping()) {
			log.fine("[Hl7AdaFw] handleInsertOrUpdate - UseNameSpaceMapping is FALSE - do NOT use NS :" +localNs + ", for domain :"+localPatId.getDomainId());
			localNs = "";
		}
		// Passes true as the sixth argument, where handleMerge passes the adapter's
		// isUseChildsForA28OnA40 setting.
		xdsPatId = hl7AdaptUtil.feedLocalToPix(outPix, fw.getAdapt(),
				localNs, mapDomainExist, localPatId,
				true, timeLine,"handleInsertUpdate");
		tms.stopAndReset();
		
		
		// no xdsPatId after the feed: make a second query
		if (xdsPatId == null && !fw.getAdapt().isFeedXdsID() && fw.getAdapt().getPixQueryCfg() != null
				&& fw.getAdapt().getXdsSourceCfg() != null) {
			    // requery with orginal localID, and get namespace mapped xdsPatId
				TransactionTimer tmq = tms.getTransTimer().addChild("reQueryPIX");
				// The re-query key is the XDS domain ID followed by the namespace. For example,
				// domain "1.2.3" with an empty namespace looks up "1.2.3"; if that key is absent,
				// xdsPatId stays null.
				mapDomainExist = hl7AdaptUtil.queryPix(new PixQID(queryID), fw.getAdapt());
				
				String searchDom = fw.getAdapt().getXdsSourceCfg().getXdsDomainID()+localNs;
				xdsPatId = (Hl7PatId) mapDomainExist.get(searchDom);
				log.addInfo("mapDomainsExist-fromReQueryPIX for searchDom '"+searchDom+"' :" + mapDomainExist);	
				tmq.stopTimer();
			}
		
		log.addFine("[Hl7AdaFw] handleInsertOrUpdate in  >"
				+ (System.currentTimeMillis() - stop));
	}

	/**
	 * Sends an A40 merge. The slave ID comes from MRG and the dominant from PID, and both must
	 * share a domain. With a PIX query configured, both are checked; a missing slave stops the
	 * merge, and a missing dominant is fed first as an A28. Optionally, a copy with added IDs goes
	 * to the XDS feed.
	 */
	private void handleMerge(Message outPix) throws Exception {

		long stop = System.currentTimeMillis();
		log.addInfo("[Hl7AdaFw] handleMerge ");

		if (fw.getAdapt().getPixFeedCfg() == null)
			throw new Exception("PixFeedCfg is null !!!???");
		
		Hl7PatId localPatIdSlave = hl7AdaptUtil.getPatIDFromMrg(outPix, log);
		if (localPatIdSlave == null)
			throw new Exception("localPatIdSlave is NULL in merge message");

		Hl7Mapper hl7Mapper = new Hl7Mapper(log, outPix,fw.getMdmXdsMappingCfg());
		Hl7PatId localPatIdDominant = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(outPix, log, hl7Mapper);

		if (localPatIdDominant == null)
			throw new Exception("localPatIdDominant is NULL in merge message");

		
		log.addInfo("[Hl7AdaFw]  localSlave :" + localPatIdSlave);
		log.addInfo("[Hl7AdaFw]  localDominant :" + localPatIdDominant);

		hl7AdaptUtil.setPatIdDomain(localPatIdDominant.getDomainId());

		// IDs from two different local domains are rejected before any PIX traffic.
		if (!localPatIdSlave.getDomainId().equals(
				localPatIdDominant.getDomainId())) {
			throw new Exception(
					"DomainId of patSlave not equals DomainId patDominant ");
		}
		
		
		// Stays true when no PIX query is configured, so the merge is then sent without checking
		// that the slave exists.
		boolean localSlaveExists = true;
		Hl7PatId xdsPatIdSlaveQ = null;
		Hl7PatId xdsPatIdDominantQ = null;
		
		// The namespace comes from the dominant ID and is used to build the XDS keys for both
		// patients.
		String localNameS = hl7AdaptUtil.getMappedNameSpaceFromLocalPatID(localPatIdDominant);
		log.addInfo("[Hl7AdaFw] MappedNameSpaceFromLocalPatID :" + localNameS);
		// as in handleInsertOrUpdate: without namespace mapping the XDS keys carry no namespace
		if (!fw.getAdapt().isUseNameSpaceMapping())
			localNameS = "";
		
		
		if (fw.getAdapt().getPixQueryCfg() != null) {
			// query slave and dominant, feed the dominant if it is not found
			log.addFine("[Hl7AdaFw] PixQueryCfg != null query .... ");
			TransactionTimerSwap tms = new TransactionTimerSwap(
					"Hl7AdaFw.queryPix", log);
			mapDomainExist = hl7AdaptUtil.queryPix(new PixQID(
					localPatIdSlave), fw.getAdapt());
			tms.stopAndReset();
			// The slave counts as known to PIX only if the query returns an entry under its own
			// domain ID.
			Hl7PatId localPatIdSlaveQ = (Hl7PatId) mapDomainExist.get(localPatIdSlave
					.getDomainId());
			
			if (fw.getAdapt().getXdsSourceCfg() != null)
				xdsPatIdSlaveQ = (Hl7PatId) mapDomainExist.get(fw.getAdapt().getXdsSourceCfg().getXdsDomainID()+localNameS);
			
			log.addInfo("[Hl7AdaFw]  received localSlave from pix query :"
					+ localPatIdSlaveQ);
			
			if (localPatIdSlaveQ == null) {
				log.addWarn("localPatIdSlave not found with pix query !!!!!");
				log.addWarn("localPatIdSlave :" + localPatIdSlave);
				localSlaveExists = false;
				// slave does not exists no merge !!!!!, we do nothing .... !!!!
			}

			// check the dominant
			mapDomainExist = hl7AdaptUtil.queryPix(new PixQID(
					localPatIdDominant), fw.getAdapt());
			Hl7PatId localPatIdDominantQ = (Hl7PatId) mapDomainExist
					.get(localPatIdDominant.getDomainId());
			
			if (fw.getAdapt().getXdsSourceCfg() != null)
				xdsPatIdDominantQ = (Hl7PatId) mapDomainExist.get( fw.getAdapt().getXdsSourceCfg().getXdsDomainID()+localNameS);

			log.addInfo("[Hl7AdaFw]  received localDominant from pix query :"	+ localPatIdDominantQ);

			// dominant does not exist => send feed
			if (localPatIdDominantQ == null) {
				log.addWarn("localPatIdDominant not found with pix query try to feed !!!!!");
				log.addWarn("localPatIdDominant :" + localPatIdDominant+", copy msg to a28 ..");
				Message msgA28 =  hl7AdaptUtil.copyToA28(outPix,false);
				localPatId = localPatIdDominant;
				tms = new TransactionTimerSwap(
				"hl7AdaFw.feedLocalToPix", log);

				// Feeding the dominant sets localPatId and xdsPatId as a side effect.
				xdsPatId = hl7AdaptUtil.feedLocalToPix(
						msgA28, fw.getAdapt(),
						hl7AdaptUtil.getMappedNameSpaceFromLocalPatID(localPatId),
						mapDomainExist, localPatId,
						fw.getAdapt().isUseChildsForA28OnA40(),timeLine,"FeedFromMerge");
				tms.stopAndReset();
			}
		
		} else {
			log.addFine("[Hl7AdaFw] PixQueryCfg == null unable to check  .... ");
		}

		// timeline
		if (fw.getAdapt().isAddChildBevoreOrgMsg() && !timeLine.isDone("handleMergeFQChildsBeforeOrgMsg"))
		{
			hl7AdaptUtil.checkChildFw(outPix, fw.getAdapt(),
					"checkChild.handleMerge ( before org msg )");
			timeLine.addTimeLineInfo("handleMergeFQChildsBeforeOrgMsg", null);
		}
		
		boolean isSendToXds = false;
		if (fw.getAdapt().getPixFeedCfg() != null) {
			log.addInfo("[Hl7AdaFw] PixFeedCfg found send merge... localSlaveExists >"+localSlaveExists);
			// A slave that PIX does not know gets no merge at all, neither to PIX nor to XDS.
			if (localSlaveExists) {
				hl7AdaptUtil.sendHl7Msg("", outPix,
						fw.getAdapt(), fw.getAdapt().getPixFeedCfg(), log,
						dto.getForwardChain());

				if (fw.getAdapt().getXdsSourceCfg() != null
						&& fw.getAdapt().getXdsFeedCfg() != null) {
					// Adds the slave and dominant IDs, including the XDS IDs found by the queries,
					// to outPix. When this reports false, no XDS merge is sent.
					boolean idsAdded = hl7AdaptUtil.addIdsForXdsMerge(outPix,
							localPatIdSlave, xdsPatIdSlaveQ,
							localPatIdDominant, xdsPatIdDominantQ);
					isSendToXds = true;
					if (idsAdded) {
						log
								.addFine("[Hl7AdaFw] try to send HL7 merge to Xds....");
						hl7AdaptUtil.sendHl7Msg("", outPix,
								fw.getAdapt(), fw.getAdapt()
										.getXdsFeedCfg(), log, dto.getForwardChain());
					}
					else
					{
						log.addWarn("no HL7 merge to Xds...... addIdsForXdsMerge not done ..");
					}
				}
			}
			else {
				log
						.addFine("[Hl7AdaFw] localSlaveExists == false ... no merge !!!");
			}

		} else
			log.addWarn("no PixFeedCfg found unable to forward merge... ");

		// Because addIdsForXdsMerge changed outPix, the data file is parsed again, so the child
		// forwards below get the original content.
		if (isSendToXds && this.fw.getAdapt().getChildHl7fFw() != null && this.fw.getAdapt().getChildHl7fFw().length > 0)
		{	
			log.addFine("[Hl7AdaFw] re-parse org message !!! changed by addIdsForXdsMerge !!");
			// re-parse message
			outPix = parser.parse(send.readMessage(this.dto.getDataFile()));
		}
	
		// timeline
		if (!this.fw.getAdapt().isAddChildBevoreOrgMsg() && !timeLine.isDone("handleMergeFQChildsAfterOrgMsg"))
		{
			hl7AdaptUtil.checkChildFw(outPix, fw.getAdapt(),
					"checkChild.handleMerge ( after org msg )");
			timeLine.addTimeLineInfo("handleMergeFQChildsAfterOrgMsg", null);
		}
		log.addFine("[Hl7AdaFw] handleMerge  in  >"
				+ (System.currentTimeMillis() - stop));
	}

	/**
	 * Shared precondition for both MDM handlers; the adapter configuration is included in the
	 * error text.
	 */
	private void checkMdmCfg() throws Exception {

		if (fw.getAdapt().getPixQueryCfg() == null
				|| fw.getAdapt().getPixFeedCfg() == null
				|| fw.getAdapt().getXdsSourceCfg() == null)
			throw new Exception(
					"checkMdmCfg... need PixQueryCfg,PixFeedCfg and XdsCfg for mdm adapter !!"
							+ fw.getAdapt());
	}

}
