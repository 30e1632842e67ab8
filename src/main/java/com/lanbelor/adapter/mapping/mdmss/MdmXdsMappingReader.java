/*
 * Loads every mapping XML file of the configured folder into a map of MdmToXdsMapCfg, keyed by
 * each file's root name, and serves lookups from it. readAllMdmXdsmappings parses the files one by
 * one through readFile. readFile builds a tag object for each child element and then checks
 * references across the whole file. The finished map replaces the static registry in a single
 * assignment, and both public methods are synchronized on the class, so a lookup never sees a
 * half-read registry.
 */
package com.lanbelor.adapter.mapping.mdmss;

import com.lanbelor.xds.codes.mapping.HL7CodeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the MDM to XDS mapping files (every *.xml in the folder mdmXdsMappings, default mdmxds in
 * the config folder) into a static registry keyed by the root attribute name. File form:
 * <pre>
 * &lt;mdmXdsMapping name="MDM_XDS"&gt;
 *   &lt;tag name="dm.CreationTime" seg="TXA" tag="6.1.1" ifNull="msh.time"/&gt;
 *   &lt;tag name="..." seg="OBX" tag="5.1.1" group="OBXNTE" groupRep="0" onlyIf="3.2.1" onlyIfValue="SUBJECT"
 *        ifNullValue="x" mandatory="true" mappingResource="codeMap.code"/&gt;
 *   &lt;default name="dm.ClassCode.schema" value="2.16.840.1.113883.6.1"/&gt;
 *   &lt;multi name="dm.AuthorPerson" delim="^" tags="key1,key2"/&gt;
 *   &lt;infoList name="dm.SourceRecordTargetInfo"&gt;&lt;info seg="PID" fields="3,5,7"/&gt;&lt;/infoList&gt;
 * &lt;/mdmXdsMapping&gt;
 * </pre>
 */
public class MdmXdsMappingReader {

	private static HashMap<String, MdmToXdsMapCfg> mapCfgs = new HashMap<String, MdmToXdsMapCfg>();
	private static Category sysLog = Category.getInstance("spirit.cfg.ADACFG");

	public static synchronized void readAllMdmXdsmappings() throws Exception {
		File dir = HL7CodeMapper.instance().getPropFile("mdmXdsMappings", "mdmxds", "|mdmXdsMappings");
		sysLog.info("MdmXdsMappingReader - readAllMdmXdsmappings from :" + dir.getAbsolutePath());
		// Filled as a fresh map, so a file that fails to parse throws before the assignment below
		// and the previous registry stays in use.
		HashMap<String, MdmToXdsMapCfg> map = new HashMap<String, MdmToXdsMapCfg>();
		File[] files = dir.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read, and that yields
		// an empty registry rather than an error.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(".xml")) {
				MdmToXdsMapCfg cfg = readFile(files[i]);
				// If two files share a root name, the one listed later replaces the earlier one,
				// and the listing order is not specified.
				map.put(cfg.getName(), cfg);
			}
		}
		mapCfgs = map;
		sysLog.debug("MdmXdsMappingReader mapCfgs >" + mapCfgs);
	}

	/**
	 * The config with the given name, null if there is none. The files are read on first use.
	 */
	public static synchronized MdmToXdsMapCfg getMappingCfg(String name) throws Exception {
		// An empty registry triggers a read, so when there are no mapping files every lookup reads
		// the folder again.
		if (mapCfgs.isEmpty())
			readAllMdmXdsmappings();
		return mapCfgs.get(name);
	}

	private static MdmToXdsMapCfg readFile(File f) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc;
		FileInputStream fIn = new FileInputStream(f);
		// The stream is closed even when parse throws.
		try {
			doc = builder.parse(fIn);
		} finally {
			fIn.close();
		}
		Element root = doc.getDocumentElement();
		String cfgName = attr(root, "name");
		if (cfgName == null)
			throw new Exception("MdmXdsMappingReader no name attribute in " + f);
		MdmToXdsMapCfg cfg = new MdmToXdsMapCfg(cfgName);
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			// Text and comment nodes between elements are skipped, and only element children are
			// mapped.
			if (list.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) list.item(i);
			String key = attr(e, "name");
			String type = e.getTagName();
			if (type.equals("tag")) {
				// An absent mandatory attribute gives false, because equalsIgnoreCase of null is
				// false.
				cfg.addTag(key, new MdmXdsMapTag(key, attr(e, "seg"), attr(e, "tag"), attr(e, "field"),
						attr(e, "group"), attr(e, "groupRep"), attr(e, "onlyIf"), attr(e, "onlyIfValue"),
						attr(e, "ifNull"), attr(e, "ifNullValue"), "true".equalsIgnoreCase(attr(e, "mandatory")),
						attr(e, "mappingResource")));
			} else if (type.equals("default")) {
				cfg.addTag(key, new MdmXdsMapTagDefault(key, e.getAttribute("value")));
			} else if (type.equals("multi")) {
				cfg.addTag(key, new MdmXdsMultiTag(key, e.getAttribute("delim"), e.getAttribute("tags")));
			} else if (type.equals("infoList")) {
				MdmXdsMapTagInfoList infoList = new MdmXdsMapTagInfoList(key);
				// getElementsByTagName finds info elements at any depth below the infoList, in
				// document order.
				NodeList infos = e.getElementsByTagName("info");
				for (int j = 0; j < infos.getLength(); j++) {
					Element info = (Element) infos.item(j);
					infoList.addInfoTag(new MdmXdsInfoTag(info.getAttribute("seg"), info.getAttribute("fields")));
				}
				cfg.addTag(key, infoList);
			} else {
				throw new Exception("MdmXdsMappingReader unknown element <" + type + "> in " + f);
			}
		}
		// Runs only after all children are read, so a multi tag or an ifNull reference may name a
		// key declared later in the file; an unknown reference fails the whole file.
		for (Object tag : cfg.getTags()) {
			if (tag instanceof MdmXdsMultiTag)
				((MdmXdsMultiTag) tag).resolve(cfg);
			else if (tag instanceof MdmXdsMapTag && ((MdmXdsMapTag) tag).getIfNullTag() != null
					&& cfg.getMdmXdsMapTag(((MdmXdsMapTag) tag).getIfNullTag()) == null)
				throw new Exception("MdmXdsMappingReader " + tag + " ifNull tag not found in " + f);
		}
		sysLog.info("MdmXdsMappingReader read " + cfg + " from " + f);
		return cfg;
	}

	/**
	 * The attribute value, null if it is absent or empty.
	 */
	private static String attr(Element e, String name) {
		String v = e.getAttribute(name);
		// getAttribute returns an empty string for an absent attribute, so an empty attribute and
		// an absent one both become null here.
		return v.length() == 0 ? null : v;
	}
}
