/*
 * Chooses how a ProviderResolver is built for each kind of resource operation. CREATE takes the
 * provider name from the "providerInfo" IData property of the context, while DELETE, RETRIEVE and
 * UPDATE take it from the context's "name" value.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.provider;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.wm.data.IData;

/**
 * A factory for creating ProviderResolver objects.
 */
public class ProviderResolverFactory implements ResolverFactory {	

	/* (non-Javadoc)
	 * @see com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory#getResolver(com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext, com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType)
	 */
	@Override
	public ResourceResolver getResolver(ResourceContext context, OperationsType operationsType) throws ResourceException {
		switch (operationsType) {
		case CREATE:
			IData providerIData = (IData)context.getProperty("providerInfo");
			return new ProviderResolver(context, providerIData);
		case DELETE:
			return new ProviderResolver(context);
		case RETRIEVE:
			return new ProviderResolver(context);
		case UPDATE:
			return new ProviderResolver(context);
		// Any other operation type gets no resolver, so callers receive null rather than an
		// exception.
		default:
			return null;
		}
	}

}
