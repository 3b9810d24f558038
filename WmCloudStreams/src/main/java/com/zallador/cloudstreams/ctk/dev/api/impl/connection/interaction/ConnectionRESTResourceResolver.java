package com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.ConnectionResolver;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.Map;

/**
 * ConnectionRESTResource Resolver contains methods to resolve a connection REST resource. 
 * A connection REST resource is resolved by the Provider, ConnectorID, Connection Name, SequenceType, Name and Project
 */
public class ConnectionRESTResourceResolver implements ResourceResolver {
	/**
	 * Identifies the owning connection, and getContext() returns it.
	 */
	ConnectionResolver connectionId;
	String name;
	String sequenceType;
	private Map<String,Object> preferences;
	
	public String getSequenceType() {
		return sequenceType;
	}

	public void setSequenceType(String sequenceType) {
		this.sequenceType = sequenceType;
	}

	/**
	 * Inputs are checked in this order, so only the first missing one is reported. project is
	 * passed on unchecked.
	 */
	public ConnectionRESTResourceResolver(String providerName, String connectorId, String connectionName,
										  String sequenceType, String name, String project) throws ResourceException{
		// validations for providerName and connectorId
		if ((providerName == null) || providerName.isEmpty()) {
            throw ResourceException.createMissingRequiredInputException(getResourceType(),"providerName");
        }
		if ((connectorId == null) || connectorId.isEmpty()) {
            throw ResourceException.createMissingRequiredInputException(getResourceType(),"connectorId");
        }
		// Connection Name
		if ((connectionName == null) || connectionName.isEmpty()) {
            throw ResourceException.createMissingRequiredInputException(getResourceType(),"connectionName");
        }
		if ((sequenceType == null) || sequenceType.isEmpty()) {
            throw ResourceException.createMissingRequiredInputException(getResourceType(),"sequenceType");
        }
		
		// The comparison is exact and case-sensitive, so "start" is rejected.
		if ((!"START".equals(sequenceType))&&(!"STOP".equals(sequenceType))){
			throw ResourceException.createInvalidInputException(getResourceType(), "sequenceType", sequenceType, "'START' or 'STOP'");		
		}
		if ((name == null) || name.isEmpty()) {
            throw ResourceException.createMissingRequiredInputException(getResourceType(),"name");
        }
		connectionId = new ConnectionResolver(providerName, connectorId, connectionName, project);
        
        this.sequenceType = sequenceType;
        this.name = name;
        // Preferences start empty, so getPreference always returns the default for resolvers built
        // here.
        preferences = new HashMap<String,Object>();
	}
	
	/**
     * Creates a ConnectionResourceResolver through a Idata input.
     * @param context a client context
     * @param resourceInfoIData Resource info associated with this resource
     * @throws ResourceException if missing elements are detected in the context
     */
    public ConnectionRESTResourceResolver(ResourceContext context, IData resourceInfoIData) throws ResourceException {
        // The context is validated first, so its errors are reported before a null resourceInfo.
        this(context);

        if (resourceInfoIData == null) {
            throw ResourceException.createMissingRequiredInputException(getResourceType(), "resourceInfo");
        }

        // Errors name the resourceInfo/name path even though the value comes from the "name" key.
        name = ValuesEmulator.getString(resourceInfoIData, "name");
        if ((name == null) || name.isEmpty()) {
            throw ResourceException.createMissingRequiredInputException(getResourceType(), "resourceInfo/name");
        }
    }
	/**
	 * Creates a resource resolver from the given context
	 * @param context
	 * @throws ResourceException
	 */
	public ConnectionRESTResourceResolver(ResourceContext context) throws ResourceException {
		// This constructor never sets name, so getId() returns null unless a delegating
		// constructor assigns it.
		String providerName = context.getProviderName();
		if ((providerName == null) || providerName.isEmpty()) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(),context.getProviderNamePath());
		}
		String connectorId = context.getConnectorId();
		if ((connectorId == null) || connectorId.isEmpty()) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(),context.getConnectorIdPath());
		}
		String connectionName = context.getConnectionName();
		if ((connectionName == null) || connectionName.isEmpty()) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(),context.getConnectionNamePath());
		}
		// Read from the context under the key "sequenceType", and held to the same START/STOP rule
		// as the other constructor.
		sequenceType = context.getAsString("sequenceType");
		if ((sequenceType == null) || sequenceType.isEmpty()) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(),"sequenceType");
	    }
		
		if ((!"START".equals(sequenceType))&&(!"STOP".equals(sequenceType))) {
			throw ResourceException.createInvalidInputException(getResourceType(), "sequenceType", sequenceType, "'START' or 'STOP'");		
		}
		connectionId = new ConnectionResolver(providerName, connectorId, connectionName,context.getProject());
		// getPreference dereferences this map, so it relies on the context returning a map.
		preferences = context.getPreferences();	
	}
	
	
	/**
     * Creates a ConnectionRESTResource Resolver from the given context and resource name.
     * 
     * @param context
     * @param name
     * @throws ResourceException if missing elements are detected in the context
     */
    public ConnectionRESTResourceResolver(ResourceContext context, String name) 
    throws ResourceException {
        this(context);

        if ((name == null) || name.isEmpty()) {
            throw ResourceException.createMissingRequiredInputException(getResourceType(), "resourceInfo/name");
        }
        
        this.name = name;
    }

	
	
	
	/**
	 * Returns the context of the connection REST resource resolver
	 */
	@Override
	public ConnectionResolver getContext() {
		return connectionId;
	}

	/**
	 * Returns the id of the connection REST resource resolver
	 */
	@Override
	public String getId() {
		return name;
	}

	/**
	 * Returns the resource type of the connection REST resource resolver
	 */
	@Override
	public ResourceType getResourceType() {
		
		// Returns a constant, so the constructors can call it before any field is set.
		return ResourceType.CONNECTION_RESOURCE;
	}

	/**
	 * Returns the value from the preferences map
	 */
	@Override
	public Object getPreference(String key, String defVal) {
		// A key mapped to null gives the default, the same as an absent key.
		return (preferences.get(key) != null) ? preferences.get(key) : defVal;
	}
}
