package com.zallador.cloudstreams.connection.handlers;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;

import java.io.IOException;
import java.util.Set;

/**
 * This interface lists the methods to be implemented by various Cloudstream
 * handlers.
 * 
 * 
 */
public interface ICloudstreamHandler {
	

	/**
	 * Connection property key. When it is set, the SOAP handler's processResponse marks the
	 * response as a fault carrying this string instead of throwing.
	 */
	public static final String CX_FAULT_STRING = "cx.faultString";



	/**
	 * This method creates a new request document structure from the interaction
	 * metadata.
	 * 
	 * @param providerInstance
	 *            the connector of interest
	 * @param operation
	 *            the interaction being invoked
	 * @return a message encapsulating the request structure
	 * @throws DetailedException 
	 */
	CloudStreamsMessage createRequest(
			CloudStreamsConnectorType providerInstance, InteractionType operation) throws DetailedException;


	/**
	 * Prepares the supplied message for being sent to the backend.
	 * 
	 * @param backendConnection
	 *            the backend connection to use
	 * @param actualMessage
	 *            the message to prepare
	 * @param connCfg
	 *            the associated <code>IConnectionConfiguration</code> object
	 * @param mapping
	 *            value map specified by the user when creating a new connector
	 * @param metadataService
	 *            the connection metadata service
	 * @throws DetailedException 
	 */
	void prepareMessageForInvocation(
			IClientConnection backendConnection,
			CloudStreamsMessage actualMessage,
			IConnectionConfiguration connCfg, Set<MapType> mapping, CloudStreamsConnectionMetadataService metadataService) throws DetailedException;

	/**
	 * Sends the message put in the <code>input</code> CloudStreamsMessage to the
	 * backend system represented by the <code>IClientConnection</code> and the
	 * associated custom connection factory.
	 * 
	 * @param input 
	 *            a CloudStreams message
	 * @param backendConnection
	 *            the backend connection to use
	 * @param connManager
	 *            the associated <code>IConnectionManager</code> object
	 * @param interactionType
	 *            the interaction being invoked
	 * @return specific response data structure from Cloudstreams handler
	 * @throws DetailedException 
	 * @throws IOException 
	 */
	CloudStreamsMessage invokeOperation(CloudStreamsMessage input, IClientConnection backendConnection,
			IConnectionManager connManager, InteractionType interactionType) throws DetailedException, IOException;

	/**
	 * This method has two responsibilities:<br> 
	 * 1. parse the response arriving from the backend
	 * system into a node tree structure. <br> 2. if the response message
	 * arriving from the backend has a fault -> wrap the fault into a
	 * <code>DetailedException</code>.
	 * 
	 * @param responseMessage
	 *            the message returned by the backend
	 * @param connection
	 *            the connection to use
	 * @param connConfig
	 *            the associated <code>IConnectionConfiguration</code> object
	 * @param mapping
	 *            value map specified by the user when creating a new connector
	 * @param providerInstance
	 *            the associated connector
	 * @param operation
	 *            the operation being invoked
	 * @param metadataService
	 *            the connection metadata service
	 * @throws DetailedException
	 */
	void processResponse(CloudStreamsMessage responseMessage, IClientConnection connection,
			IConnectionConfiguration connConfig, Set<MapType> mapping,
			CloudStreamsConnectorType providerInstance, InteractionType operation, CloudStreamsConnectionMetadataService metadataService) throws DetailedException;

}
