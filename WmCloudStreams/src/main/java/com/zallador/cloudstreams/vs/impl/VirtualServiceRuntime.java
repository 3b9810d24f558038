/*
 * Sets up virtual service calls over Axis2 and manages their sessions through the CloudStreams
 * transport listener registered as the "local" inbound transport. createServiceDispatcher checks
 * its arguments, mappings and client details, finds or creates a session, and sets the HTTP
 * method, REST or SOAP mode, compression and resource path on the message context and connection.
 * It then runs the request transform and returns a VirtualServiceDispatcher that destroys the
 * session after invocation when no token was passed in. Every listener lookup goes back to the
 * "configurationcontextsupplier" bean, so nothing is cached between calls.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.axis2.transport.CloudStreamsTransportListener;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.ContextType;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.IServiceDispatcher;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.api.MessageContentType;
import com.zallador.cloudstreams.vs.api.MessageHandlerPhase;
import com.zallador.cloudstreams.vs.api.MessageMapContext;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.cloudstreams.vs.api.ResourceType;
import com.zallador.cloudstreams.vs.api.SoapResourceDetails;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.util.ConfigUtil;
import com.wm.util.tspace.InsufficientSpaceException;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;

/**
 * Entry point for virtual services to invoke actual services
 * 
 * 
 */
public class VirtualServiceRuntime implements IVirtualServiceRuntime, ICloudStreamsLogger {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime#createSession()
	 */
	public String createSession() throws VirtualServiceRuntimeException {
		String sessionToken = null;
		try {
			// The cookie ID of a newly created session context is the token callers later pass to
			// createServiceDispatcher or destroySession. If the supplier bean or its context is
			// missing, the listener lookup fails here and the error is wrapped by the catch below.
			sessionToken = getListener().createSessionContext().getCookieID();
		} catch (VirtualServiceRuntimeException vsre) {
			// Rethrown as is so it is not wrapped a second time in the generic handler.
			throw vsre;
		} catch (Exception e) {
			coreLogger.debug("0101.0025", new Object[] { e.getMessage() }, e);
			throw new VirtualServiceRuntimeException("0101.0025", new Object[] { e.getMessage() }, e, coreLogger.getBundleName(), coreLogger.getResourceClassLoader());
		}
		return sessionToken;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime#createServiceDispatcher(java.lang.String, java.lang.String,
	 * com.zallador.pg.config.ClientDetails, com.zallador.cloudstreams.conn.api.IClientConnection, java.lang.String,
	 * com.zallador.cloudstreams.vs.api.ResourceDetails, com.zallador.cloudstreams.vs.api.IDataDetails,
	 * com.zallador.cloudstreams.vs.api.MessageMappings)
	 */
	public IServiceDispatcher createServiceDispatcher(String vs_name, String op_name, ClientDetails client, IClientConnection connection, String sessionToken,
			ResourceDetails resourceDetails, IDataDetails idataDetails, MessageMappings messageMappings) throws VirtualServiceRuntimeException {
		MessageContext msgContext = null;
		VirtualServiceDispatcher vs_dispatcher = null;
		// marker to indicate this code has created the session, so the
		// dispatcher destroys it after invocation
		boolean isSessionTokenCreated = sessionToken == null;

		// A null token means this call creates the session, and the dispatcher is later told to
		// destroy it; a caller-supplied token leaves the session's lifetime to the caller.
		try {
			// These IllegalArgumentExceptions are thrown inside the try, so callers receive them
			// wrapped in a VirtualServiceRuntimeException by the generic catch below, never
			// directly.
			if (vs_name == null) {
				throw new IllegalArgumentException("'vs_name' parameter is required");
			}
			if (op_name == null) {
				throw new IllegalArgumentException("'op_name' parameter is required");
			}
			if (client == null) {
				throw new IllegalArgumentException("'clientDetails' parameter is required");
			}
			if (connection == null) {
				throw new IllegalArgumentException("'connection' parameter is required");
			}
			if (resourceDetails == null) {
				throw new IllegalArgumentException("'resourceDetails' parameter is required");
			}
			if (idataDetails == null) {
				throw new IllegalArgumentException("'idataDetails' parameter is required");
			}

			// validate message mappings
			if (messageMappings != null) {
				// A null list from validate counts as zero errors, so only a non-empty list
				// rejects the mappings.
				List<String> errors = messageMappings.validate();
				int sz = errors == null ? 0 : errors.size();
				if (sz > 0) {
					msgTransLogger.debug("0301.0009", new Object[] { vs_name, errors });
					throw new VirtualServiceRuntimeException("0301.0009", new Object[] { vs_name, errors }, coreLogger.getBundleName(), coreLogger.getResourceClassLoader());
				}
			}

			// validate client details
			validateClientDetails(client);

			// A token with no existing session gets a session created under that token; with a
			// null token the listener creates one and its cookie ID becomes the token on the next
			// lines.
			SessionContext sessionContext = getListener().getSessionContext(sessionToken);
			if (sessionContext == null) {
				sessionContext = getListener().createSessionContext(sessionToken);
			}
			if (sessionToken == null) {
				sessionToken = sessionContext.getCookieID();
			}
			// The message context is bound to the resolved token, so the dispatcher later reads
			// this same session from it.
			msgContext = getListener().createMessageContext(sessionToken);

			// The method must already be set on resourceDetails here; the dispatcher constructor's
			// POST default is applied only after this point, so a null method fails here and is
			// reported as a wrapped runtime exception.
			String method = resourceDetails.getMethod().getName();
			msgContext.setProperty("HTTP_METHOD", method);
			// now check on the resource type
			boolean isRest = ResourceType.REST == resourceDetails.getResourceType();
			msgContext.setDoingREST(isRest);

			String resourcePath = resourceDetails.getPath();
			// The resource path is appended to any service context on the connection, e.g.
			// "/services" plus "/accounts" gives "/services/accounts"; the property is changed in
			// place on the connection object.
			if (!StringUtil.isEmpty(resourcePath)) {
				// we need to combine this resource path with any context
				// provided in the connection (if present)
				String serviceContext = (String) connection.getProperty("cn.serviceContext");
				if (serviceContext != null) {
					connection.setProperty("cn.serviceContext", serviceContext + resourcePath);
				} else {
					connection.setProperty("cn.serviceContext", resourcePath);
				}
			}

			
			// check our compression setting
			boolean enableCompression = (Boolean) connection.getProperty("cn.enableCompression");
			// gzip requests when compression is enabled
			if (enableCompression) {
				// The compression property is unboxed on the line above, so it must be present on
				// the connection; only a true value adds the gzip request flag.
				msgContext.setProperty("transport.http.gzipRequest", Boolean.TRUE);
			}

			
			// now deal with soap resource arguments
			if (ResourceType.SOAP_WSDL_11 == resourceDetails.getResourceType()) {
				// grab our details and apply mtom and soap action
				SoapResourceDetails soapDetails = (SoapResourceDetails) resourceDetails;

				// ensure soap message is correct format
				msgContext.setIsSOAP11Explicit(!soapDetails.isSoap12());

				// assign soap action
				msgContext.setSoapAction(soapDetails.getSoapAction());

				// now indicate whether MTOM should be used
				if (soapDetails.isMtom()) {
					// MTOM is switched on both as a context property and through setDoingMTOM.
					msgContext.setProperty("enableMTOM", "true");
					msgContext.setDoingMTOM(true);
				}
			}
			// ensure connection generation can get at the client details, and
			// set the key for connectionfactory parameters
			msgContext.setProperty(Constants.CLS_CLIENT_KEY, client);
			// Path and query-string parameters are handed to the connection factory through these
			// connection property keys.
			connection.setProperty("cf.paramsKey", resourceDetails.getParameters());
			connection.setProperty("queryStringParameterKey", resourceDetails.getQueryStringParameters());

			// A single executor is shared by the request and response handlers, so both apply the
			// same mappings against the same connection.
			MessageMapExecutor mapExecutor = new MessageMapExecutor(messageMappings, connection);

			// now create the request handler, and perform the transform
			RequestHandler requestHandler = new RequestHandler(mapExecutor, resourceDetails, idataDetails);
			// The request is transformed now, during creation, so mapping or payload errors
			// surface from this method rather than from invokeVS.
			requestHandler.transformRequest(msgContext);
			
			// generate a response handler
			ResponseHandler responseHandler = new ResponseHandler(mapExecutor, resourceDetails, idataDetails);

			// The dispatcher takes its session context from msgContext, which is why the message
			// context must be built before this point.
			vs_dispatcher = new VirtualServiceDispatcher(this, vs_name, op_name, client, connection, msgContext, resourceDetails, requestHandler, responseHandler);

			// check the session lifecycle. if we created the token, then this
			// must be destroyed
			// when the service has been invoked
			vs_dispatcher.setDestroySessionToken(isSessionTokenCreated);
		} catch (VirtualServiceRuntimeException vsre) {
			// Runtime exceptions raised above, such as validation failures, pass through without
			// re-wrapping.
			throw vsre;
		} catch (Exception e) {
			// Here client is not null: a null client throws an IllegalArgumentException with no
			// cause, which takes the other branch. An InsufficientSpaceException cause is logged
			// at error level with the client's name and provider.
			if (e.getCause() instanceof InsufficientSpaceException) {
				coreLogger.error("0101.0315", new Object[] { client.getName(), client.getProvider() }, e);
				throw new VirtualServiceRuntimeException("0101.0315", new Object[] { client.getName(), client.getProvider() }, e, coreLogger.getBundleName(),
						coreLogger.getResourceClassLoader());
			} else {
				coreLogger.debug("0101.0026", new Object[] { vs_name, op_name, e.getMessage() }, e);
				throw new VirtualServiceRuntimeException("0101.0026", new Object[] { vs_name, op_name, e.getMessage() }, e, coreLogger.getBundleName(),
						coreLogger.getResourceClassLoader());
			}
		}
		// Reached only on success, so the returned dispatcher is never null.
		return vs_dispatcher;
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime#getMessageHandlerContentTypes(com.zallador.cloudstreams
	 * .vs.api.MessageHandlerPhase)
	 */
	public Set<MessageContentType> getMessageHandlerContentTypes(MessageHandlerPhase mhPhase) throws VirtualServiceRuntimeException {
		// The TreeSet keeps content types sorted by their natural ordering and merges duplicates;
		// a null result from the manager leaves the set empty.
		Set<MessageContentType> messageTypes = new TreeSet<MessageContentType>();
		MessageHandlerManager mhm = (MessageHandlerManager) ConfigUtil.getInstance().getBean("messageHandlerManager");
		
		Set<String> contentTypes = mhm.getMessageHandlers(mhPhase);
		if (contentTypes != null) {
			for (String content : contentTypes) {
				messageTypes.add(new MessageContentType(content));
			}
		}
		return messageTypes;
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime#getMessageHandlerPhases()
	 */
	public List<MessageHandlerPhase> getMessageHandlerPhases() {
		// Returns every phase in enum declaration order as a fixed-size list backed by the array.
		MessageHandlerPhase[] phases = MessageHandlerPhase.values();
		return Arrays.asList(phases);
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime#applyMappings(com.zallador.cloudstreams.vs.api
	 *      .MessageMappings, com.zallador.cloudstreams.vs.api.ContextType,
	 *      com.zallador.cloudstreams.vs.api.MessageMapContext)
	 */
	public void applyMappings(MessageMappings mappings, ContextType contextType, MessageMapContext context) throws VirtualServiceRuntimeException {
		// A null mappings or context makes this a no-op; otherwise the mappings run against the
		// context's own connection.
		if (mappings != null && context != null) {
			MessageMapExecutor executor = new MessageMapExecutor(mappings, context.getConnection());
			executor.apply(context, contextType);
		}
	}

	/**
	 * Destroy a previously created session
	 * 
	 * @param sessionToken
	 *            the unique identifier for the session
	 */
	public void destroySession(String sessionToken) {
		try {
			// Failures are only logged at debug level, so this never throws; the dispatcher calls
			// it from its finally block after invocation.
			getListener().destroySessionContext(sessionToken);
		} catch (Exception e) {
			coreLogger.debug("0101.0029", new Object[] { sessionToken, e.getMessage() }, e);
		}
	}

	/*
	 * Obtain the cloud streams transport listener ... needed to allow creation of message and session contexts.
	 */
	private CloudStreamsTransportListener getListener() throws Exception {
		CloudStreamsTransportListener cloud_listener = null;
		// The receiver of the "local" transport is cast to the CloudStreams listener; if the
		// configuration is null, this line throws and the callers' catch blocks report it.
		TransportInDescription listenerDesc = getAxisConfiguration().getTransportIn("local");
		cloud_listener = (CloudStreamsTransportListener) listenerDesc.getReceiver();

		return cloud_listener;
	}

	/*
	 * gets the axis configuration from the configuration context supplier bean
	 */
	private static AxisConfiguration getAxisConfiguration() throws Exception {
		IConfigurationContextSupplier ctxSupplier = null;
		ConfigurationContext cfgCtx;
		AxisConfiguration axisCfg = null;

		ctxSupplier = (IConfigurationContextSupplier) ConfigUtil.getInstance().getBean("configurationcontextsupplier");
		// A missing supplier or configuration context is only logged, and null is returned for the
		// callers to fail on.
		if (ctxSupplier == null) {
			coreLogger.debug("0101.0027", new Object[] { "configurationcontextsupplier" });
		} else {
			cfgCtx = ctxSupplier.getConfigurationContext();
			if (cfgCtx != null) {
				axisCfg = cfgCtx.getAxisConfiguration();
			}
		}

		return axisCfg;
	}

	/**
	 * Determine if the client details contains the basic informaton necessary.
	 * 
	 * @param client
	 * @throws VirtualServiceRuntimeException
	 */
	void validateClientDetails(ClientDetails client) throws VirtualServiceRuntimeException {
		// Fields are checked in the order name, provider, collectionKey, and only the first empty
		// one is reported, by its field name.
		if (StringUtil.isEmpty(client.getName())) {
			coreLogger.debug("0101.0033", new Object[] { "client" });
			throw new VirtualServiceRuntimeException("0101.0033", new Object[] { "client" }, coreLogger.getBundleName(), coreLogger.getResourceClassLoader());
		}
		if (StringUtil.isEmpty(client.getProvider())) {
			coreLogger.debug("0101.0033", new Object[] { "provider" });
			throw new VirtualServiceRuntimeException("0101.0033", new Object[] { "provider" }, coreLogger.getBundleName(), coreLogger.getResourceClassLoader());
		}
		if (StringUtil.isEmpty(client.getCollectionKey())) {
			coreLogger.debug("0101.0033", new Object[] { "collectionKey" });
			throw new VirtualServiceRuntimeException("0101.0033", new Object[] { "collectionKey" }, coreLogger.getBundleName(), coreLogger.getResourceClassLoader());
		}
		// The debug check avoids building the argument array when debug logging is off.
		if (coreLogger.isDebugEnabled()) {
			coreLogger.debug("0101.0034", new Object[] { client.getName(), client.getProvider(), client.getCollectionKey() });
		}
	}
}
