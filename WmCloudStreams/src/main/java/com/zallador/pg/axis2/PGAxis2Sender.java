package com.zallador.pg.axis2;

import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.endpoints.EndpointDefinition;

/**
 * Sends gateway messages: requests (and responses bound for an endpoint) through the gateway's
 * Axis2 client, replies back to the caller through Synapse.
 */
public class PGAxis2Sender {

	private PGAxis2Sender() {
	}

	/**
	 * Sends the message to the endpoint; a failure is raised as a PGException over its cause (which
	 * the proxy receiver unwraps for local CloudStreams, keeping e.g. the back end's fault text) so the fault
	 * handlers of the message run.
	 */
	public static void sendOn(EndpointDefinition endpoint, MessageContext synapseInMessageContext) {
		try {
			PGAxis2FlexibleMEPClient.send(endpoint, synapseInMessageContext);
		} catch (SynapseException e) {
			throw e;
		} catch (Exception e) {
			throw new com.zallador.pg.exceptions.PGException(PGAxis2Sender.class, e, "0050.0206", e.getMessage());
		}
	}

	public static void sendBack(MessageContext smc) {
		Axis2Sender.sendBack(smc);
	}
}
