/*
 * Holds one HL7 CX-style patient identifier and converts it to and from CX strings and the two PIX
 * transfer objects. The identifier has a patient id, its type, an assigning authority given as
 * universal id plus type and/or namespace, a repetition index and an optional reference PID
 * segment. The create*PatId methods check the parts they need at call time and join them with the
 * "^^^" and "&" separators, throwing a plain Exception when a part is null or empty. The static
 * parsers and factories build instances through the no-arg constructor and setters, so they skip
 * the checks in init. Because setters stay public, an instance can later lose fields that init
 * required.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Segment;

import com.tmed.cldtoehr.pat.EhrDomainClientDto;
import com.tmed.cldtoehr.pat.EhrPIDClientDto;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.PixDto;

public class Hl7PatId {
	
	
	private String patId;
	private String patIdType;
	private String domainId;
	private String domainType;
	private String nameSpace;
	/**
	 * Defaults to 0. In the shown code it is only stored, printed by toString and exposed through
	 * its accessors; no string builder uses it.
	 */
	private int fieldRep = 0;
	
	// optional reference PID segment
	private Segment  refPid;
	public Segment getRefPid() {
		return refPid;
	}
	public void setRefPid(Segment refPid) {
		this.refPid = refPid;
	}
	
	
	
	
	/**
	 * Leaves every string field null. The static parsers and factories start from this constructor
	 * and fill fields with setters, so init's checks do not apply to them.
	 */
	public Hl7PatId() {
		super();
	}
	
	
	public Hl7PatId(String patId, String patIdType, String domainId, String domainType, String nameSpace, int fieldRep, Segment refPid) throws Exception {
		init( patId, patIdType, domainId, domainType, nameSpace, fieldRep, refPid);
	}
	
	/**
	 * Same as the seven-argument constructor, with patIdType left null.
	 */
	public Hl7PatId(String patId, String domainId, String domainType, String nameSpace, int fieldRep, Segment refPid) throws Exception {
		init( patId, null, domainId, domainType, nameSpace, fieldRep, refPid);
	}
	
	/**
	 * Requires a non-null patId and at least one non-null domainId or nameSpace. Empty strings
	 * pass here, but the create* builders reject them later.
	 */
	private void init(String patId, String patIdType, String domainId, String domainType, String nameSpace, int fieldRep, Segment refPid) throws Exception {
		if( patId == null )
			throw new Exception("Hl7PatId patId == null");
		if( domainId == null && nameSpace == null )
			throw new Exception("Hl7PatId domainId == null AND nameSpace == null");
		
		this.nameSpace = nameSpace;
		this.fieldRep = fieldRep;
		this.patId = patId;
		this.domainId = domainId;
		this.domainType = domainType;
		this.patIdType = patIdType;
		this.refPid = refPid;
	}
	
	
	
	
	
	
	

	/**
	 * Most common Id for XDS 
	 * return: PatId^^^&domainId&domainType
	 */
	public  String createXdsPatId() throws Exception {
		if (this.getPatId() == null || this.getPatId().length() == 0)
			throw new Exception("patID is null :" + this);		
		if (this.getDomainId() == null || this.getDomainId().length() == 0)
			throw new Exception("DomID is null :" + this);		
		if (this.getDomainType() == null || this.getDomainType().length() == 0)
			throw new Exception("DomType is null :" + this);	
		
		// Example: patId "123", domainId "1.2.3", domainType "ISO" gives "123^^^&1.2.3&ISO".
		return this.getPatId() + "^^^&" + this.getDomainId() + "&" + this.getDomainType();
	}
	
	public  String createOnlyNameSpacePatId() throws Exception {
		if (this.getPatId() == null || this.getPatId().length() == 0)
			throw new Exception("patID is null :" + this);		
	
		if (this.getNameSpace() == null || this.getNameSpace().length() == 0)
			throw new Exception("NameSpace is null :" + this);		
		
		// The namespace follows "^^^" directly with no "&", e.g. "123^^^HOSP".
		return this.getPatId() + "^^^" + this.getNameSpace();
	}
	
	
	/**
	 *  create cxId for XDS or PIX
	 *  In actual implementation we prefer Domain-Id et al. If not available we use Namespace instead.
	 *  returns exactly one Id!
	 *  may throw!
	 */
	public  String createBestPatId() throws Exception {
		if (this.getPatId() == null || this.getPatId().length() == 0)
			throw new Exception("patID is null :" + this);		
			
		// The checks run in order: a null domainId falls back to the namespace form. Otherwise a
		// null type gives "123^^^&1.2.3&" with an empty type. Otherwise a null namespace gives
		// "123^^^&1.2.3&ISO". Only when all parts are present is the full namespace form built. An
		// empty rather than null domainId still takes the domain branches.
		if (this.getDomainId() == null )
			return this.createOnlyNameSpacePatId();
		
		// domainID without type and NameSpace
		if (this.getDomainType() == null )
			return this.getPatId() + "^^^&" + this.getDomainId() + "&" ;
		
		// domainID without NameSpace
		if (this.getNameSpace() == null )
			return this.getPatId() + "^^^&" + this.getDomainId() + "&" + this.getDomainType();
		
		// inhouse patID and domainID
		return this.createNameSpacePatId();
	}
	
	/**
	 *  created nameSpace pid
	 */
	public  String createNameSpacePatId() throws Exception {
		if (this.getPatId() == null || this.getPatId().length() == 0)
			throw new Exception("patID is null :" + this);	
		if (this.getDomainId() == null || this.getDomainId().length() == 0)
			throw new Exception("DomID is null :" + this);		
		if (this.getDomainType() == null || this.getDomainType().length() == 0)
			throw new Exception("DomType is null :" + this);	
		if (this.getNameSpace() == null || this.getNameSpace().length() == 0)
			throw new Exception("NameSpace is null :" + this);		
		
		
		// All four parts must be non-empty, e.g. "123^^^HOSP&1.2.3&ISO".
		return this.getPatId() + "^^^" + this.getNameSpace() + "&" + this.getDomainId() + "&" + this.getDomainType();
	}
	
	/**
	 * Passes false, so a missing domain id always throws here.
	 */
	public  String createXdsSourcePatId() throws Exception {
		return this.createXdsSourcePatId(false);
	}
	
	public  String createXdsSourcePatId(boolean ignoreEmptyDomId) throws Exception {
		if (this.getPatId() == null || this.getPatId().length() == 0)
			throw new Exception("patID is null :" + this);	
		
		String domID = this.getDomainId();
		// With ignoreEmptyDomId set, a missing domain id is replaced by the namespace, and the
		// call throws only if both are missing.
		if (domID == null || domID.length() == 0) {
			if( !ignoreEmptyDomId )
				throw new Exception("DomID AND/OR NameSpace is null :" + this);
			if( this.getNameSpace() == null || this.getNameSpace().length() == 0)
				throw new Exception("DomID AND/OR NameSpace is null :" + this);
			
			domID = this.getNameSpace();
		}
			
		
		// The type is always the literal "ISO", whatever domainType holds. Example: domainId
		// empty, namespace "HOSP", ignoreEmptyDomId true gives "123^^^&HOSP&ISO".
		return this.getPatId() + "^^^&" + domID + "&ISO";
	}
	
	
	public static Hl7PatId createHl7PatIdFromPix(PixDto pix) throws Exception {
		return createHl7PatIdFromPix(pix, false);
	}
	public static Hl7PatId createHl7PatIdFromPix(EhrPIDClientDto pix) throws Exception {
		return createHl7PatIdFromPix(pix, false);
	}
	/**
	 * pix.getIdentityDom() is dereferenced for each authority field, so the PixDto must carry an
	 * identity domain.
	 */
	public static Hl7PatId createHl7PatIdFromPix(PixDto pix, boolean ignoreEmptyDomId) throws Exception {
	 return  _createHl7PatId(pix.getPatientID(),pix.getPatientIDType(),
		 pix.getIdentityDom().getAuthUniversalID(),
				 pix.getIdentityDom().getAuthUniversalIDType(),
				 pix.getIdentityDom().getAuthNamespaceID(), ignoreEmptyDomId);
	}
	public static Hl7PatId createHl7PatIdFromPix(EhrPIDClientDto pix, boolean ignoreEmptyDomId) throws Exception {
		 return  _createHl7PatId(pix.getPatientID(),pix.getPatientIDType(),
		 pix.getDomain().getAuthUniversalID(),
				 pix.getDomain().getAuthUniversalIDType(),
				 pix.getDomain().getAuthNamespaceID(), ignoreEmptyDomId);
	}
	
	/**
	 * A null patient id always throws. A null authority id or type throws only when
	 * ignoreEmptyDomId is false. The namespace is copied as is. With the flag set, the result may
	 * have neither a domain id nor a namespace.
	 */
	private static Hl7PatId _createHl7PatId(String patid, String patIdType, String authId, 
		  String authType, String authNS, boolean ignoreEmptyDomId) throws Exception {
	   
	  Hl7PatId patID = new Hl7PatId();
	  if( patid == null )
		  throw new Exception("Hl7PatId._createHl7PatId: PatientID == null");
	  patID.setPatId(patid);
	  
	  if( patIdType != null )
		  patID.setPatIdType(patIdType);
	   if(  authId == null && !ignoreEmptyDomId )
		   throw new Exception("Hl7PatId._createHl7PatId: AuthUniversalID(DomID) == null");
	  
	  
	  patID.setDomainId(authId);
	  
	  if (authType == null && !ignoreEmptyDomId )
		  throw new Exception("Hl7PatId._createHl7PatId: getAuthUniversalIDType(DomType) == null");
	  patID.setDomainType(authType);
	  
	  patID.setNameSpace(authNS);
	  
	  return patID;
  }
	
	/**
	 * Parses "ID^^^&Domain&Type" or "ID^^^Domain". "123^^^&1.2.3&ISO" gives patId "123", domain
	 * "1.2.3", type "ISO". "123^^^1.2.3" gives domain "1.2.3", and the type defaults to "ISO". The
	 * namespace stays null.
	 */
	public  static Hl7PatId createHl7PatIdFromXdsPatID( String patID) throws Exception {
		
		Hl7PatId xdsPatId = new Hl7PatId();
		// if the '&' is omitted, split the string only by '^^^'
		String idDelim = "^^^&";
		// "^^^&" is tried first so the "&" is not left at the start of the authority part.
		if( patID.indexOf( idDelim ) == -1 ) {
			  idDelim = "^^^";
			  if( patID.indexOf(idDelim) == -1 )
				  throw new Exception("no (^^^&) and no (^^^) str found in 'PatientID' " + patID);
		}
		
		xdsPatId.setPatId(patID.substring(0,patID.indexOf(idDelim)).trim());
		patID = patID.substring(patID.indexOf( idDelim )+idDelim.length(), patID.length()).trim();
		
		// Only the first "&" splits the remainder: everything after it becomes the type.
		if( patID.indexOf("&") == -1) {
			xdsPatId.setDomainId(patID);
			xdsPatId.setDomainType("ISO");
		} else {
			xdsPatId.setDomainId(patID.substring(0,patID.indexOf("&")).trim());
			xdsPatId.setDomainType(patID.substring(patID.indexOf("&")+1,patID.length()).trim());
		} 
		
		return xdsPatId;
	}
	
	/**
	 * Checks only that "^^^&" occurs and that an "&" follows it. The values themselves are not
	 * checked, and msg appears only in the exception text.
	 */
	public  static void validateXdsPID( String patID, String msg) throws Exception {
		
		int i = patID.indexOf("^^^&");
		if(  i == -1 )
			throw new Exception("Need 'CX' DataType 'ID^^^&Domain&ISO' for XDS, NO (^^^&) found in XdsPid '" + patID + "' of " + msg  ); 
		patID = patID.substring(i+("^^^&").length(), patID.length()).trim();
		
		if( patID.indexOf("&") == -1 )
			throw new Exception("Need 'CX' DataType 'ID^^^&Domain&ISO' for XDS, NO (&) found in XdsPid '" + patID + "' of " + msg  );
	}
	
	public  static Hl7PatId createHl7PatIdFromNameSpacePatID(String patID) throws Exception {
		Hl7PatId hl7PatId = new Hl7PatId();
		
		String idDelim = "^^^";
		if( patID.indexOf( idDelim ) == -1 )
			throw new Exception("no ("+idDelim+") str found in patId-String " + patID);
	
		hl7PatId.setPatId(patID.substring(0,patID.indexOf(idDelim)).trim());
		patID = patID.substring(patID.indexOf( idDelim )+idDelim.length(), patID.length()).trim();
	
		// Needs exactly three parts, e.g. "HOSP&1.2.3&ISO". String.split drops trailing empty
		// strings, so "HOSP&1.2.3&" yields two parts and throws. It keeps a leading empty part, so
		// "&1.2.3&ISO" is accepted with an empty namespace.
		String[] strA = patID.split("&");
		if( strA.length != 3 )
			throw new Exception(" Missing NameSpace and/or DomainId and/or DomainIdType" + patID);
		
		hl7PatId.setNameSpace(strA[0]);
		hl7PatId.setDomainId(strA[1]);
		hl7PatId.setDomainType(strA[2]);
			
		return hl7PatId;		
	}
	
	
	/**
	 * @return EhrPIDClientDto from this Object
	 */
	public EhrPIDClientDto createPix() {
		// Copies fields as they are, nulls included, into a new EhrPIDClientDto with a new domain
		// object. fieldRep and refPid are not carried over.
		EhrPIDClientDto pix = new EhrPIDClientDto();
		EhrDomainClientDto dom = new EhrDomainClientDto();
		pix.setDomain(dom);
		
		pix.setPatientID(this.patId);
		pix.setPatientIDType(this.patIdType);
		
		dom.setAuthUniversalID(this.domainId);
		dom.setAuthUniversalIDType(this.domainType);
		dom.setAuthNamespaceID(this.nameSpace);
		
		return pix;
	}
	
	/**
	 * @return PixDto from this Object
	 */
	public PixDto createPixDbDto() {
		// Same mapping as createPix, but into the PixDto and IdentityDomainDto types.
		PixDto pix = new PixDto();
		IdentityDomainDto dom = new IdentityDomainDto();
		pix.setIdentityDom(dom);
		
		pix.setPatientID(this.patId);
		pix.setPatientIDType(this.patIdType);
		
		dom.setAuthUniversalID(this.domainId);
		dom.setAuthUniversalIDType(this.domainType);
		dom.setAuthNamespaceID(this.nameSpace);
		
		return pix;
	}
	
	
	
	
	/**
	 * String representation with NameSpace 
	 */
	public String toShortString() {
		// No checks are made, so null parts print as "null", e.g. "123^^^null&1.2.3&ISO".
		return this.getPatId() + "^^^" + this.getNameSpace() + "&" + this.getDomainId() + "&" + this.getDomainType();
	}
	
	/**
	 * Uses only patId, namespace, domain id and type, each followed by "#". patIdType, fieldRep
	 * and refPid do not affect the comparison.
	 */
	public String toCompareString() {
		return this.getPatId() + "#" + this.getNameSpace() + "#" + 
				this.getDomainId() + "#" + this.getDomainType() + "#";
	}
	
	@Override
	public String toString() {
		// The string ends with a newline, which matters when it is concatenated into log or
		// exception text.
		return "Hl7PatId, " +
				"patId: "   + patId + " ," +
				"patIdType: "   + patIdType + " ," +
				"domainId: "   + domainId + " ," +
				"domainType: "   + domainType + " , " +
				"nameSpace: "   + nameSpace + " , " +
				"fieldRep: "   + fieldRep + "\n";
	}
	/**
	 * @return the domainId
	 */
	public String getDomainId() {
		return domainId;
	}
	/**
	 * @param domainId the domainId to set
	 */
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
	/**
	 * @return the domainType
	 */
	public String getDomainType() {
		return domainType;
	}
	/**
	 * @param domainType the domainType to set
	 */
	public void setDomainType(String domainType) {
		this.domainType = domainType;
	}
	/**
	 * @return the patId
	 */
	public String getPatId() {
		return patId;
	}
	/**
	 * @param patId the patId to set
	 */
	public void setPatId(String patId) {
		this.patId = patId;
	}
	/**
	 * @return the fieldRep
	 */
	public int getFieldRep() {
		return fieldRep;
	}
	/**
	 * @param fieldRep the fieldRep to set
	 */
	public void setFieldRep(int fieldRep) {
		this.fieldRep = fieldRep;
	}
	/**
	 * @return the nameSpace
	 */
	public String getNameSpace() {
		return nameSpace;
	}
	/**
	 * @param nameSpace the nameSpace to set
	 */
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}
	/**
	 * @return the patIdType
	 */
	public String getPatIdType() {
		return patIdType;
	}
	/**
	 * @param patIdType the patIdType to set
	 */
	public void setPatIdType(String patIdType) {
		this.patIdType = patIdType;
	}
	
}
