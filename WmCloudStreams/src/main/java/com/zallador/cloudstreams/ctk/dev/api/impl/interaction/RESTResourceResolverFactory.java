/*
 * Picks the resolver for a REST resource operation from a ResourceContext: create reads the IData
 * under "resourceInfo", retrieve, update and delete read the "name" string, and list returns a
 * ServiceResolver because RESTResourceFilter works at service level.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceResolver;
import com.wm.data.IData;

public class RESTResourceResolverFactory implements ResolverFactory {

	@Override
	public ResourceResolver getResolver(ResourceContext context,
			OperationsType opType) throws ResourceException {
		switch ( opType ) {
			case CREATE: {
				// No null check here; a null resourceInfo is rejected by the resolver constructor.
				IData resourceInfo = (IData) context.getProperty( "resourceInfo" );
				return new RESTResourceResolver( context, resourceInfo );
			} 
			// Repeats the resolver's provider, connector and service checks, since no
			// RESTResourceResolver is built for listing.
			case LIST: {
				String provider = context.getProviderName();
				if ( provider == null || provider.isEmpty() )
					throw ResourceException.createMissingRequiredInputException( ResourceType.REST_RESOURCE, context.getProviderNamePath() );
				
				String connector = context.getConnectorId();
				if ( connector == null || connector.isEmpty() )
					throw ResourceException.createMissingRequiredInputException( ResourceType.REST_RESOURCE, context.getConnectorIdPath() ); 
					
				String service = context.getServiceName();
				if ( service == null || service.isEmpty() )
					throw ResourceException.createMissingRequiredInputException( ResourceType.REST_RESOURCE, context.getServiceNamePath() );
				return new ServiceResolver( provider, connector, service, context.getProject() );
				
			}
			case RETRIEVE: {
				// A missing or empty name is rejected by the resolver constructor.
				String resourceName = context.getAsString("name");
				return new RESTResourceResolver( context, resourceName );
			}
			case UPDATE: {
				String resourceName = context.getAsString("name");
				return new RESTResourceResolver( context, resourceName );
			}
			case DELETE: {
				String resourceName = context.getAsString("name");
				return new RESTResourceResolver( context, resourceName );
			}
			// Any other operation gets null, which callers must handle.
			default: return null;
		}
	}
	

}
