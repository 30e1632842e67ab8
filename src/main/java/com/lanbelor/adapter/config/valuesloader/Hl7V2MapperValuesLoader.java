/*
 * Lists the names of the code maps that the ".*_HL7V2Mapping" filter selects from the shared HL7
 * code mapper, ending with "no-mapping". Any failure yields a one-entry error list instead.
 */
package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;

import java.util.Iterator;

public class Hl7V2MapperValuesLoader extends MultiValueClass
{
	public String [] getMultiValues()
	{
		try
		{
			CodeMapper cm=HL7CodeMapper.instance().getMapper().getFilteredCodeMaps(new String []{".*_HL7V2Mapping"});
			// The array is sized from cm.size() plus one slot for "no-mapping", which assumes
			// size() matches the key count of getMapCodes().
			String [] stra=new String[cm.size()+1];
			Iterator<String> it=cm.getMapCodes().keySet().iterator();
			int i=0;
			while (it.hasNext())
			{
				stra[i]=it.next().toString();
				i++;
			}
			stra[i]="no-mapping";
			return stra;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return new String[]{ "error loading Hl7V2MapperValuesLoader !!" };
		}
	}

	public String [] getMultiValues(String s){ return new String []{} ; }
	
	public String[][] getLabeledMultiValues(){ return toLabeledMultiValues(getMultiValues()); }

	public String[][] getLabeledMultiValues(String p){ return toLabeledMultiValues(getMultiValues()); }	
}
