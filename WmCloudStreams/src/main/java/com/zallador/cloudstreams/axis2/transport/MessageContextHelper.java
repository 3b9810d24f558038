package com.zallador.cloudstreams.axis2.transport;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;

import javax.security.auth.Subject;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.description.TransportOutDescription;

/**
 * Helper class to construct a MessageContext for a session context.
 *
 *
 */
public class MessageContextHelper implements ICloudStreamsLogger {

	// Holds onto axis context config that can be used for generating contexts
	protected ConfigurationContext axis2ConfigContext = null;
	
	public MessageContextHelper(ConfigurationContext cfgContext) {
		axis2ConfigContext = cfgContext;
	}

	/**
	 * Create a new incoming message context for this sessionContext.
	 * @param sessionContext
	 * @return MessageContext
	 */
	public MessageContext createMessageContext(SessionContext sessionContext) {

		// Create and configure the incoming message context object
		MessageContext msgContext = axis2ConfigContext.createMessageContext();
		// The session context serves as both the session and the parent of the message context.
		msgContext.setSessionContext(sessionContext);
		msgContext.setParent(sessionContext);
		// Cookie carries the session token, the same property the listener reads when a context
		// has no session.
		msgContext.setProperty("Cookie", sessionContext.getCookieID());
		msgContext.setIncomingTransportName("local");
		
		// Get the user associated with the current thread and set it in the msgContext
		User user = InvokeState.getCurrentUser();

		// A missing user or session is logged as an error. The context is still returned, just
		// without that property.
		if (user == null  ){
			coreLogger.error("0101.0019");
		} else {

			msgContext.setProperty("is.currentUser", user.getName());
		}
		
		// Get the session associated with current thread and set its JAAS subject in the msgContext
		Session session = InvokeState.getCurrentSession();
		if (session == null) {
			coreLogger.error("0101.0024");
		} else {
			Subject subject = session.getJaasSubject();
			msgContext.setProperty("sin.jaas.transport.subject", subject);
		}
		
		TransportInDescription transportIn = axis2ConfigContext.getAxisConfiguration().getTransportIn("local");
		TransportOutDescription transportOut = axis2ConfigContext.getAxisConfiguration().getTransportOut("local");
		
		// Both local transports are needed; if either is missing, neither is set.
		if (transportIn == null || transportOut == null) {
			coreLogger.error("0101.0020");
		} else {
			msgContext.setTransportOut(transportOut);
			msgContext.setTransportIn(transportIn);
		}
		
		
		// The context is marked server side even when the steps above logged errors.
		msgContext.setServerSide(true);

		return msgContext;
	}
}
