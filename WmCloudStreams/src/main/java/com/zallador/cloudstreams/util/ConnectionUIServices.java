package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeFactory;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The connection services of the user interface, wm.cloudstreams.connection.ui:create, list,
 * getConfiguration, update, test and remove, over the connection node factory and manager. As their
 * callers read them, update and remove report a failure in the pipeline (status "false" and
 * statusMessage) instead of throwing.
 */
public class ConnectionUIServices {

	/** Keys of the update pipeline that are not connection properties. */
	private static final List<String> UPDATE_KEYS = Arrays.asList("connectionAlias", "passwordChange", "connectionType",
			"formattableFields", "connectionEnabled", "connectionGroupProperties", "connectionManagerProperties", "status",
			"statusMessage");

	/**
	 * Creates a disabled connection node: connectionAlias, packageName, connectorID, providerName
	 * (found from the connector when not given), connectionType (sagcloud when not given),
	 * connectionGroupProperties (over the connector's default values), connectionManagerProperties,
	 * formattableFields.
	 */
	public static void create(IData pipeline) throws DetailedServiceException {
		IDataMap in = new IDataMap(pipeline);
		String connectorID = in.getAsString("connectorID");
		String providerName = in.getAsString("providerName");
		String connectionType = in.getAsString("connectionType");
		try {
			if (StringUtil.isEmpty(providerName)) {
				CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(connectorID);
				if (provider == null) {
					throw new Exception("No connector with ID " + connectorID);
				}
				providerName = provider.getProviderName();
			}
			connectionType = StringUtil.isEmpty(connectionType) ? ConnectionType.sagcloud.toString() : connectionType;
			// as the connection form is submitted: each field of the connector's connection with its
			// default value (cn.connectTimeout, cn.readTimeout, ...), then the values given
			IData groupProperties = IDataFactory.create();
			for (IData group : new CloudStreamsConnectionMetadataService(providerName, connectorID, connectionType)
					.getConnectionGroupProperties(true, false)) {
				for (IData field : (IData[]) ValuesEmulator.get(group, "fields")) {
					String defaultValue = ValuesEmulator.getString(field, "defaultValue");
					if (defaultValue != null) {
						ValuesEmulator.put(groupProperties, ValuesEmulator.getString(field, "propertyKey"), defaultValue);
					}
				}
			}
			if (in.getAsIData("connectionGroupProperties") != null) {
				new IDataMap(groupProperties).putAll(new IDataMap(in.getAsIData("connectionGroupProperties")));
			}
			IData managerProperties = in.getAsIData("connectionManagerProperties");
			CloudstreamConnectionDataNodeFactory.createNode(in.getAsString("connectionAlias"), in.getAsString("packageName"),
					connectorID, providerName, connectionType, groupProperties,
					managerProperties == null ? IDataFactory.create() : managerProperties, in.getAsString("formattableFields"));
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Lists the connections, optionally of one connector (connectorID, connectionType) and in one
	 * state (connectionState "enabled" or "disabled"), as connectionAliasList.
	 */
	public static void list(IData pipeline) throws DetailedServiceException {
		IDataMap in = new IDataMap(pipeline);
		List<IData> out = new ArrayList<IData>();
		try {
			for (CloudstreamConnectionDataNode node : CloudstreamConnectionDataNodeManager.getInstance().listConnectionDataNodes(
					in.getAsString("connectorID"), in.getAsString("connectionType"), in.getAsString("nameFilter"),
					in.getAsString("connectionState"))) {
				out.add(IDataFactory.create(new Object[][] { { "connectionAlias", node.getNodeName() },
						{ "packageName", node.getPackageName() }, { "connectorID", node.getConnectorID() },
						{ "providerName", node.getProviderName() }, { "connectionType", node.getConnectionType() },
						{ "connectionEnabled", String.valueOf(node.isConnectionEnabled()) } }));
			}
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage(), e);
		}
		ValuesEmulator.put(pipeline, "connectionAliasList", out.toArray(new IData[0]));
	}

	/**
	 * The configuration of connection connectionAlias: its groups of fields with their values
	 * (connectionGroupProperties, hidden fields when includeHiddenFields is true), the
	 * authenticationScheme and the connection manager fields.
	 */
	public static void getConfiguration(IData pipeline) throws DetailedServiceException {
		IDataMap in = new IDataMap(pipeline);
		String alias = in.getAsString("connectionAlias");
		boolean includeHidden = Boolean.TRUE.equals(in.getAsBoolean("includeHiddenFields", Boolean.FALSE));
		try {
			CloudstreamConnectionDataNode node = CloudstreamConnectionDataNodeManager.getConnectionDataNode(alias);
			CloudStreamsConnectionMetadataService metadata = new CloudStreamsConnectionMetadataService(node);
			IData config = metadata.getConnectionMetaData(includeHidden, false, false);
			ValuesEmulator.put(pipeline, "connectorID", node.getConnectorID());
			ValuesEmulator.put(pipeline, "providerName", node.getProviderName());
			ValuesEmulator.put(pipeline, "connectionType", node.getConnectionType());
			ValuesEmulator.put(pipeline, "packageName", node.getPackageName());
			ValuesEmulator.put(pipeline, "connectionEnabled", String.valueOf(node.isConnectionEnabled()));
			ValuesEmulator.put(pipeline, "authenticationScheme", ValuesEmulator.get(config, "authenticationScheme"));
			ValuesEmulator.put(pipeline, "connectionGroupProperties", ValuesEmulator.get(config, "connectionGroupProperties"));
			ValuesEmulator.put(pipeline, "connectionManagerProperties", metadata.getConnectionManagerProperties(includeHidden, false));
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Updates the disabled connection connectionAlias. Its properties come as top-level keys (or in
	 * connectionGroupProperties / connectionManagerProperties); passwordChange names, comma
	 * separated, the encrypted fields whose value changed.
	 */
	public static void update(IData pipeline) {
		IDataMap in = new IDataMap(pipeline);
		try {
			CloudstreamConnectionDataNode node = CloudstreamConnectionDataNodeManager.getConnectionDataNode(in.getAsString("connectionAlias"));
			IData group = IDataUtil.deepClone(node.getConnectionGroupProperties());
			IData manager = node.getConnectionManagerProperties() == null ? IDataFactory.create()
					: IDataUtil.deepClone(node.getConnectionManagerProperties());
			IDataMap groupMap = new IDataMap(group), managerMap = new IDataMap(manager);
			if (in.getAsIData("connectionGroupProperties") != null) {
				groupMap.putAll(new IDataMap(in.getAsIData("connectionGroupProperties")));
			}
			if (in.getAsIData("connectionManagerProperties") != null) {
				managerMap.putAll(new IDataMap(in.getAsIData("connectionManagerProperties")));
			}
			for (String key : in.keySet()) {
				if (UPDATE_KEYS.contains(key)) {
					continue;
				}
				// as the deployer sends them: "CPROP$<group field>", "CMGRPROP$<manager field>"
				String name = key.substring(key.lastIndexOf('$') + 1);
				(key.startsWith("CMGRPROP$") || !key.startsWith("CPROP$") && managerMap.containsKey(key) ? managerMap : groupMap).put(name, in.get(key));
			}
			String passwordChange = in.getAsString("passwordChange");
			ArrayList<String> changed = new ArrayList<String>();
			if (!StringUtil.isEmpty(passwordChange)) {
				changed.addAll(Arrays.asList(passwordChange.trim().split("\\s*,\\s*")));
			}
			CloudstreamConnectionDataNodeFactory.updateNode(node.getNodeName(), groupMap.getIData(), managerMap.getIData(), changed,
					in.getAsString("connectionType"), in.getAsString("formattableFields"));
			ValuesEmulator.put(pipeline, "status", "true");
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "status", "false");
			ValuesEmulator.put(pipeline, "statusMessage", e.getLocalizedMessage());
		}
	}

	/**
	 * Runs the test operations of connection connectionAlias against its back end; a failure is
	 * thrown.
	 */
	public static void test(IData pipeline) throws DetailedServiceException {
		try {
			CloudstreamConnectionDataNodeManager.getConnectionDataNode(ValuesEmulator.getString(pipeline, "connectionAlias")).test();
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Removes the disabled connection connectionAlias.
	 */
	public static void remove(IData pipeline) {
		try {
			CloudstreamConnectionDataNodeFactory.deleteNode(ValuesEmulator.getString(pipeline, "connectionAlias"));
			ValuesEmulator.put(pipeline, "status", "true");
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "status", "false");
			ValuesEmulator.put(pipeline, "statusMessage", e.getLocalizedMessage());
		}
	}
}
