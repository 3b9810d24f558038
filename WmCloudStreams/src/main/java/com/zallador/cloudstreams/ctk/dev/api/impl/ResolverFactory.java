package com.zallador.cloudstreams.ctk.dev.api.impl;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;

/**
 * Interface to get the resolver for a resource type.
 */
public interface ResolverFactory {
	/**
	 * @param resourceContext the resource context.
	 * @param operationType the operation type.
	 * @return the resolver for the given context and operation.
	 */
	ResourceResolver getResolver(ResourceContext resourceContext, 
		OperationsType operationType) throws ResourceException;
}
