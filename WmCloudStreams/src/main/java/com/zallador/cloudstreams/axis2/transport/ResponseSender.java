/*
 * Hands the response message context back to the VirtualServiceDispatcher stored as
 * OutTransportInfo instead of writing to a network transport. Any other value there raises a
 * RuntimeException. cleanup and stop do nothing.
 */
package com.zallador.cloudstreams.axis2.transport;

import com.zallador.cloudstreams.vs.impl.VirtualServiceDispatcher;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class ResponseSender extends AbstractMessageSender implements
		IResponseSender {

	@Override
	public void sendResponse(MessageContext msgContext) throws AxisFault {
		Object outTransportInfo = msgContext.getProperty("OutTransportInfo");
		if ((outTransportInfo instanceof VirtualServiceDispatcher)) {
			VirtualServiceDispatcher vsDispatcher = (VirtualServiceDispatcher) outTransportInfo;
			vsDispatcher.setResponseContext(msgContext);
		} else {
			throw new RuntimeException(
					CORE_LOG_RES.newMessage("0101.0036").getMessage());
		}
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void stop() {
	}
}
