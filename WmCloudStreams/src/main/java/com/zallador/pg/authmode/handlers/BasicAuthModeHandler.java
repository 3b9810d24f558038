/*
 * Supplies the HTTP Basic variant of the auth-mode handler contract: the incoming check records on
 * the Axis2 context whether the caller sent an Authorization header, and the stored-credential
 * path looks up a password and writes a Basic Authorization header into the outgoing transport
 * headers. Transport headers are read from the Axis2 message context wrapped by the Synapse
 * context, so every method that casts assumes synCtx is an Axis2MessageContext. Handlers are
 * shared through a lazily created singleton and keep no per-message fields.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Map;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class BasicAuthModeHandler extends NoAuthModeHandler
		implements IAuthModeHandler {
	
	static final PGLoggingResources LOG_RES = new PGLoggingResources(
			HTTPHeadersMediator.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = LOG_RES.logger();

	static IAuthModeHandler authModeHandler = null;

	private Map getTransportHeaders(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();
		return (Map) mc
				.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
	}

	@Override
	public boolean handleIncomingMode(MessageContext synCtx) {

		boolean result = true;
		// Starts true so a request with no transport headers, or an empty map, is still flagged as
		// having passed credentials; only a present map without Authorization sets it false.
		boolean credentialsPassed = true;

		org.apache.axis2.context.MessageContext ctx = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();
		Map headers = (Map) ctx
				.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);

		if (headers != null && !headers.isEmpty()) {
			String sAuth = HttpUtils.getHeaderValue(headers, "Authorization",
					null);
			if (sAuth == null) {
				// Credentials not passed
				credentialsPassed = false;
			} else {
				credentialsPassed = true;
			}
		}
		// Recorded on the Axis2 context for later steps to read; the method itself always returns
		// true.
		ctx.setProperty("CREDENTIALS_PASSED", credentialsPassed);
		return result;
	}

	/**
	 * Method called when the target system requires the mediator to use the
	 * stored credentials
	 * 
	 * @param synCtx
	 * @return true if is able to retrieve the stored password and adds the
	 *         Authorization header
	 */
	@Override
	public boolean handleNewMode(MessageContext synCtx, IPasswordManager passman,
			String user, String domain) {
		boolean result = true;
		String passwd;
		// With no password manager nothing is added and the result stays true.
		if (passman != null) {
			try {
				passwd = passman.retrievePassword(user);
				if (!StringUtils.isEmpty(passwd)) {
					addNewAuthHeader(synCtx, user, passwd, domain);
					result = true;
				} else {
					// A null or empty stored password skips the header and makes the call report
					// false.
					logger.warn("0070.0001", user);
					result = false;
				}
			} catch (Exception e) {
				// The target address, when known, is added to the error log for context.
				String endPoint = null;
				if (synCtx != null) {
					if (synCtx.getTo() != null)
						endPoint = synCtx.getTo().getAddress();
				}
				logger.error("0070.0041",new Object[] {endPoint, AuthMode.NEW, e.getMessage() },e);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Method called when the source system has provided the credentials and the
	 * mediator should forward them to the target system
	 * 
	 * @param synCtx
	 * @return true if the mode is set successfuly
	 */
	@Override
	public boolean handleTransparentMode(MessageContext synCtx) {
		// not implemented
		return false;
	}

	public static synchronized IAuthModeHandler getInstance() {
		if (authModeHandler == null) {
			authModeHandler = new BasicAuthModeHandler();
		}
		return authModeHandler;
	}

	private void addNewAuthHeader(MessageContext synCtx, String user,
			String password, String domain) {

		Map headers = getTransportHeaders(synCtx);
		// Without a header map the header is not set, and handleNewMode still reports true.
		if (headers != null) {
			headers
					.put(
							org.apache.axis2.transport.http.HTTPConstants.HEADER_AUTHORIZATION,
							"Basic "
									+ getBase64EncodedAuthorization(user,
											password, domain));
		}
	}

	private String getBase64EncodedAuthorization(String user, String password,
			String domain) {
		StringBuilder sbUser = new StringBuilder();
		// Example: domain CORP, user bob, password pw gives CORP\bob:pw before Base64 encoding;
		// with no domain it is just bob:pw.
		if (StringUtils.isNotEmpty(domain)) {
			sbUser.append(domain).append("\\");
		}
		sbUser.append(user).append(":").append(password);
		return Base64.encode(sbUser.toString().getBytes());
	}
}
