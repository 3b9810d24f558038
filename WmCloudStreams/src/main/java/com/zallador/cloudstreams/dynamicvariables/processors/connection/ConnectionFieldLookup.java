/*
 * Builds a pipeline from a connection asset's properties, calls the lookup service named by
 * lookupReference through CloudStreamsServicesProxy, and turns the returned records into
 * LookupOption entries. lookupValues first calls getIData. getIData shortens each property key,
 * groups the keys by asset id and then by category, and passes the connectionconfiguration and
 * connectionmanagement groups to createPipeline. createPipeline resolves every value through the
 * shared processor and replaces self-referencing values with a stored password. An error in the
 * service output, or a missing connection configuration group, raises
 * DynamicVariablesConfigException.
 */
package com.zallador.cloudstreams.dynamicvariables.processors.connection;

import com.zallador.cloudstreams.dynamicvariables.CloudStreamsServicesProxy;
import com.zallador.cloudstreams.dynamicvariables.utils.DynamicVariableUtils;
import com.zallador.cloudstreams.dynamicvariables.utils.IOUtils;
import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesConfigException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.dynamicvariables.assets.ILookupOption;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class ConnectionFieldLookup {

	private String lookupReference;
	private String searchValue;
	private Map<String, String> assetProperties;
	private CloudStreamsConnectionProcessor processor;

	public ConnectionFieldLookup(String lookupReference, String searchValue, Map<String, String> assetProperties,
			CloudStreamsConnectionProcessor processor) {
		this.lookupReference = lookupReference;
		this.searchValue = searchValue;
		this.assetProperties = assetProperties;
		this.processor = processor;
	}

	public List<ILookupOption> lookupValues() throws DynamicVariablesConfigException {

		IData output =  CloudStreamsServicesProxy.invoke(DynamicVariableUtils.generateAssetAlias(lookupReference),
				getIData());

		// A non-null error entry stops the lookup. The log line names the lookupReference, but the
		// exception carries only the raw error text.
		String error = ValuesEmulator.getString(output, "error");
		
		if (Objects.nonNull(error)) {
			String msg = "Got following error while invoking lookupService '" + lookupReference  + "' error: " + error;
			IOUtils.logMessage(1, msg);
			
			throw new DynamicVariablesConfigException(error);
		}
		
		List<ILookupOption> valuesList = new ArrayList<>();
		
		// The values entry may be a typed IData[] or a generic Object[]. In the second case, null
		// and non-IData elements are skipped, and any other type leaves the list empty.
		Object object = ValuesEmulator.get(output, "values");
		if(Objects.nonNull(object)) {
			if( object instanceof IData[]) {
				IData[] iDataValuesArray = (IData[]) object;
				if(iDataValuesArray != null && iDataValuesArray.length >0) {
					for (IData valueData : iDataValuesArray) {
						addLookupData(valuesList, valueData);			
					}
				}
			} else if( object instanceof Object []) {
				Object[] values = (Object[]) object;
				for (Object value : values) {
					if (value != null && value instanceof IData) {
						IData valueData = (IData) value; 
						addLookupData(valuesList, valueData);
					}
				}
			}

		}
		
		// An empty result is only logged and is still returned, not treated as an error.
		if (valuesList.isEmpty()) {
			IOUtils.logMessage(2,
					"Found empty records from the backend for the lookupReference:" + lookupReference);
		}
		
		return valuesList;
	}

	/**
	 * The record's name becomes the option value. A null displayName falls back to that name
	 * inside LookupOption.
	 */
	private void addLookupData(List<ILookupOption> valuesList, IData valueData) {
		IDataCursor cursor = valueData.getCursor();
		String name = IDataUtil.getString(cursor, "name");
		String displayName = IDataUtil.getString(cursor, "displayName");
		String description = IDataUtil.getString(cursor, "description");
		cursor.destroy();
		
		valuesList.add(new LookupOption(name,displayName,description));
	}

	private IData getIData() throws DynamicVariablesConfigException {
		IDataMap connectionconfigurationMap = new IDataMap();
		IDataMap connectionManagerMap = new IDataMap();
		
		if (assetProperties.size() > 0) {
			Properties updatedProperties = new Properties();
			for (String propKey : assetProperties.keySet()) {
				// Drop the leading segments up to the second separator
				updatedProperties.setProperty(
						propKey.substring(
								DynamicVariableUtils.getNthOccurrenceIndex(propKey, "[.]", 2)
								+ 1
						),
						assetProperties.get(propKey)
				);
			}
			// The shortened keys are grouped twice, first into per-asset sets and then into
			// per-category sets. Categories other than connectionconfiguration and
			// connectionmanagement are ignored.
			Map<String, Properties> nodeProperties = DynamicVariablesHelper.groupProperties(updatedProperties);
			Set<String> assetIds = nodeProperties.keySet();
			for (String assetId : assetIds) {
				Map<String, Properties> propsPerCategory = DynamicVariablesHelper
						.groupProperties(nodeProperties.get(assetId));
				for (String category : propsPerCategory.keySet()) {
					if ("connectionconfiguration".equals(category)) {
						createPipeline(connectionconfigurationMap, assetId, propsPerCategory, category);
					}else if ("connectionmanagement".equals(category)) {
						createPipeline(connectionManagerMap,assetId,propsPerCategory,category);
					}
				}
			}
		}
		
		// The configuration group is required, so this check throws inside getIData, before
		// lookupValues reaches the service call.
		if (connectionconfigurationMap.isEmpty()) {
			String msg = "Did not find any property key of type connection configuration. This group is madatory to fetch the lookup data from the backend for the lookupReference:"
					+ lookupReference;
			IOUtils.logMessage(1, msg);
			
			throw new DynamicVariablesConfigException(msg);
		}
		
		// connectionGroupProperties is always set, while connectionManagerProperties is added only
		// when that group has entries.
		IDataMap pipelineMap = new IDataMap();
		pipelineMap.put("connectionGroupProperties", connectionconfigurationMap.getIData());
		
		if(!connectionManagerMap.isEmpty()) {
			pipelineMap.put(("connectionManagerProperties"),connectionManagerMap.getIData());
		}
		
		IOUtils.logMessage(3,
				"Pipeline to invoke the lookupReference: " + lookupReference);

		return pipelineMap.getIData();
	}

	/**
	 * Both the configuration and the management groups go through this method, so they share the
	 * same variable substitution and password rules.
	 */
	private void createPipeline(IDataMap connGroupPropertiesMap, String assetId, Map<String, Properties> propsPerCategory, String category)
			throws DynamicVariablesConfigException {
		Properties properties = propsPerCategory.get(category);
		for (Object key : properties.keySet()) {
			String keyStr = (String) key;
			// The decoded key is used three times: as the map key, in the password comparison and
			// in the passman handle.
			keyStr = DynamicVariableUtils.decodeSeperator(keyStr);
			Object keyVal = properties.get(key);
			// Each raw value is resolved by the processor before use, so dynamic variables are
			// substituted. The log shows the substituted value.
			DynamicVariable variable = processor.processVar((String) keyVal);
			DynamicVariablesLogger.log(9999, 4,
					new Object[] { "Substituted variables  ==>>" + key + "=" + variable.getValue() });
			keyVal = variable.getValue();

			// A value equal to "<assetId>.<key>" refers to a password kept in passman
			if (Objects.nonNull(keyVal) && keyVal.equals(assetId + "." + keyStr)) {
				// Example: for asset myConn and key password, the value myConn.password is
				// replaced by the password stored under com.zallador.cloudstream.myConn.password.
				keyVal = DynamicVariableUtils.retrievePassword(createPassmanHandle(keyStr, assetId));
			}
			
			connGroupPropertiesMap.put(keyStr, keyVal);	
		}
	}
	
	/**
	 * Example: key "password" and alias "myConn" give
	 * "com.zallador.cloudstream.myConn.password". This must match the handle built in
	 * ConnectionTemplateGenerator and ConnectionTemplateLoader.
	 */
	private String createPassmanHandle(String key, String connectionAlias) {
		return "com.zallador.cloudstream." + connectionAlias + "." + key;
	}

}
