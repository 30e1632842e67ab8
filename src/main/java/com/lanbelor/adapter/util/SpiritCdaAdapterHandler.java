/*
 * Dispatches a CDA adapter job to the handler for the configured CDA type, passing on the HL7
 * message, the local and XDS patient IDs, the forward configuration and the log.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.CdaAdapterTypes;
import com.lanbelor.adapter.config.SpiritCdaAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.tmed.archive.log.ArchiveLogMessage;

public class SpiritCdaAdapterHandler {

	/**
	 * All the work happens in the constructor: the matching handler is built with the same five
	 * arguments and its handle() runs before the constructor returns, so any handler exception
	 * reaches whoever constructs this object.
	 */
	public SpiritCdaAdapterHandler(Message objHL7Msg, Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId, 
	        SpiritHl7Forward objHL7Forward, ArchiveLogMessage log) throws Exception {
	    
	    // The forward's adapter must be a SpiritCdaAdapter; any other type fails this cast with
	    // ClassCastException.
	    SpiritCdaAdapter objAdapter = (SpiritCdaAdapter) objHL7Forward.getAdapt();  
	    
	    // Types are compared in the order CCD, C32, LAB, BPPC, ITK_NCC, ELGA_CDAL1; a null type
	    // throws NullPointerException on the first equals call.
	    if ( objAdapter.getCdaAdapterType().equals( CdaAdapterTypes.CCD ) == true )
	    {
	        log.info( "CdaAdapterHandler start to handle CCD adapter .." );

	        CCDAdapterHandler objCCDHandler = new CCDAdapterHandler( objHL7Msg, objLocalPatientId, 
	                objXdsPatientId, objHL7Forward, log );

	        objCCDHandler.handle();
	    }
	    else if ( objAdapter.getCdaAdapterType().equals( CdaAdapterTypes.C32 ) == true )
	    {
	        log.info( "CdaAdapterHandler start to handle C32 adapter .." );

	        C32AdapterHandler objC32Handler = new C32AdapterHandler( objHL7Msg, objLocalPatientId, 
	                objXdsPatientId, objHL7Forward, log );

	        objC32Handler.handle();
	    }
	    else if ( objAdapter.getCdaAdapterType().equals( CdaAdapterTypes.LAB ) == true )
	    {
	        log.info( "CdaAdapterHandler start to handle LAB - C37 adapter .." );

	        LabAdapterHandler objLaboratoryHandler = new LabAdapterHandler( objHL7Msg, objLocalPatientId, 
	                objXdsPatientId, objHL7Forward, log );

	        objLaboratoryHandler.handle();
	    }
	    else if ( objAdapter.getCdaAdapterType().equals( CdaAdapterTypes.BPPC ) == true )
	    {
	        log.info( "CdaAdapterHandler start to handle BPPC adapter .." );

	        BPPCAdapterHandler objBPPCHandler = new BPPCAdapterHandler( objHL7Msg, objLocalPatientId, 
	                objXdsPatientId, objHL7Forward, log );

	        objBPPCHandler.handle();
	    }
        else if ( objAdapter.getCdaAdapterType().equals( CdaAdapterTypes.ITK_NCC ) == true )
        {
            log.info( "CdaAdapterHandler start to handle ITK NCC adapter .." );
    
            ITKNCCAdapterHandler objNCCHandler = new ITKNCCAdapterHandler( objHL7Msg, objLocalPatientId, 
                    objXdsPatientId, objHL7Forward, log );
    
            objNCCHandler.handle();
        }
        else if ( objAdapter.getCdaAdapterType().equals( CdaAdapterTypes.ELGA_CDAL1 ) == true )
        {
            log.info( "CdaAdapterHandler start to handle ELGA CDAL1 adapter .." );
    
            CDAL1AdapterHandler objCDAL1Handler = new CDAL1AdapterHandler( objHL7Msg, objLocalPatientId, 
                    objXdsPatientId, objHL7Forward, log );
    
            objCDAL1Handler.handle();

        }
	    else 
	    {
	        // Any other type is rejected with an exception naming the type rather than being
	        // ignored.
	        throw new Exception("Unknown CDA adapter :" + objAdapter.getCdaAdapterType());
	    }
	    
	}
	
	

	
}
