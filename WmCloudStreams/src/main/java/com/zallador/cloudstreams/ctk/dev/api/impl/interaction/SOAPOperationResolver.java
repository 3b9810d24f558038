/*
 * Identifies one SOAP operation of a connector service by its operation name. Its parent context
 * is a ServiceResolver built from the provider name, connector ID, service name and project. Each
 * constructor checks its required inputs before keeping any state, and throws a missing-input
 * ResourceException that names the absent field or context path. The context-based constructors
 * also keep the context's preferences, which getPreference reads with a fallback default.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceResolver;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Map;

public class SOAPOperationResolver implements ResourceResolver{
	
	/**
	 * Parent resolver for the owning service; getContext returns it so callers can walk from the
	 * operation up to its service.
	 */
	ServiceResolver serviceId;

	String name;
	private Map<String, Object> preferences;
	/**
	 * Inputs are checked in the order provider, connector, service, operation name, so when
	 * several are empty the first in that order is the one reported. This constructor leaves
	 * preferences unset.
	 */
	public SOAPOperationResolver(String providerName, String connectorId, String serviceName, String name, String project) throws ResourceException {
		if(providerName == null || providerName.isEmpty()) throw ResourceException.createMissingRequiredInputException(getResourceType(), "providerName");
		if(connectorId == null || connectorId.isEmpty()) throw ResourceException.createMissingRequiredInputException(getResourceType(), "connectorId");
		if(serviceName == null || serviceName.isEmpty()) throw ResourceException.createMissingRequiredInputException(getResourceType(), "serviceName");
		if(name == null || name.isEmpty()) throw ResourceException.createMissingRequiredInputException(getResourceType(), "name");
		serviceId =  new ServiceResolver(providerName, connectorId, serviceName, project);
		this.name = name;
	}

	/**
	 * Validates only the service coordinates and leaves name unset. The two constructors below
	 * chain here first, so a bad context is reported before a missing operation name. Each error
	 * names the context's own path for the field rather than a fixed label.
	 */
	public SOAPOperationResolver(ResourceContext context) throws ResourceException{
		String providerName = context.getProviderName();
		if(providerName == null || providerName.isEmpty()) throw ResourceException.createMissingRequiredInputException(getResourceType(), context.getProviderNamePath());
		String connectorId = context.getConnectorId();
		if(connectorId == null || connectorId.isEmpty()) throw ResourceException.createMissingRequiredInputException(getResourceType(), context.getConnectorIdPath());
		String serviceName = context.getServiceName();
		if(serviceName == null || serviceName.isEmpty()) throw ResourceException.createMissingRequiredInputException(getResourceType(), context.getServiceNamePath());
		serviceId = new ServiceResolver(providerName, connectorId, serviceName, context.getProject()); 
		preferences = context.getPreferences();
	}
	public SOAPOperationResolver(ResourceContext context, IData oprnInfoIData) throws ResourceException{
		this(context);
		if(oprnInfoIData == null) throw ResourceException.createMissingRequiredInputException(getResourceType(), "operationInfo");
		// The operation name comes from the "name" key of the operationInfo document, and the
		// error path "operationInfo/name" points at that key.
		name = ValuesEmulator.getString(oprnInfoIData, "name");
		if(name == null || name.isEmpty()) throw ResourceException.createMissingRequiredInputException(getResourceType(), "operationInfo/name");
	}
	public SOAPOperationResolver(ResourceContext context, String name) throws ResourceException{
		this(context);
		if(name == null || name.isEmpty()) throw ResourceException.createMissingRequiredInputException(getResourceType(), "operationInfo/name");
		this.name = name;
	}
	@Override
	public ResourceResolver getContext() {
		return serviceId;
	}
	@Override
	public String getId() {
		return name;
	}
	@Override
	public ResourceType getResourceType() {
		return ResourceType.SOAP_OPERATION;
	}
	@Override
	public Object getPreference(String key, String defaultValue) {
		// A key that is absent and a key mapped to null both yield defaultValue.
		return preferences.get(key) != null ?  preferences.get(key) : defaultValue;
	}
	
}
