package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.connection.handlers.IConnectionHandler;
import com.zallador.cloudstreams.connection.handlers.IConnectionHandlerFactory;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.wm.app.b2b.server.InvokeState;

/**
 * A class to retrieve listener metadata for the Cloud Streams Connector
 * generated Connection. This performs similar functionality of
 * {@link ConnectionMetadataService}, but from the Cloud Streams specific
 * perspective.
 */
public class CloudStreamsListenerConnectionMetadataService extends ConnectionMetadataService {
	String listenerName;

	/**
	 * Constructor.
	 * 
	 * @param providerName
	 *            name of the provider
	 * @param connectorID
	 *            connector ID
	 * @param listenerName
	 *            name of the listener
	 * @param listenerConnectionType
	 *            name of listenerConnectionType
	 * @param listenerAlias
	 *            name of the node
	 * @throws ConnectionMetadataException
	 */
	private CloudStreamsListenerConnectionMetadataService(String providerName, String connectorID, String listenerName,
			String listenerConnectionType, String listenerAlias) throws ConnectionMetadataException {
		super(providerName, connectorID, listenerConnectionType, listenerAlias, true);
		// This is still null while the superclass constructor runs. It is assigned before
		// initialize() so that later calls see the listener name.
		this.listenerName = listenerName;
		initialize();
	}

	/**
	 * Looks up the listener first, then the connection type within it. Either one missing throws
	 * an error whose nested message names the cause. Both messages use the current invoke locale.
	 */
	@Override
	protected ConnectionType getConnectionModel() throws ConnectionMetadataException {
		ListenerType listenerMetadata = CloudstreamModelAccessor.getListener(connectorModel, listenerName);
		if (listenerMetadata == null) {
			throw new ConnectionMetadataException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0504.0031", //$NON-NLS-1$
					new String[] { listenerName, connectorID, ICloudStreamsLogger.CONNECTION_LOG_RES
							.newMessage("0504.0032", //$NON-NLS-1$
									new String[] { listenerName, connectorID })
							.getMessage(InvokeState.getCurrentLocale()) }).getMessage(InvokeState.getCurrentLocale()));
		}
		// The result is also kept in the connection field.
		connection = CloudstreamModelAccessor.getConnection(listenerMetadata, connectionType);
		if (connection == null) {
			throw new ConnectionMetadataException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0504.0031", //$NON-NLS-1$
					new String[] { listenerName, connectorID,
							ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0504.0033", //$NON-NLS-1$
									new String[] { connectionType, listenerName })
									.getMessage(InvokeState.getCurrentLocale()) }).getMessage(InvokeState.getCurrentLocale()));

		}
		return connection;
	}

	/**
	 * Constructor
	 * 
	 * @param providerName
	 *            provider name
	 * @param connectorID
	 *            connector id
	 * @param listenerName
	 *            listener name
	 * @param listenerConnectionType
	 *            listener connection type
	 * @throws ConnectionMetadataException
	 */
	public CloudStreamsListenerConnectionMetadataService(String providerName, String connectorID, String listenerName,
			String listenerConnectionType) throws ConnectionMetadataException {
		// There is no alias in this case.
		this(providerName, connectorID, listenerName, listenerConnectionType, null);
	}

	/**
	 * Constructor
	 * 
	 * @param listenerNode
	 *            {@link CloudStreamsListenerNode} listener node
	 * @throws ConnectionMetadataException
	 */
	public CloudStreamsListenerConnectionMetadataService(CloudStreamsListenerNode listenerNode)
			throws ConnectionMetadataException {
		// Only group properties are copied here. The connection service also copies manager
		// properties.
		this(listenerNode.getProviderName(), listenerNode.getConnectorID(), listenerNode.getListenerName(),
				listenerNode.getConnectionType(), listenerNode.getNodeName());
		this.connectionGroupProperties = listenerNode.getConnectionGroupProperties();
		initializeGroupFields();
	}

	public IConnectionHandler createConnectionHandler(String type) throws CloudStreamsConnectorException {
		return IConnectionHandlerFactory.createConnectionHandler(providerName, connectorID, type);
	}

}
