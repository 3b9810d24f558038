package com.zallador.cloudstreams.config.endpoints;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.config.endpoints.IEndpointFactory;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.config.xml.endpoints.EndpointFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.EndpointDefinition;

/**
 * Builds CloudEndpoint instances from endpoint configs that hold a "cloud" child element.
 */
public class CloudEndpointFactory extends EndpointFactory
		implements IEndpointFactory, ICloudStreamsLogger {
	
	/**
	 * Matching uses both namespace and name, so a "cloud" child outside the Synapse namespace is
	 * not recognised.
	 */
	public static final QName Q_EL_CLOUD = qname("cloud");
	
	/**
	 * Check if we can handle this type of endpoint definition
	 * @param elem XMl element
	 * @return true to indicate we can handle this endpoint type
	 */
	public boolean canHandle(OMElement elem) {
		return elem != null && elem.getFirstChildWithName(Q_EL_CLOUD) != null;
	}

	/**
	 * Create the endpoint
	 * @param epConfig XML element representing the endpoint
	 * @param anonymousEndpoint flag indicating if it's an anonymous endpoint 
	 * @param props properties
	 * @return the newly created EP
	 */
	public Endpoint createEndpoint(OMElement epConfig, boolean anonymousEndpoint, Properties props) {
		CloudEndpoint clEp = null;
		// epConfig must not be null. Unlike canHandle, this method does not check for it.
		OMElement cloudEl = epConfig.getFirstChildWithName(Q_EL_CLOUD);
		
		if (cloudEl != null) {
			clEp = new CloudEndpoint();
			EndpointDefinition endpoint = createEndpointDefinition(cloudEl);
			clEp.setDefinition(endpoint);
		}
		
		// Returns null when there is no cloud child. anonymousEndpoint and props are ignored.
		return clEp;
	}

	private static QName qname(String localPart) {
		return new QName("http://ws.apache.org/ns/synapse", localPart);
	}

	/**
	 * Create the endpoint definition from the given element
	 * @param elem the XML element under a parent representing this EP
	 * @return the newly created endpoint definition
	 */
	public EndpointDefinition createEndpointDefinition(OMElement elem) {
		EndpointDefinition endpointDefinition = new EndpointDefinition();
		// Properties are read from the cloud child element, not from the outer endpoint element.
		extractSpecificEndpointProperties(endpointDefinition, elem);
		return endpointDefinition;
	}
}
