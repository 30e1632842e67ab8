/*
 * Supplies the choices for the "ITK" key through
 * ProxyInjectionHandlerXCPDValuesLoader.getValuesForService. The String overload prints its
 * argument and otherwise ignores it. The labelled variants ignore their parameter and reuse the
 * no-argument list.
 */
package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class ProxyInjectionHandlerITKValuesLoader extends MultiValueClass
{
	public String [] getMultiValues()
	{
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("ITK");
	}

	public String [] getMultiValues(String s)
	{
		System.out.println("ProxyInjectionHandlerITKValuesLoader . public String[] getMultiValues(String s) :"+s);
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("ITK");
	}

	public String[][] getLabeledMultiValues(){
		
		return toLabeledMultiValues(getMultiValues());
	}
	public String[][] getLabeledMultiValues(String p){

		return toLabeledMultiValues(getMultiValues());
	}
}
