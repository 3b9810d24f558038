package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.connection.handlers.IConnectionHandler;
import com.zallador.cloudstreams.connection.handlers.IConnectionHandlerFactory;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;

import java.util.List;

/**
 * A class to retrieve metadata for the Cloud Streams Connector generated
 * Connection. This performs similar functionality of
 * {@link ConnectionMetadataService}, but from the Cloud Streams
 * specific perspective. It parses the connector model to retrieve list of test
 * cloud services for this connection.
 */
public class CloudStreamsConnectionMetadataService extends ConnectionMetadataService {
	
	/**
	 * Constructor
	 * 
	 * @param providerName
	 *            name of the provider
	 * @param connectorID
	 *            connector ID
	 * @param connectionType
	 *            connection type
	 * @param connectionAlias
	 *            name of the connection
	 * @throws ConnectionMetadataException
	 */
	public CloudStreamsConnectionMetadataService(String providerName, String connectorID, String connectionType,
			String connectionAlias) throws ConnectionMetadataException {
		// This passes false where the listener service passes true. initialize() runs after the
		// superclass constructor, so the fields set there are already in place.
		super(providerName, connectorID, connectionType, connectionAlias, false);
		initialize();
	}

	/**
	 * Constructor
	 * 
	 * @param providerName
	 *            name of the provider
	 * @param connectorID
	 *            connector ID
	 * @param connectionType
	 *            connection type
	 * @throws ConnectionMetadataException
	 */
	public CloudStreamsConnectionMetadataService(String providerName, String connectorID, String connectionType)
			throws ConnectionMetadataException {
		this(providerName, connectorID, connectionType, null);
	}

	/**
	 * Constructor
	 * 
	 * @param connectionDataNode
	 *            {@link CloudstreamConnectionDataNode} connection node
	 * @throws ConnectionMetadataException
	 */
	public CloudStreamsConnectionMetadataService(CloudstreamConnectionDataNode connectionDataNode)
			throws ConnectionMetadataException {
		// The node name becomes the connection alias.
		this(connectionDataNode.getProviderName(), connectionDataNode.getConnectorID(),
				connectionDataNode.getConnectionType(), connectionDataNode.getNodeName());
		// These are set after this(...) has already run initialize(). For that reason
		// initializeGroupFields is called here, after they are set.
		this.connectionGroupProperties = connectionDataNode.getConnectionGroupProperties();
		this.connectionManagerProperties = connectionDataNode.getConnectionManagerProperties();
		initializeGroupFields();
	}

	public IConnectionHandler createConnectionHandler(String type) throws CloudStreamsConnectorException {
		return IConnectionHandlerFactory.createConnectionHandler(providerName, connectorID, type);
	}

	@Override
	protected ConnectionType getConnectionModel() throws ConnectionMetadataException {
		return CloudstreamModelAccessor.getConnection(connectorModel, connectionType);
	}

	/**
	 * Returns Default when there is no test configuration or no test operations. Returns ISService
	 * if any operation has type ISSERVICE, matched case-insensitively. Otherwise returns
	 * CloudService.
	 */
	public ConnectionTestType getTestConnectionType() throws ConnectionMetadataException {
		// if test config is null, assume it is the default one and return
		if (getConnectionModel().getTest() == null) {
			return ConnectionTestType.Default;
		}
		List<InteractionType> interactions = getConnectionTestOperations(false);

		if (interactions == null || interactions.isEmpty()) {
			return ConnectionTestType.Default;
		}

		for (InteractionType interaction : interactions) {
			if (interaction.getType() != null && interaction.getType().equalsIgnoreCase("ISSERVICE"))
				return ConnectionTestType.ISService;
		}

		return ConnectionTestType.CloudService;
	}
}
