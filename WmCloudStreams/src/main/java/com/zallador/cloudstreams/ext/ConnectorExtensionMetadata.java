/*
 * Holds a connector extension's settings and, for each WSDL service name, its list of extension
 * interactions, and converts all of it to and from IData. getIData writes one entry per service
 * under services, each holding a name and the IData of its interactions from
 * ConnectorExtensionInteraction.getIData. setIData reads that shape back and builds each
 * interaction through its own setIData. getConnectorHandlerInteraction then finds an interaction
 * by service and operation name.
 */
package com.zallador.cloudstreams.ext;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ConnectorExtensionMetadata
{
	private String version;
	private String loggingCode;
	private NSName callbackHandlerService;
	/**
	 * Keyed by WSDL service name. setExtInteractions replaces a service's whole list, and
	 * getExtInteractions returns null for an unknown name.
	 */
	private HashMap<String, List<ConnectorExtensionInteraction>> servicesToInteractionsMap;
	private boolean includeConnectorInteractions;

	public ConnectorExtensionMetadata()
	{
		servicesToInteractionsMap = new HashMap<>();
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getLoggingCode()
	{
		return loggingCode;
	}
	
	public void setLoggingCode(String loggingCode)
	{
		this.loggingCode = loggingCode; 
	}

	public NSName getCallbackHandlerService()
	{
		return callbackHandlerService;
	}

	public void setCallbackHandlerService(NSName callbackHandler)
	{
		this.callbackHandlerService = callbackHandler;
	}

	public List<ConnectorExtensionInteraction> getExtInteractions(String wsdlServiceName)
	{
		return servicesToInteractionsMap.get(wsdlServiceName);
	}

	public void setExtInteractions(String wsdlServiceName,
			List<ConnectorExtensionInteraction> connectorExtensionInteractions)
	{
		servicesToInteractionsMap.put(wsdlServiceName, connectorExtensionInteractions);
	}

	public boolean includeConnectorInteractions()
	{
		return includeConnectorInteractions;
	}

	public void setIncludeConnectorInteractions(boolean includeConnectorInteractions)
	{
		this.includeConnectorInteractions = includeConnectorInteractions;
	}

	public IData getIData()
	{
		IDataMap map = new IDataMap();
		map.put("version", version);
		map.put("loggingCode", loggingCode);
		// callbackHandlerService must be set, since its full name is read directly.
		map.put("callbackHandlerService", callbackHandlerService.getFullName());
		map.put("includeConnectorInteractions", Boolean.valueOf(includeConnectorInteractions));

		// The array is sized from the map and filled in key-set order, which is whatever order
		// HashMap iteration gives.
		IData[] servicesToInteractionsIData = new IData[servicesToInteractionsMap.size()];
		String[] keySet = servicesToInteractionsMap.keySet().toArray(new String[] {});
		for (int i = 0; i < keySet.length; i++) {
			servicesToInteractionsIData[i] = IDataFactory.create();
			String wsdlServiceName = keySet[i];
			ValuesEmulator.put(servicesToInteractionsIData[i], "name", wsdlServiceName);

			// Each service must map to a non-null list, and every interaction in it needs its
			// template and default cloud services set for getIData.
			IData[] interactionsIData = new IData[servicesToInteractionsMap.get(wsdlServiceName).size()];
			ConnectorExtensionInteraction[] interactions = servicesToInteractionsMap.get(wsdlServiceName)
					.toArray(new ConnectorExtensionInteraction[] {});
			for (int j = 0; j < interactions.length; j++) {
				interactionsIData[j] = interactions[j].getIData();
			}

			ValuesEmulator.put(servicesToInteractionsIData[i], "interactions", interactionsIData);
		}

		map.put("services", servicesToInteractionsIData);
		return map.getIData();
	}

	public void setIData(IData pipeline) throws ValidationException
	{
		IDataMap map = new IDataMap(pipeline);

		this.version = ValidationsUtil.getString(map, "version", "version");
		this.loggingCode = ValidationsUtil.getString(map, "loggingCode", "loggingCode");
		this.callbackHandlerService = NSName
				.create(ValidationsUtil.getString(map, "callbackHandlerService", "callbackHandlerService"));
		// false is passed as the fallback for a missing flag.
		this.includeConnectorInteractions = ValidationsUtil.getBoolean(map, "includeConnectorInteractions",
				"includeConnectorInteractions", false);

		// The services array is iterated without a null check, so the key must be present. Entries
		// are added to the existing map, which is not cleared, so names from earlier calls stay
		// and a repeated name is replaced.
		IData[] wsdlServiceIDataArray = (IData[]) ValidationsUtil.getObject(map, "services", "services", IData[].class, null);
		for (IData wsdlServiceIData : wsdlServiceIDataArray) {
			IDataMap wsdlServiceIDataMap = new IDataMap(wsdlServiceIData);

			String name = ValidationsUtil.getString(wsdlServiceIDataMap, "name", "name");

			IData[] interactionsIData = (IData[]) ValidationsUtil.getObject(wsdlServiceIDataMap, "interactions", "interactions",
					IData[].class, null);

			ArrayList<ConnectorExtensionInteraction> interactionList = new ArrayList<>();
			// Each service entry must carry an interactions array, for the same reason.
			for (IData iData : interactionsIData) {
				ConnectorExtensionInteraction connectorExtensionInteraction = new ConnectorExtensionInteraction();
				connectorExtensionInteraction.setIData(iData);
				interactionList.add(connectorExtensionInteraction);
			}
			servicesToInteractionsMap.put(name, interactionList);
		}
	}

	/**
	 * Returns the first interaction of the service whose operation name equals operationName
	 * ignoring case, so createAccount matches CREATEACCOUNT. Returns null when the service is
	 * unknown or nothing matches.
	 */
	public ConnectorExtensionInteraction getConnectorHandlerInteraction(String wsdlServiceName, String operationName)
	{
		List<ConnectorExtensionInteraction> list = servicesToInteractionsMap.get(wsdlServiceName);
		if (list == null) {
			return null;
		}

		Iterator<ConnectorExtensionInteraction> iterator = list.iterator();
		while (iterator.hasNext()) {
			ConnectorExtensionInteraction interaction = iterator.next();
			if (interaction.getOperationName().equalsIgnoreCase(operationName)) {
				return interaction;
			}
		}

		return null;
	}

}
