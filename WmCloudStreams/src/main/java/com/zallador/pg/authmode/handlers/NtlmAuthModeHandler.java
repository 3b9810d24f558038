package com.zallador.pg.authmode.handlers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class NtlmAuthModeHandler implements IAuthModeHandler {

	static final PGLoggingResources LOG_RES = new PGLoggingResources(
			HTTPHeadersMediator.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = LOG_RES.logger();

	static IAuthModeHandler authModeHandler = null;

	@Override
	public boolean handleAnonymousMode(MessageContext synCtx) {
		// Anonymous access is not offered for NTLM and is always reported as failed.
		return false;

	}

	@Override
	public boolean handleIncomingMode(MessageContext synCtx) {
		boolean result = true;
		boolean credentialsPassed = true;

		org.apache.axis2.context.MessageContext ctx = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();
		Map headers = (Map) ctx
				.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);

		// With no headers or an empty map nothing is parsed or removed and credentialsPassed stays
		// true.
		if (headers != null && !headers.isEmpty()) {
			String sAuth = HttpUtils.getHeaderValue(headers, "Authorization",
					null);
			if (sAuth == null) {
				// Credentials not passed
				credentialsPassed = false;
			} else {
				credentialsPassed = true;
				try {
					String userPassword[] = null;
					userPassword = HttpUtils.getUserAndPassword(sAuth);

					int index = userPassword[0].indexOf("\\");
					if (index > 0) {
						String domain = userPassword[0].substring(0, index);
						String user = userPassword[0].substring(index + 1);

						setNTLMCredentials(user, userPassword[1], domain);
					}
				} catch (Exception e) {
					// Parse or reflection failures are only logged, so the header is still removed
					// below.
					logger.error("0070.0082",e);
				}

				String key = org.apache.axis2.transport.http.HTTPConstants.HEADER_AUTHORIZATION;

				if (headers != null) {
					// The Authorization header is dropped so it is not forwarded; the method's
					// result is whatever the removal reports.
					result = HttpUtils.removeHeader(headers, key);
				}
			}
		}
		ctx.setProperty("CREDENTIALS_PASSED", credentialsPassed);
		return result;
	}

	private Map getTransportHeaders(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();
		return (Map) mc
				.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
	}

	private void setNTLMCredentials(String user, String password, String domain)
			throws Exception {

		// Loaded by name at runtime, so a missing class surfaces as ClassNotFoundException thrown
		// to the caller.
		Class invokeStateCls = Class
				.forName("com.wm.app.b2b.server.InvokeState");
		Class[] cls = {};
		Method currentInvokeStateMeth = invokeStateCls.getDeclaredMethod(
				"getCurrentState", cls);
		Object[] nullarg = {};
		Object InvokeStateInstance = currentInvokeStateMeth.invoke(
				invokeStateCls, nullarg);

		Class[] args = { String.class, Object.class };
		Method setPrivateDataMethod = invokeStateCls.getDeclaredMethod(
				"setPrivateData", args);
		// One argument array is reused; each pair is passed to its own invoke before the array is
		// overwritten.
		Object[] paramsarr = new Object[2];
		paramsarr[0] = "Mediator-User";
		paramsarr[1] = user;
		setPrivateDataMethod.invoke(InvokeStateInstance, paramsarr);
		paramsarr[0] = "Mediator-Domain";
		paramsarr[1] = domain;
		setPrivateDataMethod.invoke(InvokeStateInstance, paramsarr);
		paramsarr[0] = "Mediator-Pass";
		paramsarr[1] = password;
		setPrivateDataMethod.invoke(InvokeStateInstance, paramsarr);
	}

	/**
	 * Method called when the target system requires the mediator to use the
	 * stored credentials
	 * 
	 * @param synCtx
	 * @return false if the stored NTLM credentials cannot be retrieved or
	 *         set; true in all other cases
	 */
	@Override
	public boolean handleNewMode(MessageContext synCtx, IPasswordManager passman,
			String user, String domain) {
		boolean result = true;
		String passwd;
		if (passman != null) {
			try {
				passwd = passman.retrievePassword(user);
				if (!StringUtils.isEmpty(passwd)) {
					setNTLMCredentials(user, passwd, domain);
					result = true;
				} else {
					// An empty stored password only logs a warning; no credentials are set and the
					// result stays true.
					logger.warn("0070.0001",user);
				}
			} catch (Exception e) {
				String endPoint = null;
				if (synCtx != null) {
					if (synCtx.getTo() != null)
						endPoint = synCtx.getTo().getAddress();
				}
				// Errors are logged and the result becomes false.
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
		boolean result = true;
		String key = org.apache.axis2.transport.http.HTTPConstants.HEADER_AUTHORIZATION;
		Map headers = getTransportHeaders(synCtx);
		// A missing header map leaves the result true; the reflection step below can still turn it
		// false.
		if (headers != null) {
			result = HttpUtils.removeHeader(headers, key);
		}
		try {
			setMediatorInTransparentMode();
		} catch (Exception exc) {
			// Header removal may have succeeded, but failing to set the transparent flag makes the
			// whole call report false.
			result = false;
		}
		return result;
	}

	private void setMediatorInTransparentMode() throws Exception {

		Class invokeStateCls = Class
				.forName("com.wm.app.b2b.server.InvokeState");
		Class[] cls = {};
		Method currentInvokeStateMeth = invokeStateCls.getDeclaredMethod(
				"getCurrentState", cls);
		Object[] nullarg = {};
		Object InvokeStateInstance = currentInvokeStateMeth.invoke(
				invokeStateCls, nullarg);

		Class[] args = { String.class, Object.class };
		Method setPrivateDataMethod = invokeStateCls.getDeclaredMethod(
				"setPrivateData", args);
		Object[] paramsarr = new Object[2];
		paramsarr[0] = "Mediator-TransparentMode";
		paramsarr[1] = true;
		setPrivateDataMethod.invoke(InvokeStateInstance, paramsarr);
	}

	public static synchronized IAuthModeHandler getInstance() {
		if (authModeHandler == null) {
			authModeHandler = new NtlmAuthModeHandler();
		}
		return authModeHandler;
	}

}
