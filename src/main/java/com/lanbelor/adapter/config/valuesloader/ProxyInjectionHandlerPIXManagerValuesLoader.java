/*
 * Supplies the choices for the "PIX_MANAGER_V3" key through
 * ProxyInjectionHandlerXCPDValuesLoader.getValuesForService. The String overload only logs its
 * argument before returning the same list. Both labelled variants build on the no-argument list.
 */
package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class ProxyInjectionHandlerPIXManagerValuesLoader extends MultiValueClass
{
	public String [] getMultiValues()
	{
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("PIX_MANAGER_V3");
	}

	public String [] getMultiValues(String s)
	{
		System.out.println("ProxyInjectionHandlerPIXManagerValuesLoader . public String[] getMultiValues(String s) :"+s);
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("PIX_MANAGER_V3");
	}

	public String[][] getLabeledMultiValues(){
		
		return toLabeledMultiValues(getMultiValues());
	}
	public String[][] getLabeledMultiValues(String p){

		return toLabeledMultiValues(getMultiValues());
	}
}
