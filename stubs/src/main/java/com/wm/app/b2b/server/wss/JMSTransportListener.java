/* Stand-in for the host integration server's API: the server's JMS transport listener for web services. */
package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;

public class JMSTransportListener implements TransportListener {
	protected ConfigurationContext configurationContext;
	protected TransportInDescription transportIn;
	private volatile boolean running;

	public JMSTransportListener() { }

	public void init(ConfigurationContext ctx, TransportInDescription transportIn) throws AxisFault {
		this.configurationContext = ctx;
		this.transportIn = transportIn;
	}

	/**
	 * This only sets the flag: the stub opens no JMS connection and receives no messages, whereas
	 * an Axis2 transport listener's start begins taking in messages.
	 */
	public void start() throws AxisFault { running = true; }

	public void stop() throws AxisFault { running = false; }

	public boolean isRunning() { return running; }

	public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
		EndpointReference[] eprs = getEPRsForService(serviceName, ip);
		return eprs == null || eprs.length == 0 ? null : eprs[0];
	}

	/** A JMS address named after the service. */
	public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
		return new EndpointReference[] { new EndpointReference("jms:/" + serviceName) };
	}

	/** The addresses of a service published through a web service endpoint alias. */
	public EndpointReference[] getEPRsBasedOnWsEndpoint(String serviceName, String wsEndpointAlias) {
		if (wsEndpointAlias == null || wsEndpointAlias.isEmpty()) return null;
		return new EndpointReference[] { new EndpointReference("jms:/" + serviceName + "?wsEndpointAlias=" + wsEndpointAlias) };
	}

	public SessionContext getSessionContext(MessageContext messageContext) { return null; }

	public void destroy() { running = false; }
}
