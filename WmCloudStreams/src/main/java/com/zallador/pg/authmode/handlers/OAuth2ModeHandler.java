package com.zallador.pg.authmode.handlers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class OAuth2ModeHandler implements IAuthModeHandler {

	static final PGLoggingResources LOG_RES = new PGLoggingResources(
			HTTPHeadersMediator.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = LOG_RES.logger();

	static IAuthModeHandler authModeHandler = null;

	@Override
	public boolean handleIncomingMode(MessageContext synCtx) {

		boolean result = true;

		org.apache.axis2.context.MessageContext ctx = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();
		Map headers = (Map) ctx
				.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);

		// A missing or empty header map leaves the result true.
		if (headers != null && !headers.isEmpty()) {
			String sAuth = HttpUtils.getHeaderValue(headers, "Authorization",
					null);
			// Matches "bearer" anywhere in the value, not only as the scheme prefix, and only in
			// these three casings. For example, "bEarer" fails.
			if (sAuth == null
					|| !(sAuth.contains("bearer") || sAuth.contains("BEARER") || sAuth
							.contains("Bearer"))) {
				// No bearer token passed
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Method called when the target system requires the mediator to use the
	 * stored credentials
	 * 
	 * @param synCtx
	 * @return always false
	 */
	@Override
	public boolean handleNewMode(MessageContext synCtx, IPasswordManager passman,
			String user, String domain) {
		// not implemented
		return false;
	}

	@Override
	public boolean handleAnonymousMode(MessageContext synCtx) {
		// not implemented
		return false;
	}

	/**
	 * Method called when the source system has provided the credentials and the
	 * mediator should forward them to the target system
	 * 
	 * @param synCtx
	 * @return always false
	 */
	@Override
	public boolean handleTransparentMode(MessageContext synCtx) {
		// not implemented
		return false;
	}

	/**
	 * Lazy shared instance, synchronized so that concurrent first calls return the same object.
	 */
	public static synchronized IAuthModeHandler getInstance() {
		if (authModeHandler == null) {
			authModeHandler = new OAuth2ModeHandler();
		}
		return authModeHandler;
	}

}
