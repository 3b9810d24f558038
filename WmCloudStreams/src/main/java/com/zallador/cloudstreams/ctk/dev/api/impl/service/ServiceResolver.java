/*
 * Validates the provider, connector and service name needed to address one service, and keeps them
 * as a ConnectorResolver for the parent connector plus the service name, which is also the
 * resolver's id. Three constructors differ in where the name and preferences come from: an
 * argument with a fresh empty preference map, the "name" entry of a serviceInfo IData, or the
 * "name" property of the context. The last two share the context's preferences.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.service;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.Map;

public class ServiceResolver implements ResourceResolver {

	ConnectorResolver connectorResolver;
	String name;
	private Map<String, Object> preferences;

	public ServiceResolver(String providerName, String connectorId, String name, String project)
			throws ResourceException {

		if (providerName == null || providerName.isEmpty())
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "providerName");

		if (connectorId == null || connectorId.isEmpty())
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "connectorId");

		if (name == null || name.isEmpty())
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "serviceInfo/name");

		// Errors from ConnectorResolver pass through here unchanged, unlike in the context-based
		// constructors, which rekey them.
		this.connectorResolver = new ConnectorResolver(providerName, connectorId, project);
		this.name = name;
		preferences = new HashMap<String, Object>();
	}

	public ServiceResolver(ResourceContext context, IData serviceInfoIData) throws ResourceException {
		String providerName = context.getProviderName();

		if (providerName == null || providerName.isEmpty()) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "context/providerName");
		}

		String connectorId = context.getConnectorId();
		if (connectorId == null || connectorId.isEmpty())
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "context/connectorId");

		try {
			this.connectorResolver = new ConnectorResolver(providerName, connectorId, context.getProject());
		} catch (ResourceException reEx) {
			// Rekeying reports a connector failure under the service resource type before the same
			// exception is rethrown.
			reEx.setKey(getResourceType());
			throw reEx;
		}

		// Connector resolution runs first, so a bad connector is reported even when serviceInfo is
		// also missing.
		if (serviceInfoIData == null) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "serviceInfo");
		}

		this.name = ValuesEmulator.getString(serviceInfoIData, "name");

		// An empty name is rejected the same way as an absent one.
		if (this.name == null || this.name.isEmpty())
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "serviceInfo/name");

		this.preferences = context.getPreferences();
	}

	public ServiceResolver(ResourceContext context) throws ResourceException {
		String providerName = context.getProviderName();

		if (providerName == null || providerName.isEmpty()) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "context/providerName");
		}

		String connectorId = context.getConnectorId();
		if (connectorId == null || connectorId.isEmpty())
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "context/connectorId");

		try {
			this.connectorResolver = new ConnectorResolver(providerName, connectorId, context.getProject());
		} catch (ResourceException reEx) {
			reEx.setKey(getResourceType());
			throw reEx;
		}

		this.name = (String) context.getProperty("name");

		// Here the missing input is reported as "name", not "serviceInfo/name", since the value is
		// read straight from the context.
		if (this.name == null || this.name.isEmpty())
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "name");

		this.preferences = context.getPreferences();
	}

	@Override
	public ConnectorResolver getContext() {
		return this.connectorResolver;
	}

	@Override
	public String getId() {
		return this.name;
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.SERVICE;
	}

	@Override
	public Object getPreference(String key, String defVal) {
		// Falls back to defVal both when the key is absent and when it maps to null: with {"a":
		// null}, getPreference("a", "x") returns "x".
		return preferences.get(key) != null ? preferences.get(key) : defVal;
	}
}
