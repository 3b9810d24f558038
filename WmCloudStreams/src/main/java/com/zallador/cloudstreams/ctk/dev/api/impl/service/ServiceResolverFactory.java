package com.zallador.cloudstreams.ctk.dev.api.impl.service;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.wm.data.IData;

/**
 * Picks a resolver for an operation on services. Create reads the name from the serviceInfo IData;
 * update, delete and retrieve read it from the context; list resolves only the connector.
 */
public class ServiceResolverFactory implements ResolverFactory {

	@Override
	public ResourceResolver getResolver(ResourceContext context, OperationsType operationsType)
			throws ResourceException {
		switch (operationsType) {
		case CREATE:
			// The serviceInfo property must be an IData or null, and null is rejected by the
			// ServiceResolver constructor.
			IData serviceIData = (IData) context.getProperty("serviceInfo");
			return new ServiceResolver(context, serviceIData);
		case UPDATE:
			return new ServiceResolver(context);
		case DELETE:
			return new ServiceResolver(context);
		case LIST:
			String providerName = context.getProviderName();
			String connectorId = context.getConnectorId();
			// Listing needs no service name, so the connector is the scope; provider and connector
			// are not checked here.
			return new ConnectorResolver(providerName, connectorId, context.getProject());
		case RETRIEVE:
			return (new ServiceResolver(context));
		}
		// Reached for any operation type without a case, so callers get null rather than an
		// exception.
		return null;
	}
}
