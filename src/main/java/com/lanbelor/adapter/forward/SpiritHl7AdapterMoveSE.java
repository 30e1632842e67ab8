/*
 * Moves the documents of one service episode, selected by an event code and its schema, from a
 * slave patient to a dominant patient in an XDS registry and repository, driven by an HL7 message.
 * moveServiceEpisode checks both local ids, resolves their XDS ids through PIX (feeding the
 * dominant patient first if PIX lacks it), queries both patients' documents and passes them to
 * moveDocs. moveDocs drops slave documents that the dominant patient already has. For each
 * submission set, handleSubSet then retrieves the content, deprecates the documents on the slave
 * and resubmits them under new UUIDs for the dominant patient. handleStornosForDominant then
 * copies earlier slave deprecations to the dominant patient. fwOrderStornoDoneDir and
 * mapStornoDone are per-call state set up in moveServiceEpisode, so the other instance methods
 * rely on it running first, and one instance cannot run two moves at once.
 */
package com.lanbelor.adapter.forward;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.SpiritAdapterUtil;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.adapter.util.SubmissionSetHolder;
import com.lanbelor.adapter.util.XdsSrcSender;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.exception.DocumentAvailabilityException;
import com.lanbelor.xds.exception.XuaSecurityAssertionException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMapperInitiatingException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingAccessException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.dto.base.Utilities;
import com.tmed.dto.forward.ForwardDto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.naming.NamingException;
import javax.xml.soap.SOAPMessage;

public class SpiritHl7AdapterMoveSE {

	/**
	 * Adapter configuration source: PIX, XDS source and consumer settings, namespace mapping flag
	 * and the MDM mapping config are all read through it.
	 */
	private SpiritHl7Forward fw = null;
	private ArchiveLogMessage log = null;
	private FQTimeLine timeLine = null;
	private Hl7AdapterUtil hl7AdaptUtil = null;
	/**
	 * Relative path, so it resolves against the process working directory; it holds the per-order
	 * stornoDone folders and the retrieved document contents while they wait to be submitted.
	 */
	private static File tmpFileDir = new File("SpiritHl7AdapterMoveSE");
	private static File tmpFileDirStornoDone = new File(tmpFileDir, "stornoDone");

	/**
	 * Marker directory of the running order, assigned at the start of moveServiceEpisode. It holds
	 * one empty-named-by-UUID marker file per slave document this move deprecated, and
	 * writeStornoDoneFile, handleStornosForDominant and removeTmpFiles all resolve files against
	 * it.
	 */
	private File fwOrderStornoDoneDir = null;

	/**
	 * UUIDs of slave documents already handled as stornos in the current move, keyed by UUID. It
	 * spans all submission sets so a child whose parent was already deprecated is not sent again,
	 * and it is cleared at each moveServiceEpisode call.
	 */
	private HashMap<String, DocumentItem> mapStornoDone = new HashMap<String, DocumentItem>();

	private ForwardDto dto = null;

	static {
		// Runs once at class load, so both folders exist before any order builds its subfolder or
		// writes a temp document; a failed mkdirs is not reported here.
		tmpFileDir.mkdirs();
		tmpFileDirStornoDone.mkdirs();
	}

	public SpiritHl7AdapterMoveSE(SpiritHl7Forward fw, ArchiveLogMessage log, FQTimeLine timeLine,
			Hl7AdapterUtil hl7AdaptUtil, ForwardDto dto) throws Exception {
		this.fw = fw;
		this.log = log;
		this.timeLine = timeLine;
		this.hl7AdaptUtil = hl7AdaptUtil;
		this.dto = dto;
	}

	/**
	 * Only runs the move when PIX has a slave local id, PIX has a slave XDS id and the slave has
	 * matching documents; each missing step only logs a warning and returns normally.
	 * Configuration or id errors are thrown instead.
	 */
	void moveServiceEpisode(Message msg, ForwardDto dto) throws Exception

	{
		// Reset per call because handleSubSet uses it to skip children of documents deprecated
		// earlier in this same move, not in a previous one.
		mapStornoDone.clear();
		TransactionTimer timerMoveSE = log.addOrCreateTransactionTimer("[MSE] moveServiceEpisode");
		boolean done = false;
		try {
			log.addInfo("[MSE] *********** SpiritHl7AdapterFw.moveServiceEpisode (ADT_A45) ***********");

			// Orders with a primary key reuse the folder named by that key, so a rerun of the same
			// order finds the markers from the earlier attempt. Orders without one get a fresh
			// GUID folder that the finally block removes on failure.
			if (dto.getPk() == null) {
				fwOrderStornoDoneDir = new File(tmpFileDirStornoDone, Utilities.generateGUID(this));
			} else {
				fwOrderStornoDoneDir = new File(tmpFileDirStornoDone, dto.getPk());
			}

			if (fwOrderStornoDoneDir.exists()) {
				log.addInfo("[MSE] stornoDone Dir for FwOrder exists :" + fwOrderStornoDoneDir.getAbsolutePath());
			} else {
				log.addInfo("[MSE] stornoDone Dir for FwOrder not found, create dir :"
						+ fwOrderStornoDoneDir.getAbsolutePath());
				fwOrderStornoDoneDir.mkdirs();
			}

			if (fw.getAdapt().getPixQueryCfg() == null) {
				throw new Exception("adapter getPixQueryCfg == null for :" + fw.getAdapt());
			}

			if (fw.getAdapt().getXdsSourceCfg() == null) {
				throw new Exception("adapter getXdsSourceCfg == null for :" + fw.getAdapt());
			}

			// The mapper resolves the configured keys against this message; both the episode code
			// and its schema are required, because getDocsForPat builds the event-code filter from
			// the pair.
			Hl7Mapper hl7Mapper = new Hl7Mapper(log, msg, fw.getMdmXdsMappingCfg());

			String episodeToMove = (String) hl7Mapper.getValueForKey("spirit.ServiceEpisodeToMove");
			if (episodeToMove == null || episodeToMove.trim().length() == 0)
				throw new Exception(
						"episodeToMove == null -> check ( 'spirit.ServiceEpisodeToMove' in MdmMapper file )");

			String episodeToMoveSchema = (String) hl7Mapper.getValueForKey("spirit.ServiceEpisodeToMove.schema");
			if (episodeToMoveSchema == null || episodeToMoveSchema.trim().length() == 0)
				throw new Exception(
						"episodeToMoveSchema == null -> check ( 'spirit.ServiceEpisodeToMove.schema' in MdmMapper file )");

			// The dominant id comes from the patient id of the message with the domain mapped, the
			// slave id from the MRG (merge) segment.
			Hl7PatId localPatIdDominant = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(msg, log, hl7Mapper);
			Hl7PatId localPatIdSlave = hl7AdaptUtil.getPatIDFromMrg(msg, log);

			String localNameS = hl7AdaptUtil.getMappedNameSpaceFromLocalPatID(localPatIdDominant);
			// With namespace mapping off the suffix becomes empty, so the XDS lookup key below is
			// just the XDS domain id.
			if (!fw.getAdapt().isUseNameSpaceMapping()) {
				log.addFine("[MSE] SpiritHl7AdapterFw.moveServiceEpisode isUseNameSpaceMapping == false -> clear NS :"
						+ localNameS);
				localNameS = "";
			}

			log.addInfo("\n[MSE] **************************************** used ID's from Hl7Message ****************************************\n[MSE] Msg-localPatIdDominant :"
					+ localPatIdDominant + "\n" + "[MSE] Msg-localPatIdSlave :" + localPatIdSlave + "\n"
					+ "[MSE] UsedNS for XdsID :" + localNameS + "\n");

			// A move needs two distinct patients of the same assigning domain. The checks run in
			// this order so the null checks guard the getDomainId and getPatId calls that follow.
			if (localPatIdSlave == null) {
				throw new Exception("localPatIdSlave == null ");
			} else if (localPatIdDominant == null) {
				throw new Exception("localPatIdDominant == null ");
			} else if (!localPatIdDominant.getDomainId().equals(localPatIdSlave.getDomainId())) {
				throw new Exception("found different domainID for Dominant and Slave PAT ?? \nlocalPatIdDominant :"
						+ localPatIdDominant + ",\nlocalPatIdSlave :" + localPatIdSlave);
			} else if (localPatIdDominant.getPatId().equals(localPatIdSlave.getPatId())) {
				throw new Exception("found same PatID for Dominant and Slave PAT ?? \nlocalPatIdDominant :"
						+ localPatIdDominant + ",\nlocalPatIdSlave :" + localPatIdSlave);
			}

			TransactionTimerSwap qPixTrans = new TransactionTimerSwap("[MSE] PixQuerySlave", log);
			// The PIX result maps a domain key to the ids PIX knows for it; the slave's own local
			// domain must be present, or nothing is moved.
			HashMap<String, ArrayList<Hl7PatId>> mapDomainExist = hl7AdaptUtil
					.queryPixMIds(new PixQID(localPatIdSlave), fw.getAdapt());

			Hl7PatId localPatIdSlaveQ = hl7AdaptUtil.getSingleIDForDomain(localPatIdSlave.getDomainId(),
					mapDomainExist);

			qPixTrans.stopAndReset();

			if (localPatIdSlaveQ != null) {
				// The key is XDS domain id plus namespace, e.g. domain "D" with namespace "N" is
				// looked up as "DN", and as "D" when namespace mapping is off.
				ArrayList<Hl7PatId> xdsPatIdsSlaveQ = mapDomainExist
						.get(fw.getAdapt().getXdsSourceCfg().getXdsDomainID() + localNameS);
				log.addInfo(
						"\n[MSE] **************************************** used ID's for SLAVE after PixQ ****************************************\n[MSE] PixQuerySlave localPatIdSlave from PixQ :"
								+ localPatIdSlaveQ + "\n" + "[MSE] PixQuerySlave xdsPatIdSlave from PixQ: '"
								+ xdsPatIdsSlaveQ + "', for XdsDomID :"
								+ fw.getAdapt().getXdsSourceCfg().getXdsDomainID() + localNameS + "\n");
				if (xdsPatIdsSlaveQ != null) {
					// onlyDocs is false for the slave because moveDocs needs its submission sets
					// and associations to rebuild them for the dominant patient.
					ArrayList<PatientContent> pcSlave = getDocsForPat(localPatIdSlaveQ, xdsPatIdsSlaveQ, timerMoveSE,
							episodeToMove, "slave", false, episodeToMoveSchema);

					if (pcSlave != null && pcSlave.size() > 0) {
						TransactionTimer t = timerMoveSE.addChild("[MSE] PixQueryDominant");
						// The dominant patient is only queried once the slave has something to
						// move.
						mapDomainExist = hl7AdaptUtil.queryPixMIds(new PixQID(localPatIdDominant), fw.getAdapt());
						Hl7PatId localPatIdDominantQ = hl7AdaptUtil.getSingleIDForDomain(
								localPatIdDominant.getDomainId(), mapDomainExist);
						ArrayList<Hl7PatId> xdsPatIdsDominantQ = mapDomainExist
								.get(fw.getAdapt().getXdsSourceCfg().getXdsDomainID() + localNameS);
						log.addInfo(
								"\n[MSE] **************************************** used ID's for DOMINANT after PixQ ****************************************\n[MSE] PixQueryDominant localPatIdDominant from PixQ :"
										+ localPatIdDominantQ + "\n" + "[MSE] PixQueryDominant xdsPatIdDominant from PixQ: '"
										+ xdsPatIdsDominantQ + "', for XdsDomID :"
										+ fw.getAdapt().getXdsSourceCfg().getXdsDomainID() + localNameS + "\n");

						t.stopTimer();
						// If PIX does not know the dominant patient, an A28 copy of the message is
						// fed to PIX so an XDS id exists before documents are submitted to it.
						if (localPatIdDominantQ == null || xdsPatIdsDominantQ == null) {
							t = timerMoveSE.addChild("[MSE] FeedDominant");
							log.addInfo(
									"[MSE] FeedDominant patient -> ( localPatIdDominantQ==null || xdsPatIdDominantQ==null )");
							TransactionTimerSwap tms = new TransactionTimerSwap(t, log);
							Message msgA28 = hl7AdaptUtil.copyToA28(msg, false);
							// feedLocalToPix reads one id per domain: the first of each list
							HashMap<String, Hl7PatId> mapSingleIds = new HashMap<String, Hl7PatId>();
							for (String dom : mapDomainExist.keySet())
								mapSingleIds.put(dom, hl7AdaptUtil.getSingleIDForDomain(dom, mapDomainExist));
							Hl7PatId xdsIdFromFeed = hl7AdaptUtil.feedLocalToPix(msgA28, fw.getAdapt(), localNameS,
									mapSingleIds, localPatIdDominant, false, timeLine, "handleInsertUpdate");
							tms.stopAndReset();
							// The fed id is only used when PIX gave no XDS list at all; an
							// existing list is kept.
							if (xdsPatIdsDominantQ == null && xdsIdFromFeed != null) {
								xdsPatIdsDominantQ = new ArrayList<Hl7PatId>();
								xdsPatIdsDominantQ.add(xdsIdFromFeed);
							}
						}

						if (xdsPatIdsDominantQ != null) {
							// Dominant documents are fetched without sets or associations because
							// moveDocs only uses them to find unique ids already moved and to
							// check deprecation status.
							ArrayList<PatientContent> pcDominant = getDocsForPat(localPatIdDominant, xdsPatIdsDominantQ,
									timerMoveSE, episodeToMove, "dominant", true, episodeToMoveSchema);
							TransactionTimer timerMoveDocs = timerMoveSE.addChild("[MSE] moveDocs");
							// A dominant patient without matching documents still needs one
							// PatientContent, since moveDocs reads get(0) for the audit patient
							// id.
							if (pcDominant == null || pcDominant.size() == 0) {
								pcDominant = new ArrayList<PatientContent>();
								pcDominant.add(new PatientContent());
							}
							// The placeholder has no patient id, so the first dominant XDS id is
							// used; moveDocs reads it into the dominant audit parameter, which
							// also becomes the target patient of the submissions.
							if (pcDominant.get(0).getPatientID() == null) {
								pcDominant.get(0).setPatientID(xdsPatIdsDominantQ.get(0).createXdsPatId());
							}
							moveDocs(pcSlave, pcDominant, timerMoveDocs, episodeToMove);
							timerMoveDocs.stopTimer();
						} else {
							throw new Exception("xdsPatIdDominant == null after feedLocalToPix for PAT :"
									+ localPatIdDominant);
						}
					} else {
						log.addWarn("[MSE] found NO docs for slavePAT -> unable to perform moveServiceEpisode !!"
								+ " localSlavePat :" + localPatIdSlave + ", xdsSlavePat :" + xdsPatIdsSlaveQ
								+ ", episodeToMove :" + episodeToMove);
					}
				} else {
					log.addWarn(
							"[MSE] found no slave XDS patientID in PIX -> unable to perform moveServiceEpisode !!"
									+ " localSlavePat :" + localPatIdSlave + ", xdsSlavePat :" + xdsPatIdsSlaveQ
									+ ", episodeToMove :" + episodeToMove);
				}
			} else {
				log.addWarn("[MSE] found no slave LOCAL patientID in PIX -> unable to perform moveServiceEpisode !!"
						+ " localSlavePat :" + localPatIdSlave + ", episodeToMove :" + episodeToMove);
			}
			// Set only after the whole body completes, so any exception, including a failed
			// submission, leaves it false for the finally block.
			done = true;
		} finally {
			// Calling with the null pk deletes every marker file first; orders with a pk keep
			// their markers so a rerun can see what was already deprecated.
			if (!done && dto.getPk() == null) {
				// error occured -> sync order -> remove tmp files
				log.addWarn("[MSE] moveSE not finished without error and is sync order, try to delete tmpFiles ....");
				removeTmpFiles(dto.getPk());
			}
		}
		// Outside the finally block, so the timer is stopped only on normal completion.
		timerMoveSE.stopTimer();
	}

	/**
	 * Deletes the storno-done marker files of this forward order (only if pk is null) and removes the stornoDone
	 * directory of the order if it is empty.
	 * 
	 * @param pk
	 */
	private void removeTmpFiles(String pk) {
		// With a non-null pk the markers are kept and only an already empty folder is removed.
		if (pk == null) {
			File[] files = fwOrderStornoDoneDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					boolean deleted = files[i].delete();
					log.addInfo("[MSE] removeTmpFiles,  delete file " + files[i].getAbsolutePath() + ", delted :"
							+ deleted);
				}
			}
		}
		// listFiles returns null when the folder no longer exists or cannot be read; that case
		// also falls into the delete branch, where delete then just reports false.
		if (fwOrderStornoDoneDir.listFiles() == null || fwOrderStornoDoneDir.listFiles().length == 0) {
			boolean done = fwOrderStornoDoneDir.delete();
			log.addInfo("[MSE] removeTmpFiles, delete stornoDone Dir for FwOrder :"
					+ fwOrderStornoDoneDir.getAbsolutePath() + ", deleted :" + done);
		} else {
			log.addWarn("[MSE] removeTmpFiles, unable to delete stornoDone Dir for FwOrder :"
					+ fwOrderStornoDoneDir.getAbsolutePath() + ", not empty :"
					+ fwOrderStornoDoneDir.listFiles().length);
		}
	}

	/**
	 * Returns one PatientContent per XDS id that has documents with the episode event code, in any
	 * status. The list is empty when none of the ids has any, and an exception is thrown when no
	 * ids are given.
	 */
	private ArrayList<PatientContent> getDocsForPat(Hl7PatId localPatId, ArrayList<Hl7PatId> xdsPatIds,
			TransactionTimer timerGetDocs, String episodeToMove, String what, boolean onlyDocs, String episodeToMoveSchema)
					throws Exception {
		TransactionTimer xdsTimer = timerGetDocs.addChild("[MSE] XdsQuery(" + what + ")");
		if (xdsPatIds != null && xdsPatIds.size() != 0) {
			log.addInfo("\n" + "[MSE] **************************************** used info for XdsQuery (" + what
					+ ") ****************************************\n" + "[MSE] getDocsForPat (" + what + ") XdsPatIds :"
					+ xdsPatIds + "\n" + "[MSE] getDocsForPat (" + what + ") episodeToMove (eventCode) :"
					+ episodeToMove + "\nepisodeToMove.schema (eventCode) :" + episodeToMoveSchema + "\n"
					+ "[MSE] getDocsForPat (" + what + ") getOnlyDocumentItem :" + onlyDocs + "\n");
			ArrayList<PatientContent> patContents = new ArrayList<PatientContent>();
			for (int i = 0; i < xdsPatIds.size(); i++) {

				// A new stored query client is created for each XDS id, from the consumer
				// configuration and the token configuration.
				XdsStoredQuery xStoredQ = SpiritAdapterUtil.getXdsStoredQuery(fw.getAdapt().getXdsConsumerCfg(),
						fw.getAdapt().getDummyTokenCfg(), log);

				String xdsPatIdStr = xdsPatIds.get(i).createXdsPatId();

				log.addInfo("[MSE] getDocsForPat (" + what + "), XPatId '" + xdsPatIdStr
						+ "', XdsRegistry-SoapEndpoint :" + xStoredQ.getSoapEndpoint());
				XdsAuditParameter ap = new XdsAuditParameter("SpiritHl7AdapterMoveSE", null, null, xdsPatIdStr);
				TransactionTimer xdsTimerDocs = xdsTimer
						.addChild("[MSE] XdsQuery.Docs(" + what + ") " + xdsPatIdStr);
				// The filter holds a single code, so the "or" combination matches exactly that
				// code and schema.
				CodeSchema[] eventCodes = new CodeSchema[1];
				eventCodes[0] = new CodeSchema(episodeToMove, episodeToMoveSchema);
				CodeQueryParameter eventCodeQueryParameter = new CodeQueryParameter(eventCodes, "or");
				// Identifier.Status_All also returns deprecated documents, which handleSubSet and
				// handleStornosForDominant need to decide what to deprecate.
				List<DocumentItem> docItems = xStoredQ.getDocumentsForPatient(ap, xdsPatIdStr, null, null, null, null,
						null, null, null, eventCodeQueryParameter, null, null, null, Identifier.Status_All);
				xdsTimerDocs.stopTimer();
				String[] docUids = new String[docItems.size()];
				if (docItems != null && docItems.size() > 0) {
					log.addInfo("[MSE] getDocsForPat (" + what + "), found '" + docItems.size()
							+ "' docItems for XPatId '" + xdsPatIdStr + "', and episodeToMove (eventCode) :"
							+ episodeToMove);
					List<SubmissionSetItem> subSets = null;
					List<AssociationItem> assocs = null;
					// The document UUIDs collected here are the input for the submission set and
					// association queries, both sent to the home community of the first document.
					if (!onlyDocs) {
						for (int a = 0; a < docItems.size(); a++) {
							docUids[a] = docItems.get(a).getUUID();
						}
						xdsTimerDocs = xdsTimer
								.addChild("[MSE] XdsQuery.SubSetsForDocs(" + what + ") " + xdsPatIdStr);
						subSets = xStoredQ.getSubmissionSets(ap, docUids, docItems.get(0).getHomeCommunityID());
						xdsTimerDocs.stopTimer();

						xdsTimerDocs = xdsTimer
								.addChild("[MSE] XdsQuery.AssocsForDocs(" + what + ") " + xdsPatIdStr);

						assocs = xStoredQ.getAssociations(ap, docUids, docItems.get(0).getHomeCommunityID());
						xdsTimerDocs.stopTimer();
					}
					ResultParser parser = new ResultParser();
					PatientContent patContent = new PatientContent();
					// Associations and submission sets are linked to the documents here, giving
					// the set structure that SubmissionSetHolder later groups and sorts.
					if (!onlyDocs)
						patContent = parser.createDocumentRelationShip(assocs, subSets, null, docItems, patContent);
					else {
						patContent.setDocuments(docItems);
					}
					// Falls back to the queried id so callers can always read a patient id for the
					// audit parameters.
					if (patContent.getPatientID() == null)
						patContent.setPatientID(xdsPatIdStr);
					patContents.add(patContent);

					if (log.shouldLog(Level.FINE)) {
						log.addFine("[MSE] ########## PatContent (" + what + ") from XdsLib ##########");
						log.addFine(patContent.toString());
					}
				} else {
					log.addInfo("[MSE] getDocsForPat (" + what + ") NO DOCS FOUND, XPatId '" + xdsPatIdStr
							+ "', with eventCode :" + episodeToMove);
				}
			}
			xdsTimer.stopTimer();
			return patContents;
		} else {
			throw new Exception("SpiritHl7AdapterMoveSE.getDocsForPat (" + what + ")  NO XdsPatIds :" + xdsPatIds);
		}
	}

	/**
	 * Submits the documents of the slave patient to the dominant patient (skipping documents already found on the
	 * dominant patient), deprecates them on the slave patient and then handles the stornos on the dominant patient.
	 * 
	 * @param patContentSlave
	 * @param patContentDominant
	 * @param timerMoveDocs
	 * @throws Exception
	 */
	private void moveDocs(ArrayList<PatientContent> patContentSlave, ArrayList<PatientContent> patContentDominant,
			TransactionTimer timerMoveDocs, String episodeToMove) throws Exception {
		// Both holders group the documents by submission set; the slave holder drives what is
		// sent, the dominant holder is used for unique-id lookups.
		SubmissionSetHolder ssHolderSlave = new SubmissionSetHolder();
		ssHolderSlave.addPatContent(patContentSlave, log);
		SubmissionSetHolder ssHolderDominant = new SubmissionSetHolder();
		ssHolderDominant.addPatContent(patContentDominant, log);

		log.addInfo("\n[MSE] **************************************** moveDocs from slave to dominant pat  "
				+ "****************************************\n" + "[MSE] moveDocs for serviceEpisode :" + episodeToMove
				+ "\n" + "[MSE] moveDocs, SubSetHolder ( Slave ) :" + ssHolderSlave.toString(false) + "\n"
				+ "[MSE] moveDocs, SubSetHolder ( Dominant ) :" + ssHolderDominant.toString(false) + "");

		if (log.shouldLog(Level.FINE)) {
			log.addFine("[MSE] ssHolderSlave-fine :" + ssHolderSlave.toString(true));
		}
		if (log.shouldLog(Level.FINE)) {
			log.addFine("[MSE] ssHolderDominant-fine :" + ssHolderDominant.toString(true));
		}

		// Cloned before documents are removed below, so the storno pass still sees every slave
		// document, including those already on the dominant patient.
		SubmissionSetHolder ssHolderSlaveClone = (SubmissionSetHolder) ssHolderSlave.clone();

		// A dominant document with the same unique id means an earlier run already moved it. It is
		// removed from the slave holder so it is not resubmitted, and getNewUUID gets the removed
		// slave UUID paired with the dominant UUID.
		HashMap<String, DocumentItem> mapAllDominantDocs = ssHolderDominant.getAllDocs();
		Iterator<String> it = mapAllDominantDocs.keySet().iterator();
		while (it.hasNext()) {
			DocumentItem doc = mapAllDominantDocs.get(it.next());
			log.addInfo("[MSE] moveDocs, found docItem '" + doc.getUUID()
					+ "' for ( Dominant ) Pat -> already moved !! do not move doc again  !!");
			DocumentItem item = ssHolderSlave.removeDocUniqueID(doc.getUniqueID(), log);
			if (item != null) {
				ssHolderSlave.getNewUUID(item.getUUID(), doc.getUUID(), log, "DocUUID-OldStore");
			}
		}

		// Both get(0) calls rely on the caller: the slave list is non-empty and the dominant list
		// has at least the placeholder with a patient id set.
		XdsAuditParameter apSlave = new XdsAuditParameter("SpiritHl7AdapterMoveSE", null, null,
				patContentSlave.get(0).getPatientID());
		XdsAuditParameter apDominant = new XdsAuditParameter("SpiritHl7AdapterMoveSE", null, null,
				patContentDominant.get(0).getPatientID());

		ssHolderSlave.sortSubSets(log);
		ArrayList<SubmissionSetHolder.Submission> listSubSet = ssHolderSlave.getSubmissions().getListSubmissions();

		if (listSubSet.size() > 0) {
			TransactionTimer timer = timerMoveDocs.addChild("[MSE] sendSubSets cnt (" + listSubSet.size() + ")");
			XdsStoredQuery xStoredQ = SpiritAdapterUtil.getXdsStoredQuery(fw.getAdapt().getXdsConsumerCfg(),
					fw.getAdapt().getDummyTokenCfg(), log);
			// All submission sets share one stored query client and are sent in the order
			// sortSubSets produced.
			for (int i = 0; i < listSubSet.size(); i++) {
				TransactionTimer timerSubSet = timer.addChild("[MSE] sendSubSet (" + i + ")");
				handleSubSet(listSubSet.get(i), timerSubSet, apSlave, apDominant, xStoredQ);
				timerSubSet.stopTimer();
			}
			timer.stopTimer();
		} else {
			log.addInfo("[MSE] moveDocs, found No Docs to submit !!!! \n");
		}
		TransactionTimer timer = timerMoveDocs.addChild("[MSE] handleStornosForDominant");
		// Must follow the loop above, because handleSubSet writes the marker files this pass
		// checks to tell its own deprecations apart from older ones.
		handleStornosForDominant(ssHolderSlaveClone, ssHolderDominant, apDominant);

		// Runs only after the storno pass has read the markers; with null every marker and then
		// the folder are deleted.
		removeTmpFiles(null); // all moved docs are STORNO on Slave Pat and have file in stornoDone Dir, delete tmp
		// files now
		timer.stopTimer();
	}

	/**
	 * Deprecates on the dominant patient every document that is deprecated on the slave patient, unless it was
	 * deprecated by this move (marker file in the stornoDone dir), has an RPLC child or is already deprecated on the
	 * dominant patient.
	 * 
	 * @param ssHolderSlaveClone
	 * @param ssHolderDominant
	 * @param apDominant
	 * @throws Exception
	 */
	private void handleStornosForDominant(SubmissionSetHolder ssHolderSlaveClone, SubmissionSetHolder ssHolderDominant,
			XdsAuditParameter apDominant) throws Exception {
		// Walks the unmodified slave copy in sorted order, including documents skipped by moveDocs
		// as already present on the dominant patient.
		ssHolderSlaveClone.sortSubSets(log);
		if (log.shouldLog(Level.FINEST)) {
			log.addFinest("[MSE] handleStornosForDominant, SubSetHolder CLONE ( Slave ) :"
					+ ssHolderSlaveClone.toString(false));
		}

		ArrayList<SubmissionSetHolder.Submission> listOrgSubsSlave = ssHolderSlaveClone.getSubmissions()
				.getListSubmissions();
		// Local to this pass and shared across all submissions, so a child is skipped once its
		// parent has been deprecated on the dominant patient.
		HashMap<String, DocumentItem> mapStornoDoneDomiant = new HashMap<String, DocumentItem>();
		for (int i = 0; i < listOrgSubsSlave.size(); i++) {
			SubmissionSetHolder.Submission sub = listOrgSubsSlave.get(i);
			sub.sortDocs();
			ArrayList<DocumentItem> listDocs = sub.getListDocs();
			for (int a = 0; a < listDocs.size(); a++) {
				DocumentItem doc = listDocs.get(a);
				if (log.shouldLog(Level.FINE)) {
					log.addFine("[MSE] handleStornosForDominant, check if storno needed -> createdUUID for slave :"
							+ sub.getCreatedUUIDForOrgUUID(doc.getUUID(), "getDocUUIDForSlave", log));
				}

				// Status is matched by substring, so any status value containing "Deprecated"
				// counts.
				if (doc.getDocumentStatus().indexOf("Deprecated") != -1) {
					// A marker named after this UUID means handleSubSet deprecated the slave
					// document in this move, so the deprecation must not be copied to the dominant
					// patient.
					File fTmpStornoDone = new File(fwOrderStornoDoneDir, doc.getUUID());
					if (fTmpStornoDone.exists()) {
						log.addInfo(
								"[MSE] handleStornosForDominant, do NOT storno on DOMINANT -> doc IS Deprecated from MoveSE (found in fwOrderStornoDoneDir) :"
										+ sub.docToString(doc).trim());
					} else if (!hastRPLCChild(doc, ssHolderSlaveClone)) {
						log.addFine("[MSE] handleStornosForDominant, NO RPLC child found for doc .... ");
						// Matched by unique id because the dominant copy carries different UUIDs
						// than the slave document.
						DocumentItem docItemDominant = ssHolderDominant.getDocItemForUniqueID(doc.getUniqueID());
						if (log.shouldLog(Level.FINEST)) {
							log.addFinest("[MSE] handleStornosForDominant, do STORNO DOC on DOMINANT docItemSlave :"
									+ doc.getUUID());
						}
						if (docItemDominant != null) {
							log.addFine(
									"[MSE] handleStornosForDominant, doc item from slave also found for dominant");
							if (docItemDominant.getDocumentStatus().indexOf("Deprecated") != -1)
								log.addInfo(
										"[MSE] handleStornosForDominant, do NOT storno on DOMINANT -> doc IS Deprecated on dominant :"
												+ docItemDominant.getUniqueID());
							else {
								log.addFine(
										"[MSE] handleStornosForDominant, doc not deprecated -> STORNO NOW !!!");
								handleStornoOnDominant(mapStornoDoneDomiant, doc, sub, apDominant);
							}
						} else {
							// Not found by unique id on the dominant patient, the document is
							// still sent as a storno.
							log.addFine(
									"[MSE] handleStornosForDominant, doc not found on Domainant  -> STORNO NOW !!!");
							handleStornoOnDominant(mapStornoDoneDomiant, doc, sub, apDominant);
						}
					} else {
						log.addInfo(
								"[MSE] handleStornosForDominant, do NOT storno on DOMINANT -> has RPLC child !!!");
					}
				} else {
					log.addInfo(
							"[MSE] handleStornosForDominant, do NOT storno on DOMINANT -> doc not Deprecated on SLAVE :"
									+ doc.getUUID());
				}
			}

		}
	}

	private void handleStornoOnDominant(HashMap<String, DocumentItem> mapStornoDoneDomiant, DocumentItem dItem,
			SubmissionSetHolder.Submission sub, XdsAuditParameter apDominant) throws Exception {
		// A document whose parent was already deprecated in this pass is only recorded, not sent
		// again.
		if (dItem.getParentDocumentID() != null && mapStornoDoneDomiant.containsKey(dItem.getParentDocumentID())) {
			log.addInfo(
					"[MSE] handleStornosForDominant, do storno on DOMINANT, STORNO of ChildDoc already done!! No STORNO for this DOC "
							+ dItem.getUUID());
			mapStornoDoneDomiant.put(dItem.getUUID(), dItem);
		} else {
			mapStornoDoneDomiant.put(dItem.getUUID(), dItem);
			// New UUIDs and the dominant patient id are applied to the whole submission. After the
			// single storno is sent, both steps are undone in reverse order, so the next document
			// of the same submission starts from the original values.
			sub.createNewsUUids(log);
			sub.setCreatedUUids(apDominant.getPatientID(), log);
			sub.prepareDocsForStorno(log, "stornoDominant");
			log.addInfo("[MSE] handleStornosForDominant, STORNO :" + sub.docToString(dItem).trim());
			// Only metadata is sent: no folders and no content, since the storno changes the
			// status of an existing entry.
			sendDocsForSubSet(apDominant, sub.getSs(), new DocumentItem[] { dItem }, null, null);
			sub.reverseStornoDocsToOrig(log, "stornoDominant");
			sub.reverseUUids(log);
		}
	}

	private boolean hastRPLCChild(DocumentItem doc, SubmissionSetHolder subSetHolder) {
		return subSetHolder.hastRPLCChild(doc);
	}

	/**
	 * Retrieves all docs of the submission set from the slave patient, deprecates them on the slave patient and
	 * submits them to the dominant patient.
	 * 
	 * @param subSet
	 * @param timer
	 * @param apSlave
	 * @param apDominant
	 * @param xStoredQ
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws NamingException
	 * @throws XuaSecurityAssertionException
	 * @throws DocumentAvailabilityException
	 * @throws RepositoryUniqueIdMappingException
	 * @throws RepositoryUniqueIdMappingAccessException
	 * @throws RepositoryUniqueIdMapperInitiatingException
	 * @throws Exception
	 */
	private void handleSubSet(SubmissionSetHolder.Submission subSet, TransactionTimer timer,
			XdsAuditParameter apSlave, XdsAuditParameter apDominant, XdsStoredQuery xStoredQ)
			throws MalformedURLException, IOException, NamingException, XuaSecurityAssertionException,
			DocumentAvailabilityException, RepositoryUniqueIdMappingException,
			RepositoryUniqueIdMappingAccessException, RepositoryUniqueIdMapperInitiatingException, Exception {
		// Per submission set the order is: assign new UUIDs, retrieve every document, deprecate
		// the live ones on the slave, then submit all of them to the dominant patient under the
		// new UUIDs.
		log.addInfo("\n[MSE] **************************************** handleSubSet (retrive docs, Submit to dominant, storno on slave)  ******\n"
				+ "[MSE] subSet :" + subSet.toString() + "\n");
		log.addInfo("[MSE] handleSubSet :" + subSet.toString());
		subSet.sortDocs();
		ArrayList<DocumentItem> listDocs = subSet.getListDocs();
		ArrayList<FolderItem> listFolders = subSet.getListFolders();
		ArrayList<DocumentItem> listStornoDocs = new ArrayList<DocumentItem>();
		ArrayList<SourceDocument> listRetrievedDocs = new ArrayList<SourceDocument>();
		try {
			long byteLen = 0;
			// Called first because each retrieved SourceDocument takes its new id from
			// getCreatedUUIDForOrgUUID.
			subSet.createNewsUUids(log);
			TransactionTimer t = timer.addChild("[MSE] retrieveDocs (slave) SubSetUUID (" + subSet.getSs().getUUID()
					+ "),  docsCnt (" + listDocs.size() + ")");
			for (int j = 0; j < listDocs.size(); j++) {
				DocumentItem dItem = listDocs.get(j);
				long stop = System.currentTimeMillis();
				log.addInfo("[MSE] handleSubSet, start to retrieveDoc (slave), " + subSet.docToString(dItem).trim());
				// Only documents not yet deprecated on the slave become stornos; deprecated ones
				// are still retrieved and moved with their status.
				if (dItem.getDocumentStatus().indexOf("Deprecated") == -1) {
					// The child is recorded and gets a marker, but no storno is sent, since its
					// parent was already handled earlier in this move. The marker still makes
					// handleStornosForDominant skip it.
					if (dItem.getParentDocumentID() != null && mapStornoDone.containsKey(dItem.getParentDocumentID())) {
						log.addFine(
								"[MSE] handleSubSet, STORNO of ChildDoc already done!! No STORNO for this DOC "
										+ dItem.getUUID());
						mapStornoDone.put(dItem.getUUID(), dItem);
						writeStornoDoneFile(dItem, subSet);
					} else {
						mapStornoDone.put(dItem.getUUID(), dItem);
						listStornoDocs.add(dItem);
						// The marker is written before the storno is actually sent below.
						writeStornoDoneFile(dItem, subSet);
					}
				}

				// Every document of the set is retrieved from the slave and stored in a uniquely
				// named temp file, so the content can be submitted after the metadata changes.
				InputStream in = xStoredQ.retrieveDocument(apSlave, dItem).getDocumentStream();
				FileOutputStream out = null;
				try {
					File f = new File(tmpFileDir, "tmpDoc_" + Utilities.generateGUID(new Object()) + ".adapterDoc");
					out = new FileOutputStream(f);
					copyInOut(in, out);
					SourceDocument srcDoc = new SourceDocument(f, dItem, false);
					srcDoc.setDocumentID(subSet.getCreatedUUIDForOrgUUID(dItem.getUUID(), "SrcDocID", log));
					listRetrievedDocs.add(srcDoc);
					// Summed over the set for the timer label, e.g. 3145728 bytes shows as docSize
					// 3.0.
					byteLen += f.length();
					log.addFine("[MSE] handleSubSet, retrievedDoc DocByteLen :" + f.length() + " read in :"
							+ (System.currentTimeMillis() - stop));
				} finally {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				}
			}
			t.stopTimer();
			t = timer.addChild("[MSE] StornoDocs (slave) SubSetUUID (" + subSet.getSs().getUUID() + "),  docsCnt ("
					+ listStornoDocs.size() + ")");
			// The storno preparation is applied to the whole submission once, then each collected
			// document is sent on its own with no content.
			subSet.prepareDocsForStorno(log, "stornoSlave");
			if (listStornoDocs.size() > 0) {
				for (int i = 0; i < listStornoDocs.size(); i++) {
					log.addInfo("[MSE] handleSubSet, storno DOC for ( slave ) PAT, subSet :" + subSet.toString());
					DocumentItem item = listStornoDocs.get(i);
					sendDocsForSubSet(apSlave, subSet.getSs(), new DocumentItem[] { item }, null, null);
				}
			} else
				log.addInfo("[MSE] StornoDocs-SubSetUUID (" + subSet.getSs().getUUID()
						+ ")  NO docs found for storno (slave)!");
			t.stopTimer();
			t = timer.addChild("[MSE] SendDocs (dominant) SubSetUUID (" + subSet.getSs().getUUID() + "),  docsCnt ("
					+ listDocs.size() + "), docSize (" + byteLen / 1024f / 1024f + ")");

			// The storno changes are undone before the dominant patient id is set, so the dominant
			// submission carries the original metadata under the new UUIDs.
			subSet.reverseStornoDocsToOrig(log, "stornoSlave");
			subSet.setCreatedUUids(apDominant.getPatientID(), log);

			log.addInfo("[MSE] handleSubSet, SubSet for submit to dominant :");
			log.addInfo(subSet.toString(false, 0));
			// The submission set, all documents, its folders and the retrieved content go to the
			// dominant patient in one send.
			sendDocsForSubSet(apDominant, subSet.getSs(), listDocs.toArray(new DocumentItem[listDocs.size()]),
					listFolders.toArray(new FolderItem[listFolders.size()]),
					listRetrievedDocs.toArray(new SourceDocument[listRetrievedDocs.size()]));
			// Restores the original UUIDs after the send.
			subSet.reverseUUids(log);
			t.stopTimer();
		} finally {
			// Also runs on failure; files already deleted by sendDocsForSubSet just make delete
			// return false.
			for (int i = 0; i < listRetrievedDocs.size(); i++) {
				log.addFine("[MSE] handleSubSet,  delte doc from fs '"
						+ listRetrievedDocs.get(i).getDocument().getAbsolutePath() + "'");
				listRetrievedDocs.get(i).getDocument().delete();
			}
		}
	}

	private void writeStornoDoneFile(DocumentItem item, SubmissionSetHolder.Submission subSet) throws Exception {
		// The marker's name, the document UUID, is what handleStornosForDominant checks; the text
		// inside is only informational.
		File fTmpStornoDone = new File(fwOrderStornoDoneDir, item.getUUID());
		log.addInfo("[MSE] sendSubSet, storno DOC  :" + subSet.docToString(item).trim());
		log.addInfo("[MSE] sendSubSet, write stornoDoneTmpFile  :" + fTmpStornoDone.getAbsolutePath());
		FileOutputStream out = new FileOutputStream(fTmpStornoDone);
		try {
			out.write(("Doc storno done for slave DOC :" + fTmpStornoDone.getName() + ", stornoDocUUID :"
					+ item.getUUID()).getBytes());
		} finally {
			out.close();
		}
	}

	private void sendDocsForSubSet(XdsAuditParameter ap, SubmissionSetItem ssItem, DocumentItem[] docs,
			FolderItem[] foldItems, SourceDocumentItem[] srcDocs) throws Exception {
		// Only the first folder is passed to the metadata; with no folders or a null array the
		// metadata has none.
		MetadataCreator mc = new MetadataCreator(docs, ssItem,
				foldItems != null && foldItems.length != 0 ? (FolderMetadata) (Object) foldItems[0] : null);
		SOAPMessage msg = new XdsSrcSender(log, fw.getAdapt().getDummyTokenCfg()).send(ap, mc.create(), srcDocs,
				fw.getAdapt().getXdsSourceCfg());
		String rspStr = XdsSrcSender.formatSoapMsg(msg, log);
		// The response is checked after sending; any exception there or in the send skips the
		// deletion of the source files below.
		XdsSrcSender.checkXdsRsp(rspStr, log, fw.getAdapt().getXdsSourceCfg());
		// srcDocs is null for storno sends, which the loop condition handles by running zero
		// times.
		for (int j = 0; srcDocs != null && j < srcDocs.length; j++) {
			log.addFine("[MSE] sendDocsForSubSet, delete srcDoc " + srcDocs[j].getDocument().getAbsolutePath());
			srcDocs[j].getDocument().delete();
		}
	}

	/**
	 * Copies in chunks of up to 1024 bytes until end of stream and leaves both streams open for
	 * the caller to close.
	 */
	public static void copyInOut(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[1024];
		int readL = 0;
		while ((readL = in.read(b)) != -1) {
			out.write(b, 0, readL);
		}
	}
}
