package com.zallador.pg.mediators;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Runs just before a message leaves the mediation (to the native service, or back to the
 * client): copies the gateway's mediation properties (those named pg.*, such as the consumer
 * name) from the Synapse message onto its Axis2 message, where the transport-level handlers
 * (monitoring, response codes) read them.
 */
public class PGOutboundMediator extends AbstractMediator {

	public static final String PG_PROPERTY_PREFIX = "pg.";

	public boolean mediate(MessageContext synCtx) {
		if (synCtx instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext axis2Ctx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			if (axis2Ctx != null) {
				for (Object key : synCtx.getPropertyKeySet()) {
					if (key instanceof String && ((String) key).startsWith(PG_PROPERTY_PREFIX)) {
						Object value = synCtx.getProperty((String) key);
						if (value != null) {
							axis2Ctx.setProperty((String) key, value);
						}
					}
				}
			}
		}
		return true;
	}
}
