/*
 * Checks the provider, connector and connection-name inputs for a connection resource and builds
 * the parent ConnectorResolver that ties the connection to a provider, connector and project.
 * There are three constructors: one takes explicit arguments, one takes a ResourceContext with a
 * "name" property, and one takes a context plus a connectionInfo IData whose "name" entry is used.
 * getContext, getId and getResourceType then give callers the connector resolver, the connection
 * name and the CONNECTION type. getPreference reads from the preference map that each constructor
 * sets.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolver to manage connection resources.
 *
 */
public class ConnectionResolver implements ResourceResolver {
    /**
     * Parent resolver built by every constructor and returned by getContext, so connection
     * resources can reach their connector.
     */
    ConnectorResolver connectorResolver;
    /**
     * Connection name returned by getId. The context-based constructors reject null or empty
     * values; the argument-based constructor stores the value as given.
     */
    String name;
    /**
     * Read only by getPreference. It is an empty map after the argument-based constructor and
     * otherwise whatever ctx.getPreferences() returns.
     */
    private Map<String, Object> preferences;

    /**
     * Constructor to resolve a connection resource.
     *
     * @param providerName name of cloud streams provider.
     * @param connectorId id of the cloud streams connector.
     * @param name of the connection.
     * @param project name of the project used as a context in retrieving, loading, saving and deleting resource.
     * @throws ResourceException
     */
    public ConnectionResolver(String providerName, String connectorId, String name, String project) throws ResourceException{
        // Provider and connector are checked before any ConnectorResolver is built. The
        // missing-input name reported here is the bare argument name, unlike the context/... paths
        // used by the other constructors.
        if(providerName==null || providerName.isEmpty())
            throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "providerName");
        if(connectorId==null || connectorId.isEmpty())
            throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "connectorId");
        try{
            this.connectorResolver = new ConnectorResolver(providerName, connectorId, project);
            this.name=name;
        }catch(ResourceException reEx){
            // Errors raised while resolving the connector are re-keyed to CONNECTION, so the
            // caller sees them as failures of this connection resource, and are then rethrown.
            reEx.setKey(this.getResourceType());
            throw reEx;
        }
        preferences = new HashMap<String, Object>();
    }

    /**
     * Constructor to resolve a connection resource.
     *
     * @param ctx The Resource context.
     * @throws ResourceException
     */
    public ConnectionResolver(ResourceContext ctx) throws ResourceException {
        final String providerName = ctx.getProviderName();
        if(providerName == null || providerName.isEmpty())
            throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "context/providerName");
        final String connectorId = ctx.getConnectorId();
        if(connectorId == null || connectorId.isEmpty())
            throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "context/connectorId");
        try {
            this.connectorResolver = new ConnectorResolver(providerName, connectorId, ctx.getProject());
        } catch (ResourceException reEx) {
            reEx.setKey(this.getResourceType());
            throw reEx;
        }
        // The name comes from the context's "name" property, cast to String. It is checked only
        // after the connector resolves, so a bad connector is reported before a missing name.
        this.name = (String) ctx.getProperty("name");
        if(name == null || name.isEmpty())
            throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "name");
        preferences = ctx.getPreferences();
    }

    /**
     * Constructor to resolve a connection resource.
     *
     * @param ctx The Resource context.
     * @param connectionInfoIData The connectionInfo input.
     * @throws ResourceException
     */
    public ConnectionResolver(ResourceContext ctx, IData connectionInfoIData) throws ResourceException {
        final String providerName = ctx.getProviderName();
        if(providerName == null || providerName.isEmpty())
            throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "context/providerName");
        final String connectorId = ctx.getConnectorId();
        if(connectorId == null || connectorId.isEmpty())
            throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "context/connectorId");
        try {
            this.connectorResolver = new ConnectorResolver(providerName, connectorId, ctx.getProject());
        } catch (ResourceException reEx) {
            reEx.setKey(this.getResourceType());
            throw reEx;
        }
        // connectionInfo is checked after the connector resolves. A null IData, or one whose
        // "name" is missing or empty, stops construction with a missing-input error naming
        // connectionInfo or connectionInfo/name.
        if(connectionInfoIData==null)
            throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "connectionInfo");
        this.name = ValuesEmulator.getString(connectionInfoIData, "name");
        if(name == null || name.isEmpty())
            throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "connectionInfo/name");
        preferences = ctx.getPreferences();
    }

    @Override
    public ConnectorResolver getContext() {
        return connectorResolver;
    }

    @Override
    public String getId() {
        return this.name;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.CONNECTION;
    }

    @Override
    public Object getPreference(String pref, String defaultVal) {
        // A stored null and an absent key both fall back to defaultVal. For example, after the
        // argument-based constructor the map is empty, so getPreference("x", "d") returns "d".
        return preferences.get(pref) != null? preferences.get(pref): defaultVal;
    }
}
