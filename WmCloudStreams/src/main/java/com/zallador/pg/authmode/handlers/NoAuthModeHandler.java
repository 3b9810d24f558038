/*
 * Handles requests sent without credentials. Anonymous mode removes any Authorization header and
 * marks the Axis2 context as having passed credentials, while the other modes return false.
 * BasicAuthModeHandler extends this class and inherits that anonymous handling.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class NoAuthModeHandler implements IAuthModeHandler {

	static IAuthModeHandler authModeHandler = null;

	@Override
	public boolean handleAnonymousMode(MessageContext synCtx) {
		boolean result = true;
		// CREDENTIALS_PASSED is set true in every case, whatever removeHeader returns.
		boolean credentialsPassed=true;
		
		org.apache.axis2.context.MessageContext ctx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		String key = "Authorization"; // Using key as Authorization always.
		// Removal of the unsecure authorization header if any.
		Map headers = getTransportHeaders(synCtx);
			
		// With no header map the result stays true; otherwise it is whatever removeHeader reports.
		if (headers != null)
			result = HttpUtils.removeHeader(headers,key);
		
		// Add CREDENTIALS_PASSED property true

		ctx.setProperty("CREDENTIALS_PASSED", credentialsPassed);
		
		return result;
	}

	@Override
	public boolean handleNewMode(MessageContext synCtx,
			IPasswordManager passman, String user, String domain) {
		return false;
	}

	@Override
	public boolean handleIncomingMode(MessageContext synCtx) {
		return false;
	}

	@Override
	public boolean handleTransparentMode(MessageContext synCtx) {
		return false;
	}
	
	private Map getTransportHeaders(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		return (Map)mc.getProperty("TRANSPORT_HEADERS");
	}

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
	 */
	public static synchronized IAuthModeHandler getInstance() {
		if (authModeHandler == null) authModeHandler = new NoAuthModeHandler ();
		
		return authModeHandler;
	}
}
