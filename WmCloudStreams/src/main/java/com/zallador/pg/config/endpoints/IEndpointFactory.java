package com.zallador.pg.config.endpoints;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.endpoints.Endpoint;

/**
 * Builds one kind of endpoint from an endpoint element of a service definition.
 */
public interface IEndpointFactory {
	/**
	 * Whether the endpoint element holds the kind of endpoint this factory builds.
	 */
	public boolean canHandle(OMElement elem);

	public Endpoint createEndpoint(OMElement epConfig, boolean isAnonymous, Properties props);
}
