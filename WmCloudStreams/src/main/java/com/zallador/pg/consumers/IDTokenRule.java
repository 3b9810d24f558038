package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * Util class that encapsulates the matching rule for a Consumer
 *
 */
public class IDTokenRule {
	
	
	private static final  PGLoggingResources LOG_RES = new PGLoggingResources(IDTokenRule.class, PGLoggingResources.LoggingFacility.CORE);
	private static WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * List of hosts that we can't resolve. Use this to avoid poisoning the
	 * logs with repeated unknown host exceptions
	 */
	static List<String> ignoredHosts;

	/**
	 * Ctor - creates the ignoredHosts list and initializes
	 */
	public IDTokenRule() {
		super();
		// Each new instance replaces the shared static list, which forgets every host ignored so
		// far.
		ignoredHosts = Collections.synchronizedList(new ArrayList<String>());
	}

	/**
	 * Get the first matching consumer for the token
	 * 
	 * @param token
	 *            - the string token to match
	 * @param consumers
	 *            - the consumer list to search
	 * @return consumer name if a consumer identity/token matches, "" otherwise
	 */
	private String getConsumerName(String token, Collection<Consumer> consumers) {

		String consumerName = "";
		// An empty token or null consumer list yields "" without scanning. Otherwise the first
		// consumer in iteration order that lists the token wins.
		if (StringUtils.isNotEmpty(token) && consumers != null) {
			for (Consumer c : consumers) {
				if (c.getTokens().contains(token)) {
					consumerName =  c.getName();
					break;
				}
			}
		}

		return consumerName;
	}

	/**
	 * Query request document for an identifier present in a pre-configured
	 * XPath
	 * 
	 * @param msgCtx
	 *            - the PG message context
	 * @param consumers
	 *            - the consumer list to search
	 * @return consumer name if a consumer identity/token matches request, "" otherwise
	 */
	public String getConsumerFromXPath(MessageContext msgCtx, Collection<Consumer> consumers) {
		// Stays null when no XPath is set or evaluation fails, and getConsumerName turns null into
		// "".
		String result = null;
		SynapseXPath expr = (SynapseXPath) msgCtx
				.getProperty("pg.consumer.xpe");
		// With no XPath stored under "pg.consumer.xpe", the request cannot match any consumer.
		if (expr == null) {
			LOG_RES.logger().trace("0070.0036", new Object[] { msgCtx.getTo().getAddress() });
		} else {
			try {
				if (LOG_RES.logger().isTraceEnabled()) {
					LOG_RES.logger().trace("0070.0037",
							new Object[] { expr.toString(),
									expr.getNamespaces().toString(),
									msgCtx.getTo().getAddress(),
									msgCtx.getEnvelope().toString() });
				}
				// Yields an empty string when nothing matches, which also finds no consumer.
				result = expr.stringValueOf(msgCtx.getEnvelope());
			} catch (JaxenException e) {
				logger.error("0070.0029",
						new Object[] { expr.toString(),
								expr.getNamespaces().toString(),
								e.toString() },
						e);
			}
		}

		return getConsumerName(result, consumers);

	}

	/**
	 * Query request for an IP address that matches a consumer
	 * 
	 * @param msgCtx
	 *            - the PG message context
	 * @param consumers
	 *            - the consumer list to search
	 * @return consumer name if a consumer identity/token matches request, "" otherwise
	 */
	public String getConsumerFromHost(MessageContext msgCtx,
			Collection<Consumer> consumers) {
		boolean isMatch = false;
		String remoteAddr = InetAddrUtil.getRemoteAddress(msgCtx);

		// Unlike getConsumerName, this expects a non-null consumer list.
		for (Consumer c : consumers) {
			List<String> tokens = c.getTokens();

			for (String host : tokens) {
				try {

					// A host that failed to resolve once is skipped on every later request until
					// resetIgnoredHosts runs.
					if (ignoredHosts.contains(host)) {
						continue;
					}

					isMatch = InetAddrUtil.isHostNameAddress(host, remoteAddr);
					if (isMatch) {
						logger.debug("0010.0019", new Object[]{remoteAddr, host});
						return c.getName();
					}
				} catch (UnknownHostException e) {
					// A host is added only after a failed lookup, and contained hosts are skipped
					// before lookup, so entries are not repeated within one thread.
					ignoredHosts.add(host);
				}
			}
		}

		return "";
	}

	/**
	 * Query request for an HTTP user that matches a consumer
	 * 
	 * @param msgCtx
	 *            - the PG message context
	 * @param consumers
	 *            - the consumer list to search
	 * @return consumer name if a consumer identity/token matches request, "" otherwise
	 */
	public String getConsumerFromHttpUser(MessageContext msgCtx,
			Collection<Consumer> consumers) {

		String uname = HttpUtils.getHttpUser(msgCtx);

		return getConsumerName(uname, consumers);
	}

	/**
	 * Query request for a WSS user that matches a consumer
	 * 
	 * @param msgCtx
	 *            - the PG message context
	 * @param consumers
	 *            - the consumer list to search
	 * @return consumer name if a consumer identity/token matches request, "" otherwise
	 */
	public String getConsumerFromWSSUser(MessageContext msgCtx,
			Collection<Consumer> consumers) {

		Principal user = WSSUtil.getRequestWSSUser(msgCtx);

		// Without a WSS principal there is no match.
		return (user != null) ? getConsumerName(user.getName(), consumers) : "";
	}

	/**
	 * Query request for a Session Basic Auth user that matches a consumer.
	 *
	 * @param synCtx
	 *            the message context
	 * @param consumers
	 *            the consumers
	 * @return consumer name
	 */
	public String getConsumerFromCurrentSessionUser(
			MessageContext synCtx, Collection<Consumer> consumers) {

		String sessionUser = getCurrentSessionUser(synCtx);

		return (sessionUser != null) ? getConsumerName(sessionUser, consumers) : "";
	}

	/**
	 * Extract a user from Session Basic Auth.
	 *
	 * @param synCtx
	 *            the message context
	 * @return the user
	 */
	protected String getCurrentSessionUser(MessageContext synCtx) {

		String currentUser = null;

		IAuthorizationManager authzManager = getAuthzManager();
		if (authzManager != null) {
			// The authorization manager's session user takes priority.
			currentUser = authzManager.getSessionUser();
		}

		// Falls back to the "is.currentUser" property only when no session user was found and the
		// context is Axis2-backed. Otherwise null is returned.
		if (StringUtils.isEmpty(currentUser)
				&& synCtx instanceof Axis2MessageContext) {

			currentUser = (String) ((Axis2MessageContext) synCtx)
					.getAxis2MessageContext().getProperty(
							"is.currentUser");
		}
		return currentUser;
	}

	/**
	 * Getter for the manager.
	 *
	 * @return the authorization manager for the retrieving the current user
	 */
	protected IAuthorizationManager getAuthzManager() {
		// The bean is looked up again on every call, so a replaced bean is used at once.
		return (IAuthorizationManager) ConfigUtil.getInstance().getBean(
				"authorizationManager");
	}

	/**
	 * Reset the list of unresolvable hosts
	 */
	public static void resetIgnoredHosts() {
		ignoredHosts.clear();
	}
}
