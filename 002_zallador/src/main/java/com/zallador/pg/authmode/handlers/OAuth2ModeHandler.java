/*
 * Accepts an incoming request only when it carries a Bearer Authorization header. New, anonymous
 * and transparent modes are rejected with false, and nothing is written to the message context.
 * getInstance lazily creates one shared instance.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class OAuth2ModeHandler implements IAuthModeHandler {

	final static PGLoggingResources LOG_RES = new PGLoggingResources (
			HTTPHeadersMediator.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = OAuth2ModeHandler.LOG_RES.logger();
	static IAuthModeHandler authModeHandler = null;

	@Override
	public boolean handleIncomingMode(MessageContext synCtx) {
		// Stays false when the header map is null or empty, so a request without headers is
		// rejected.
		boolean result = false;
		org.apache.axis2.context.MessageContext ctx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();

        Map headers =  (Map) ctx.getProperty("TRANSPORT_HEADERS");
		String sAuth = null;
		if (headers != null && !headers.isEmpty()) {
			sAuth = HttpUtils.getHeaderValue(headers, "Authorization", null);			
			// The trimmed value is matched without regard to case against seven characters
			// including the space: bearer abc passes, while Bearer alone trims to six characters
			// and fails.
			if(sAuth!=null && sAuth.trim().regionMatches(true, 0, "Bearer ", 0, 7)) {
				result = true;
			 }
			 else{
				result = false;	 
			}
						
		}
		return result;
	}

	@Override
	public boolean handleNewMode(MessageContext synCtx, IPasswordManager passman, String user, String domain) {
		return false;
	}

	@Override
	public boolean handleAnonymousMode(MessageContext synCtx) {
		return false;
	}

	@Override
	public boolean handleTransparentMode(MessageContext synCtx) {
		return false;
	}

	public static synchronized IAuthModeHandler getInstance() {
		if (authModeHandler == null) authModeHandler = new OAuth2ModeHandler ();
		
		return authModeHandler;
	}

}
