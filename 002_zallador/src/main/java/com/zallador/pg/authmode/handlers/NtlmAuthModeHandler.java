/*
 * Moves NTLM credentials from an incoming Authorization header or a password manager into the
 * hosting server's per-request invoke state, which it reaches by reflection. handleIncomingMode
 * extracts domain and user from the header and then strips that header. handleNewMode stores a
 * looked-up password. handleTransparentMode strips the header and flags the invoke state. Values
 * are stored through setPrivateData under keys starting with Mediator-. Anonymous mode returns
 * false, and getInstance lazily creates one shared instance.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class NtlmAuthModeHandler implements IAuthModeHandler {

	final static PGLoggingResources LOG_RES = new PGLoggingResources (
			HTTPHeadersMediator.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = NtlmAuthModeHandler.LOG_RES.logger();
	static IAuthModeHandler authModeHandler = null;

	@Override
	public boolean handleAnonymousMode(MessageContext synCtx) {
		return false;
	}

	@Override
	public boolean handleIncomingMode(MessageContext synCtx) {
		boolean result = true;
		// Starts true, so a null or empty header map is recorded as credentials passed.
		boolean credentialsPassed=true;
		
		org.apache.axis2.context.MessageContext ctx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        Map headers =  (Map) ctx.getProperty("TRANSPORT_HEADERS");
		String sAuth = null;
		if (headers != null && !headers.isEmpty()) {
			sAuth = HttpUtils.getHeaderValue(headers, "Authorization", null);
			
			if(sAuth==null) 
				credentialsPassed = false;
			 else{
				credentialsPassed = true;
				 try {
					    // HttpUtils splits the header value into the user at index 0 and the
					    // password at index 1. Any exception here or in the reflective calls is
					    // only logged, and the header is still removed below.
					    String[] userPassword = HttpUtils.getUserAndPassword(sAuth);
						int index = userPassword[0].indexOf("\\");
						// Credentials are stored only when a non-empty domain precedes the first
						// backslash: CORP\bob gives index 4, domain CORP and user bob, while bob
						// (index -1) or \bob (index 0) stores nothing.
						if (index > 0) {
							String domain = userPassword[0].substring(0, index);
							String user = userPassword[0].substring(index+1);
							setNTLMCredentials(user,userPassword[1],domain);
						}
					} catch (Exception e) {
						logger.error("0070.0082",e);
					}
					
					String key = "Authorization"; // Using key as Authorization always.
					// Removal of the unsecure authorization header if any.
					if (headers != null)
						result = HttpUtils.removeHeader(headers,key);	
			}
						
		}
		ctx.setProperty("CREDENTIALS_PASSED", credentialsPassed);
		return result;
	}

	private Map getTransportHeaders(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		Map headers = (Map)mc.getProperty("TRANSPORT_HEADERS");
		return headers;
	}
	
	
	// Set the credentials against the current invoke state (private data hash table)
	private void setNTLMCredentials(String user,String password,String domain) throws Exception
    {
    	// The class and its static-style getCurrentState lookup are resolved by name at run time;
    	// a missing class or method throws to the caller, which logs it or turns it into false.
    	Class invokeStateCls = Class.forName("com.wm.app.b2b.server.InvokeState");
        Class cls[] = new Class[0];
        Method currentInvokeStateMeth = invokeStateCls.getDeclaredMethod("getCurrentState", cls);
        Object nullarg[] = new Object[0];
        Object InvokeStateInstance = currentInvokeStateMeth.invoke(invokeStateCls, nullarg);
        
        Class args[] = new Class[2];
        args[0] = String.class;
        args[1] = Object.class;
        Method setPrivateDataMethod = invokeStateCls.getDeclaredMethod("setPrivateData", args);
        
        // One argument array is reused for three calls, storing user, then domain, then password
        // under separate keys.
        Object paramsarr[] = new Object[2];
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
	 * Stores the looked-up password, the user and the domain in the invoke state. An empty
	 * password only logs a warning and the result stays true; an exception is logged and the
	 * result is false.
	 */
	@Override
	public boolean handleNewMode (MessageContext synCtx, IPasswordManager passman, String user, String domain)
	{
		boolean result = true;
		
		// A null password manager stores nothing and leaves the result true.
		if (passman != null)
		{
			try
			{
				String passwd = passman.retrievePassword(user);
				if (!StringUtils.isEmpty(passwd)) {
					setNTLMCredentials(user, 
							passwd, domain);
					result = true;
				}
				else
					logger.warn("0070.0001", user);
			}
			catch (Exception e)
			{
				String endPoint = null;
				
				if (synCtx != null && synCtx.getTo()!=null) endPoint = synCtx.getTo().getAddress();
				logger.error ("0070.0041", new Object[] { endPoint,AuthMode.NEW,e.getMessage()}, e);
				result = false;
				
				
			}
		}		
		
		return result;
	}
	
	@Override
	public boolean handleTransparentMode(MessageContext synCtx) {
		boolean result = true;
		
		String key = "Authorization"; // Using key as Authorization always.
		// Removal of the unsecure authorization header if any.
		Map headers = getTransportHeaders(synCtx);
			
		// The header is removed before the invoke state is marked, so if marking throws, the
		// result is false though the header is already gone.
		if (headers != null)
			result = HttpUtils.removeHeader(headers,key);
		
		// Mark the current invoke state as transparent mode
		try {
			setMediatorInTransparentMode();
		} catch (Exception exc) {
			result = false;
		}
		
		
		return result;
	}
	
	/**
	 * Repeats the reflective lookup of setNTLMCredentials and stores Boolean true under
	 * Mediator-TransparentMode.
	 */
	private void setMediatorInTransparentMode() throws Exception {
    	Class invokeStateCls = Class.forName("com.wm.app.b2b.server.InvokeState");
        Class cls[] = new Class[0];
        Method currentInvokeStateMeth = invokeStateCls.getDeclaredMethod("getCurrentState", cls);
        Object nullarg[] = new Object[0];
        Object InvokeStateInstance = currentInvokeStateMeth.invoke(invokeStateCls, nullarg);
        
        Class args[] = new Class[2];
        args[0] = String.class;
        args[1] = Object.class;
        Method setPrivateDataMethod = invokeStateCls.getDeclaredMethod("setPrivateData", args);
        
        Object paramsarr[] = new Object[2];
        paramsarr[0] = "Mediator-TransparentMode";
        paramsarr[1] = Boolean.valueOf(true);
        
        setPrivateDataMethod.invoke(InvokeStateInstance, paramsarr);
    }
	

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
	 */
	public static synchronized IAuthModeHandler getInstance() {
		if (authModeHandler == null) authModeHandler = new NtlmAuthModeHandler ();
		
		return authModeHandler;
	}
	

}
