package com.zallador.pg.mediators;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * First mediator of services that ask the client for HTTP credentials. A request that comes
 * without an Authorization header is the first leg of a non-preemptive authentication: it is
 * marked (SKIP_EVENT_PUBLISH) so that the challenge it receives is not reported as a failed
 * call.
 */
public class NonPremptiveAuthMediator extends AbstractMediator {

	public static final String PROP_SKIP_EVENT_PUBLISH_KEY = "SKIP_EVENT_PUBLISH";

	public boolean mediate(MessageContext synCtx) {
		if (synCtx instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext axis2Ctx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			Object headers = axis2Ctx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
			boolean hasAuth = false;
			if (headers instanceof Map) {
				for (Object key : ((Map<?, ?>) headers).keySet()) {
					if (key != null && "Authorization".equalsIgnoreCase(key.toString())) {
						hasAuth = true;
						break;
					}
				}
			}
			axis2Ctx.setProperty(PROP_SKIP_EVENT_PUBLISH_KEY, Boolean.valueOf(!hasAuth));
		}
		return true;
	}
}
