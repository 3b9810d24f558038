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

/**
 * Messages that are not Axis2 contexts pass to the default endpoint unchanged.
 */
public class CloudEndpoint extends DefaultEndpoint {
	@Override
	public void send(MessageContext synCtx) {
		// Route Axis2 messages through the local transport
    	if (synCtx instanceof Axis2MessageContext) {
    		Axis2MessageContext axisCtx = (Axis2MessageContext)synCtx;
    		org.apache.axis2.context.MessageContext axis2MsgCtx = axisCtx.getAxis2MessageContext();
    		// Transport and address must be set before super.send, because the default endpoint
    		// sends with whatever the Axis2 context holds at that moment.
    		axis2MsgCtx.setTransportOut(getCloudOutTransport());
    		axis2MsgCtx.setTo(new EndpointReference("local://"));
    	}
    	super.send(synCtx);
	}
	
	/**
	 * Get local transport 
	 * @return TransportOutDescription 
	 */
	protected TransportOutDescription getCloudOutTransport() {
		// The configuration context is looked up again on every send, so the "local" transport
		// must already be registered in it.
		AxisConfiguration axisCfg = getConfigurationContext().getAxisConfiguration();
		TransportOutDescription local = axisCfg.getTransportOut("local");
		return local;
	}

	protected ConfigurationContext getConfigurationContext() {
		return getConfigContextSupplier().getConfigurationContext();
	}

	/**
	 * Using config bean to obtain the supplier.
	 * The supplier has to be configured in a spring xml file as "configurationcontextsupplier".
	 * @return IConfigurationContextSupplier
	 */
	protected IConfigurationContextSupplier getConfigContextSupplier() {
		return (IConfigurationContextSupplier) ConfigUtil.getInstance().getBean("configurationcontextsupplier");
	}
	
	/**
	 * An endpoint with no parent therefore never treats a fault as a suspend fault.
	 */
	protected boolean isSuspendFault(MessageContext synCtx) {
		/* Returns true only when this endpoint has a parent endpoint. */
		return (getParentEndpoint() != null) ? true : false;
	}
}
