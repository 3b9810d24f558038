/*
 * Per-request mediator that merges configured HTTP headers into the Axis2 transport headers, then
 * passes authentication to a handler built for the configured scheme, according to the configured
 * mode. Settings are injected through the setters and read on every call. The chosen mode is left
 * on the Axis2 context as AUTH_MODE. mediate returns true on every path, so the chain continues
 * whatever a handler reports.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.authmode.handlers.IAuthModeHandler;
import com.zallador.pg.authmode.handlers.factory.AuthenticationModeHandlerFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Map;

import org.apache.axiom.om.util.Base64;
import org.apache.axis2.client.Options;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class HTTPHeadersMediator extends AbstractMediator {
	IPasswordManager passman;
	/**
	 * Configured headers to add; on merge they replace incoming headers with the same name.
	 */
	Map<String, String> newHdrs;
	AuthMode  mode;
	AuthScheme scheme;
	final static PGLoggingResources LOG_RES = new PGLoggingResources(
			HTTPHeadersMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = LOG_RES.logger();

	boolean result;
	String user;
	String domain;

	boolean credentialsPassed = true;

	@Override
	public boolean mediate(MessageContext synCtx) {
		if (newHdrs != null && !newHdrs.isEmpty()) {
			Map<String, String> headers = getTransportHeaders(synCtx);

			// If the Axis2 context has no TRANSPORT_HEADERS map, the configured headers are
			// skipped entirely.
			if (headers != null) {
				headers.putAll(newHdrs);
				// Content-Type is not kept as a plain transport header: after the merge it is
				// removed and its value goes into the options as CUSTOM_CONTENT_TYPE, whether it
				// came from the configuration or from the request.
				String ctValue = headers.remove("Content-Type");
				if (ctValue != null) {
					org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx)
							.getAxis2MessageContext();
					Options o = mc.getOptions();
					if (o == null) {
						o = new Options();
					}
					o.setProperty("CUSTOM_CONTENT_TYPE",
							ctValue);
				}
			}
		}

		// With no mode set, no authentication handling runs and AUTH_MODE is not recorded; a mode
		// that matches no case still gets recorded.
		if (mode != null) {
			switch (mode) {
			case ANONYMOUS:
				processAnonMode(synCtx);
				break;
			case INCOMING:
				processIncomingMode(synCtx);
				break;
			case NEW:
				processNewMode(synCtx);
				break;
			case TRANSPARENT:
				processTransparentMode(synCtx);
				break;
			default:
			}

			org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx)
					.getAxis2MessageContext();
			mc.setProperty("AUTH_MODE", mode);
		}

		return true;
	}

	/**
	 * Each process method asks the factory for a new handler for the current scheme on every call;
	 * the outcome goes into the result field, except in anonymous mode, which returns it.
	 */
	private void processIncomingMode(MessageContext synCtx) {
		IAuthModeHandler authModeHandler = 
		        AuthenticationModeHandlerFactory.getInstance().createAuthModeHandler(scheme);
		result = authModeHandler.handleIncomingMode(synCtx);
	}

	private void processNewMode(MessageContext synCtx) {
		IAuthModeHandler authModeHandler = 
		        AuthenticationModeHandlerFactory.getInstance().createAuthModeHandler(scheme);
		// New mode is the only mode that passes the configured user, domain and password manager
		// to the handler.
		result = authModeHandler.handleNewMode(synCtx, passman, user, domain);
	}

	private boolean processAnonMode(MessageContext synCtx) {
		IAuthModeHandler authModeHandler = 
		        AuthenticationModeHandlerFactory.getInstance().createAuthModeHandler(scheme);
		return authModeHandler.handleAnonymousMode(synCtx);
	}
	
	private boolean processTransparentMode(MessageContext synCtx) {
		IAuthModeHandler authModeHandler = 
		        AuthenticationModeHandlerFactory.getInstance().createAuthModeHandler(scheme);
		result = authModeHandler.handleTransparentMode(synCtx);
		return true;
	}

	private Map getTransportHeaders(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();
		// In case any transport headers are present
		return (Map) mc.getProperty("TRANSPORT_HEADERS");
	}

	protected String getBase64EncodedAuthorization(String user,
			String password, String domain) {
		StringBuilder sbUser = new StringBuilder();
		if (StringUtils.isNotEmpty(domain)) {
			sbUser.append(domain).append("\\");
		}
		sbUser.append(user).append(":").append(password);
		return Base64.encode(sbUser.toString().getBytes());
	}

	public void setNewHttpHeaders(Map<String, String> headers) {
		newHdrs = headers;
	}

	public void setPassMan(IPasswordManager passman) {
		this.passman = passman;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public AuthMode getMode() {
		return mode;
	}

	public void setMode(AuthMode mode) {
		this.mode = mode;
	}

	public AuthScheme getScheme() {
		return scheme;
	}

	public void setScheme(AuthScheme scheme) {
		this.scheme = scheme;
	}

	public String getDomain() {
		return this.domain;
	}
}
