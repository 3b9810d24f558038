package com.zallador.cloudstreams.config.endpoints;

import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.util.ConfigUtil;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.endpoints.DefaultEndpoint;

public class CloudEndpoint extends DefaultEndpoint {

	/**
	 * Send the message (forward) using the proper cloud transport
	 */
	@Override
	public void send(MessageContext synCtx) {
		
		// Other MessageContext kinds skip the retargeting and go to super.send unchanged.
		if (synCtx instanceof Axis2MessageContext) {
			Axis2MessageContext axisCtx = (Axis2MessageContext)synCtx;
			org.apache.axis2.context.MessageContext axis2MsgCtx = axisCtx.getAxis2MessageContext();
			
			// Transport and To are both set before super.send, so the delegated send sees them.
			axis2MsgCtx.setTransportOut(getCloudOutTransport());
			axis2MsgCtx.setTo(new EndpointReference("local://"));
		}
		
		super.send(synCtx);
	}
	
	protected TransportOutDescription getCloudOutTransport() {
		AxisConfiguration axisCfg = getConfigurationContext().getAxisConfiguration();
		return axisCfg.getTransportOut("local");
	}
	
	protected ConfigurationContext getConfigurationContext() {
		return getConfigContextSupplier().getConfigurationContext();
	}
	
	protected IConfigurationContextSupplier getConfigContextSupplier() {
		// The bean is fetched from ConfigUtil on every call; a bean of another type fails here
		// with a ClassCastException.
		return (IConfigurationContextSupplier) ConfigUtil.getInstance().getBean("configurationcontextsupplier");
	}
	
	/**
	 * Reports a suspend fault only when this endpoint has a parent endpoint.
	 * @see DefaultEndpoint#isSuspendFault(MessageContext synCtx)
	 */
	protected boolean isSuspendFault (MessageContext synCtx) {
		return getParentEndpoint() != null;
	}
}
