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
 * Connection handler of SOAP connectors: the envelope is built, posted and read by
 * CloudstreamSOAPHandler. The connector given to createRequest is kept for processResponse,
 * which needs it to find the output signature of the operation.
 */
class SOAPConnectionHandler extends AbstractConnectionHandler {

	private final CloudstreamSOAPHandler soapHandler = new CloudstreamSOAPHandler();

	private CloudStreamsConnectorType providerInstance;

	@Override
	public CloudStreamsMessage createRequest(CloudStreamsConnectorType providerInstance, InteractionType interactionType)
			throws DetailedException {
		this.providerInstance = providerInstance;
		return soapHandler.createRequest(providerInstance, interactionType);
	}

	@Override
	public CloudStreamsMessage execute(CloudStreamsMessage request, IClientConnection backendConnection,
			IConnectionManager connManager, InteractionType interactionType) throws DetailedException, IOException {
		// headers collected by the value mappings of prepare go with the request
		soapHandler.requestHeaders.putAll(requestHeaders);
		return soapHandler.invokeOperation(request, backendConnection, connManager, interactionType);
	}

	@Override
	public void processResponse(CloudStreamsMessage response, IClientConnection connection,
			IConnectionConfiguration connConfig, Set<MapType> interactionMapping, InteractionType interactionType,
			CloudStreamsConnectionMetadataService metadataService) throws DetailedException {
		soapHandler.processResponse(response, connection, connConfig, interactionMapping, providerInstance,
				interactionType, metadataService);
	}
}
