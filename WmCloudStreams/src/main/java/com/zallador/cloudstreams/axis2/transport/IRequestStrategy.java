/*
 * Decides for each message whether the transport sender routes it as a request or a response.
 */
package com.zallador.cloudstreams.axis2.transport;

import org.apache.axis2.context.MessageContext;

public interface IRequestStrategy {
	boolean isRequest(MessageContext msgCtx);
}
