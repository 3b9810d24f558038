package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.Namespace;

import java.io.IOException;
import java.util.Set;

/**
 * This class load CloudStreams connection configuration for dynamic connection.
 * 
 */
public class CloudstreamsDynamicConnectionDataNode extends
		CloudstreamConnectionDataNode {

	/**
	 * Instantiates a CloudstreamsDynamicConnectionDataNode instance
	 * 
	 * @param docNamespace
	 *            the source Namespace of the Node CloudstreamsDynamicConnectionDataNode
	 * @param pkg
	 *            is the owning package.
	 * @param name
	 *            the name of the node.
	 */
	public CloudstreamsDynamicConnectionDataNode(Namespace docNamespace,
			NSPackage pkg, NSName name) {
		super(docNamespace, pkg, name);
	}

	/**
	 * Instantiates a CloudstreamsDynamicConnectionDataNode instance
	 * 
	 * @param aliasNode
	 *            the alias node instance of class CloudstreamConnectionDataNode
	 */
	public CloudstreamsDynamicConnectionDataNode(
			CloudstreamConnectionDataNode aliasNode) {
		// A new connection name is generated, so this node never shares the alias node's name.
		// Only the connector ID and provider name are copied from the alias, and the type is
		// always sagcloud.
		super(aliasNode.getNamespace(), aliasNode.getPackage(),
				CloudstreamNodeUtil.createConnectionNSName());
		setConnectionNodeType(ConnectionNodeType.dynamic);
		setConnectorID(aliasNode.getConnectorID());
		setConnectionType(ConnectionType.sagcloud.toString());
		setProviderName(aliasNode.getProviderName());
	}

	/**
	 * Initialize Dynamic Connection with the connectorID of the service node model
	 * 
	 * @param serviceNodeModel
	 */
	public void initialize(ServiceNodeModel serviceNodeModel) {
		setConnectionNodeType(ConnectionNodeType.dynamic);
		setConnectorID(serviceNodeModel.getConnectorID());
		setConnectionType(ConnectionType.sagcloud.toString());
		// If no provider is found, the provider name is left unset. If reading its name throws,
		// the exception is rethrown unchecked with its cause.
		CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance()
				.getProviderFromConnectorID(serviceNodeModel.getConnectorID());
		if (provider != null) {
			try {
				setProviderName(provider.getProviderName());
			} catch (CloudStreamsConnectorException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Enable Dynamic connection by setting up mcf
	 * 
	 * @throws DetailedException
	 */
	@Override
	protected void enable() throws DetailedException {
		
			ICloudStreamsLogger.connectionLogger.info("0502.0525", new String[] { this.nodeName });
			// The pool is built only when the provider's connector is available. Otherwise the
			// node is marked connection-disabled and enable fails.
			boolean isConnectorAvailable = CloudStreamsProviderManager.getInstance().isConnectorAvailable(this.providerName, this.connectorID);
			if (isConnectorAvailable) {
				mcf = new CloudstreamManagedConnectionFactory(this);
				mcf.createConnectionPool();
				// The enabled flags are set only after createConnectionPool returns, so an
				// exception from it leaves them unchanged.
				this.setEnabled(true);
				this.setConnectionEnabled(true);
				ICloudStreamsLogger.connectionLogger.info("0502.0526", new String[] { this.nodeName });
				logConnectionProperties();
			} else {
				this.setConnectionEnabled(false);
				ICloudStreamsLogger.connectionLogger.error("0502.0070", new String[] { this.connectorID, this.nodeName });
				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0070", 
					new String[] { this.connectorID, this.nodeName }).getMessage(InvokeState.getCurrentLocale()));
			}
	}
	
	/**
	 * This method prints all the connection properties to server logs at TRACE level.
	 * All Password Manager Handles are hidden from the log.
	 */
	private void logConnectionProperties() {
		IData tempIData = null;
		try {
			// Works on a deep copy, so removing keys below does not change the connection's own
			// properties.
			tempIData = IDataUtil.deepClone(getConnectionGroupProperties());
		} catch (IOException e) {
			// No need to handle, since log will be generated anyway.
		}
		IDataMap connData = new IDataMap(tempIData);
		// Any property whose value equals a password-manager handle is left out of the logged
		// copy.
		Set<String> keysToRemove = connData.keySet();
		for (String key : keysToRemove) {
			String propValue = (String) connData.get(key);
			String[] passmanHandles = getPassmanHandles();
			for (String passman : passmanHandles) {
				if (passman.equals(propValue)) {
					connData.remove(key);
				}
			}
		}
		ICloudStreamsLogger.connectionLogger.trace("0503.0446", new Object[] { connData });
	}

}
