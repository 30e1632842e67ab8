/*
 * Lists proxy destinations as choices. The cached XDS consumer connections come first with the
 * prefix "XCon.", then the XDS source connections with the prefix "XSrc.", then the fixed
 * "FwUrl_argument" and "no_destination" entries.
 */
package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

import java.util.Iterator;
import java.util.Map;

public class ProxyDestinationsValuesLoader extends MultiValueClass
{
	public String [] getMultiValues()
	{
		try
		{
			// Caching is requested, so loads repeated within ten seconds reuse the shared maps.
			Map map=AdapterValuesLoaderFac.getMapXdsConsumerConnections(true);
			Map mapS=AdapterValuesLoaderFac.getMapXdsSourceConnections(true);
			Iterator it=map.keySet().iterator();
			// Two extra slots hold the fixed entries, so 3 consumer and 2 source connections give
			// 7 values.
			String [] stra=new String[map.size()+mapS.size()+2];
			int i=0;
			while (it.hasNext())
			{
				stra[i]="XCon."+it.next().toString();
				i++;
			}
			it=mapS.keySet().iterator();
			while (it.hasNext())
			{
				stra[i]="XSrc."+it.next().toString();
				i++;
			}			
			stra[i]="FwUrl_argument";
			i++;
			stra[i]="no_destination";
			return stra;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return new String[]{ "error loading ProxyDestinationsValuesLoader !!" };
		}
	}

	public String [] getMultiValues(String s){ return new String []{} ; }
	
	public String[][] getLabeledMultiValues(){ return toLabeledMultiValues(getMultiValues()); }

	public String[][] getLabeledMultiValues(String p){ return toLabeledMultiValues(getMultiValues()); }	
}
