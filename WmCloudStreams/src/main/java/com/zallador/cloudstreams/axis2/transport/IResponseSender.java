/*
 * Called by the transport sender for non-request messages, after which the response is marked
 * written.
 */
package com.zallador.cloudstreams.axis2.transport;

import org.apache.axis2.context.MessageContext;

public interface IResponseSender extends ICloseable {
	void sendResponse(MessageContext msgContext) throws Exception;
}
