/*
 * Wraps the API's input pipeline in an IDataMap and reads properties either from its top level or
 * from the nested IData stored under the key "context". Instances come only from create, since the
 * constructor is private. Named getters such as getProviderName look up a fixed key inside context
 * and return null when context or the key is absent. The matching Path methods return only the
 * slash-joined location of that key, such as "context/providerName".
 */
package com.zallador.cloudstreams.ctk.dev.api.impl;

import static com.zallador.cloudstreams.ctk.dev.api.impl.DevConstants.API_LEVEL;
import static com.zallador.cloudstreams.ctk.dev.api.impl.DevConstants.PREFERENCES;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the properties of the resource specified to the API through IData param.
 */
public class ResourceContext {
	/**
	 * Set once by initializeContext from the constructor and read by every getter; nothing
	 * reassigns it afterwards.
	 */
	private IDataMap propertiesMap;

	/**
	 * These private keys repeat values in DevConstants (STR_CONTEXT, PROVIDER_NAME, CONNECTOR_ID,
	 * PROJECT, SERVICE_NAME, CONNECTION_NAME); a spelling change must be matched in both.
	 */
	private static final String CONTEXT = "context";
	private static final String CONTEXT_PROVIDER_NAME = "providerName";
	private static final String CONTEXT_CONNECTOR_ID = "connectorId";
	private static final String CONTEXT_PROJECT = "project";
	private static final String CONTEXT_SERVICE_NAME = "serviceName";
	private static final String CONTEXT_CONNECTION_NAME = "connectionName";
	private static final String CONTEXT_PATH_SEPERATOR = "/";

	/**
	 * Hide it.
	 */
	private ResourceContext(IData pipeline) {
		initializeContext(pipeline);
	}

	public Object getProperty(String propertyName) {
		// Preferences are returned from context, not from the top-level "preferences" key.
		if(PREFERENCES.equals(propertyName)) {
			return getPreferences();
		}
		// Any key other than preferences is read from the top level of the pipeline, not from
		// inside context.
		return propertiesMap.get(propertyName);
	}

	/**
	 * Creates a new ResourceContext object from given pipeline.
	 * 
	 * @param pipeline the input pipeline.
	 * @return the ResourceContext object.
	 */
	public static final ResourceContext create(IData pipeline) {
		return new ResourceContext(pipeline);
	}

	private void initializeContext(IData inputIData) {
		propertiesMap = new IDataMap(inputIData);
	}
	
	/**
	 * The typed getters leave conversion, and the handling of absent or unparsable values,
	 * entirely to IDataMap.
	 */
	public String getAsString(String propertyName) {
		return propertiesMap.getAsString(propertyName);
	}
	
	public int getAsInteger(String propertyName) {
		return propertiesMap.getAsInteger(propertyName);
	}

	public boolean getAsBoolean(String propertyName) {
		return propertiesMap.getAsBoolean(propertyName);
	}

	public long getAsLong(String propertyName) {
		return propertiesMap.getAsLong(propertyName);
	}

	public String getProviderName() {
		ContextProperty prop = getContextProperty(CONTEXT_PROVIDER_NAME);
		// Null when the pipeline has no context IData or context lacks providerName; the other
		// named getters behave the same way.
		return prop.getValue();
	}

	public String getProject() {
		ContextProperty prop = getContextProperty(CONTEXT_PROJECT);
		return prop.getValue();
	}

	public String getProviderNamePath() {
		// Example: "context" plus "/" plus "providerName" gives "context/providerName"; no value
		// is read.
		StringBuffer path = new StringBuffer(CONTEXT);
		path.append(CONTEXT_PATH_SEPERATOR).append(CONTEXT_PROVIDER_NAME);
		return path.toString();
	}

	public String getConnectorId() {
		ContextProperty prop = getContextProperty(CONTEXT_CONNECTOR_ID);
		return prop.getValue();
	}

	public String getConnectorIdPath() {
		StringBuffer path = new StringBuffer(CONTEXT);
		path.append(CONTEXT_PATH_SEPERATOR).append(CONTEXT_CONNECTOR_ID);
		return path.toString();
	}

	public String getServiceName() {
		ContextProperty prop = getContextProperty(CONTEXT_SERVICE_NAME);
		return prop.getValue();
	}

	public String getServiceNamePath() {
		StringBuffer path = new StringBuffer(CONTEXT);
		path.append(CONTEXT_PATH_SEPERATOR).append(CONTEXT_SERVICE_NAME);
		return path.toString();
	}
	
	public String getConnectionName() {
		ContextProperty prop = getContextProperty(CONTEXT_CONNECTION_NAME);
		return prop.getValue();
	}

	public String getConnectionNamePath() {
		StringBuffer path = new StringBuffer(CONTEXT);
		path.append(CONTEXT_PATH_SEPERATOR).append(CONTEXT_CONNECTION_NAME);
		return path.toString();
	}

	public String getApiLevel() {
		// The cast assumes the context entry is an IData, and the String cast below assumes
		// apiLevel is a String; any other type throws ClassCastException.
		IData context = (IData) propertiesMap.get(CONTEXT);
		if (context != null) {
			return (String) getIDataProperty(context, API_LEVEL);
		}
		return null;
	}

	/**
	 * Reads any key from inside context, whereas getProperty reads from the top level.
	 */
	public String getCustomProperty(String propertyName) {
		IData context = (IData) propertiesMap.get(CONTEXT);
		if (context != null) {
			return (String) getIDataProperty(context, propertyName);
		}
		return null;
	}

	public Map<String, Object> getPreferences() {
		// This empty, mutable HashMap is what callers get when context or its preferences entry is
		// missing.
		Map<String, Object> preferencesMap = new HashMap<String, Object>();
		IData context = (IData) propertiesMap.get(CONTEXT);
		if (context != null) {
			// Get the preferences IData object from context.
			if (getIDataProperty(context, PREFERENCES) != null) {
				IData idata = (IData) getIDataProperty(context, PREFERENCES);
				if (idata != null) {
					/* Returns a map of values embedded in preferences idata */
					preferencesMap = new IDataMap(idata);
					// When preferences exist, callers get a read-only view, so put or remove on
					// the result throws UnsupportedOperationException.
					return  Collections.unmodifiableMap(preferencesMap);
				}
			}
		}
		return preferencesMap;
	}

	private Object getIDataProperty(IData idata, String propName) {
		return ValuesEmulator.get(idata, propName);
	}

	private ContextProperty getContextProperty(String name) {
		// A new ContextProperty is built on each call, so the value is read from the pipeline at
		// that moment rather than cached.
		return new ContextProperty(name);
	}

	/**
	 * A non-static inner class, so its constructor can read the enclosing instance's
	 * propertiesMap; the value is fixed once constructed.
	 */
	class ContextProperty {
		String name;
		String value;

		ContextProperty(String name) {
			this.name = name;
			IData context = (IData) propertiesMap.get(CONTEXT);
			if (context != null) {
				// Stays null when context is absent; the String cast throws ClassCastException if
				// the entry holds another type.
				value = (String) getIDataProperty(context, name);
			}
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
