/*
 * Called by the transport sender for messages the request strategy flags as requests.
 */
package com.zallador.cloudstreams.axis2.transport;

import org.apache.axis2.context.MessageContext;

public interface IRequestSender extends ICloseable {

	void sendRequest(MessageContext msgContext) throws Exception;
}
