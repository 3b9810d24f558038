package com.zallador.cloudstreams.axis2.transport;

import org.apache.axis2.context.MessageContext;

/**
 * The default request strategy that identifies whether an incoming message is a request or not.
 *
 */
public class DefaultRequestStrategy implements IRequestStrategy {

	/**
	 * Return true if a message is a request i.e. not a response.
	 */
	public boolean isRequest(MessageContext msgCtx) {
		return !isResponse(msgCtx);
	}
	
	/*
	 * Returns true if the current invocation is a response
	 */
	private boolean isResponse(MessageContext msgCtx) {
		// Only a Boolean TRUE marks a response. A missing property, false, or the String "true"
		// all count as a request.
		return Boolean.TRUE.equals(msgCtx.getProperty("synapse.isresponse"));
	}
}
