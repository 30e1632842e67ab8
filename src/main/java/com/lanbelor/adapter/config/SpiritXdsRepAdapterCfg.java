/*
 * Holds the settings of one repository adapter and turns a dynamic filter string into per-group
 * lists of tags and values. The constructor copies its arguments and builds the dummy token
 * configuration from a string. It then parses the dynamic filter through createDynFilter to record
 * every tag it names in a static map shared by all instances. Only after that does it reject a
 * null adapter or an adapter without an XDS source configuration. createDynFilter can run without
 * metadata items, which is how tags are collected at construction time, and
 * createFilterStrFromAllDynFitlerTags later reads every tag collected so far to build one key
 * string for a document and its submission set.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.adapter.util.XdsDataMapper;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class SpiritXdsRepAdapterCfg {

	private String Name;

	private String SndRemoteAddr;

	private String SrvAddr;

	private String ServletPath;

	private String Institution;

	private String Department;

	private String pidDomID;

	private SpiritAdapter apdapter = null;

	private SpiritAdaNotifyDispatcher apdapterDispatch = null;

	private boolean checkXdsIDIfFound = true;

	private boolean direct = false;

	private boolean addOrderToFlusher = true;

	private boolean changePID = true;

	private boolean createUUID = true;

	private boolean inputAdapter = true;

	private boolean validateXUAToken = false;

	/**
	 * Starts as an empty list and is only replaced through setListChildAdaters; the getter hands
	 * out this same list object, not a copy.
	 */
	private ArrayList listChildAdaters = new ArrayList();

	private String[] xdsRepChildsS = null;

	private String dynFilter = null;

	/**
	 * Used as a set: keys are tag names such as DMD.X and values are always null; being static and
	 * private, it gathers the tags of every constructed filter and nothing in this class removes
	 * them.
	 */
	private static HashMap allDynFilterTags = new HashMap();

	/**
	 * Built in the constructor from the dummyTokenUsrOrgRole string; stays null with the
	 * no-argument constructor unless the setter is called.
	 */
	private MXUADummyTokenCfg dummyTokenCfg = null;

	/**
	 * Leaves every field at its declared default, registers no filter tags and skips the adapter
	 * checks.
	 */
	public SpiritXdsRepAdapterCfg() {
	}

	public SpiritXdsRepAdapterCfg(String spiritXdsRepAdapter_Name,
			String sndRemoteAddr, String srvAddr, String servletPath,
			String institution, String department, SpiritAdapter apdapter,
			boolean checkXdsIDIfFound, boolean direct,
			boolean addOrderToFlusher, boolean changePID, String[] xdsRepChildsS,
			boolean createUUID,
			SpiritAdaNotifyDispatcher apdapterDispatch,
			boolean inputAdapter,
			String pidDomID,
			String dynFilter,
			boolean validateXUAToken,
			String dummyTokenUsrOrgRole) throws Exception {

		this.dynFilter = dynFilter;

		this.Name = spiritXdsRepAdapter_Name;
		this.SndRemoteAddr = sndRemoteAddr;
		this.validateXUAToken = validateXUAToken;

		this.SrvAddr = srvAddr;
		this.ServletPath = servletPath;
		this.Institution = institution;
		this.Department = department;
		this.createUUID = createUUID;

		this.changePID = changePID;
		this.xdsRepChildsS = xdsRepChildsS;
		this.checkXdsIDIfFound = checkXdsIDIfFound;
		this.direct = direct;
		this.addOrderToFlusher = addOrderToFlusher;

		this.apdapter = apdapter;

		this.apdapterDispatch = apdapterDispatch;

		this.inputAdapter = inputAdapter;

		this.pidDomID = pidDomID;

		// add dummy from cfg
		this.dummyTokenCfg = MXUADummyTokenCfg.createDummyTokenFromString(dummyTokenUsrOrgRole);

		// collect the tags of the dynamic filter
		addToAllDynFitlerTags(dynFilter, null);

		// These checks run after the filter tags were added to the static map, so the tags of a
		// rejected configuration stay registered; a malformed dynFilter throws from the tag
		// collection before the adapter is checked.
		if (apdapter == null)
			throw new Exception("SpiritXdsRepAdapter apdapter == null >" + spiritXdsRepAdapter_Name);

		if (apdapter.getXdsSourceCfg() == null)
			throw new Exception("SpiritXdsRepAdapter apdapter.getXdsSourceCfg == null >" + spiritXdsRepAdapter_Name);
	}

	public MXUADummyTokenCfg getDummyTokenCfg() {
		return dummyTokenCfg;
	}

	public void setDummyTokenCfg(MXUADummyTokenCfg dummyTokenCfg) {
		this.dummyTokenCfg = dummyTokenCfg;
	}

	public boolean isValidateXUAToken() {
		return validateXUAToken;
	}

	public String getName() {
		return Name;
	}

	public String getSndRemoteAddr() {
		return SndRemoteAddr;
	}

	public void setSndRemoteAddr(String sndRemoteAddr) {
		SndRemoteAddr = sndRemoteAddr;
	}

	public String getSrvAddr() {
		return SrvAddr;
	}

	public void setSrvAddr(String srvAddr) {
		SrvAddr = srvAddr;
	}

	public String getServletPath() {
		return ServletPath;
	}

	public void setServletPath(String servletPath) {
		ServletPath = servletPath;
	}

	public String getInstitution() {
		return Institution;
	}

	public void setInstitution(String institution) {
		Institution = institution;
	}

	public SpiritAdapter getApdapter() {
		return apdapter;
	}

	public void setApdapter(SpiritAdapter apdapter) {
		this.apdapter = apdapter;
	}

	public String getDepartment() {
		return Department;
	}

	public void setDepartment(String department) {
		Department = department;
	}

	public boolean isCheckXdsIDIfFound() {
		return checkXdsIDIfFound;
	}

	public void setCheckXdsIDIfFound(boolean checkXdsIDIfFound) {
		this.checkXdsIDIfFound = checkXdsIDIfFound;
	}

	public boolean isDirect() {
		return direct;
	}

	public boolean isAddOrderToFlusher() {
		return addOrderToFlusher;
	}

	/**
	 * Callers get the list itself, so changes they make alter this configuration.
	 */
	public ArrayList getListChildAdaters() {
		return listChildAdaters;
	}

	public void setListChildAdaters(ArrayList listChildAdaters) {
		this.listChildAdaters = listChildAdaters;
	}

	public String[] getXdsRepChildsS() {
		return xdsRepChildsS;
	}

	public void setXdsRepChildsS(String[] xdsRepChildsS) {
		this.xdsRepChildsS = xdsRepChildsS;
	}

	public boolean isChangePID() {
		return changePID;
	}

	public void setChangePID(boolean changePID) {
		this.changePID = changePID;
	}

	public boolean isCreateUUID() {
		return createUUID;
	}

	public SpiritAdaNotifyDispatcher getApdapterDispatch() {
		return apdapterDispatch;
	}

	public void setApdapterDispatch(SpiritAdaNotifyDispatcher apdapterDispatch) {
		this.apdapterDispatch = apdapterDispatch;
	}

	public boolean isInputAdapter() {
		return inputAdapter;
	}

	public void setInputAdapter(boolean inputAdapter) {
		this.inputAdapter = inputAdapter;
	}

	public String getPidDomID() {
		return pidDomID;
	}

	public void setPidDomID(String pidDomID) {
		this.pidDomID = pidDomID;
	}

	public String getDynFilter() {
		return dynFilter;
	}

	public void setDynFilter(String dynFilter) {
		this.dynFilter = dynFilter;
	}

	/**
	 * Parses with no metadata items, so only the fourth element of each group, the
	 * comma-terminated tag list, matters here. For allTags "DMD.X,SSMD.Y," the split gives two
	 * keys, because String.split drops the trailing empty string. A null filter only logs; a blank
	 * one makes createDynFilter return null and adds nothing.
	 */
	private static void addToAllDynFitlerTags(String dynFilter,
			ArchiveLogMessage log) throws Exception {

		if (dynFilter != null) {

			ArrayList<String[]> listFilterGroups = createDynFilter(dynFilter, null,
					null, null);

			if (listFilterGroups != null) {

				for (int i = 0; i < listFilterGroups.size(); i++) {

					String allTags = listFilterGroups.get(i)[3];

					if (log != null)
						log
								.addFine("SpiritXdsRepAdapterCfg createAllDynFitlerTags -> allTags for group: ( "
										+ i + " ) " + allTags);

					String[] stra = allTags.split(",");

					for (int j = 0; j < stra.length; j++) {
						
						allDynFilterTags.put(stra[j], null);

					}

				}

			}

		} else {

			if (log != null)
				log
						.addFine("SpiritXdsRepAdapterCfg createAllDynFitlerTags -> dynFilter == null");

		}

	}

	/**
	 * Concatenates "df_" with, for each collected tag in the HashMap's iteration order, its
	 * position, a hyphen and the value XdsDataMapper reads from the submission set or document.
	 * With two tags giving a and b the result is "df_0-a1-b"; entries have no separator, a null
	 * value appears as "null", and with no tags collected the result is just "df_".
	 */
	public static String createFilterStrFromAllDynFitlerTags(DocumentItem dI,
			SubmissionSetItem ssI, ArchiveLogMessage log) throws Exception {

		String s = "df_";

		Iterator it = allDynFilterTags.keySet().iterator();

		int i = 0;
		
		while (it.hasNext()) {

			String currTag = (String) it.next();

			// read the value from dI and ssI
			String val = XdsDataMapper.getXdsValue(ssI, dI, currTag, log);

			s = s + i + "-" + val;

			i++;

		}

		return s;

	}

	/**
	 * static <br>
	 * Create Arraylist with values from dyncFilter, DMD and SSMD <br>
	 * If document item or ssitem is null no values can be build but the all <br>
	 * group tags are still collected <br>
	 * 
	 * @param dyncFilter
	 * @param dI
	 * @param ssI
	 * @param log
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<String[]> createDynFilter(String dyncFilter, DocumentItem dI,
			SubmissionSetItem ssI, ArchiveLogMessage log) throws Exception {

		// Returns null for a null or blank filter; otherwise one array per non-blank group,
		// holding configured values, document values, group prefix and tags, each list
		// comma-terminated.
		if ((dyncFilter != null) && (dyncFilter.trim().length() != 0)) {

			if (log != null)
				log.addInfo("XdsRepAdapterDispatchUtil createDynFilter from :"
						+ dyncFilter);

			// Closing parentheses become spaces and opening ones split groups, so "(G1
			// DMD.X=a,b;SSMD.Y=c)" yields a blank leading piece, which is skipped, and the group
			// "G1 DMD.X=a,b;SSMD.Y=c ".
			dyncFilter = dyncFilter.replaceAll("\\)", " ");

			String[] groups = dyncFilter.split("\\(");

			ArrayList<String[]> listGroups = new ArrayList<String[]>();

			for (int x = 0; x < groups.length; x++) {

				if (groups[x].trim().length() != 0) {

					if (log != null)
						log
								.addFine("XdsRepAdapterDispatchUtil createDynFilter -> group :"
										+ groups[x]);

					String dynFS = "";

					// tag=value entries of the group are separated by ';'
					String[] dynFa = groups[x].split(";");

					String valuesCfg = "";
					String valuesDoc = "";
					String groupO = "";
					String allTags = "";

					for (int i = 0; i < dynFa.length; i++) {

						String ss = dynFa[i];

						if (ss.trim().length() != 0) {

							// split to get tag name (DMD. or SSMD.) and
							// the configured values
							String[] ff = ss.split("=");

							// An entry without '=' leaves ff with one element and ff[1] throws;
							// with several '=' only the text between the first two is taken as
							// values.
							String tag = ff[0];

							String values = ff[1];

							// get the value from dItem or ssItem --->
							String tagValue = null;

							// tag must be uppercase
							tag = tag.toUpperCase().trim();

							// SSMD is tested before DMD, and the tag is cut to start at its
							// prefix.
							if (tag.indexOf("SSMD") != -1) {

								int tagS = tag.indexOf("SSMD.");

								// Only a group's first entry sets groupO, and the text in front of
								// the prefix is kept untrimmed.
								if (i == 0)
									groupO = tag.substring(0, tagS);

								tag = tag.substring(tagS);

								// Without a submission set the value stays null, which later
								// appears as the text "null" in valuesDoc.
								if (ssI == null) {

									tagValue = null;

									if (log != null)
										log
												.addFine("XdsRepAdapterDispatchUtil createDynFilter (SS) SubmissionSetItem == null ... "
														+ "set tagValue to null for tag :"
														+ tag);

								} else {

									tagValue = XdsDataMapper.getXdsValue(ssI,
											tag, log);

									if (log != null)
										log
												.addFine("XdsRepAdapterDispatchUtil createDynFilter (SS) tagValue :"
														+ tagValue
														+ " for tag: " + tag);

								}

							} else if (tag.indexOf("DMD.") != -1) {

								int tagS = tag.indexOf("DMD.");

								// For the entry "G1 DMD.X" tagS is 3, so groupO becomes "G1 " with
								// its space and tag becomes "DMD.X".
								if (i == 0)
									groupO = tag.substring(0, tagS);

								tag = tag.substring(tagS);

								if (dI == null) {

									tagValue = null;

									if (log != null)
										log
												.addFine("XdsRepAdapterDispatchUtil createDynFilter (DD) DocumentItem == null ... "
														+ "set tagValue to null for tag :"
														+ tag);

								} else {

									tagValue = XdsDataMapper.getXdsValue(dI,
											tag, log);

									if (log != null)
										log
												.addFine("XdsRepAdapterDispatchUtil createDynFilter (DD) tagValue :"
														+ tagValue
														+ " for tag: " + tag);

								}

							} else {

								// Any entry whose upper-cased tag contains neither prefix aborts
								// the whole parse.
								throw new Exception(
										"XdsRepAdapterDispatchUtil.createDynFilter"
												+ " no DMD. or SSMD. found in tag name ?? "
												+ tag);

							}

							allTags = allTags + tag + ",";

							// separate values from dynFilter (cfg)
							String[] va = values.split(",");

							// The document value is appended once per configured value so both
							// lists line up by position: "DMD.X=a,b" with document value v gives
							// valuesCfg "a,b," and valuesDoc "v,v,".
							for (int j = 0; j < va.length; j++) {

								if (tagValue != null)
									tagValue = tagValue.trim();

								valuesDoc = valuesDoc + tagValue + ",";
							}

							// Configured values are trimmed only at their ends, not per item, and
							// keep their case while tags are upper-cased.
							valuesCfg = valuesCfg + values.trim() + ",";

						}

					} // for

					if (log != null && log.shouldLog(Level.FINEST)) {
					    // LEVL: FINEST
						log
								.addFinest("XdsRepAdapterDispatchUtil createDynFilter valuesCfg :"
										+ valuesCfg);
					    // LEVL: FINEST
						log
								.addFinest("XdsRepAdapterDispatchUtil createDynFilter valuesDoc :"
										+ valuesDoc);
					    // LEVL: FINEST
						log
								.addFinest("XdsRepAdapterDispatchUtil createDynFilter allTags :"
										+ allTags);

					}

					// For the example filter this adds {"a,b,c,", "v,v,w,", "G1 ",
					// "DMD.X,SSMD.Y,"}, where v and w are the document and submission set values.
					listGroups.add(new String[] { valuesCfg, valuesDoc,
							groupO, allTags });

				}

			}

			return listGroups;

		}

		return null;

	}

}
