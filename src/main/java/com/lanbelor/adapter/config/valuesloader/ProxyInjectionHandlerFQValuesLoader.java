/*
 * Supplies the choices for the "FQ_SERVICE" key from
 * ProxyInjectionHandlerXCPDValuesLoader.getValuesForService. The String overload prints its
 * argument and then ignores it. Both labelled variants call the no-argument list, so they print
 * nothing.
 */
package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class ProxyInjectionHandlerFQValuesLoader extends MultiValueClass
{
	public String [] getMultiValues()
	{
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("FQ_SERVICE");
	}

	public String [] getMultiValues(String s)
	{
		System.out.println("ProxyInjectionHandlerFQValuesLoader . public String[] getMultiValues(String s) :"+s);
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("FQ_SERVICE");
	}

	public String[][] getLabeledMultiValues(){
		
		return toLabeledMultiValues(getMultiValues());
	}
	public String[][] getLabeledMultiValues(String p){

		return toLabeledMultiValues(getMultiValues());
	}
}
