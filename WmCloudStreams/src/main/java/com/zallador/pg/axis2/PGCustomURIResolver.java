package com.zallador.pg.axis2;

import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.util.resolver.CustomXmlSchemaURIResolver;
import org.apache.synapse.util.resolver.ResourceMap;

/**
 * Resolves the schemas a service WSDL imports: from the service's resource map through the
 * gateway configuration when the service has one, otherwise from their locations.
 */
public class PGCustomURIResolver extends CustomXmlSchemaURIResolver {

	public PGCustomURIResolver() {
		super();
	}

	public PGCustomURIResolver(ResourceMap resourceMap, SynapseConfiguration synCfg) {
		super(resourceMap, synCfg);
	}
}
