/*
 * Builds the concrete resource object for a resolver: getResource reads the resolver's
 * ResourceType and passes the resolver to the matching implementation's constructor. Most branches
 * downcast the resolver to a type-specific resolver class, so the reported type and the resolver's
 * runtime class must agree, or a ClassCastException is thrown. The two operation kinds take the
 * plain ResourceResolver.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl;

import com.zallador.cloudstreams.ctk.dev.api.Resource;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.Connection;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.ConnectionResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction.ConnectionRESTResource;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction.ConnectionRESTResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction.ConnectionSOAPOperation;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.RESTResource;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.RESTResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.SOAPOperation;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.Provider;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.Service;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceResolver;

public class ResourceProvider {


	/**
	 * Package-private and static, so only code in this package calls it. A null resource type
	 * makes the enum switch throw NullPointerException before any branch runs. Each of the eight
	 * constants has its own case, so for a non-null type o is always assigned. Exceptions from the
	 * chosen constructor reach the caller unchanged.
	 */
	static Resource getResource(ResourceResolver resourceResolver) throws ResourceException {
		Object o = null;
		ResourceType resourceType = resourceResolver.getResourceType();
		switch(resourceType) {
		case PROVIDER: {
			o=new Provider((ProviderResolver) resourceResolver);
			break;
		}

		case CONNECTOR: {
			o=new Connector((ConnectorResolver) resourceResolver);
			break;
		}
		case CONNECTION: {
			o=new Connection((ConnectionResolver) resourceResolver);
			break;
		}
		case CONNECTION_RESOURCE: {
			o=new ConnectionRESTResource((ConnectionRESTResourceResolver) resourceResolver);
			break;
		}
		case CONNECTION_OPERATION: {
			o=new ConnectionSOAPOperation(resourceResolver);
			break;
		}
		case SERVICE: {
			o=new Service((ServiceResolver) resourceResolver);
			break;
		}
		case REST_RESOURCE: {
			o=new RESTResource((RESTResourceResolver) resourceResolver);
			break;
		}
		case SOAP_OPERATION: {
			o=new SOAPOperation(resourceResolver);
			break;
		}
		}
		return (Resource) o;
	}
}
