/*
 * Adds and checks HTTP Basic credentials in a Synapse message's transport headers.
 * handleIncomingMode only records whether an Authorization header arrived. handleNewMode looks up
 * the user's password and writes a Basic header. Anonymous handling is inherited from
 * NoAuthModeHandler, and transparent mode returns false.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class BasicAuthModeHandler extends NoAuthModeHandler implements IAuthModeHandler {

	final static PGLoggingResources LOG_RES = new PGLoggingResources (
			HTTPHeadersMediator.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = BasicAuthModeHandler.LOG_RES.logger();
	static IAuthModeHandler authModeHandler = null;

	
	private Map getTransportHeaders(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		Map headers = (Map)mc.getProperty("TRANSPORT_HEADERS");
		return headers;
	}

	@Override
	public boolean handleIncomingMode(MessageContext synCtx) {
		boolean result = true;
		// The flag starts true, so a null or empty header map is recorded as credentials passed;
		// only a non-empty map without Authorization sets it false.
		boolean credentialsPassed=true;
		
		org.apache.axis2.context.MessageContext ctx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		Map headers =  (Map) ctx.getProperty("TRANSPORT_HEADERS");
		String sAuth = null;
		if (headers != null && !headers.isEmpty()) {
			sAuth = HttpUtils.getHeaderValue(headers, "Authorization", null);
			if(sAuth==null) 
				credentialsPassed = false;
			 else
				 credentialsPassed = true;
						
		}
		ctx.setProperty("CREDENTIALS_PASSED", credentialsPassed);
		return result;
	}

	@Override
	public boolean handleNewMode(MessageContext synCtx,
			IPasswordManager passman, String user, String domain) {
		boolean result = true;
		
		// Without a password manager no header is added and the result stays true.
		if (passman != null)
		{
			try
			{
				String passwd = passman.retrievePassword(user);
				// A null or empty password adds no header, logs a warning naming the user and
				// fails the call.
				if (!StringUtils.isEmpty(passwd)) {
					this.addNewAuthHeader(synCtx, user, 
							passwd, domain);
					result = true;
				}
				else {
					logger.warn("0070.0001", user);
					result = false;
				}
			}
			catch (Exception e)
			{
				String endPoint = null;
				
				// The endpoint is logged only when the message has a To address, otherwise null is
				// logged.
				if (synCtx != null && synCtx.getTo()!=null) endPoint = synCtx.getTo().getAddress();
				logger.error ("0070.0041", new Object[] { endPoint,AuthMode.NEW,e.getMessage()}, e);
				
				result = false;
			}
		}		
		
		
		return result;
	}

	@Override
	public boolean handleTransparentMode(MessageContext synCtx) {
		return false;
	}
	

	/**
	 * This class declares its own authModeHandler field, so this instance is separate from the one
	 * NoAuthModeHandler.getInstance returns.
	 */
	public static synchronized IAuthModeHandler getInstance() {
		if (authModeHandler == null) authModeHandler = new BasicAuthModeHandler ();
		
		return authModeHandler;
	}

	private void  addNewAuthHeader(MessageContext synCtx, String user, 
			String password, String domain) {
		Map headers = getTransportHeaders(synCtx);
		if (headers != null) {
			// put replaces any entry under the exact key Authorization; with no header map nothing
			// is added, yet handleNewMode still returns true.
			headers.put ("Authorization",
					"Basic " +
					getBase64EncodedAuthorization (user,password,domain)
			);
		}
	}
	
	private String getBase64EncodedAuthorization(String user, String password, String domain) {
		StringBuilder sbUser = new StringBuilder();
		if (StringUtils.isNotEmpty(domain))
			sbUser.append(domain).append("\\");
		
        sbUser.append(user).append(":").append(password); 
               
        return Base64.encode(sbUser.toString().getBytes());	
	}
}
