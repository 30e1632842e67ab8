/*
 * Supplies the choices for the "FORM_RECEIVER" key from
 * ProxyInjectionHandlerXCPDValuesLoader.getValuesForService. The String overload writes its
 * argument to standard output but does not use it. Both labelled variants call getMultiValues()
 * with no argument.
 */
package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class ProxyInjectionHandlerFormReceiverValuesLoader extends MultiValueClass{

	
	public String [] getMultiValues()
	{
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("FORM_RECEIVER");
	}

	public String [] getMultiValues(String s)
	{
		System.out.println("ProxyInjectionHandlerFormReceiverValuesLoader . public String[] getMultiValues(String s) :"+s);
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("FORM_RECEIVER");
	}		
	
	public String[][] getLabeledMultiValues(){
		
		return toLabeledMultiValues(getMultiValues());
	}
	public String[][] getLabeledMultiValues(String p){

		return toLabeledMultiValues(getMultiValues());
	}
	
}
