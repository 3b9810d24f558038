/* Stand-in for the host integration server's API: decides the HTTP status of an outgoing web service response. */
package com.wm.app.b2b.server.wss;

import org.apache.axis2.context.MessageContext;

public interface HTTPResponseCodeCallback {
	interface ResponseCode {
		int getResponseCode();
		String getResponseMessage();
	}

	ResponseCode getResponseCode(MessageContext ctx);
}
