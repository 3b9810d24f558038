/*
 * Brings a stored CloudStreams connection node's connection group properties in line with the
 * connector's current connection metadata. The constructor records the node's alias, type,
 * provider and connector ID and builds a metadata service from them. migrateConnectionNodes loads
 * the named node and runs updateConnection, which snapshots the node, calls update to merge and
 * prune its properties, then writes the node to its package's node.ndf and back into the current
 * namespace. Errors become localized messages in the caller's errors list, and a failed update
 * restores the snapshot.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ConnectionMigrator {

	private static final CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager
			.getInstance();

	/**
	 * Set by migrateConnectionNodes to the result of updateConnection; it stays false when that
	 * call throws.
	 */
	boolean success;
	private final CloudstreamConnectionDataNode connectionNode;
	private final String connectionAlias;
	private final String connectionType;
	private final String providerName;
	private final String connectorID;

	/**
	 * Built once in the constructor from provider, connector ID and connection type; update reads
	 * the connector's current connection group property definitions from it.
	 */
	CloudStreamsConnectionMetadataService connectionMetadataService = null;

	/**
	 * A null node fails at once with NullPointerException; a ConnectionMetadataException becomes a
	 * DetailedException whose message (0502.0224) names the node's full namespace name in the
	 * invoking locale.
	 */
	ConnectionMigrator(CloudstreamConnectionDataNode connectionNode)
			throws DetailedException {
		if (connectionNode == null) {
			throw new java.lang.NullPointerException(
					"connectionNode can not be null");
		}

		Locale locale = InvokeState.getCurrentLocale();

		this.success = false;
		this.connectionNode = connectionNode;

		this.connectionAlias = this.connectionNode.getNSName().getFullName();
		this.connectionType = this.connectionNode.getConnectionType();
		this.providerName = this.connectionNode.getProviderName();
		this.connectorID = this.connectionNode.getConnectorID();

		try {
			this.connectionMetadataService = new CloudStreamsConnectionMetadataService(
					this.providerName, this.connectorID, this.connectionType);
		} catch (ConnectionMetadataException e) {
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0224",
							new Object[] { connectionNode.getNSName()
									.getFullName() }).getMessage(locale);
			throw new DetailedException(msg);
		}
	}

	void migrateConnectionNodes(String nodeName, String packageName,
			List<String> info, List<String> warnings, List<String> errors)
			throws DetailedException {
		Locale locale = InvokeState.getCurrentLocale();

		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0259",
				new Object[] { nodeName });

		// The node is looked up again by name rather than taken from the constructor's field, so
		// the node that gets updated is whatever the manager currently holds for nodeName.
		CloudstreamConnectionDataNode csConnectionNode = CloudstreamConnectionDataNodeManager
				.getConnectionDataNode(nodeName);

		// Every exception is logged and added to errors instead of propagating, so one bad
		// connection does not stop the caller.
		try {
			this.success = updateConnection(csConnectionNode, locale);
		} catch (Exception e) {
			String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0251",
							new Object[] { nodeName, e.getLocalizedMessage() })
					.getMessage();
			errors.add(s);
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260",
					new String[] { s });
		}
	}

	private boolean updateConnection(
			CloudstreamConnectionDataNode csConnectionNode, Locale locale)
			throws DetailedServiceException {

		IData oldConnectionNodeData = null;
		boolean success = false;

		try {
			// Deep copy taken before update mutates the node, so the catch block can put the
			// original values back.
			oldConnectionNodeData = IDataUtil
					.deepClone(csConnectionNode.getAsData());

			success = update(csConnectionNode);
			if (success) {
				String packageName = csConnectionNode.getPackageName();
				com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);

				NSName sourceNSName = csConnectionNode.getNSName();

				Values nodeValues = csConnectionNode.getValues();
				// Persists the updated values into the package's node.ndf under this namespace
				// name, then re-registers the node so the running namespace matches the stored
				// file.
				pkg.getStore().addToNode(
						sourceNSName,
						"node.ndf",
						nodeValues);
				Namespace.current().putNode(csConnectionNode);

				ICloudStreamsLogger.cloudServiceLogger.info("0503.0411",
						new String[] { this.connectionAlias, packageName });
			}

			return success;
		} catch (Exception e) {
			if (oldConnectionNodeData != null) {
				// Only the in-memory node is reset here; a store write that already completed is
				// not undone.
				csConnectionNode.setValues(Values.use(oldConnectionNodeData));
			}
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}

	public boolean update(CloudstreamConnectionDataNode connectionNode)
			throws DetailedServiceException {
		try {
			Locale locale = InvokeState.getCurrentLocale();
			// The model is only checked for presence; the field definitions come from
			// connectionMetadataService. A null ID or type, or no connection of that type, yields
			// null and message 0503.0436.
			ConnectionType newConnectionModel = getConnectionModel(
					connectorID, connectionType, locale);
			if (newConnectionModel == null) {
				throw new Exception(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
								.newMessage(
										"0503.0436",
										new String[] {
												this.connectionType,
												this.connectorID }).getMessage(
										locale));
			}

			IData nodeData = connectionNode.getAsData();
			IDataCursor cursor = nodeData.getCursor();

			IDataMap nodeProperties = new IDataMap(IDataUtil.getIData(cursor,
					"cloudNodeProperties"));

			IDataMap groupProperties = new IDataMap(
					nodeProperties.getAsIData("connectionGroupProperties"));

			IData[] connectionProps = this.connectionMetadataService
					.getConnectionGroupProperties();
			Map<String, String> fields = getAllFields(connectionProps);

			// Merge rule: a non-blank metadata value fills a key that is missing or null on the
			// node, while an existing String value is kept. Blank metadata values never change the
			// node. For example, metadata {a=x, b=y, c=""} with node {a="old", b=null} gives
			// a="old", b=y, and c stays absent.
			for (String fieldName : fields.keySet()) {
				String fieldValue = fields.get(fieldName);
				if (groupProperties.containsKey(fieldName)) {
					if (!StringUtil.isNullEmptyOrBlankString(fieldValue)) {
						Object o = groupProperties.get(fieldName);
						if (o != null) {
							if (o instanceof String) {
								String oldValue = (String) o;

								groupProperties.put(fieldName, oldValue);
							}
						} else {
							groupProperties.put(fieldName, fieldValue);
						}
					}
				} else if (!StringUtil.isNullEmptyOrBlankString(fieldValue)) {
					groupProperties.put(fieldName, fieldValue);
				}
			}

			// Keys the metadata no longer defines are dropped. The exceptions are cr.keystoreAlias
			// and cr.clientKeyAlias, which keep their value under a cn. prefix: substring(3) of
			// "cr.keystoreAlias" is "keystoreAlias", giving "cn.keystoreAlias".
			Set<String> keySet = groupProperties.keySet();
			for (String fieldName : keySet) {
				if (!fields.containsKey(fieldName)) {
					if ((fieldName.equals("cr.keystoreAlias"))
							|| (fieldName.equals("cr.clientKeyAlias"))) {
						String fieldValue = (String) groupProperties
								.get(fieldName);

						groupProperties.remove(fieldName);

						fieldName = "cn." + fieldName.substring(3, fieldName.length());
						groupProperties.put(fieldName, fieldValue);
					} else {
						groupProperties.remove(fieldName);
					}
				}
			}

			cursor.destroy();

			// The node's values are rebuilt from nodeData, the IData whose cloudNodeProperties
			// were read above.
			connectionNode.setValues(Values.use(nodeData));
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}

		return true;
	}

	/**
	 * Throws NullPointerException when the connector resource or its model is missing, and
	 * Exception when the connection list is empty, each with a localized message naming the
	 * connector. Otherwise the first non-null connection whose getType equals connectionType is
	 * returned.
	 */
	private ConnectionType getConnectionModel(String connectorID,
			String connectionType, Locale locale) throws Exception {
		ConnectionType connectionModel = null;
		if ((connectorID != null) && (connectionType != null)) {
			ConnectorResourceType connectorResource = csProviderManager
					.getConnectorResourceType(connectorID);
			if (connectorResource == null) {
				throw new NullPointerException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
								"0503.0439", new String[] { connectorID })
								.getMessage(locale));
			}

			CloudStreamsConnectorType connectorModel = connectorResource
					.getModel();
			if (connectorModel == null) {
				throw new NullPointerException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
								"0503.0440", new String[] { connectorID })
								.getMessage(locale));
			}

			List<ConnectionType> connections = connectorModel.getConnections();
			if ((connections == null) || (connections.isEmpty())) {
				throw new Exception(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
								"0503.0441", new String[] { connectorID })
								.getMessage(locale));
			}

			for (ConnectionType connection : connections) {
				if ((connection != null)
						&& (connectionType.equals(connection.getType()))) {
					connectionModel = connection;
					break;
				}
			}
		}

		return connectionModel;
	}

	/**
	 * Flattens every group's fields into one propertyKey to propertyValue map. Null groups and
	 * null or empty field arrays are skipped, and a key defined in two groups takes the later
	 * group's value.
	 */
	private Map<String, String> getAllFields(IData[] connectionProps) {
		Map<String, String> map = new HashMap<String, String>();
		if ((connectionProps != null) && (connectionProps.length > 0)) {
			for (IData connectionProp : connectionProps) {
				if (connectionProp != null) {
					IData[] groupFields = (IData[]) ValuesEmulator.get(
							connectionProp, "fields");
					if ((groupFields != null) && (groupFields.length > 0)) {
						for (IData field : groupFields) {
							String key = ValuesEmulator.getString(field,
									"propertyKey");
							String value = ValuesEmulator.getString(field,
									"propertyValue");
							map.put(key, value);
						}
					}
				}
			}
		}

		return map;
	}
}
