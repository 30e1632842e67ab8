/*
 * Exercises PIX patient-identifier lookup, HL7 device configuration loading and PIX patient DTO
 * persistence as separate manual tests. queryPixMultipleIds turns an XDS-style patient ID into an
 * Hl7PatId, queries PIX and logs every returned ID per domain. loadAllPixCfgsFromLdap walks the
 * HL7 device list and, for devices passing containsMsgType, builds connection configs through
 * addOptions. main initializes the DTO group and then runs only testPixPatDtos, which inserts,
 * fetches and deletes one PixPatientDto.
 */
package com.lanbelor.adapter.test;

import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.base.DtoGroupUtil;
import com.tmed.dto.base.connect.DtoConnect;
import com.tmed.dto.base.connect.DtoSqlFetcher;
import com.tmed.dto.creator.DtoCreatorFacPIX;
import com.tmed.dto.filter.Filter;
import com.tmed.dto.filter.FilterElement;
import com.tmed.dto.filter.FilterValue;
import com.tmed.dto.pix.PixPatientDto;
import com.tmed.dto.pix.PixPatientDtoHandle;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.tmed.log.base.Action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.NamingException;

public class PixQTest {

	public PixQTest() {
	}
	
	
	/**
	 * The PIX result maps each domain to a list of IDs, and each ID is logged both as an Hl7PatId
	 * and in its XDS form. Any failure from queryPix propagates to the caller.
	 */
	public void queryPixMultipleIds()  throws Exception{
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("queryPix-Action"), "queryPix-Subject", "DeviceName");
		
		log.addInfo("create new Hl7AdapterUtil ....");
		Hl7AdapterUtil adaptUtil = new Hl7AdapterUtil(log);
		
		
		String xdsPat = "PatID^^^&DomID&DomType";
		log.addInfo("create Hl7patID from xdsPatID >" + xdsPat);
		Hl7PatId hl7PatID = Hl7PatId.createHl7PatIdFromXdsPatID(xdsPat);
		log.addInfo("created Hl7patID from xdsPatID >" + hl7PatID);
		
		log.addInfo("create SpiritHL7ConnectionCfg for pdqQ .....");
		// The config is built from all-null arguments, unlike the device-based configs that
		// addOptions creates.
		SpiritHL7ConnectionCfg pdqConCfg = new SpiritHL7ConnectionCfg(null, null, null, null);
		
		log.addInfo("query pix " + pdqConCfg);
		HashMap<String, ArrayList<Hl7PatId>> mapPixResults = 
			adaptUtil.queryPix(new PixQID(hl7PatID), pdqConCfg, "sndApp", "sndFac");
		
		log.addInfo("all results from pix " + mapPixResults);
		// The keys come from a HashMap, so domains are logged in no fixed order.
		for(Iterator<String> it = mapPixResults.keySet().iterator(); it.hasNext();){
			String domain = it.next();
			
			log.addInfo("received domain from pix >" + domain);
			ArrayList<Hl7PatId> list = mapPixResults.get(domain);
			
			for(int i = 0; i < list.size(); i++){
				Hl7PatId patID = list.get(i);
				log.addInfo("received Hl7PatId from pix >" + patID);
				
				String receivedXdsPat = patID.createXdsPatId();
				log.addInfo("received XdsPatId from pix >" + receivedXdsPat);
				
			}
		}
		
		
	}
	
	
	public void loadAllPixCfgsFromLdap() throws NamingException, IOException{
        HashMap mapHl7Cfgs = new HashMap();
		HL7Device[] hl7Devs;
		HL7DeviceManager hl7DevManag = new HL7DeviceManager();
		hl7Devs = hl7DevManag.getDeviceList();
		System.out.println("hl7Devs.length " + hl7Devs.length);
		for (int i = 0; i < hl7Devs.length; i++)
		{
			// The device is looked up again by its DN, and that lookup supplies the message types
			// and connections used below.
			HL7Device device = hl7DevManag.getDeviceForDN(hl7Devs[i].getDN());
			System.out.println("Dev >" + device);
			
			String[] msgTypes = device.getHL7MessageTypes();
			// Only devices that list QBP_Q23 among their message types get connection configs.
			if (containsMsgType(msgTypes, "QBP_Q23"))
			{
				addOptions(device, mapHl7Cfgs);
			}
		}
	}
	
	/**
	 * Adds one config per network connection and application name, or one per connection with an
	 * empty application name when the device has none. For example, 2 connections and 3 names give
	 * 6 puts. Entries are keyed by getConnCfgName, so a repeated name overwrites the earlier
	 * config.
	 */
	private void addOptions(HL7Device hl7Dev, HashMap mapHl7Cfgs){
	    
		HL7NetworkConnection[] cons = hl7Dev.getNetworkConnectionList();
		System.out.println("addOptions.NetworkConnectionList >" + cons.length);
		for (int i = 0; i < cons.length; i++)
		{
		    String[] appLNames = hl7Dev.getHL7ApplicationName();
		    if(appLNames.length > 0){
		        for(int appIndex = 0; appIndex < appLNames.length; appIndex++){
		            SpiritHL7ConnectionCfg conCfg = new SpiritHL7ConnectionCfg(hl7Dev, cons[i], appLNames[appIndex], hl7Dev.getHL7FacilityName());
		            String name = conCfg.getConnCfgName();
		            mapHl7Cfgs.put(name, conCfg);
		        }
		    }
		    else{
                SpiritHL7ConnectionCfg conCfg = new SpiritHL7ConnectionCfg(hl7Dev, cons[i], "", hl7Dev.getHL7FacilityName());
                String name = conCfg.getConnCfgName();
                mapHl7Cfgs.put(name, conCfg);
		    }
		    
		}
	}

	/**
	 * searchTypes may be a comma-separated list. Each entry is trimmed and compared
	 * case-insensitively, and the method returns true on the first match. For example, "QBP_Q23,
	 * ADT_A01" against ["qbp_q23"] gives true. An empty msgTypes array gives false.
	 */
	private boolean containsMsgType(String[] msgTypes, String searchTypes)
	{
	    System.out.println("searchTypes " + searchTypes);
		String[] sTypes = null;
		boolean qualif = false;

		sTypes = searchTypes.split(",");

		for (int a = 0; a < msgTypes.length; a++)
		{
			for (int x = 0; x < sTypes.length; x++)
			{
				if (msgTypes[a].equalsIgnoreCase(sTypes[x].trim()))
				{
					System.out.println("!!!!!!!!!!!!!!! quals msgTypes[a] >" + msgTypes[a] + " - " + sTypes[x].trim());
					qualif = true;
					return qualif;
				}
			}
		}

		return qualif;
	}

	
	private static void testPixPatDtos(){
	    PixPatientDto pixPat = new PixPatientDto();
	    System.out.println("######### normal Boolean :" + new Boolean(false));
	    
	    pixPat.setFamilyName("#TestPatSample#");
	    // Value 40 is printed unset, then after the boolean setter and after the int setter, to
	    // compare what each stores.
	    System.out.println("######### pixPat.isMultipleBirth NULL :" + pixPat.getDtoValue(40));
	    pixPat.setMultipleBirth(true);
	    System.out.println("######### pixPat.isMultipleBirth BOOL :" + pixPat.getDtoValue(40));
	    pixPat.setMultipleBirth(0);
	    System.out.println("######### pixPat.isMultipleBirth INT :" + pixPat.getDtoValue(40));
	    
	    
	    PixPatientDtoHandle handle = new PixPatientDtoHandle();
	    Filter f = new Filter();
	    FilterElement fe = f.createFetchResultAndRelation(handle);
	    // The fetch filter matches field 2 against the same family name set above, so the fetch
	    // should return the row inserted below.
	    fe.createANDFilterGroup(new FilterValue(2, "=", "#TestPatSample#"));
	    
	    
	    
	    DtoConnect c = new DtoConnect();
	    c.create(2);
	    
	    try{
		    Vector v = new Vector();
		    v.add(handle);
		    // Insert, fetch and the later deleteWithPk all use the same handle vector. If anything
		    // throws before the delete, the row is left in place and only the stack trace is
		    // printed.
		    c.insert(pixPat, v);
		    
		    System.out.println("######### pixPat.isMultipleBirth INSERTED :" + pixPat.getDtoValue(40) + " / " + pixPat.getFamilyName());
		    
		    ArrayList<PixPatientDto> list = new DtoSqlFetcher(c, f).all();
		    for(int i = 0; i < list.size(); i++){
		        PixPatientDto pixPatSel = list.get(i);
			    System.out.println("######### pixPat.isMultipleBirth SELECTED\t:" + pixPatSel.getDtoValue(40) + " / " + pixPatSel.getFamilyName());
		    }
		    
		    c.deleteWithPk(pixPat, v);
		    
	    }
	    catch(Exception e){
	        e.printStackTrace();
	    }
	}
	
	
    
    public static void main(String[] args) {
        try{
            //init DtoGroup
        	DtoGroupUtil.init(new DtoCreatorFacPIX());

	        // Runs only after DtoGroupUtil has been initialized with the PIX creator factory in
	        // the line above.
	        testPixPatDtos();
        }
        catch(Exception e){
            e.printStackTrace();
        }
		

	}

}
