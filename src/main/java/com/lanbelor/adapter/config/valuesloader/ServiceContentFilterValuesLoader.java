package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

public class ServiceContentFilterValuesLoader extends MultiValueClass {

	public String[] getMultiValues() {
		return getValuesForService();
	}



	public String[] getMultiValues(String currentValue) {
		System.out.println("ProxyInjectionHandlerXCPDValuesLoader . public String[] getMultiValues(String s) :" + currentValue);
		return getValuesForService();
	}

	public String[][] getLabeledMultiValues() {
		return toLabeledMultiValues(getMultiValues());
	}



	@Override
	public String[][] getLabeledMultiValues(String currentValues) {
		return toLabeledMultiValues(getMultiValues());
	}
	
	/**
	 * Set at the end of each successful call; starting at 0 forces a reload on the first call, and
	 * calls under 10 seconds after the previous one skip it.
	 */
	private static long lastLoad = 0;


	private static Category sysLog = Category.getInstance("ServiceContentFilterValuesLoader");


	
	
	public static String[] getValuesForService() {

		// only reload the CodeMapper every 10 seconds
		if(System.currentTimeMillis()-lastLoad > 10000) {
			try {
				sysLog.debug("ProxyCodeMapper.reloadCodeMapper..");
				ProxyCodeMapper.reloadCodeMapper();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the single-entry result carries the error text in place of names, and
				// lastLoad stays unchanged, so the next call retries.
				return new String[] {"Error reloadCodeMapper :" + e.getMessage()};
			}
		} else
			sysLog.debug("do NOT reaload ProxyCodeMapper..");
		
				

		CodeMapper cmapper;
		try {
			cmapper = ProxyCodeMapper.getCodeMapper().getFilteredCodeMaps(new String[] { ".*ContentFilter" });
		} catch (Exception e) {
			e.printStackTrace();
			return new String[] {"Error :" + e.getMessage()};
		}
		
		sysLog.info("Found '" + cmapper.size() + "' ContentFilters");
		
		Iterator it = cmapper.getKeySetIterator();
		ArrayList list = new ArrayList();
		int count = 0;
		while(it.hasNext()) {
			CodeMap cmHandlerInjections = cmapper.getCodeMap(it.next().toString());

			sysLog.debug("add ContentFilter '" + cmHandlerInjections.getName() + "'");
			// E.g. "Foo_ContentFilter" becomes "Foo"; a name without "_ContentFilter" is returned
			// unchanged.
			list.add(cmHandlerInjections.getName().replaceAll("_ContentFilter", ""));
			count++;
		}
		
		lastLoad = System.currentTimeMillis();

		return (String[]) (String[]) list.toArray(new String[list.size()]);
	}

}
