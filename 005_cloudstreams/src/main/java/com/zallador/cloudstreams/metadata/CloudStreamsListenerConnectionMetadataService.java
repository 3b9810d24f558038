/*
 * Supplies the connection fields for a connection type declared by one listener of a connector.
 * The private constructor resolves the listener and its connection definition from the connector
 * model. If either is absent it fails with a localized ConnectionMetadataException, and only
 * otherwise calls initialize. When an alias is set, getConnectionFields overlays the saved group
 * property values and caches a read-only view.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.wm.app.b2b.server.InvokeState;

import java.util.Collections;
import java.util.Map;

public class CloudStreamsListenerConnectionMetadataService extends ConnectionMetadataService {

	private CloudStreamsListenerConnectionMetadataService(String providerName, String connectorID, String listenerName, 
			String listenerConnectionType, String listenerAlias)
			throws ConnectionMetadataException {
		super(providerName, connectorID, listenerConnectionType, listenerAlias);

		ListenerType listenerMetadata = CloudstreamModelAccessor
				.getListener(connectorModel, listenerName);
		// The outer message embeds a second localized message naming the listener and connector,
		// both rendered in the current locale.
		if (listenerMetadata == null) {
			throw new ConnectionMetadataException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
					"0504.0031", new String[] { listenerName, connectorID,
					ICloudStreamsLogger.CONNECTION_LOG_RES
							.newMessage("0504.0032", new String[] { listenerName,
									connectorID }).getMessage(
											InvokeState.getCurrentLocale()) }).getMessage(
													InvokeState.getCurrentLocale()));
		}
		// The connection type is looked up under the listener's definition, not the connector's.
		connection = CloudstreamModelAccessor.getConnection(listenerMetadata, listenerConnectionType);
		if (connection == null) {
			throw new ConnectionMetadataException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
					"0504.0031", new String[] { listenerName, connectorID,
					ICloudStreamsLogger.CONNECTION_LOG_RES
							.newMessage("0504.0033", new String[] { listenerConnectionType, listenerName })
							.getMessage(
											InvokeState.getCurrentLocale()) }).getMessage(
													InvokeState.getCurrentLocale()));		
		}

		initialize();
	}

	public CloudStreamsListenerConnectionMetadataService(String providerName, String connectorID, String listenerName,
			String listenerConnectionType) throws ConnectionMetadataException {
		// Passes a null alias, so getConnectionFields overlays no saved values.
		this(providerName, connectorID, listenerName, listenerConnectionType, null);
	}

	public CloudStreamsListenerConnectionMetadataService(CloudStreamsListenerNode listenerNode) throws ConnectionMetadataException {
		this(listenerNode.getProviderName(), listenerNode.getConnectorID(), listenerNode.getListenerName(), listenerNode.getConnectionType(),
				listenerNode.getNodeName());
		// Set after the chained constructor has finished, including initialize;
		// getConnectionFields reads it later.
		this.connectionGroupProperties = listenerNode.getConnectionGroupProperties();
	}

	@Override
	public Map<String, GroupField> getConnectionFields()
			throws ConnectionMetadataException {
		Map<String, GroupField> connectionFields = super.getConnectionFields();
		if (alias != null) {
			// Only group property values are overlaid here, with no connection manager fields or
			// pool-size substitutions.
			updateGroupFieldValues(connectionFields, connectionGroupProperties);
		}
		connectionFields_cache = Collections.unmodifiableMap(connectionFields);
		return connectionFields_cache;
	}
}
