package com.lanbelor.adapter.config.valuesloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

public class ProxyInjectionHandlerXCPDValuesLoader extends MultiValueClass {

	public String[] getMultiValues() {
		return getValuesForService("XCPD");
	}



	public String[] getMultiValues(String currentValue) {
		return getValuesForService("XCPD");
	}

	public String[][] getLabeledMultiValues() {
		return toLabeledMultiValues(getMultiValues());
	}

 

	@Override
	public String[][] getLabeledMultiValues(String currentValues) {
		return toLabeledMultiValues(getMultiValues());
	}
	
	/**
	 * Set at the end of every successful call, not only after a reload; starting at 0 forces a
	 * reload on the first call, and calls under 10 seconds apart keep postponing it.
	 */
	private static long lastLoad = 0;


	private static Category sysLog = Category.getInstance("ProxyInjectionHandlerValuesLoader");


	
	
	public static String[] getValuesForService(String service) {

		// only reload the CodeMapper every 10 seconds
		if(System.currentTimeMillis()-lastLoad > 10000) {
			try {
				sysLog.debug("ProxyCodeMapper.reloadCodeMapper..");
				ProxyCodeMapper.reloadCodeMapper();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the result is a single entry holding the error text, and lastLoad
				// stays unchanged, so the next call retries the reload.
				return new String[] {"Error reloadCodeMapper :" + e.getMessage()};
			}
		} else
			sysLog.debug("do NOT reaload ProxyCodeMapper..");
				

		CodeMapper cmapper;
		try {
			cmapper = ProxyCodeMapper.getCodeMapper().getFilteredCodeMaps(new String[] { ".*_HandlerInjection" });
		} catch (Exception e) {
			e.printStackTrace();
			return new String[] {"Error :" + e.getMessage()};
		}
		
		sysLog.info("Found '" + cmapper.size() + "' HandlerInjections");
		
		Iterator it = cmapper.getKeySetIterator();
		ArrayList list = new ArrayList();
		int count = 0;
		while(it.hasNext()) {
			CodeMap cmHandlerInjections = cmapper.getCodeMap(it.next().toString());
			
			// A missing or blank supportedServices admits the map for every service; otherwise the
			// service must occur as a substring, e.g. "XCPD" is found in "XCPD,XCA_INIT_GW".
			CodeItem ci = (CodeItem) cmHandlerInjections.get("supportedServices");
			String supportedServices = null;
			if(ci != null) {
				supportedServices = ci.getValue();
				if(supportedServices != null && supportedServices.trim().length() > 0) {
					if(supportedServices.indexOf(service) == -1) {
						sysLog.debug("service '" + service + "' not found in supportedServices '" + supportedServices + "' for '" + cmHandlerInjections.getName() + "', do NOT add this handlerInjection");
						continue;
					}
				}
			}
			// A displayInGui or active value of "false", in any letter case, drops the map; absent
			// or other values keep it.
			ci = (CodeItem) cmHandlerInjections.get("displayInGui");
			if(ci != null) {
				if(ci.getValue() != null && ci.getValue().equalsIgnoreCase("false")) {
					continue;
				}
			}

			ci = (CodeItem) cmHandlerInjections.get("active");
			if(ci != null) {
				if(ci.getValue() != null && ci.getValue().equalsIgnoreCase("false")) {
					continue;
				}
			}

			sysLog.debug("add handlerInjection for service '" + service + "', supportedServices '" + supportedServices + "' for '" + cmHandlerInjections.getName() + "'");
			// E.g. "Foo_HandlerInjection" is returned as "Foo".
			list.add(cmHandlerInjections.getName().replaceAll("_HandlerInjection", ""));
			count++;
		}
		
		lastLoad = System.currentTimeMillis();

		return (String[]) (String[]) list.toArray(new String[list.size()]);
	}



	
}
