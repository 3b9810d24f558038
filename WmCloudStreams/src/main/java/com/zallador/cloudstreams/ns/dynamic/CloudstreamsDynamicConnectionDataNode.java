/*
 * Represents a connection node that is built at run time instead of loaded from saved
 * configuration, and that is marked as the dynamic node type. It can be built empty and then
 * filled through initialize, or copied from an existing connection node and named after a project.
 * enable checks with the provider manager that the connector is available for the project tied to
 * this node's name. If it is, enable builds a managed connection factory and its pool, marks the
 * node enabled and traces its properties with password-manager handles left out. Otherwise it
 * marks the connection disabled and throws. Properties and handles must therefore be set before
 * enable, because the trace reads them.
 */
package com.zallador.cloudstreams.ns.dynamic;

import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamNodeUtil;
import com.zallador.cloudstreams.ns.ConnectionNodeType;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.ProviderFactory;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.Namespace;

import java.io.IOException;

/**
 * CloudstreamsDynamicConnectionDataNode Represents configured connection
 * resource node created dynamically by the DynamicConnectionNodeFactory
 */
@SuppressWarnings("serial")
public class CloudstreamsDynamicConnectionDataNode extends CloudstreamConnectionDataNode {

	/**
	 * Only passes the arguments to the superclass, so the connector ID, provider name and node
	 * type stay unset until initialize is called.
	 */
	public CloudstreamsDynamicConnectionDataNode(Namespace ns, NSPackage pkg, NSName nsName) {
		super(ns, pkg, nsName);
	}

	/**
	 * @param connectionNode (a Static Connection) {@link CloudstreamConnectionDataNode}
	 *                       for which the dynamic connection information is to be
	 *                       constructed
	 * @param project        Project name used for the node's name
	 */
	public CloudstreamsDynamicConnectionDataNode(CloudstreamConnectionDataNode connectionNode, String project) {
		// Namespace and package come from the source node, but the name is new and built from the
		// project. The connection properties are not copied here, so the caller must set them.
		super(connectionNode.getNamespace(), connectionNode.getPackage(),
				CloudstreamNodeUtil.createConnectionNSName(project));
		// The copy is always dynamic, even when the source node is a static connection.
		setConnectionNodeType(ConnectionNodeType.dynamic);
		setConnectorID(connectionNode.getConnectorID());			
		setConnectionType(connectionNode.getConnectionType());
		setProviderName(connectionNode.getProviderName());
	}

	/**
	 * @param connectorID Defined connector's ID
	 */
	public void initialize(String connectorID) {
		setConnectionNodeType(ConnectionNodeType.dynamic);
		setConnectorID(connectorID);
		// The provider is found from the connector ID. If none is found, the provider name keeps
		// whatever value it had.
		CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance()
				.getProviderFromConnectorID(connectorID);
		if (provider != null) {
			try {
				// If reading the name throws, the exception is dropped and the provider name stays
				// as it was.
				setProviderName(provider.getProviderName());
			} catch (CloudStreamsConnectorException ignore) {
			}
		}
	}

	/**
	 * @throws DetailedException Enables the dynamic connection node by verifying
	 *                           its already available on the Wm Cloud streams
	 */
	@Override
	protected void enable() throws DetailedException {
		ICloudStreamsLogger.connectionLogger.info("0502.0525", new String[] { nodeName });
		// The project is looked up from the provider, the connector and this node's full name.
		// Availability is then checked for that exact project.
		boolean isConnectorAvailable = CloudStreamsProviderManager.getInstance().isConnectorAvailable(providerName,
				connectorID,
				ProviderFactory.getConnectionProjectInfo(providerName, connectorID, getNSName().toString()).getProject());
		if (isConnectorAvailable) {
			// The pool is created before the enabled flags are set, so if pool creation throws,
			// the node is not marked enabled.
			mcf = new CloudstreamManagedConnectionFactory(this);
			mcf.createConnectionPool();
			setEnabled(true);
			setConnectionEnabled(true);
			ICloudStreamsLogger.connectionLogger.info("0502.0526", new String[] { nodeName });
			logConnectionProperties();
		} else {
			// Only the connection flag is cleared here. The node's enabled flag is left unchanged.
			setConnectionEnabled(false);
			ICloudStreamsLogger.connectionLogger.error("0502.0070", new String[] { connectorID, nodeName });
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0070", new String[] { connectorID, nodeName })
					.getMessage(InvokeState.getCurrentLocale()));
		}
	}

	@Override
	protected void disable(boolean saveDisabledState) throws DetailedException {
		super.disable(saveDisabledState);
	}

	/*
	 * Logs the connection properties, leaving out the entries that hold
	 * password manager handles
	 */
	private void logConnectionProperties() {
		IData configData = null;
		try {
			// The properties are deep-cloned so that the removals below touch only the copy being
			// logged, not the node's own properties.
			configData = IDataUtil.deepClone(getConnectionGroupProperties());
		} catch (IOException ignore) {
		}
		IDataMap map = new IDataMap(configData);
		for (String key : map.keySet()) {
			String value = (String) map.get(key);
			for (String passman : getPassmanHandles()) {
				// Encrypted fields hold their password-manager handle as the property value. Any
				// entry whose value equals a handle is therefore dropped from the trace.
				if (passman.equals(value))
					map.remove(key);
			}
		}
		ICloudStreamsLogger.connectionLogger.trace("0503.0446", new Object[] { map });
	}
}
