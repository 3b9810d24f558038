/*
 * Picks a ConnectionRESTResourceResolver for a connection resource by operation kind, feeding it
 * from the ResourceContext. CREATE passes the "resourceInfo" property cast to IData, LIST passes
 * only the context, and DELETE, RETRIEVE and UPDATE pass the "name" value as a string.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.wm.data.IData;

public class ConnectionResourceResolverFactory implements ResolverFactory {

	@Override
	public ResourceResolver getResolver(ResourceContext context, OperationsType operationsType) throws ResourceException {
		ResourceResolver resolver = null;
		switch (operationsType) {
		case CREATE:
			IData resourceInfoIData = (IData) context.getProperty("resourceInfo");
			resolver = new ConnectionRESTResourceResolver(context, resourceInfoIData);
			break;
		case LIST:
			resolver = new ConnectionRESTResourceResolver(context);
			break;
		case DELETE:
			String name = context.getAsString("name");
			resolver = new ConnectionRESTResourceResolver(context, name);
			break;
		case RETRIEVE:
			String name1 = context.getAsString("name");
			resolver = new ConnectionRESTResourceResolver(context, name1);
			break;
		case UPDATE:
			String name2 = context.getAsString("name");
			resolver = new ConnectionRESTResourceResolver(context, name2);
			break;
		}
		// For any OperationsType constant not handled by a case above, resolver is still null here
		// and null is returned, not an exception.
		return resolver;
	}
}
