package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.pg.config.ClientDetails;

import java.util.List;
import java.util.Set;

/**
 * One implementation per Virtual Service protocol type. getMessageHandlerContentTypes returns null
 * for an unsupported phase and an empty set for a supported phase with no types, so callers must
 * not treat the two alike. createSession returns null when the protocol has no sessions.
 * destroySession declares no checked exception, so it cannot report failure through
 * VirtualServiceRuntimeException.
 */
public interface IVirtualServiceRuntime
{
	/**
	 * Fixed name for the runtime bean; code that resolves the runtime by name must use this exact
	 * string.
	 */
	public static final String BEAN_NAME = "cloudstreamsVSRuntime";

	/**
	 * Creates a dispatcher that implements the runtime semantics of the specific Virtual Service type, given all of the
	 * ingredients needed for its operation (no runtime registration for this -- yet).
	 * 
	 * @param namespace
	 *            The Service's namespace in the IS Namespace Explorer
	 * @param serviceName
	 *            The Virtual Service's name.
	 * @param clientDetails
	 *            An object holding the various class-specific configuration properties.
	 * @param connection
	 *            The Virtual Service's configured outbound connection to the remote service.
	 * @param operation
	 *            The current operation to be dispatched to the service.
	 * @param resourceDetails
	 *            Class-specific context information about the the resource to use (if needed) and the method to invoke
	 *            with it.
	 * @param iDataDetails
	 *            Various IData details needed by the protocol-agnostic layer to perform the request.
	 * @param messageMaps
	 *            holds the message mappings or null if no mappings are provided.
	 * @return The IServiceDispatcher that will perform all the low level reqests's to the remote service.
	 * @exception VirtualServiceRuntimeException
	 *                if the dispatcher fails to instantiate itself.
	 */
	IServiceDispatcher createServiceDispatcher(String namespace, String serviceName, ClientDetails clientDetails,
			IClientConnection connection, String operation, ResourceDetails resourceDetails, IDataDetails iDataDetails,
			MessageMappings messageMaps) throws VirtualServiceRuntimeException;

	/**
	 * Retrieves the messaging handler phases
	 */
	List<MessageHandlerPhase> getMessageHandlerPhases();

	/**
	 * Retrieves the content types for the given phase if support is provided. If the phase is not supported,
	 * null is returned. If the phase is supported and no content types are available, no content types are returned.
	 * 
	 * @param phase
	 * @throws VirtualServiceRuntimeException
	 */
	Set<MessageContentType> getMessageHandlerContentTypes(MessageHandlerPhase phase)
			throws VirtualServiceRuntimeException;

	/**
	 * Applies any mappings if the message handling phase is supported
	 * 
	 * @param mappings
	 * @param contextType
	 * @param mapContext
	 * @throws VirtualServiceRuntimeException
	 */
	void applyMappings(MessageMappings mappings, ContextType contextType, MessageMapContext mapContext)
			throws VirtualServiceRuntimeException;

	/**
	 * Requests a new session prior to making the first request to a virtual service. If the virtual service protocol
	 * type does not support sesions, this should always return null. When a new session can be established with the
	 * endpoint, the session id should be returned. Otherwise an appropriate exception should be thrown with a message.
	 * 
	 * @throws VirtualServiceRuntimeException
	 */
	String createSession() throws VirtualServiceRuntimeException;

	/**
	 * Requests the destruction of an existing session from the endpoint.
	 * 
	 * @param sessionId
	 */
	void destroySession(String sessionId);
}
