/*
 * Describes one connector operation and the services bound to it, and converts it to and from a
 * webMethods IData document. getIData writes the operation names, the two single services as full
 * names, and the optional service lists and resource lookup table. setIData reads the same keys
 * back and replaces every field. A list that is null or empty is left out on write and comes back
 * as an empty list on read, so a round trip turns null into empty.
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
import java.util.List;

public class ConnectorExtensionInteraction
{

	/**
	 * This is the key that ConnectorExtensionMetadata.getConnectorHandlerInteraction matches
	 * against, ignoring case.
	 */
	private String operationName;
	private String operationDisplayName;
	private NSName templateService;
	private NSName defaultCloudService;
	private List<NSName> supportingServices;
	private List<NSName> transformerServices;
	/**
	 * Maps a resource name to a service name, and is written as an array of IData entries with
	 * resourceName and serviceName keys.
	 */
	private HashMap<String, String> resourceLookup;

	public ConnectorExtensionInteraction()
	{
	}

	/**
	 * The display name defaults to the operation name, and the cloud service and all lists stay
	 * null until set.
	 */
	public ConnectorExtensionInteraction(String operationName, NSName templateService)
	{
		this.operationName = operationName;
		this.operationDisplayName = operationName;
		this.templateService = templateService;
	}

	/**
	 * The display name is stored as given, separate from the operation name used for lookup.
	 */
	public ConnectorExtensionInteraction(String operationName, String displayName, NSName templateService)
	{
		this.operationName = operationName;
		operationDisplayName = displayName;
		this.templateService = templateService;
	}

	public String getOperationName()
	{
		return operationName;
	}

	public void setOperationName(String operationName)
	{
		this.operationName = operationName;
	}

	public String getOperationDisplayName()
	{
		return operationDisplayName;
	}

	public void setOperationDisplayName(String operationDisplayName)
	{
		this.operationDisplayName = operationDisplayName;
	}

	public NSName getTemplateService()
	{
		return templateService;
	}

	public void setTemplateService(NSName wrapperService)
	{
		this.templateService = wrapperService;
	}

	public NSName getDefaultCloudService()
	{
		return defaultCloudService;
	}

	public void setDefaultCloudService(NSName defaultCloudService)
	{
		this.defaultCloudService = defaultCloudService;
	}

	public List<NSName> getSupportingServices()
	{
		return supportingServices;
	}

	public void setSupportingServices(List<NSName> supportingServices)
	{
		this.supportingServices = supportingServices;
	}

	public List<NSName> getTransformerServices()
	{
		return transformerServices;
	}

	public void setTransformerServices(List<NSName> transformerServices)
	{
		this.transformerServices = transformerServices;
	}

	public HashMap<String, String> getResourceLookup()
	{
		return resourceLookup;
	}

	public void setResourceLookup(HashMap<String, String> lookupServices)
	{
		this.resourceLookup = lookupServices;
	}

	public IData getIData()
	{
		IDataMap map = new IDataMap();
		// put top level data
		map.put("operationName", operationName);
		map.put("operationDisplayName", operationDisplayName);
		// Both NSName fields must be set before this runs, because getFullName is called on them
		// without a null check.
		map.put("templateService", templateService.getFullName());
		map.put("defaultCloudService", defaultCloudService.getFullName());

		// put supporting services
		if (supportingServices != null && supportingServices.size() > 0) {
			String[] supportingServicesArray = new String[supportingServices.size()];
			for (int i = 0; i < supportingServices.size(); i++) {
				supportingServicesArray[i] = supportingServices.get(i).getFullName();
			}

			// Only reached for a non-empty list; a null or empty list leaves the
			// supportingServices key absent rather than writing an empty array.
			map.put("supportingServices", supportingServicesArray);
		}

		// put transformer
		if (transformerServices != null && transformerServices.size() > 0) { 
			String[] transformerServicesArray = new String[transformerServices.size()];
			for (int i = 0; i < transformerServices.size(); i++) {
				transformerServicesArray[i] = transformerServices.get(i).getFullName();
			}

			map.put("transformerServices", transformerServicesArray);
		}

		// put lookup services
		if (resourceLookup != null && resourceLookup.size() > 0) {
			int lookupServicesSize = resourceLookup.size();
			ArrayList<IData> resourceLookupServicesList = new ArrayList<IData>();

			// Keys are copied to an array so they can be indexed, and entry order follows HashMap
			// iteration, which is not fixed. For example, {A=svc:one} yields one IData with
			// resourceName A and serviceName svc:one.
			String[] keys = resourceLookup.keySet().toArray(new String[] {});
			for (int i = 0; i < lookupServicesSize; i++) {
				IData idata = IDataFactory.create();
				ValuesEmulator.put(idata, "resourceName", keys[i]);
				ValuesEmulator.put(idata, "serviceName", resourceLookup.get(keys[i]));

				resourceLookupServicesList.add(idata);
			}

			map.put("resourceLookup", resourceLookupServicesList.toArray(new IData[] {}));
		}

		return map.getIData();
	}

	/**
	 * Overwrites every field from the pipeline, so values given to setters earlier are lost.
	 */
	public void setIData(IData pipeline) throws ValidationException
	{
		IDataMap map = new IDataMap(pipeline);

		// put top level data
		this.operationName = ValidationsUtil.getString(map, "operationName", "operationName");
		this.operationDisplayName = ValidationsUtil.getString(map, "operationDisplayName", "operationDisplayName");
		this.templateService = NSName.create(ValidationsUtil.getString(map, "templateService", "templateService"));
		this.defaultCloudService = NSName.create(ValidationsUtil.getString(map, "defaultCloudService", "defaultCloudService"));
		
		// put supporting services
		String[] supportingServicesArray = (String[]) ValidationsUtil.getObject(map, "supportingServices",
				"supportingServices", String[].class, null);
		

		// A fresh list is built on each call, so a list passed earlier to a setter is replaced,
		// not changed; a null lookup result leaves the list empty.
		this.supportingServices = new ArrayList<NSName>();
		if (supportingServicesArray != null) {
			for (int i = 0; i < supportingServicesArray.length; i++) {
				supportingServices.add(NSName.create(supportingServicesArray[i]));
			}

		}

		// put transformer
		String[] transformerServicesArray = (String[]) ValidationsUtil.getObject(map, "transformerServices",
				"transformerServices", String[].class, null);

		this.transformerServices = new ArrayList<NSName>();
		if (transformerServicesArray != null) { 
			for (int i = 0; i < transformerServicesArray.length; i++) {
				transformerServices.add(NSName.create(transformerServicesArray[i]));
			}

		}

		// put lookup services
		IData[] resourceLookupIdata = (IData[]) ValidationsUtil.getObject(map, "resourceLookup",
				"resourceLookup", IData[].class, null);
		// If resourceName is duplicated, the last entry's serviceName is kept, because each later
		// put overwrites the earlier one.
		this.resourceLookup = new HashMap<String, String>();
		if (resourceLookupIdata != null) {

			for (IData iData : resourceLookupIdata) {
				resourceLookup.put(ValuesEmulator.getString(iData, "resourceName"),
						ValuesEmulator.getString(iData, "serviceName"));
			}

		}

	}
}
