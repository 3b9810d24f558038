/*
 * Identifies a single REST resource by its name and its parent service, and supplies preferences.
 * Constructors either take the parts directly or read them from a ResourceContext, rejecting null
 * or empty values with a missing-input error naming the field or its context path. getContext
 * hands back the ServiceResolver that RESTResource and RESTResourceFilter use to reach the
 * service.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceResolver;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.Map;

/*
 * Resource Resolver implementation for the REST Resource
 */
public class RESTResourceResolver implements ResourceResolver {

	/**
	 * Resolver for the parent service, returned by getContext.
	 */
	ServiceResolver  serviceId;
	/**
	 * Resource name; stays null when only the context constructor runs.
	 */
	String			name;
	private Map<String, Object>	preferences;
	
	/**
	 * Provider, connector, service and name are required, while project is passed on unchecked.
	 * Preferences start empty, so getPreference always yields the default for resolvers built
	 * here.
	 */
	public RESTResourceResolver(String providerName, String connectorId, String serviceName, String name, String project) throws ResourceException {
		if ( providerName == null || providerName.isEmpty() )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), "providerName" );
		if ( connectorId == null || connectorId.isEmpty() )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), "connectorId" );
		if ( serviceName == null || serviceName.isEmpty() )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), "serviceName" );
		if ( name == null || name.isEmpty() )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), "name" );
		this.serviceId = new ServiceResolver( providerName, connectorId, serviceName, project );
		this.name = name;
		this.preferences = new HashMap<String, Object>();
	}
	
	public RESTResourceResolver(ResourceContext resContext) throws ResourceException {
		String provider = resContext.getProviderName();
		if ( provider == null || provider.isEmpty() )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), resContext.getProviderNamePath() );
		
		String connector = resContext.getConnectorId();
		if ( connector == null || connector.isEmpty() )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), resContext.getConnectorIdPath() ); 
			
		String service = resContext.getServiceName();
		if ( service == null || service.isEmpty() )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), resContext.getServiceNamePath() );
		this.serviceId = new ServiceResolver( provider, connector, service, resContext.getProject() );
		// Preferences come from the context instead of a new map.
		this.preferences = resContext.getPreferences();
	}
	
	public RESTResourceResolver(ResourceContext resContext, IData resourceInfo) throws ResourceException {
		// Service-level checks run first, so a missing provider is reported before a missing
		// resourceInfo.
		this( resContext );
		if ( resourceInfo == null )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), "resourceInfo" );
		
		// The name is read from the "name" key of resourceInfo; an absent or empty value fails
		// with the path "resourceInfo/name".
		this.name = ValuesEmulator.getString( resourceInfo, "name");
		if ( this.name == null || this.name.isEmpty() )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), "resourceInfo/name" );
	}
	
	public RESTResourceResolver(ResourceContext resContext, String resName) throws ResourceException {
		this( resContext );
		if ( resName == null || resName.isEmpty() )
			throw ResourceException.createMissingRequiredInputException( this.getResourceType(), "resourceInfo/name" );
		this.name = resName;
	}
	
	@Override
	public ResourceResolver getContext() {
		return this.serviceId;
	}

	@Override
	public String getId() {
		return this.name;
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.REST_RESOURCE;
	}

	@Override
	public Object getPreference(String key, String defVal) {
		// Falls back to defVal both when the key is absent and when it maps to null.
		return this.preferences.get( key ) != null ? this.preferences.get( key ) : defVal;
	}

}
