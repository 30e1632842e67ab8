/*
 * Maps an HL7 message to XDS document and submission-set metadata and submits it to the configured
 * XDS source. The constructor validates the local and XDS patient ids and hands fresh metadata
 * objects to the mapper. mapAndSend runs the full mapping and sends the mapper's temp file as
 * document content. mapAndSendStorno reuses existing document metadata, sets a relation to the
 * parent, and sends metadata only. Both paths end in send, which deletes the mapper's temp file
 * afterwards.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.config.SpiritXdsSourceConnectionCfg;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMapper;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.ParticipantObject;

import java.io.File;

public class MdmXdsHandler {


	private ArchiveLogMessage log;
	/**
	 * Temp file sent as document content; null means send has no SourceDocumentItem and submits
	 * metadata only.
	 */
	private File usedF=null;
	private MdmXdsMapper mapper;
	/**
	 * Document metadata that send submits; mapAndSendStorno and setDm1 replace it.
	 */
	private DocumentMetadata dm1;
	private SubmissionSetMetadata ssm;
	private SpiritHl7Forward fw;

	// we have in fw a MdmXdsMappingCfg  from this cfg we use one !! be avare of
	// its all cfg inside : SsmMapping, DMMapping, LocalPatientID , LocalPatMapping
	public MdmXdsHandler(Message msgMdm, Hl7PatId localPatId, Hl7PatId xdsPatID, SpiritHl7Forward fw, ArchiveLogMessage log) throws Exception 
	{
       
      this.log=log;
      this.fw=fw;
      log.addInfo("new MdmXdsHandler created ....localPatId >" + localPatId + ", " + " xdsPatID >" + xdsPatID + ", " + " mdm >" + msgMdm);
      if ((msgMdm == null) || (localPatId == null) || (xdsPatID == null))
      throw new Exception("msgMdm,localPatId,xdsPatID can not be null !!! ");
      // The local and XDS ids must differ in both domain and id, and the XDS domain must equal the
      // configured source domain.
      if (localPatId.getDomainId().equals(xdsPatID.getDomainId()))
      throw new Exception("localPatId.getDomainId().equals(xdsPatID.getDomainId() !!! ");
      if (localPatId.getPatId().equals(xdsPatID.getPatId()))
      throw new Exception("localPatId.getPatId().equals(xdsPatID.getPatId() !!! ");
      if (!xdsPatID.getDomainId().equals(fw.getAdapt().getXdsSourceCfg().getXdsDomainID()))
      throw new Exception("xdsPatID.getDomainId() -- N O T -- equals( fw.getAdapt().getXdsCfg().getXdsDomain() !!! ");
      dm1=new DocumentMetadata();
      ssm=new SubmissionSetMetadata();
      
      // send submits these same ssm and dm1 objects, so whatever the mapper sets on them is what
      // gets sent.
      mapper=new MdmXdsMapper( msgMdm , fw.getMdmXdsMappingCfg() , xdsPatID, localPatId, ssm, dm1 ,log);
		
	}
	
	    
	public void mapAndSend(String parentDocUUid,String mdmMsgType) throws Exception
	{
		 // Holds the start time, not an end time; the elapsed milliseconds are logged at the end.
		 long stop=System.currentTimeMillis();
		 // The three map steps run before the temp file is read, so usedF reflects the finished
		 // mapping.
		 mapper.mapOpx();
		 mapper.mapDocumentMetadata(parentDocUUid,mdmMsgType);
		 mapper.mapSubmissionSetMetadata();
		 usedF=mapper.getFTmp();
		 send(parentDocUUid,fw.getAdapt().getXdsSourceCfg());
		 log.addInfo("MdmXdsHandler.mapAndSend handle all in  >" + (System.currentTimeMillis()-stop));		 
	}
	
	public void mapAndSendStorno(String parentDocUUid,DocumentMetadata dm) throws Exception
	{
		 long stop=System.currentTimeMillis();
		 log.addInfo("MdmXdsHandler.mapAndSendStorno setUUID new UUID to DocItem  'myDocument' !!! oldUUID :"+dm.getUUID());
		 // The existing UUID is replaced by a fixed symbolic id before the mapper sets the
		 // relation to the parent document.
		 dm.setUUID("myDocument");
		 mapper.setDm(dm);	
		 mapper.setRelation(parentDocUUid);
		 mapper.mapSubmissionSetMetadata();
		 dm1=dm;
		 // With no file, send submits an empty item array and only the metadata.
		 usedF=null;
		 send(parentDocUUid,fw.getAdapt().getXdsSourceCfg());
		 log.addInfo("MdmXdsHandler.mapAndSendStorno handle all in  >" + (System.currentTimeMillis()-stop));		 
	}
	
	
	  private void send(String parentDocUUid, SpiritXdsSourceConnectionCfg xdsCfg) throws Exception
	  {
		try
		  {
		
			SourceDocumentItem sdi[]=null;
			
			if (usedF!=null)
			{
				   log.addInfo("MdmXdsHandler.sendDoc usedFile NOT NULL ... create SourceDocumentItem ...."+usedF.getAbsolutePath());  
				   sdi = new SourceDocumentItem[]{new SourceDocument(usedF, dm1, false)};
		    }else{
		    	
		    	sdi= new SourceDocumentItem[0];
		    	log.addInfo("MdmXdsHandler.sendDoc usedFile IS NULL ... create NO SourceDocumentItem ....");
		    			    	
		    }
			
		    DocumentMetadata dm[] = new DocumentMetadata[] {dm1};
		    log.addInfo(dm1.toString()); 
		    log.addInfo(ssm.toString()); 
		    long stops=System.currentTimeMillis();
		   
			// The audit record carries the XDS patient id, and its participant object carries the
			// submission set unique id.
			XdsAuditParameter audit_parameter = new XdsAuditParameter("SpiritMdmAdapterForward", null,
					null, mapper.getXdsPatId().getPatId());
			audit_parameter.setParticipantObject(new ParticipantObject(
					ssm.getUniqueID(), null, null, null, null));			 
		
	    	new XdsSrcSender(log,fw.getAdapt().getDummyTokenCfg()).send(
		            	audit_parameter, new MetadataCreator(dm, ssm, null).create() , 
		            	sdi, fw.getAdapt().getXdsSourceCfg());
			
		    log.addInfo("MdmXdsHandler.sendDoc in  >" + (System.currentTimeMillis()-stops)); 
		    
	  }finally{

		    // usedF is re-read from the mapper, so any mapper temp file is deleted even on the
		    // storno path, where it was not sent; a failed delete is only logged.
		    usedF=mapper.getFTmp();
			boolean deleted=false;
		    if (usedF!=null){
		       log.addInfo("try to delete tmpDocFile >"+usedF.getAbsolutePath());  
			   deleted=usedF.delete();
			   log.addInfo("deleted >"+deleted);  
		    }else{
		    	log.addInfo("no delete of tmpDocFile is defDoc !!!");
		    }

	    }	    
	    
	  }
	  
	
	public DocumentMetadata getDm1() {
		return dm1;
	}

	public void setDm1(DocumentMetadata dm) {
		dm1 = dm;
	}
	
	public MdmXdsMapper getMapper() {
		return mapper;
	}

	
}
