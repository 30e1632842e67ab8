/*
 * Loads validation configurations from XML files into a static map keyed by configuration name,
 * and answers lookups from it. readAllValidations resolves the directory, clears the map and calls
 * readFile for each file. readFile parses one file into an Hl7ValidationCfg with its segments,
 * validation tags and contains rules, and readDocExists then adds the doc-exists checks before the
 * config is stored. A config whose name matches an earlier one overwrites it.
 */
package com.lanbelor.adapter.validation.hl7;

import com.lanbelor.adapter.validation.xds.DocExistsCheck;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.tmed.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * reads validation configs
 * 
 */
public class Hl7ValidationReader {

	private static HashMap mapValidations = new HashMap();
	private static Category sysLog = Category.getInstance("spirit.cfg.ADACFG");
	
	/**
	 * reads all validation configs
	 */
	public static void readAllValidations() throws Exception {
		File dir = HL7CodeMapper.instance().getPropFile("hl7Validations", "hl7Validations", "|hl7Validations");
		sysLog.info("Hl7ValidationReader - readAllValidations from :" + dir.getAbsolutePath());
		dir.mkdirs();
		// Lookups made during a reload see only the configs read so far. If a file throws, the
		// remaining files are skipped and the map stays partial.
		mapValidations.clear();
		ArrayList list = new ArrayList();
		new Util().convertDirToList(dir, list);
		for (int i = 0; i < list.size(); i++) {
			// Names ending in xml in any letter case are read. The test has no dot, so a name like
			// notesxml also matches.
			if (((File)list.get(i)).getName().toLowerCase().endsWith("xml")) {
				readFile( (File) list.get(i));
			}
		}
		sysLog.debug("Hl7ValidationReader mapValidations >" + mapValidations);
	}

	/**
	 * gets the validation config with the given name
	 */
	public static Hl7ValidationCfg getValidationCfg(String name) {
		// Returns null when no file declared this name, or before any file has been read.
		return (Hl7ValidationCfg) mapValidations.get(name);
	}
 
	/**
	 * reads the doc exists check of the validation cfg
	 */
	private static void readDocExists(Document doc, Hl7ValidationCfg valCfg) throws Exception {
		// docExistsCheck elements are taken from anywhere in the document. Each element child of
		// one becomes a DocExistsCheck filed under its onlyIF attribute, whatever the child's own
		// name.
		NodeList list = doc.getElementsByTagName("docExistsCheck");
		String name = doc.getDocumentElement().getAttribute("name");
		sysLog.debug("Hl7ValidationReader readDocExists ****************************** name >" + name);
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			NamedNodeMap nodeMap = node.getAttributes();
			NodeList nList = node.getChildNodes();
			for (int j = 0; j < nList.getLength(); j++) {
				NamedNodeMap attr = nList.item(j).getAttributes();
				// Text and comment nodes have no attributes, so only element children get here. A
				// missing attribute, including the parent's name, ends in NullPointerException.
				if (attr != null) {
					sysLog.debug("Hl7ValidationReader " + nodeMap.getNamedItem("name").getNodeValue());
					valCfg.addDocExistsCheck(attr.getNamedItem("onlyIF").getNodeValue(), new DocExistsCheck(
							attr.getNamedItem("name").getNodeValue(),
							attr.getNamedItem("MDMMappingResource").getNodeValue(),
							attr.getNamedItem("mappingTag").getNodeValue(),
							attr.getNamedItem("check").getNodeValue() ));
				}
			}
		}
	}
	
	/**
	 * reads a segment validation file
	 */
	public static void readFile(File f) throws Exception {
		// The implementation comes from the normal JAXP lookup.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		FileInputStream fIn = new FileInputStream(f);
		try {
			Document doc = builder.parse(fIn);
			// Segments come back in document order. This matters because a contains rule can only
			// refer to validation tags registered earlier in the same file.
			NodeList list = doc.getElementsByTagName("segment");
			String valName = doc.getDocumentElement().getAttribute("name");
			Hl7ValidationCfg valCfg = new Hl7ValidationCfg(valName);
			// A per-file registry that catches duplicates and resolves valueTag references.
			// Segments are stored under Seg_name.field and validation tags under name.field,tagId.
			// For segment PV1, field 3 with tag 1.2.3, the keys are Seg_PV1.3 and PV1.3,1.2.3.
			HashMap mapAllTags = new HashMap();
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				
				NamedNodeMap nodeMap = node.getAttributes();
				sysLog.debug("Hl7ValidationReader " + nodeMap.getNamedItem("name").getNodeValue());
				Hl7ValSegCfg valSeg = new Hl7ValSegCfg(
							nodeMap.getNamedItem("name").getNodeValue(),
							Integer.parseInt(nodeMap.getNamedItem("field").getNodeValue()),
							Integer.parseInt(nodeMap.getNamedItem("minRep").getNodeValue()),
							Integer.parseInt(nodeMap.getNamedItem("maxRep").getNodeValue()) 
						);
				String id = "Seg_" + valSeg.getSeqment() + "." + valSeg.getField();
				if (mapAllTags.containsKey(id)) throw new Exception("Hl7ValSegCfg allready added >" + id);
				mapAllTags.put(id, valSeg);
				valCfg.addSegment(valSeg);
				NodeList nList = node.getChildNodes();
				for (int j = 0; j < nList.getLength(); j++) {
					// Non-element children return null here and are skipped. Elements named
					// anything other than validation or contains are ignored.
					NamedNodeMap attr = nList.item(j).getAttributes();
					if (attr != null) {
						String tagType = nList.item(j).getNodeName();
						if (tagType.equals("validation")) {
							Hl7ValidationTag valTag = new Hl7ValidationTag(
											attr.getNamedItem("name").getNodeValue(),
											attr.getNamedItem("tag").getNodeValue(),
											Integer.parseInt(attr.getNamedItem("minLen").getNodeValue()),
											Integer.parseInt(attr.getNamedItem("maxLen").getNodeValue()), 
											attr.getNamedItem("oneof") != null ? attr.getNamedItem("oneof").getNodeValue() : null,
									        attr.getNamedItem("ignoreerr") != null ? attr.getNamedItem("ignoreerr").getNodeValue() : null,
									        attr.getNamedItem("mappingResource") != null ? attr.getNamedItem("mappingResource").getNodeValue() : null
												);
							String idT = valSeg.getSeqment() + "." + valSeg.getField() + "," + valTag.getTagId();
							if (mapAllTags.containsKey(idT)) throw new Exception("Hl7ValidationTag allready added >" + idT);
							mapAllTags.put(idT, valTag);
							valSeg.addValidationTag(valTag);
						} else if (tagType.equals("contains")) {
							String value = null;
							if (attr.getNamedItem("value") != null) {
								value = attr.getNamedItem("value").getNodeValue();
							}
							String valueTagS = null;
							Hl7ValidationTag valueTag = null;
							Hl7ValSegCfg vallueSeg = null;
							// valueTag must use the registry form name.field,tagId. The part
							// before the comma then finds the segment, so PV1.3,1.2.3 looks up
							// Seg_PV1.3.
							if (attr.getNamedItem("valueTag") != null) {
								valueTagS = attr.getNamedItem("valueTag").getNodeValue();
								valueTag = (Hl7ValidationTag) mapAllTags.get(valueTagS);
								if (valueTag == null) throw new Exception("Hl7ValidationTag (valueTag) not found ?? " + valueTagS); 
								String[] stra = valueTagS.split(",");
								vallueSeg = (Hl7ValSegCfg) mapAllTags.get("Seg_" + stra[0]);
								if (vallueSeg == null) throw new Exception("Hl7ValSegCfg not found (seq of valueTag) ?? " + stra[0] + " valueTagS >" + valueTagS); 
							}							
							
							// The contains tag gets an open length range and no oneof or ignoreerr
							// rules. It is not put into the registry, so duplicate contains
							// entries are not rejected.
							valSeg.addContainsTagValue(new Hl7ValTagContains( 
									Integer.parseInt(attr.getNamedItem("minRep").getNodeValue()),
									Integer.parseInt(attr.getNamedItem("maxRep").getNodeValue()),
									new Hl7ValidationTag( 
										attr.getNamedItem("name").getNodeValue(),
										attr.getNamedItem("tag").getNodeValue(),
										0, 
										Integer.MAX_VALUE,
										null, null, 
										attr.getNamedItem("mappingResource") != null ? attr.getNamedItem("mappingResource").getNodeValue() : null	),
									value, valueTag, vallueSeg	)
								);
						}
					}
				}				
			}
			// The config is registered only after all its segments and doc-exists checks have been
			// read, so a file that throws adds no entry.
			readDocExists(doc, valCfg);
			mapValidations.put(valCfg.getName(), valCfg);
		} finally {
			if (fIn != null) fIn.close();
		}
	}

	public static void clear() {
		mapValidations.clear();
	}

	public static HashMap getMapValidations() {
		return mapValidations;
	}
	
	
}
