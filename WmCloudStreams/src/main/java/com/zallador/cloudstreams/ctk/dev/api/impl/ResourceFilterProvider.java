/*
 * Chooses and builds the ResourceFilter for a ResourceType, passing the caller's ResourceResolver
 * to every filter except the provider one. ResourceOperationHandler.listResources calls it and
 * then lists resources through the returned filter.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.ConnectionFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction.ConnectionRESTResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction.ConnectionSOAPOperationFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.RESTResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.SOAPOperationFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceFilter;

/**
 * Factory to create the {@link ResourceFilter} corresponding to the {@link ResourceResolver}.
 */
public class ResourceFilterProvider {
    /**
     * Package-private, so only this package can get filters this way. Returns null when
     * resourceType matches no case, and a null resourceType throws NullPointerException at the
     * switch.
     */
    static ResourceFilter getResourceFilter(ResourceResolver resourceResolver, ResourceType resourceType) throws ResourceException {
        ResourceFilter resourceFilter = null;
        switch (resourceType) {
            case PROVIDER: {
				// ProviderFilter is the only filter built without the resolver.
				resourceFilter = new ProviderFilter();
            } break;
            case CONNECTOR: {
				resourceFilter = new ConnectorFilter(resourceResolver);
            } break;
            case CONNECTION: {
            	resourceFilter = new ConnectionFilter(resourceResolver);
            } break;
            case CONNECTION_RESOURCE: {
            	// CONNECTION_RESOURCE maps to the connection REST resource filter, and
            	// CONNECTION_OPERATION to the connection SOAP operation filter.
            	resourceFilter = new ConnectionRESTResourceFilter(resourceResolver);
            } break;
            case CONNECTION_OPERATION: {
            	resourceFilter = new ConnectionSOAPOperationFilter(resourceResolver);
            } break;
            case SERVICE: {
            	resourceFilter = new ServiceFilter(resourceResolver);
            } break;
            case REST_RESOURCE: {
            	resourceFilter = new RESTResourceFilter(resourceResolver);
            } break;
            case SOAP_OPERATION: {
            	resourceFilter = new SOAPOperationFilter(resourceResolver);
            } break;
        }
        // A fresh filter is created on each call; none is cached.
        return resourceFilter;
    }

}
