package com.zallador.cloudstreams.axis2.transport;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;

import java.util.HashMap;
import java.util.Map;

import org.apache.axiom.om.util.UUIDGenerator;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;
import org.apache.commons.lang.StringUtils;

/**
 * Native support for the listening side of CloudStream transport so Axis2 can "see" if needed to.
 *
 */
public class CloudStreamsTransportListener implements TransportListener, ICloudStreamsLogger {

	/**
	 * Maps session token to session context. Created in init, so the methods that use it need init
	 * to have run first. Emptied by stop.
	 */
	Map<String, SessionContext> sessionManager = null;
	ConfigurationContext configContext = null;
	MessageContextHelper msgCtxHelper = null;
	String alias = null;

	public void init(ConfigurationContext axisConf, TransportInDescription transportIn) throws AxisFault {

		// Initialize the session manager
		sessionManager = new HashMap<String, SessionContext>();

		configContext = axisConf;
		msgCtxHelper = new MessageContextHelper(axisConf);

		// A null transport description gives an empty alias for the log messages.
		String transportAlias = (transportIn == null ? "" : transportIn.getName());
		coreLogger.debug("0101.0022", new Object[] {transportAlias});
		alias = transportAlias;
	}

	public void start() throws AxisFault {
		coreLogger.debug("0101.0023", new Object[] {alias});
	}

	/**
	 * Gets called during shutdown of the listener
	 * @throws AxisFault
	 */
	public void stop() throws AxisFault {
		coreLogger.debug("0101.0014", new Object[] {alias});
		if (sessionManager != null) {
			sessionManager.clear();
		}
	}

	/**
	 * Gets called after shutdown of the listener
	 */
	public void destroy() {
		try {
			// destroy reuses stop to clear the sessions and ignores its AxisFault, so the final
			// debug line is still logged.
			stop();
		} catch (AxisFault e) {
			//Silenced
		}
		
		coreLogger.debug("0101.0028", new Object[] {alias});

	}

	/**
	 * Always returns null, whereas getEPRsForService returns an empty array.
	 */
	public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {

		// Currently not in use
		return null;

	}

	public EndpointReference[] getEPRsForService(String serviceName, String ip)	throws AxisFault {
		return new EndpointReference[0];
	}

	/**
	 * Get or create a session context
	 * @param messageContext
	 * @return Session Context
	 */
	public SessionContext getSessionContext(MessageContext messageContext) {

		SessionContext sessionContext = null;

		if (messageContext != null) {
			sessionContext = messageContext.getSessionContext();
			// The Cookie value is used only when the context has no session yet. The new session
			// is registered under it, or under a generated token if it is empty.
			String sessionToken = (String) messageContext.getProperty("Cookie");

			if (sessionContext == null) {
				sessionContext = createSessionContext(sessionToken);
				messageContext.setSessionContext(sessionContext);
			}
		}

		return sessionContext;
	}

	public synchronized boolean isSessionContextExist(String sessionToken) {

	    boolean exists = false;

	    // A null or empty token returns false without touching the map.
	    if (StringUtils.isNotEmpty(sessionToken)) {
	    	exists = sessionManager.containsKey(sessionToken);
	    }

	    return exists;
	}

	/**
	 * Creates a message context without a session token.
	 * @return Message Context
	 */
	public MessageContext createMessageContext() {
		return createMessageContext(null);
	}

	/**
	 * Creates a message context with a session token. Pulls an existing session if one exists.
	 * @param sessionToken
	 * @return Message Context
	 */
	public MessageContext createMessageContext(String sessionToken) {

		MessageContext msgCtx = null;
		// A null or unknown token finds nothing. A new session is then made with its own token,
		// not the given one.
		SessionContext sessionContext  = getSessionContext(sessionToken);

		// If no session context exists create one and use it for the message
		if (sessionContext == null) {
			sessionContext = createSessionContext();
		}

		msgCtx = msgCtxHelper.createMessageContext(sessionContext);

		return msgCtx;
	}

	public SessionContext createSessionContext() {
		return createSessionContext(null);
	}

	/**
	 * Create a session context based on a cookie id.
	 * @param sessionToken
	 * @return SessionContext
	 */
	public synchronized SessionContext createSessionContext(String sessionToken) {

		// If no session token is given create one based on current session or generate a uuid
        if (StringUtils.isEmpty(sessionToken)) {
        	// Token order: the given token, then the current server session ID, then a random
        	// UUID.
        	Session session = InvokeState.getCurrentSession();
        	if (session != null) {
        		sessionToken = session.getSessionID();
        	}
        }
        if (StringUtils.isEmpty(sessionToken)) {
            sessionToken = UUIDGenerator.getUUID();
        }

        SessionContext sessionContext = new SessionContext();
        sessionContext.setCookieID(sessionToken);
        // A token already in the map has its earlier context replaced.
        sessionManager.put(sessionContext.getCookieID(), sessionContext);

        return sessionContext;
	}

	/**
	 * Looks up a specific session context using a session token
	 * @param sessionToken
	 * @return SessionContext
	 */
	public synchronized SessionContext getSessionContext(String sessionToken) {

		SessionContext context = null;

		if (StringUtils.isNotEmpty(sessionToken)) {
			context = sessionManager.get(sessionToken);
		}

		return context;
	}

	/**
	 * Destroys a session context
	 * @param sessionToken
	 */
	public synchronized void destroySessionContext(String sessionToken) {
		// An unknown token is only logged at debug; nothing is thrown.
		Object old = sessionManager.remove(sessionToken);

		// Log in case a wrong session token was given
		if (old == null) {
			coreLogger.debug("0101.0099", sessionToken);
		}

	}

}
