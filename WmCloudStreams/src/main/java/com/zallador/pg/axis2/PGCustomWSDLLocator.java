package com.zallador.pg.axis2;

import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.util.resolver.CustomWSDLLocator;
import org.apache.synapse.util.resolver.ResourceMap;
import org.xml.sax.InputSource;

/**
 * Locates a service WSDL and the documents it imports: from the service's resource map through
 * the gateway configuration when the service has one, otherwise relative to the WSDL's base URI.
 */
public class PGCustomWSDLLocator extends CustomWSDLLocator {

	public PGCustomWSDLLocator(InputSource baseInputSource, String baseURI) {
		super(baseInputSource, baseURI);
	}

	public PGCustomWSDLLocator(InputSource baseInputSource, String baseURI, ResourceMap resourceMap,
			SynapseConfiguration synCfg) {
		super(baseInputSource, baseURI, resourceMap, synCfg);
	}
}
