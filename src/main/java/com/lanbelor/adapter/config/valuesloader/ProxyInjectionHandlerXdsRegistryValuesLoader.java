package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class ProxyInjectionHandlerXdsRegistryValuesLoader extends MultiValueClass {

	public String[] getMultiValues() {
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("XDS_REGISTRY");
	}



	/**
	 * The argument is only printed to standard output and does not change the result.
	 */
	public String[] getMultiValues(String currentValue) {
		System.out.println("ProxyInjectionHandlerXdsRegistryValuesLoader . public String[] getMultiValues(String s) :" + currentValue);
		return ProxyInjectionHandlerXCPDValuesLoader.getValuesForService("XDS_REGISTRY");
	}

	public String[][] getLabeledMultiValues() {
		return toLabeledMultiValues(getMultiValues());
	}



	@Override
	public String[][] getLabeledMultiValues(String currentValues) {
		return toLabeledMultiValues(getMultiValues());
	}
}
