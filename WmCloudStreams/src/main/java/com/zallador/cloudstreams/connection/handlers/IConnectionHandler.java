package com.zallador.cloudstreams.connection.handlers;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;

import java.io.IOException;
import java.util.Set;

/*
 *	Interface for connection handler which is specific to Provider REST or SOAP service
 *	Can be implemented for other service types supported by cloud streams
 * */
public interface IConnectionHandler {
	/**
	 * Connection property key. After response value mapping, the handlers mark the response as a
	 * fault when it is set and use its value as the fault string. The methods below run in order:
	 * createRequest, prepare, execute, processResponse. Handlers keep state between these calls,
	 * such as the resolved service or the collected headers, so the same instance must serve all
	 * four.
	 */
	public final static String CX_FAULT_STRING = "cx.faultString";
	/*
	 * Creates the request based on the top level entry of metadata
	 * associated to binding(operation)	 
	 */
	public CloudStreamsMessage createRequest(CloudStreamsConnectorType providerInstance, InteractionType interactionType) throws DetailedException;
	/*
	 * Prepares the request before the execution with the transport
	 * Value mapping will be done and input document TO request content prep would be done.  
	 */
	public void prepare(IClientConnection connection,CloudStreamsMessage actualMessage,IConnectionConfiguration connCfg,Set<MapType> interactionMapping,ConnectionMetadataService metadataService) throws DetailedException;
	/*
	 *Executes the request against the backend client connection 
	 */
	public CloudStreamsMessage execute(CloudStreamsMessage request,  IClientConnection backendConnection, IConnectionManager connManager, InteractionType interactionType) throws DetailedException,IOException;
	/*
	 * Processes the response after the execution with the transport
	 * Response content to response document and Value mapping from response document would be done.
	 */
	public void processResponse(CloudStreamsMessage response,IClientConnection connection,IConnectionConfiguration connConfig,Set<MapType> interactionMapping,InteractionType interactionType, CloudStreamsConnectionMetadataService cloudStreamsMetaService) throws DetailedException;
	
}
