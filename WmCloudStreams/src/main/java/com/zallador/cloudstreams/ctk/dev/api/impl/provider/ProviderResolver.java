package com.zallador.cloudstreams.ctk.dev.api.impl.provider;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Map;

/**
 * Resolves a provider resource by its name, which getId returns. Only the two ResourceContext
 * constructors assign preferences.
 */
public class ProviderResolver implements ResourceResolver {

	String name;

	String project;

	private Map<String, Object> preferences;
	
	private String [] connectorIds;

	/**
	 * Instantiates a new provider resolver.
	 *
	 * @param context the context
	 * @throws ResourceException the resource exception
	 */
	public ProviderResolver(ResourceContext context) throws ResourceException {
		
		// A null context and a context without "name" both report the same missing input, "name".
		if (context != null && context.getAsString("name") != null) {
			name = context.getAsString("name");
			preferences = context.getPreferences();
		} else {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "name");
		}
	}

	/**
	 * Instantiates a new provider resolver.
	 *
	 * @param context      the context
	 * @param providerIData the provider iData
	 * @throws ResourceException the resource exception
	 */
	public ProviderResolver(ResourceContext context, IData providerIData) throws ResourceException {
		if (providerIData == null) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "providerInfo");
		}
		String providerName = ValuesEmulator.getString(providerIData, "name");
		
		// An empty name is rejected here as well as a null one. The String constructors reject
		// only null.
		if (providerName == null || providerName.isEmpty()) {
			throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "providerInfo/name");
		} 
		this.name = providerName;
		this.preferences = context.getPreferences();
	}

	/**
	 * Instantiates a new provider resolver.
	 *
	 * @param providerName the provider name
	 * @throws ResourceException the resource exception
	 */
	public ProviderResolver(String providerName) throws ResourceException {
		if (providerName == null) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "name");
		}
		this.name = providerName;
	}

	/**
	 * Instantiates a new provider resolver.
	 *
	 * @param providerName  the provider name
	 * @param connectorIds the connector identifier
	 * @throws ResourceException the resource exception
	 */
	public ProviderResolver(String providerName, String[] connectorIds) throws ResourceException {
		this(providerName);
		this.connectorIds = connectorIds;
	}
	
	/**
	 * This repeats the null check because it does not chain to the single-name constructor.
	 */
	public ProviderResolver(String providerName, String projectName) throws ResourceException {
		if (providerName == null) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "name");
		}
		this.name = providerName;
		this.project = projectName;
	}

	public ProviderResolver(String providerName, String projectName, String[] connectorIds) throws ResourceException {
		this(providerName, projectName);
		this.connectorIds = connectorIds;
	}
	
	public String getProject() {
		return project;
	}

	/* (non-Javadoc)
	 * @see com.zallador.cloudstreams.ctk.dev.api.ResourceResolver#getContext()
	 */
	@Override
	public ResourceResolver getContext() {
		// A provider is the top of the resource chain: it is its own context.
		return this;
	}

	/* (non-Javadoc)
	 * @see com.zallador.cloudstreams.ctk.dev.api.ResourceResolver#getId()
	 */
	@Override
	public String getId() {
		return name;
	}

	public String[] getConnectorIds() {
		return connectorIds;
	}

	/* (non-Javadoc)
	 * @see com.zallador.cloudstreams.ctk.dev.api.ResourceResolver#getResourceType()
	 */
	@Override
	public ResourceType getResourceType() {
		return ResourceType.PROVIDER;
	}

	/**
	 * Gets the preference.
	 *
	 * @param key          the key
	 * @param defaultValue the default value
	 * @return the preference
	 */
	@Override
	public Object getPreference(String key, String defaultValue) {
		// A stored non-null value wins. An absent key or a null value yields defaultValue.
		return preferences != null && preferences.get(key) != null ? preferences.get(key) : defaultValue;
	}
}
