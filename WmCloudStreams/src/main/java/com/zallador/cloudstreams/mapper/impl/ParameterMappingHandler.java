/*
 * Holds a service's parameter values in one key-to-value map that serves both as a mapping handler
 * and as a property source. Construction seeds the map from the service node's parameter values,
 * then overwrites active custom parameters with values found in the pipeline. Later writes can
 * change only keys marked as custom type, and reads fall back to the key text itself when no entry
 * exists.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.ParameterValue;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.MappingHandler;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.util.PropertySource;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.lang.flow.IDataWmPathProcessor;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ParameterMappingHandler implements MappingHandler, PropertySource {
	
	private CloudstreamServiceNode serviceNode;
	/**
	 * Keys of parameters of custom type; only these may be changed through applyMappingValue.
	 */
	private Set<String> customParameter = new HashSet<String>();
	private Map<String, Serializable> parameters = new HashMap<String, Serializable>();
	
	public ParameterMappingHandler(CloudstreamServiceNode serviceNode, IData pipeline) {
		this.serviceNode = serviceNode;
		initParameters();
		overrideCustomParameters(pipeline);
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0218", new String[]{parameters.toString()});
	}
	
	private void initParameters() {
		Collection<ParameterValue> pValues = serviceNode.getParameterValues();
		for (ParameterValue parameterValue : pValues) {
			if (parameterValue.isCustomType()) {
				customParameter.add(parameterValue.key());
			}
			parameters.put(parameterValue.key(), parameterValue.getValue());
		}
	}
	
	private void overrideCustomParameters(IData pipeline) {
		String subtype = serviceNode.getServiceType().getSubtype();
		IData customParameters = null;
		// REST services keep pipeline overrides under the input signature name plus /parameters,
		// SOAP under plus /$parameters; any other subtype gets no overrides.
		if ("REST".equals(subtype)) {
			customParameters = (IData) IDataWmPathProcessor.getNode(pipeline,
					serviceNode.getInputSignatureName()+"/parameters");
		} else if ("SOAP".equals(subtype)) {
			customParameters = (IData) IDataWmPathProcessor.getNode(pipeline,
					serviceNode.getInputSignatureName()+"/$parameters");
		}
		if (customParameters!=null) {
			IDataMap map = new IDataMap(customParameters);
			for (String key : map.keySet()) {
				CustomParameter [] customParams = serviceNode.getServiceNodeModel().getCustomParameters();
				if (customParams != null) {
					for (CustomParameter customParameter : customParams) {
						// A pipeline key wins only if the model declares a custom parameter with
						// that exact name and it is active; the overriding value is stored as a
						// string.
						if (key!=null && key.equals(customParameter.getName()) && customParameter.isActive()) {
							parameters.put(key, map.getAsString(key));
							break;
						}
					}
				}
			}
		}
		
	}

	public void applyMappingValue(ValueType valueType, Object value) throws MappingException {
		// Writes to non-custom keys are dropped without error; value must be non-null because of
		// toString.
		if (customParameter.contains(valueType.contentValue())) {
			parameters.put(valueType.contentValue(), value.toString());
		}
		
	}

	public Object fetchMappingValue(ValueType valueType) {
		String configuredValue = valueType.contentValue();
		Object propertyValue = configuredValue;
		// With timeout mapped to 30 the call returns 30, while an unknown key region returns the
		// text region; a key mapped to null returns null, not the key.
		if (parameters.containsKey(configuredValue)) {
			return parameters.get(configuredValue);
		}
		return propertyValue;
	}


	public Object getProperty(String key) {
		return parameters.get(key);
	}

	public boolean  containsKey(String key) {
		return parameters.containsKey(key);
		
	}

}
