package com.zallador.pg.config;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;

/**
 * The client host of a request that the server's reverse gateway forwarded: the first address of
 * the request's X-Forwarded-For header, which the gateway adds with the client's address.
 */
public class ISRGHandler implements IRGHandler {

	public static final String FORWARDED_FOR = "X-Forwarded-For";

	public String getClientHost() {
		InvokeState state = InvokeState.getCurrentState();
		Object info = (state == null) ? null : state.getProtocolInfoIf();
		// Requests that did not come over HTTP have no forwarding header.
		if (!(info instanceof HTTPState) || ((HTTPState) info).getReqHdr() == null) {
			return null;
		}
		String forwardedFor = ((HTTPState) info).getReqHdr().getFieldValue(FORWARDED_FOR);
		if (forwardedFor == null || forwardedFor.trim().isEmpty()) {
			return null;
		}
		return forwardedFor.split(",")[0].trim();
	}
}
