/*
 * Loads two lookup tables from XML files in a configuration directory: one maps an identifier
 * string to a Device, the other maps identifier strings to organisation records. The single
 * instance reads both files when it is first created and again on each reloadContentMapper call,
 * and getApplication and getOrganization then answer lookups from those maps. Reading runs from
 * the file through the map-level parser, once per entry element, into the device or organisation
 * parser, which delegates identifier, code and OID parsing to smaller helpers. The to...Xml
 * methods run the same path in reverse and build a new DOM document from a map passed in by the
 * caller, using the element helpers inherited from CdaBaseContent.
 */
package com.lanbelor.adapter.mapping.cda.base;

import com.lanbelor.cda.base.CdaBaseContent;
import com.lanbelor.cda.base.data.Addr;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.cldtouser.IOrganization;
import com.tmed.cldtouser.SpiritOrganisationClientDto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/************************************************************************************************
 * 																								*
 * This class maps application and organisation identifiers to device and organisation 		*
 * content. The content is read from XML files in the configuration directory and kept in 	*
 * maps behind its identifier, so that it can be accessed later.								*
 * 																								*
 ************************************************************************************************/

public class ContentMapper extends CdaBaseContent {

	/**
	 * Built once during class initialisation from the HL7CodeMapper property directory, so both
	 * file paths stay fixed for the life of the class; each load joins this absolute path with a
	 * file name.
	 */
	public static final File ConfigDirectory = HL7CodeMapper.instance()
			.getPropDir("contentMapping", "contentMapping", true);

	// single instance of this class
	private static ContentMapper objContentMapperInstance = null;

	// identifier to application and identifier to organisation mappings
	private HashMap<String, Device> objApplicationMap;
	/**
	 * Both maps are replaced as a whole on each load rather than changed in place, and each is
	 * empty rather than null when its file is absent.
	 */
	private HashMap<String, SpiritOrganisationClientDto> objOrganizationMap;

	// private constructor restricted to this class itself
	private ContentMapper() throws Exception {
		// Mapped applications and organizations must be defined in Xml files:

		// - Define application mapping here by using an XML file
		objApplicationMap = fromApplicationMapXml(ConfigDirectory.getAbsolutePath() + File.separator + "application.xml");

		// - Define organization mapping here by using an XML file
		objOrganizationMap = fromOrganizationMapXml(ConfigDirectory.getAbsolutePath() + File.separator + "organisation.xml");

	}

	// static method to create instance of Singleton class
	public static synchronized ContentMapper getInstance() {

		// When construction throws, the stack trace is printed, the field stays null and this call
		// returns null; the next call tries the construction again.
		try {

			// The method is synchronized, so only one thread can see the null field and build the
			// instance, and both XML files are read just once.
			if (objContentMapperInstance == null)
				objContentMapperInstance = new ContentMapper();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return objContentMapperInstance;
	}

	private Element toApplicationXml(Device objDevice, Element elemParent) throws Exception {

		// Stays null for a null device, so the caller gets null and nothing is appended to the
		// parent.
		Element elemDevice = null;

		if (objDevice != null) {

			Addr objAddr = objDevice.getAddr();

			// Child elements are written in a fixed order that matches the names
			// fromApplicationXml looks up, so a document built here can be read back into an equal
			// device map.
			elemDevice = (Element) appendElement(elemParent, "application");
			addAttribute(elemDevice, "classCode", objDevice.getClassCode());
			addAttribute(elemDevice, "typeCode", objDevice.getTypeCode());

			// Unlike the organisation OID, which goes through toIdentifierXml, the device id is
			// passed straight to createIdentifier with no check for a value.
			createIdentifier(elemDevice, "id", objDevice.getIdentifier());

			appendElement(elemDevice, "manufacturerModelName", objDevice.getManufacturerModelName());
			appendElement(elemDevice, "softwareName", objDevice.getSoftwareName());
			appendElement(elemDevice, "country", objAddr.getCountry());
			appendElement(elemDevice, "state", objAddr.getState());
			appendElement(elemDevice, "city", objAddr.getCity());
			appendElement(elemDevice, "postalCode", objAddr.getPostalCode());
			appendElement(elemDevice, "streetAddressLine", objAddr.getStreetAddress());
			appendElement(elemDevice, "telephoneNumber", objDevice.getTelephoneNumber());
			appendElement(elemDevice, "email", objDevice.getMailAddress());

			createConceptDescriptor(elemDevice, "code", objDevice.getCode());
			createConceptDescriptor(elemDevice, "functionCode", objDevice.getFunctionCode());

			// The device's organisation is nested inside the application element; a null
			// organisation adds nothing.
			toOrganizationXml(objDevice.getOrganization(), elemDevice);

		}

		return elemDevice;

	}

	private Element toOrganizationXml(IOrganization objOrg, Element elemParent) throws Exception {

		// Stays null for a null organisation, so no organisation element is added.
		Element elemOrganization = null;

		if (objOrg != null) {

			// The organisation holds its address fields as arrays; only the first value of each is
			// written, and a null or empty array gives an empty string. Locality is written under
			// the state element and state under city, and fromOrganizationXml reads them back the
			// same way, so the two methods must be changed together.
			String strState = (objOrg.getLocality() != null && objOrg.getLocality().length > 0) ? objOrg.getLocality()[0] : "";
			String strCity = (objOrg.getState() != null && objOrg.getState().length > 0) ? objOrg.getState()[0] : "";
			String strPostalCode = (objOrg.getPostalCode() != null && objOrg.getPostalCode().length > 0) ? objOrg.getPostalCode()[0]
					: "";
			String strStreetAddress = (objOrg.getStreet() != null && objOrg.getStreet().length > 0) ? objOrg.getStreet()[0] : "";

			String strTelephoneNumber = (objOrg.getTelephoneNumber() != null && objOrg.getTelephoneNumber().length > 0) ? objOrg
					.getTelephoneNumber()[0] : "";

			elemOrganization = (Element) appendElement(elemParent, "organisation");
			// Wraps the OID and its extension in an Identifier so that toIdentifierXml can leave
			// out the oid element when the identifier has no value.
			toIdentifierXml(elemOrganization, "oid", new Identifier(objOrg.getOid(), objOrg.getOidExt()));
			appendElement(elemOrganization, "organisationName", objOrg.getOrganisationName());
			appendElement(elemOrganization, "state", strState);
			appendElement(elemOrganization, "city", strCity);
			appendElement(elemOrganization, "postalCode", strPostalCode);
			appendElement(elemOrganization, "streetAddressLine", strStreetAddress);
			appendElement(elemOrganization, "telephoneNumber", strTelephoneNumber);
			appendElement(elemOrganization, "email", objOrg.getEmail());

		}

		return elemOrganization;

	}

	private void toIdentifierXml(Element elemParent, String strNodeName, Identifier objId) throws Exception {

		// If the identifier has no value, nothing is stored.

		if (objId != null && objId.hasValue()) {

			// Reached only when the identifier exists and hasValue reports a value.
			createIdentifier(elemParent, strNodeName, objId);

		}

	}

	public Document toApplicationMapXml(HashMap<String, Device> objApplicationMap) throws Exception {

		Element elemEntry = null;

		// The root element is named applications, and the entry elements are added under it.
		Document xmlApplications = createDocument("applications");

		Set<Map.Entry<String, Device>> objEntrySet = objApplicationMap.entrySet();
		Iterator<Map.Entry<String, Device>> objIterator = objEntrySet.iterator();
		Map.Entry<String, Device> objMapEntry = null;
		// HashMap iteration order is not fixed, so the order of entry elements can differ between
		// runs for the same map.
		while (objIterator.hasNext()) {

			objMapEntry = objIterator.next();

			// Add XML node:
			elemEntry = (Element) appendElement(xmlApplications.getDocumentElement(), "entry");
			appendElement(elemEntry, "identifier", objMapEntry.getKey());
			// A null device adds nothing, which leaves an entry that has only its identifier; when
			// read back, such an entry is skipped.
			toApplicationXml(objMapEntry.getValue(), elemEntry);

		}

		return xmlApplications;
	}

	public Document toOrganizationMapXml(HashMap<String, SpiritOrganisationClientDto> objOrganizationMap) throws Exception {

		Element elemEntry = null;

		// Each map key gets its own entry, so an organisation stored under several keys is written
		// once per key instead of as one entry listing several identifiers.
		Document xmlOrganisations = createDocument("organisations");

		Set<Map.Entry<String, SpiritOrganisationClientDto>> objEntrySet = objOrganizationMap.entrySet();
		Iterator<Map.Entry<String, SpiritOrganisationClientDto>> objIterator = objEntrySet.iterator();
		Map.Entry<String, SpiritOrganisationClientDto> objMapEntry = null;
		while (objIterator.hasNext()) {

			objMapEntry = objIterator.next();

			// Add XML node:
			elemEntry = (Element) appendElement(xmlOrganisations.getDocumentElement(), "entry");
			appendElement(elemEntry, "identifier", objMapEntry.getKey());
			// Uses the same writer as the nested organisation of a device, so both places share
			// one element layout.
			toOrganizationXml(objMapEntry.getValue(), elemEntry);

		}

		return xmlOrganisations;
	}

	public Identifier fromIdentifierXml(Element elemId) throws Exception {

		// Returns null for a null element; otherwise each of the three attributes is copied as
		// XmlInspector returns it.
		Identifier objIdentifier = null;

		if (elemId != null) {

			objIdentifier = new Identifier();

			// Get OID:
			objIdentifier.setRoot(XmlInspector.getAttributeValue(elemId, "root"));
			// The extension attribute is read together with root; setOID uses both values to fill
			// oid and oidExt.
			objIdentifier.setExtension(XmlInspector.getAttributeValue(elemId, "extension"));
			objIdentifier.setAssigningAuthority(XmlInspector.getAttributeValue(elemId, "assigningAuthorityName"));

		}

		return objIdentifier;

	}

	public ConceptDescriptor fromConceptDescriptorXml(Element elemCode) throws Exception {

		// Returns null for a null element; otherwise the five code attributes are copied one to
		// one, with displayName stored as the display value.
		ConceptDescriptor objConceptDescriptor = null;

		if (elemCode != null) {

			objConceptDescriptor = new ConceptDescriptor();

			objConceptDescriptor.setCode(XmlInspector.getAttributeValue(elemCode, "code"));
			objConceptDescriptor.setDisplay(XmlInspector.getAttributeValue(elemCode, "displayName"));
			objConceptDescriptor.setCodeSystem(XmlInspector.getAttributeValue(elemCode, "codeSystem"));
			objConceptDescriptor.setCodeSystemName(XmlInspector.getAttributeValue(elemCode, "codeSystemName"));
			objConceptDescriptor.setCodeSystemVersion(XmlInspector.getAttributeValue(elemCode, "codeSystemVersion"));

		}

		return objConceptDescriptor;

	}

	private Device fromApplicationXml(Element elemDevice) throws Exception {

		// Stays null only when the element is null; otherwise a device is returned even when every
		// child element is missing.
		Device objDevice = null;

		if (elemDevice != null) {

			objDevice = new Device();
			// The address setters below act on the object the new device returns from getAddr, not
			// on a separate object.
			Addr objAddr = objDevice.getAddr();
			Element elemIdentifier = null;
			
			// The two codes are read from attributes of the application element itself, while the
			// other values come from the text of named child elements.
			String strTypeCode = XmlInspector.getAttributeValue(elemDevice, "typeCode");
			objDevice.setTypeCode(strTypeCode);

			String strClassCode = XmlInspector.getAttributeValue(elemDevice, "classCode");
			objDevice.setClassCode(strClassCode);

			// Get identifier, if any:
			elemIdentifier = XmlInspector.getSpecificElementByName(elemDevice, "id");
			// The identifier, code, function code and organisation are set only when their
			// elements are found, so the device keeps whatever its own defaults are for missing
			// ones.
			if (elemIdentifier != null) {
				objDevice.setIdentifier(fromIdentifierXml(elemIdentifier));
			}

			objDevice.setManufacturerModelName(XmlInspector.getContentByElementName(elemDevice, "manufacturerModelName"));
			objDevice.setSoftwareName(XmlInspector.getContentByElementName(elemDevice, "softwareName"));
			
			objAddr.setCountry(XmlInspector.getContentByElementName(elemDevice, "country"));
			objAddr.setState(XmlInspector.getContentByElementName(elemDevice, "state"));
			objAddr.setCity(XmlInspector.getContentByElementName(elemDevice, "city"));
			objAddr.setPostalCode(XmlInspector.getContentByElementName(elemDevice, "postalCode"));
			objAddr.setStreetAddress(XmlInspector.getContentByElementName(elemDevice, "streetAddressLine"));

			objDevice.setTelephoneNumber(XmlInspector.getContentByElementName(elemDevice, "telephoneNumber"));
			objDevice.setMailAddress(XmlInspector.getContentByElementName(elemDevice, "email"));

			// Get code:
			Element elemCode = XmlInspector.getSpecificElementByName(elemDevice, "code");
			if (elemCode != null) {
				objDevice.setCode(fromConceptDescriptorXml(elemCode));
			}

			// Get function code:
			Element elemFunctionCode = XmlInspector.getSpecificElementByName(elemDevice, "functionCode");
			if (elemFunctionCode != null) {
				objDevice.setFunctionCode(fromConceptDescriptorXml(elemFunctionCode));
			}

			// Get organization, if any:
			Node objOrgNode = XmlInspector.getSpecificElementByName(elemDevice, "organisation");
			if (objOrgNode != null) {
				// Reuses the organisation parser so a device's nested organisation is read the
				// same way as one from the organisation file.
				objDevice.setOrganization(fromOrganizationXml((Element) objOrgNode));
			}

		}

		return objDevice;


	}

	private SpiritOrganisationClientDto fromOrganizationXml(Element elemOrg) throws Exception {

		SpiritOrganisationClientDto objOrg = null;

		if (elemOrg != null) {

			// The state element is read as locality and the city element as state, the reverse of
			// the names toOrganizationXml writes, so a write then a read brings back each value to
			// the same field.
			String strLocality = XmlInspector.getContentByElementName(elemOrg, "state");
			String strState = XmlInspector.getContentByElementName(elemOrg, "city");
			String strPostalCode = XmlInspector.getContentByElementName(elemOrg, "postalCode");
			String strStreet = XmlInspector.getContentByElementName(elemOrg, "streetAddressLine");
			String strTelephoneNumber = XmlInspector.getContentByElementName(elemOrg, "telephoneNumber");

			objOrg = new SpiritOrganisationClientDto();
			
			//Get OID:
			setOID(XmlInspector.getSpecificElementByName(elemOrg, "oid"), objOrg);

			objOrg.setOrganisationName(XmlInspector.getContentByElementName(elemOrg, "organisationName"));
			
			// A missing or empty value becomes null rather than an empty array; a non-empty value
			// becomes an array of one. For example, a state element holding a place name gives a
			// one-element locality array.
			objOrg.setLocality(strLocality != null && !strLocality.equals("") ? new String[]{strLocality} : null);
			objOrg.setState(strState != null && !strState.equals("") ? new String[]{strState} : null);
			objOrg.setPostalCode(strPostalCode != null && !strPostalCode.equals("") ? new String[]{strPostalCode} : null);
			objOrg.setStreet(strStreet != null && !strStreet.equals("") ? new String[]{strStreet} : null);
			
			objOrg
			.setTelephoneNumber(strTelephoneNumber != null && !strTelephoneNumber.equals("") ? new String[]{strTelephoneNumber}
					: null);
			// Email is stored as a plain string, so it passes through without the empty check used
			// for the array fields.
			objOrg.setEmail(XmlInspector.getContentByElementName(elemOrg, "email"));

		}

		return objOrg;

	}
	private void setOID(Element elemOID, SpiritOrganisationClientDto objOrg) throws Exception {
		
		// A missing oid element leaves the organisation's OID fields unset.
		if (elemOID != null) {
			
			Identifier objId = fromIdentifierXml(elemOID);
			
			//The OID is given either by identifier attributes (root, extension)
			//or as plain element content.
			if (objId != null && objId.hasValue()) {
				
				// Used when the root and extension attributes give a value; the element's text is
				// then not read.
				objOrg.setOid(objId.getRoot());
				objOrg.setOidExt(objId.getExtension());
				
			} else {

				// Without usable attributes, the OID is the element's trimmed text, and oidExt is
				// not set. For example, an oid element holding " 1.2 " with no attributes gives
				// the OID "1.2".
				String strTextContent = elemOID.getTextContent();
				strTextContent = (strTextContent != null) ? strTextContent.trim(): "";
				objOrg.setOid(strTextContent);

			}

		}
		
	}

	private HashMap<String, Device> fromApplicationMapXml(String strApplicationsPath) throws Exception {
		
		File objFile = new File(strApplicationsPath);

		// A missing file gives an empty map, not an error, so lookups just return null; a file
		// that exists but cannot be read or parsed makes the exception reach the caller.
		if (objFile.exists()) {
			
			Document xmlApplications = new XmlReader().read(objFile);
			return fromApplicationMapXml(xmlApplications);
			
		} else {
			
			return new HashMap<String, Device>();
		}
		
	}

	private HashMap<String, Device> fromApplicationMapXml(Document xmlApplications) throws Exception {

		Element elemEntry = null;

		HashMap<String, Device> objApplicationMap = new HashMap<String, Device>();

		ArrayList<Node> objEntryList = new ArrayList<Node>();

		// Collects the entry elements under the root element into the list before the loop reads
		// them.
		XmlInspector.getSpecificElementsByName(objEntryList, xmlApplications.getDocumentElement(), "entry");

		for (int i = 0; i < objEntryList.size(); i++) {
			
			Device objDevice = null;
			Node objDeviceNode = null;
			
			elemEntry = (Element) objEntryList.get(i);

			objDeviceNode = XmlInspector.getSpecificElementByName(elemEntry, "application");

			// Each application entry gives one key: the text of its identifier element.
			String strKey = XmlInspector.getContentByElementName(elemEntry, "identifier");

			// Add device info to devices if key is defined:
			if (objDeviceNode != null) {
				objDevice = fromApplicationXml((Element) objDeviceNode);
			}

			// An entry is skipped when its identifier is missing or empty or it has no application
			// element. When two entries share an identifier, the later one replaces the earlier
			// one.
			if (strKey != null && !strKey.equals("") && objDevice != null) {

				objApplicationMap.put(strKey, objDevice);

			}

		}

		return objApplicationMap;

	}

	private HashMap<String, SpiritOrganisationClientDto> fromOrganizationMapXml(String strOrganisationsPath) throws Exception {

		File objFile = new File(strOrganisationsPath);

		// Follows the same rule as the application file: when the file is missing, the result is
		// an empty map.
		if (objFile.exists()) {
			
			Document xmlOrganisations = new XmlReader().read(objFile);
			return fromOrganizationMapXml(xmlOrganisations);
			
		} else {
			
			return new HashMap<String, SpiritOrganisationClientDto>();
		}
		
	}

	private HashMap<String, SpiritOrganisationClientDto> fromOrganizationMapXml(Document xmlOrganisations) throws Exception {

		Element elemEntry = null;

		HashMap<String, SpiritOrganisationClientDto> objOrganizationMap = new HashMap<String, SpiritOrganisationClientDto>();

		ArrayList<Node> objEntryList = new ArrayList<Node>();

		XmlInspector.getSpecificElementsByName(objEntryList, xmlOrganisations.getDocumentElement(), "entry");

		for (int i = 0; i < objEntryList.size(); i++) {
			
			SpiritOrganisationClientDto objOrg = null;
			Node objOrgNode =null;
			elemEntry = (Element) objEntryList.get(i);

			objOrgNode = XmlInspector.getSpecificElementByName(elemEntry, "organisation");

			//An entry may list several identifiers for one organisation:
			ArrayList<Node> objIdentifierList = new ArrayList<Node>();
			// Unlike application entries, all identifier elements in the entry are collected, so
			// one organisation can be found under several keys.
			XmlInspector.getSpecificElementsByName(objIdentifierList, elemEntry, "identifier");

			if (objOrgNode != null) {
				// The organisation is parsed once per entry, so every key from this entry maps to
				// the same object, and a change through one key shows under the others.
				objOrg = fromOrganizationXml((Element) objOrgNode);
			}

			//Map each identifier to the organisation:
			String strKey;
			for (Node objIdentifier: objIdentifierList) {
				
				// The raw text content is used as the key without trimming, so surrounding
				// whitespace in the file becomes part of the key.
				strKey = objIdentifier.getTextContent();
				
				// Empty identifiers and entries without an organisation are skipped; a key
				// repeated across entries ends up mapped to the organisation of the later entry.
				if (strKey != null && !strKey.equals("") && objOrg != null) {
					
					objOrganizationMap.put(strKey, objOrg);
					
				}
				
			}

		}

		return objOrganizationMap;

	}

	/**
	 * Replaces each map only after its file has been parsed, so if the organisation file fails,
	 * the new application map is already in place and the old organisation map stays.
	 */
	public void reloadContentMapper() throws Exception {
		// - Define application mapping here by using an XML file
		objApplicationMap = fromApplicationMapXml(ConfigDirectory.getAbsolutePath() + File.separator + "application.xml");

		// - Define organization mapping here by using an XML file
		objOrganizationMap = fromOrganizationMapXml(ConfigDirectory.getAbsolutePath() + File.separator + "organisation.xml");
	}
	
	/**
	 * Returns null when the identifier is not mapped; no null or empty key is ever stored, so a
	 * null or empty identifier also gives null.
	 */
	public Device getApplication(String strIdentifier) {

		Device objDevice = null;

		if (objApplicationMap != null) {
			objDevice = objApplicationMap.get(strIdentifier);
		}

		return objDevice;

	}

	/**
	 * Returns the stored object itself, which may be shared by several identifiers from the same
	 * entry.
	 */
	public SpiritOrganisationClientDto getOrganization(String strIdentifier) {

		SpiritOrganisationClientDto objOrg = null;
		if (objOrganizationMap != null) {
			objOrg = objOrganizationMap.get(strIdentifier);
		}

		return objOrg;

	}

}
