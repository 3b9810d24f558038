/*
 * Maps a ResourceType to a newly built ResolverFactory, one concrete factory class per case, which
 * callers then ask for a ResourceResolver given a ResourceContext and an OperationsType.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.ConnectionResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction.ConnectionResourceResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction.ConnectionSOAPOperationResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.RESTResourceResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.SOAPOperationResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceResolverFactory;

/**
 * Factory to get the resolver factory for a given resource type.
 */
public class ResolverFactoryProvider {
	/**
	 * Returns resolver factory for a given resourceType.
	 * 
	 * @param resourceType the resource type.
	 * @return resolver factory for the resource type.
	 */
	public static ResolverFactory getResolverFactory(ResourceType resourceType) throws ResourceException{
		// Stays null if resourceType matches none of the cases, so callers get null back rather
		// than an exception.
		ResolverFactory resolverFactory = null;
		// A null resourceType makes the enum switch throw NullPointerException before any case is
		// tried.
		switch(resourceType) {
		case PROVIDER:
			// Each call builds a fresh factory; no instance is cached or shared between calls.
			resolverFactory = new ProviderResolverFactory();
			break;
		case CONNECTOR:
			resolverFactory = new ConnectorResolverFactory();
			break;
		case CONNECTION:
			resolverFactory = new ConnectionResolverFactory();
			break;
		case CONNECTION_RESOURCE:
			resolverFactory = new ConnectionResourceResolverFactory();
			break;
		case CONNECTION_OPERATION:
			// CONNECTION_OPERATION is served by the connection SOAP operation factory, not by the
			// plain SOAP_OPERATION one.
			resolverFactory = new ConnectionSOAPOperationResolverFactory();
			break;
		case SERVICE:
			resolverFactory = new ServiceResolverFactory();
			break;
		case REST_RESOURCE:
			resolverFactory = new RESTResourceResolverFactory();
			break;
		case SOAP_OPERATION:
			resolverFactory = new SOAPOperationResolverFactory();
			break;
		}
		return resolverFactory;
	}
}
