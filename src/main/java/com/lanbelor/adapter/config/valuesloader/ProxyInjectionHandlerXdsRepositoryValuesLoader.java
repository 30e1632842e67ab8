package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class ProxyInjectionHandlerXdsRepositoryValuesLoader extends MultiValueClass {

	public String[] getMultiValues() {
		// The prints in these methods only trace which variant was called; every variant still
		// ends in the same XDS_REPOSITORY lookup.
		System.out.println("ProxyInjectionHandlerXdsRepositoryValuesLoader . public String[] getMultiValues() ");
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("XDS_REPOSITORY");
	}



	public String[] getMultiValues(String currentValue) {
		System.out.println("ProxyInjectionHandlerXdsRepositoryValuesLoader . public String[] getMultiValues(String s) :" + currentValue);
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("XDS_REPOSITORY");
	}

	public String[][] getLabeledMultiValues() {
		System.out.println("ProxyInjectionHandlerXdsRepositoryValuesLoader . public String[][] getLabeledMultiValues()");
		return toLabeledMultiValues(getMultiValues());
	}



	@Override
	public String[][] getLabeledMultiValues(String currentValues) {
		// The argument is ignored; the labels come from the unfiltered getMultiValues call.
		System.out.println("ProxyInjectionHandlerXdsRepositoryValuesLoader . public String[][] getLabeledMultiValues(String parameter)");
		return toLabeledMultiValues(getMultiValues());
	}
}
