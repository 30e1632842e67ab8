/*
 * Turns an HL7 MDM message into XDS document content and metadata. mapOpx walks the message's OBX
 * segments and fills the MIME type, format code and name on the DocumentMetadata. It also appends
 * document parts (inline blocks, linked files or HTTP downloads) to one temp file, which it can
 * convert from HTML to PDF. mapSubmissionSetMetadata and mapDocumentMetadata fill the
 * SubmissionSetMetadata and DocumentMetadata from values the Hl7Mapper returns for fixed keys,
 * plus the patient IDs given to the constructor. The temp file, its append stream and the shared
 * metadata objects are the state these steps pass between each other.
 */
package com.lanbelor.adapter.mapping.mdmss;

import ca.uhn.hl7v2.model.DataTypeException;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.primitive.CommonTS;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.translation.Translation;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.transformation.XmlTransformer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.base.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import org.w3c.dom.Document;

import sun.misc.BASE64Decoder;

public class MdmXdsMapper{
	
	private Message mdmMsg;
	private Hl7PatId xdsPatId;
	private Hl7PatId localPatId;
	/**
	 * Append stream to fTmp. The first addToDoc call opens it lazily and mapOpx's finally block
	 * closes it; the htmlToPdf step reopens it to overwrite the file.
	 */
	private FileOutputStream outDoc=null;
	/**
	 * Temp file holding the assembled document. It stays null when no OBX part was written, and
	 * getFTmp passes that null on to callers.
	 */
	private File fTmp=null;
	/**
	 * One decoder shared by both Base64 branches of addToDoc.
	 */
	private BASE64Decoder decoder = new BASE64Decoder();
	private SubmissionSetMetadata ssm;
	private DocumentMetadata dm;
	private ArchiveLogMessage log;

	private Hl7Mapper hl7Mapper = null;

	/**
	 * Folder for the assembled document temp files, created once when the class loads.
	 */
	private static final File tmpDir = HL7CodeMapper.instance().getPropFile("MdmXdsMapperTmpDir", "MdmXdsMapperTmpDir", "|MdmXdsMapperTmpDir");
	static {
		tmpDir.mkdirs();
	}

	/**
	 * File named by the last FILE link seen by mapOpx; null when there was none.
	 */
	private File linkFile = null;
	
	/**
	 * Full constructor: keeps the metadata objects that the map methods fill in place, and the XDS
	 * and local patient IDs they format into patient ID strings. A null config is rejected before
	 * anything is stored.
	 */
	public MdmXdsMapper(Message mdmMsg, MdmToXdsMapCfg mdmToXdsMapCfg, Hl7PatId xdsPatId, Hl7PatId localPatId
					, SubmissionSetMetadata ssm, DocumentMetadata dm, ArchiveLogMessage log)throws Exception{
		
		if(mdmToXdsMapCfg==null){
			throw new Exception("MdmToXdsMapCfg == null");
		}
		this.mdmMsg=mdmMsg;
		this.ssm=ssm;
		this.dm=dm;
		this.localPatId=localPatId;
		this.xdsPatId=xdsPatId;
		this.log=log;
			
		hl7Mapper = new Hl7Mapper(log, mdmMsg, mdmToXdsMapCfg);
	}
	
	/**
	 * Lighter constructor that leaves ssm, dm and both patient IDs null. Of these only dm and
	 * xdsPatId have setters, and mapOpx needs dm set before it meets a MIME, FORMATCODE or SUBJECT
	 * key.
	 */
	public MdmXdsMapper(Message mdmMsg, MdmToXdsMapCfg mdmToXdsMapCfg, ArchiveLogMessage log)throws Exception{
		
		if(mdmToXdsMapCfg==null){
			throw new Exception("MdmToXdsMapCfg == null");
		}
		this.mdmMsg=mdmMsg;
		this.log=log;
		hl7Mapper = new Hl7Mapper(log, mdmMsg, mdmToXdsMapCfg);
	}
	
	/**
	 * map the OBX segments of the MDM message
	 * @throws Exception
	 */
	public void mapOpx()throws Exception{
		// Segments are handled in message order, so several DOCBLOCK or LINK observations are
		// concatenated into one document in that order. The temp stream is closed before the
		// optional PDF step, which reads the finished file.
		long stop=System.currentTimeMillis();
		Object[] obj=null;
		// Default that matches no branch below, so no HTML-to-PDF step runs unless an ENCODE
		// observation sets a value.
		String encode="noEncode";
		try {
			GenericParser genericParser = new GenericParser();
		
			// Where the OBX segments sit depends on the message version: 2.3 to 2.4 keep them as
			// plain OBX repetitions, 2.5 wraps them in OBXNTE groups and every other version in
			// OBSERVATION groups. The loop below unwraps a group to its OBX child.
			if(mdmMsg.getVersion().equals("2.3")||mdmMsg.getVersion().equals("2.3.1")||mdmMsg.getVersion().equals("2.4")){
				obj=mdmMsg.getAll("OBX");
			}else if(mdmMsg.getVersion().equals("2.5")){
				obj=mdmMsg.getAll("OBXNTE");
			}else{
				obj=mdmMsg.getAll("OBSERVATION");
			}
			
			log.addInfo("[MdmXMapp] found "+obj.length+" MDM_T02_OBXNTE in mdmMsg ..");
			for(int i=0;i<obj.length;i++){
				Segment seg=null;
				if(obj[i] instanceof Group){
					seg=(Segment)((Group) obj[i]).get("OBX");
				}else{
					seg=(Segment)obj[i];
				}
				
				// Terser.get(segment, field, repetition, component, subcomponent)
				String key=Terser.get(seg,3,0,2,1);
				log.addInfo("[MdmXMapp] mapOpx found key :"+key);
				if(key!=null){
					if(key.equalsIgnoreCase("MIME")){
						// Component 1 of OBX-5 fills both constructor arguments of the MimeType.
						dm.setMimeType(new MimeType(Terser.get(seg,5,0,1,1),Terser.get(seg,5,0,1,1)));
						log.addInfo("[MdmXMapp] mapOpx found MIME :"+dm.getMimeType());
					}else if(key.equalsIgnoreCase("ENCODE")){
						String val=Terser.get(seg,5,0,1,1);
						log.addInfo("[MdmXMapp] mapOpx found ENCODE :"+val);
						if(val!=null&&val.trim().length()>0){
							encode=val;
						}
					}else if(key.equalsIgnoreCase("FORMATCODE")){
						// Arguments are OBX-5 components 1, 3 and 2 in that order; elsewhere in
						// this class the same constructor takes node, value and schema in that
						// order.
						dm.setFormatCode(new IHEClassification(
												Terser.get(seg,5,0,1,1)
												,Terser.get(seg,5,0,3,1)
												,Terser.get(seg,5,0,2,1)));
						log.addInfo("[MdmXMapp] mapOpx found FORMATCODE :"+dm.getFormatCode());
					}else if(key.equalsIgnoreCase("SUBJECT")){
						String val=Terser.get(seg,5,0,1,1);
						log.addInfo("[MdmXMapp] mapOpx found SUBJECT :"+val);
						// Name and description both take the subject. mapDocumentMetadata later
						// overwrites them when the mapper returns dm.Name or a non-empty
						// dm.Description.
						dm.setDescription(val);
						dm.setName(val);
					}else if(key.equalsIgnoreCase("LINK")){
						String type = Terser.get(seg,4,0,1,1);
						String value = Terser.get(seg,5,0,1,1);
						log.addInfo("[MdmXMapp] mapOpx found LINK with type:"+type+", value :"+value);
						if (type.equals("FILE")) {
							// the file lies in the link folder (setting MdmXdsMapperLinkDir); a relative path is taken inside it
							File linkDir=HL7CodeMapper.instance().getPropFile("MdmXdsMapperLinkDir", "MdmXdsMapperLinkDir", "|MdmXdsMapperLinkDir");
							// Resolving against the folder keeps a relative value inside it, while
							// an absolute value replaces the folder. The canonical prefix check
							// then throws for anything that lands outside, e.g. '../x.pdf' or an
							// absolute path elsewhere.
							this.linkFile = linkDir.toPath().resolve(value).toFile();
							if (!linkFile.getCanonicalFile().toPath().startsWith(linkDir.getCanonicalFile().toPath())) {
								throw new Exception("MdmXdsMapper file for LINK outside "+linkDir+" :"+value);
							}
							if (!linkFile.exists()) {
								throw new Exception("MdmXdsMapper file for LINK not found :"+value);
							}
								
							// The whole file is read into memory and appended as raw bytes, and
							// linkFile keeps pointing to it for getLinkFile.
							addToDoc(FileSystemUtil.readFromFile(this.linkFile),"byte[]");

							
						} else if (type.equals("HTTP")) {
							log.addInfo("[MdmXMapp] mapOpx found HTTP LINK - connect to url :"+value);
							// the host and port are one of the setting MdmXdsMapperLinkHosts (host:port, comma separated)
							URL url = new URL(value);
							if (!Arrays.asList(CfgMapper.rplc("$MdmXdsMapperLinkHosts").split("\\s*,\\s*")).contains(url.getHost()+":"+(url.getPort()<0?url.getDefaultPort():url.getPort()))) {
								throw new Exception("MdmXdsMapper host for LINK not allowed :"+value);
							}
							HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
							urlConn.setReadTimeout(120000); //2 min
							urlConn.setDoOutput(true);
							urlConn.setDoInput(true);
							urlConn.setRequestMethod("GET");
							urlConn.connect();
							
							// The response body is buffered in full in memory and appended as raw
							// bytes; the stream is closed even when copying fails.
							InputStream in = urlConn.getInputStream();
							
							try {
							
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								FileSystemUtil.copyInOut(in, out);	
								addToDoc(out.toByteArray(),"byte[]");
								
							} finally {
								in.close();
							}

						}
					}else if(key.equalsIgnoreCase("DOCBLOCK")){
						log.addInfo("[MdmXMapp] mapOpx found DOCBLOCK ....");
						
						// In the HL7 ED data type, component 5 is the data and component 4 its
						// encoding. A value with no component 5 falls back to component 1.
						// Component 4 picks the addToDoc branch: 'Base64' decodes, while an empty
						// or unknown encoding writes the text bytes.
						String docBlock = Terser.get(seg,5,0,5,1);
						if (docBlock == null) {
							docBlock = Terser.get(seg,5,0,1,1);
						}
						addToDoc(docBlock
									,Terser.get(seg,5,0,4,1));
					}
				}
			}
			
		}finally{
			// Closing here flushes everything appended so far, even when a later segment throws,
			// so fTmp is complete for the PDF step and for getFTmp.
			if(outDoc!=null){
				outDoc.close();
			}
			if(fTmp!=null){
				log.addInfo("[MdmXMapp] mapOpx  in:"+(System.currentTimeMillis()-stop)+", docTmpFile >"+fTmp.getAbsolutePath()+" len >"+fTmp.length());
			}else{
				log.addWarn("[MdmXMapp] mapOpx  in:"+(System.currentTimeMillis()-stop)+", docTmpFile == null");
				
			}
		}
		// An ENCODE value such as 'htmlToPdf_ISO-8859-1' reads the HTML as ISO-8859-1, while plain
		// 'htmlToPdf' uses UTF-8. Everything after the first underscore is taken as the charset
		// name.
		if(encode.startsWith("htmlToPdf")){
			String encoding = "UTF-8";
			if (encode.indexOf("_") != -1) {
				encoding = encode.substring(encode.indexOf("_")+1);
			}
			log.addInfo("[MdmXMapp] mapOpx start to convert html to PDF - used encoding :"+encoding);
			// The HTML is read fully before the file is reopened below, because opening a
			// FileOutputStream without append truncates fTmp.
			byte[] bb=FileSystemUtil.readFromFile(fTmp);
			if(log.shouldLogFinest()){
				// With finest logging, the HTML input and later the PDF are also copied into the
				// testHtmlToPdg folder under the working directory.
				FileSystemUtil.copyFile(fTmp, new File("testHtmlToPdg/test.html"));
			}
			
//			write back to document
			outDoc=new FileOutputStream(fTmp);

			String htmlAsStr = new String(bb, encoding);
			if(log.shouldLogFinest()){
				log.addFinest("htmlBuffer to transform :\n"+new String(bb));
			}
			try {
				CdaTransformer cdaTransform = new CdaTransformer();
				// Content is embedded in the HTML first and the result is re-encoded with the same
				// charset, so the converter gets bytes that match the charset name it is given.
				htmlAsStr = cdaTransform.embedContentInHtml(htmlAsStr);
				cdaTransform.transformHtmlToPdf(new ByteArrayInputStream(htmlAsStr.getBytes(encoding)),null, encoding, outDoc);
				if(log.shouldLogFinest()){
					FileSystemUtil.copyFile(fTmp, new File("testHtmlToPdg/test.pdf"));
				}
			}finally {
				// The PDF replaces the HTML in fTmp, so getFTmp returns the PDF afterwards.
				outDoc.close();
			}
		}
	}
	
	/**
	 * Appends one document part to the shared temp file, creating it with a GUID name in tmpDir on
	 * first use; parts accumulate in call order because the stream opens in append mode.
	 * decoderType picks how the part becomes bytes and is compared case-insensitively. Null or an
	 * unrecognised type writes the string's bytes, so docPart must then be a String, and 'byte[]'
	 * needs a byte array.
	 */
	private void addToDoc(Object docPart, String decoderType)throws Exception{
		if(docPart==null){
			log.addWarn("[MdmXMapp] addDocPart - docPart is null set to ''");
			// A null part still opens the temp file, so a message whose only document block is
			// empty yields an empty file rather than none.
			docPart="";
		}
		if(outDoc==null){
			fTmp=new File(tmpDir,Utilities.generateGUID(new Object()));
			outDoc=new FileOutputStream(fTmp,true);
		}
		if(log.shouldLogFinest()){
			log.addFinest("[MdmXMapp] addDocPart :"+docPart);
		}
		
		if (decoderType != null && decoderType.equalsIgnoreCase("Base64CiscoXmlToCda")) {
			log.addInfo("[MdmXMapp] decoderType equalsIgnoreCase Base64CiscoXmlToCda decodeBuffer and write !!");
			long stop=System.currentTimeMillis();
			// The decoded payload is treated as XML. The message is copied to an ADT A28, encoded
			// as HL7 v2 XML and inserted before the payload's first closing HL7Message tag, so the
			// stylesheet sees both.
			byte[] b = decoder.decodeBuffer(docPart+"");
			//merge HL7 2 CDA XLS:transform
			Hl7AdapterUtil util = new Hl7AdapterUtil(log);
			Message msgAdtA28 = util.copyToA28(this.mdmMsg, true);
			DefaultXMLParser xmlParser = new DefaultXMLParser();
			String adtStr = xmlParser.encode(msgAdtA28);
			// The XML declaration and the v2 XML namespace are removed so the fragment can sit
			// inside the other document without a second prolog and without putting its elements
			// into that namespace.
			adtStr = adtStr.replaceFirst("<\\?xml version=\"1.0\"\\?>", "");
			adtStr = adtStr.replaceFirst(" xmlns=\"urn:hl7-org:v2xml\"", "");
			String orgMsgStr = new String(b);
			orgMsgStr = orgMsgStr.replaceFirst("</HL7Message>", adtStr+"\n"+"</HL7Message>");
			if(log.shouldLog(Level.FINE)){
				log.addFine("message for transform :");
				log.addFine(orgMsgStr);
			}
			
			b = orgMsgStr.getBytes();
			
			
			long readXml=System.currentTimeMillis();
			XmlReader reader=new XmlReader();
	        Document doc=reader.read(b);
	        log.addInfo("[MdmXMapp] Base64CiscoXmlToCda read XML in "+(System.currentTimeMillis()-readXml));
	        
			
			readXml=System.currentTimeMillis();
			// The stylesheet path is relative to the working directory, and a missing stylesheet
			// throws before anything is written for this part.
			File fTransform=new File("CiscoXmlToCda"+File.separatorChar+"HL7_To_CDA.xslt");
			if(!fTransform.exists()){
				throw new Exception("CiscoXmlToCda transform file not existing :"+fTransform.getAbsolutePath());
			}
			XmlTransformer transformer=new XmlTransformer();
			
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			transformer.transform(doc, fTransform, out);
			log.addInfo("[MdmXMapp] Base64CiscoXmlToCda transformer.transformXmlToCda in :"+(System.currentTimeMillis()-readXml));
			
			if(log.shouldLog(Level.FINE)){
				log.addFine("Transformed-CDA:");
			}
			b=out.toByteArray();
			if(log.shouldLog(Level.FINE)){
				log.addFine(new String(b));
			}
			
			// Only the transformed result is written; the decoded input itself never reaches the
			// temp file.
			outDoc.write(b);
			log.addInfo("[MdmXMapp] Base64CiscoXmlToCda decodeBuffer and transform.len >"+b.length+" in  >"+(System.currentTimeMillis()-stop));
		}else if (decoderType != null && decoderType.equalsIgnoreCase("Base64")) {
			log.addInfo("[MdmXMapp] decoderType Base64 decodeBuffer and write !!");
			long stop=System.currentTimeMillis();
			// Base64 text is decoded and the raw bytes are appended; the cast requires a String
			// part.
			byte[] b = decoder.decodeBuffer((String)docPart);
			outDoc.write(b);
			log.addInfo("[MdmXMapp] decodeBuffer and write buffer.len >"+b.length+" in  >"+(System.currentTimeMillis()-stop));
		}else if (decoderType != null && decoderType.equalsIgnoreCase("byte[]")) {
			log.addInfo("[MdmXMapp] decoderType byte[] write buffer");
			outDoc.write((byte[]) docPart);
		} else {
			log.addInfo("[MdmXMapp] decoderType NULL write bytes of string");
			outDoc.write(((String)docPart).getBytes());
		}
	}
	
	public File getLinkFile() {
		return this.linkFile;
	}
	
	private List<String> getStringArr(String val){
		// Wraps a non-blank value in a one-element list, e.g. 'Cardiology' becomes ['Cardiology'],
		// while null, '' or '   ' yield null.
		if(val==null||val.trim().length()==0){
			return null;
		}
		List<String> list=new ArrayList<String>();
		list.add(val);
		return list;
	}
	
	/**
	 * Fills the submission set from mapper keys with the ssm. prefix and needs ssm and xdsPatId
	 * set. Each call stamps the current time and a fresh GUID as unique ID, so a second call gives
	 * a different submission set identity.
	 */
	public void mapSubmissionSetMetadata()throws Exception{
		long stop=System.currentTimeMillis();
		
		List<AuthorMetadata> authors = new ArrayList<AuthorMetadata>();
		// A single author is built from the institution, wrapped by getStringArr, and the person.
		AuthorMetadata author = new AuthorMetadata(getStringArr((String)hl7Mapper.getValueForKey("ssm.AuthorInstitution"))
																, (String)hl7Mapper.getValueForKey("ssm.AuthorPerson"), null);
		authors.add(author);
		ssm.setAuthor(authors);
		String value=(String)hl7Mapper.getValueForKey("ssm.ContentTypeCode.value");
		// A classification is set only when its value key maps to something; node and schema may
		// still be null.
		if(value!=null){
			ssm.setContentTypeCode(new IHEClassification((String)hl7Mapper.getValueForKey("ssm.ContentTypeCode.node")
															,value
															,(String)hl7Mapper.getValueForKey("ssm.ContentTypeCode.schema")));
		}else{
			log.addInfo("[MdmXMapp] ssm.ContentTypeCode.value == null no set of Classification!! ");
		}
		String dsc=(String)hl7Mapper.getValueForKey("ssm.Description");
		if(dsc!=null&&dsc.length()>0){
			ssm.setDescription(dsc);
		}
		ssm.setName((String)hl7Mapper.getValueForKey("ssm.Name"));
		// The patient ID is formatted as ID^^^&domain&type, e.g. '4711', '1.2.3' and 'ISO' give
		// '4711^^^&1.2.3&ISO'.
		ssm.setPatientID(xdsPatId.getPatId()+"^^^&"+xdsPatId.getDomainId()+"&"+xdsPatId.getDomainType());
		ssm.setSourceID((String)hl7Mapper.getValueForKey("ssm.SourceID"));
		ssm.setSubmissionTime(Calendar.getInstance());
		
		String uid=Utilities.generateGUID(new Object());
		log.addInfo("[MdmXMapp] set new UniqueID !! >"+uid);
		ssm.setUniqueID(uid);
		
		log.addInfo("[MdmXMapp] mapSubmissionSetMetadata in  >"+(System.currentTimeMillis()-stop));
	}
	
	/**
	 * Does nothing for a null parent. Otherwise the mapper must return
	 * dm.ParentDocumentRelationship, or an exception stops the mapping before the parent ID is
	 * stored.
	 */
	public void setRelation(String parentDocUUID)throws Exception {
		log.addInfo("[MdmXMapp] parentDocUUID >"+parentDocUUID);
		if(parentDocUUID!=null){
    		String ParentDocRel=(String)hl7Mapper.getValueForKey("dm.ParentDocumentRelationship");
    		log.addInfo("[MdmXMapp] map ParentDocumentRelationship :"+parentDocUUID+",  ParentDocRel:"+ParentDocRel);
    		if(parentDocUUID==null || ParentDocRel==null){
    			throw new Exception("arentDocUUID==null||ParentDocRel==null");
    		}
			dm.setParentDocumentID(parentDocUUID);
			dm.setParentDocumentRelationship(ParentDocRel);
		}
	}

	/**
	 * 
	 * @param mdmMsgType suffix of the spirit.uniqueID_ mapping key
	 * @throws Exception
	 */
	public void mapDocumentMetadata(String parentDocUUID, String mdmMsgType)throws Exception{
		// Needs dm, xdsPatId and localPatId set. setRelation runs early, so a missing relationship
		// aborts the mapping after the legal authenticator and author are already on dm. Mapped
		// values overwrite the name and description from a SUBJECT observation only when present,
		// so running this after mapOpx lets mapped values win.
		long stop=System.currentTimeMillis();
		
		dm.setLegalAuthenticator((String)hl7Mapper.getValueForKey("dm.LegalAuthenticator"));

		List<AuthorMetadata> authors = new ArrayList<AuthorMetadata>();
		AuthorMetadata author = new AuthorMetadata(getStringArr((String)hl7Mapper.getValueForKey("dm.AuthorInstitution"))
																, (String)hl7Mapper.getValueForKey("dm.AuthorPerson"), null);
		author.setAuthorSpeciality(getStringArr((String)hl7Mapper.getValueForKey("dm.AuthorSpeciality")));
		
		authors.add(author);
		dm.setAuthor(authors);
		
		setRelation(parentDocUUID);
		
	    String value=(String)hl7Mapper.getValueForKey("dm.ClassCode.value");
		if(value!=null){
			dm.setClassCode(new IHEClassification((String)hl7Mapper.getValueForKey("dm.ClassCode.node")
													,value
													,(String)hl7Mapper.getValueForKey("dm.ClassCode.schema")));			
		}else{
			log.addInfo("[MdmXMapp] dm.ClassCode.value == null no set of Classification !! ");
		}

	
		value=(String)hl7Mapper.getValueForKey("dm.ConfidentialityCode.value");
		if(value!=null){
			// Confidentiality codes go through add rather than set, unlike the other
			// classifications here.
			dm.addConfidentialityCode(new IHEClassification((String)hl7Mapper.getValueForKey("dm.ConfidentialityCode.node")
																,value
																,(String)hl7Mapper.getValueForKey("dm.ConfidentialityCode.schema")));
		}else{
			log.addInfo("[MdmXMapp] dm.ConfidentialityCode.value == null no set of Classification!! ");
		}

		String creaTime=(String)hl7Mapper.getValueForKey("dm.CreationTime");
		// Missing or blank times fall back to the current time, so creation, service start and
		// service stop are always filled.
		if(creaTime!=null&&creaTime.trim().length()>0){
			log.addInfo("[MdmXMapp] setCreationTime (dm.CreationTime) >"+creaTime);
			dm.setCreationTime(toDate(creaTime, log));
		}else{
			log.addInfo("[MdmXMapp] dm.CreationTime == null set Calendar.getInstance() !! ");
			dm.setCreationTime(Calendar.getInstance());
		}
		String startTime=(String)hl7Mapper.getValueForKey("dm.ServiceStartTime");
		if(startTime!=null&&startTime.trim().length()>0){
			log.addInfo("[MdmXMapp] setServiceStartTime (dm.ServiceStartTime) >"+startTime);
			dm.setServiceStartTime(toDate(startTime, log));
		}else{
			log.addInfo("[MdmXMapp] setServiceStartTime == null set Calendar.getInstance() !! ");
			dm.setServiceStartTime(Calendar.getInstance());
		}
		
		String endTime=(String)hl7Mapper.getValueForKey("dm.ServiceStopTime");
		if(endTime!=null&&endTime.trim().length()>0){
			log.addInfo("[MdmXMapp] setServiceStopTime (dm.ServiceEndTime) >"+endTime);
			dm.setServiceStopTime(toDate(endTime, log));
		}else{
			log.addInfo("[MdmXMapp] setServiceStopTime == null set Calendar.getInstance() !! ");
			dm.setServiceStopTime(Calendar.getInstance());
		}
		
		String val=(String)hl7Mapper.getValueForKey("dm.Description");
		if(val!=null&&val.length()>0){
			dm.setDescription(val);
		}
		
		ArrayList<IHEClassification> listEventCodes = new ArrayList<IHEClassification>();
		value=(String)hl7Mapper.getValueForKey("dm.EventCode.value"); 
		if(value!=null){
			listEventCodes.add(new IHEClassification((String)hl7Mapper.getValueForKey("dm.EventCode.node")
														,value
														,(String)hl7Mapper.getValueForKey("dm.EventCode.schema")));
		}else{
			log.addInfo("[MdmXMapp] dm.EventCode.value == null no add to listEventCodes !! ");
		}
		
		// Numbered event codes are read from 0 upward, and the loop stops at the first missing
		// value key. With EventCode0 and EventCode2 mapped but no EventCode1, only EventCode0 is
		// added. They follow the unnumbered EventCode in the list.
		for (int cnt = 0; true; cnt++) {
			value=(String)hl7Mapper.getValueForKey("dm.EventCode"+cnt+".value");
			if (value == null) {
				break;
			}
			log.addInfo("[MdmXMapp] start to read EventCode list, start with 'dm.EventCode"+cnt+".value' ");
			listEventCodes.add(new IHEClassification((String)hl7Mapper.getValueForKey("dm.EventCode"+cnt+".node")
													
				    										,value
				    										,(String)hl7Mapper.getValueForKey("dm.EventCode"+cnt+".schema")));
		}
		
		// With an empty list, setEventCode is not called, so dm's event codes stay as they were.
		if(listEventCodes.size()>0){
			log.addInfo("[MdmXMapp] set listEventCodes, size :"+listEventCodes.size());
			dm.setEventCode(listEventCodes);
		}else{
			log.addInfo("[MdmXMapp] do NOT set listEventCodes, list is empty");
		}
		
		value=(String)hl7Mapper.getValueForKey("dm.HealthcareFacilityCode.value");
		if(value!=null){
			dm.setHealthcareFacilityCode(new IHEClassification((String)hl7Mapper.getValueForKey("dm.HealthcareFacilityCode.node")
																	,value
																	,(String)hl7Mapper.getValueForKey("dm.HealthcareFacilityCode.schema")));
		}else{
			log.addInfo("[MdmXMapp] dm.HealthcareFacilityCode.value == null no set of Classification !! ");
		}

		
		String strLanguageCode = (String)hl7Mapper.getValueForKey("dm.LanguageCode");
		dm.setLanguageCode(strLanguageCode);
		val=(String)hl7Mapper.getValueForKey("dm.Name");
		if(val!=null){
			dm.setName(val);
		}
		dm.setPatientID(xdsPatId.getPatId()+"^^^&"+xdsPatId.getDomainId()+"&"+xdsPatId.getDomainType());
		dm.setSourceRecordTargetID(localPatId.getPatId()+"^^^&"+localPatId.getDomainId()+"&"+localPatId.getDomainType());
		
		// This key must map to a String array, unlike the String keys above; the array is copied
		// into a list in order.
		String[] recordTargetInfo = (String[])hl7Mapper.getValueForKey("dm.SourceRecordTargetInfo");
		if (recordTargetInfo != null) {
			List<String> rti = new ArrayList<String>();
			for(int i=0;i<recordTargetInfo.length;i++) {
				rti.add(recordTargetInfo[i]);
			}
			dm.setSourceRecordTargetInfo(rti);
		}
		
		value=(String)hl7Mapper.getValueForKey("dm.PracticeSettingCode.value");
		if(value!=null){
			// When the lookup finds a code, it becomes the XDS classification in the language
			// taken from dm.LanguageCode. When the lookup gives null or empty, the raw value with
			// the mapped node and schema is used instead.
			String strPracticeSettingCode = CdaUtilities.getPracticeSettingCode(value);
			log.info("HL7 PracticeSettingCode="+value+", mapped PracticeSettingCode="+strPracticeSettingCode);
			if (strPracticeSettingCode == null || strPracticeSettingCode.equals("")) {
				dm.setPracticeSettingCode(new IHEClassification((String)hl7Mapper.getValueForKey("dm.PracticeSettingCode.node")
						,value
						,(String)hl7Mapper.getValueForKey("dm.PracticeSettingCode.schema")));	
			} else {
				dm.setPracticeSettingCode(XdsMetadata.getXdsPracticeSettingCode(
														strPracticeSettingCode, 
														Translation.getLanguageFromLocale(strLanguageCode)));
			}
		}else{
			log.addInfo("[MdmXMapp] dm.PracticeSettingCode.value == null no set of Classification !! ");
		}
		
		value=(String)hl7Mapper.getValueForKey("dm.TypeCode.value");
		if(value!=null){
			dm.setTypeCode(new IHEClassification((String)hl7Mapper.getValueForKey("dm.TypeCode.node")
													,value
													,(String)hl7Mapper.getValueForKey("dm.TypeCode.schema")));
		}else{
			log.addInfo("[MdmXMapp] dm.TypeCode.value == null no set of Classification !! ");
		}
		
		// The unique-ID key is the fixed prefix plus the mdmMsgType suffix, e.g. 'T02' reads the
		// key ending in 'uniqueID_T02'. Without a mapped value a fresh GUID is used.
		String uid=(String)hl7Mapper.getValueForKey("spirit.uniqueID_"+mdmMsgType);
		if(uid==null){
			log.addInfo("[MdmXMapp] mapped value for spirit.uniqueID_"+mdmMsgType+" is null... generateGUID ...");
			uid=Utilities.generateGUID(new Object());
		}
		log.addInfo("[MdmXMapp] set dm.UniqueID >"+uid);
		dm.setUniqueID(uid);		
		
		log.addInfo("[MdmXMapp] mapSubmissionSetMetadata in  >"+(System.currentTimeMillis()-stop));
	}
	
	/**
	 * parses an HL7 timestamp into a calendar in the default time zone, null for empty input
	 * @param s
	 * @return
	 * @throws DataTypeException
	 */
	private static GregorianCalendar toDate(String s, ArchiveLogMessage log) throws DataTypeException{
		// Every caller in this class checks for a non-blank value first, so they never get this
		// null.
		if(s==null||s.length()==0){
			return null;
		}
		CommonTS ts=new CommonTS(s);
		
        // CommonTS months run 1 to 12 while GregorianCalendar months start at 0, hence the -1: a
        // timestamp month of 3 becomes index 2, which is March. The timestamp's GMT offset is only
        // logged, so the fields are taken as local time in the default time zone, and fractional
        // seconds are dropped.
        GregorianCalendar gc = new GregorianCalendar( ts.getYear(), ts.getMonth()-1
        											 , ts.getDay(), ts.getHour()
        											 , ts.getMinute(), ts.getSecond());
		if(log.shouldLogFine()){
			String ss="toDate :\n"
				+"\t\t"+"<"+"receivedTime:"+s+">"+"\n"
				+"\t\t"+"<"+"CommonTS:"+ts.getYear()+"."+(ts.getMonth()-1)+"."+ts.getDay()+":"+ts.getHour()+"."+ts.getMinute()+"."+ts.getSecond()
				+", GMTOffset:"+ts.getGMTOffset()+">"+"\n"
				+"\t\t"+"<"+"NewGC:"+gc.toString()
				+", DefaultTZ:"+TimeZone.getDefault()
				+">";
    		log.addFine(ss);
		}
        return gc;
    }
	
	/**
	 * Temp file with the assembled document, holding the PDF after the htmlToPdf step; null if
	 * mapOpx wrote no part.
	 */
	public File getFTmp() {
		return fTmp;
	}

	public Hl7PatId getXdsPatId() {
		return xdsPatId;
	}

	public void setXdsPatId(Hl7PatId xdsPatId) {
		this.xdsPatId = xdsPatId;
	}

	public DocumentMetadata getDm() {
		return dm;
	}

	public void setDm(DocumentMetadata dm) {
		this.dm = dm;
	}

	public Hl7Mapper getHl7Mapper() {
		return hl7Mapper;
	}

	public void setHl7Mapper(Hl7Mapper hl7Mapper) {
		this.hl7Mapper = hl7Mapper;
	}
	
    /**
     * Runs only the HTML embedding and PDF conversion of the htmlToPdf step on one HTML file and
     * writes the PDF into the working directory.
     */
    public static void main(String[] args) throws Exception{
    	CdaTransformer cdaTransform = new CdaTransformer();
    	String htmlAsStr = new String(FileSystemUtil.readFromFile(new File("/Users/user1/Downloads/test.html")));
    	System.out.println("html :"+htmlAsStr);
        htmlAsStr = cdaTransform.embedContentInHtml(htmlAsStr);
		FileOutputStream out = new FileOutputStream("testUser1.pdf");
		cdaTransform.transformHtmlToPdf(new ByteArrayInputStream(htmlAsStr.getBytes()),null, "UTF-8", out);
    	
    }
	
}
