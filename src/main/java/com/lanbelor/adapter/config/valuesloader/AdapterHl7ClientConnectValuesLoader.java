/*
 * Lists the HL7 connection names as choices, built fresh from the HL7 device configuration on
 * every call and ending with "no_connection". The String and labelled variants either reuse this
 * list or return an empty one.
 */
package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

import java.util.HashMap;
import java.util.Iterator;

public class AdapterHl7ClientConnectValuesLoader extends MultiValueClass
{
	public String [] getMultiValues()
	{
		try
		{
			// Passing false skips the shared ten-second cache and leaves it as it was.
			HashMap map=AdapterValuesLoaderFac.getMapHl7Connections(false);
			Iterator it=map.keySet().iterator();
			// One extra slot for the closing "no_connection" entry, so 3 connections give 4
			// values.
			String [] stra=new String[map.size()+1];
			int i=0;
			while (it.hasNext())
			{
				stra[i]=it.next().toString();
				i++;
			}
			stra[i]="no_connection";
			return stra;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return new String[]{ "error loading Hl7ClientConnectValuesLoader !!" };
		}
	}

	public String [] getMultiValues(String s)
	{
		return new String[0];
	}
	
	public String[][] getLabeledMultiValues(){ return toLabeledMultiValues(getMultiValues()); }

	public String[][] getLabeledMultiValues(String p){ return toLabeledMultiValues(getMultiValues()); }	
}
