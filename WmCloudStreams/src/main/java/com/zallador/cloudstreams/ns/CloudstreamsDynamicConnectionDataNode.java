/*
 * Connection data node of the dynamic kind. It is set up either by copying the connector ID,
 * connection type and provider name from a saved alias node under a project-derived name, or by
 * initialize with a connector ID. enable first asks the provider manager whether the connector is
 * available. If so, it builds a managed connection factory and its pool and marks the node
 * enabled; otherwise it marks the connection disabled and throws.
 */
package com.zallador.cloudstreams.ns;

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

public class CloudstreamsDynamicConnectionDataNode extends CloudstreamConnectionDataNode {

	public CloudstreamsDynamicConnectionDataNode(Namespace ns, NSPackage pkg, NSName nsName) {
		super(ns, pkg, nsName);
	}

	/**
	 * Shares the alias node's namespace and package; only the name differs, and it is derived from
	 * the project.
	 */
	public CloudstreamsDynamicConnectionDataNode(CloudstreamConnectionDataNode aliasNode, String project) {
		super(aliasNode.getNamespace(), aliasNode.getPackage(), CloudstreamNodeUtil.createConnectionNSName(project));
		setConnectionNodeType(ConnectionNodeType.dynamic);
		setConnectorID(aliasNode.getConnectorID());
		setConnectionType(aliasNode.getConnectionType());
		setProviderName(aliasNode.getProviderName());
	}

	/**
	 * If no provider offers this connector ID, the provider name is left unchanged.
	 */
	public void initialize(String connectorID) {
		setConnectionNodeType(ConnectionNodeType.dynamic);
		setConnectorID(connectorID);
		
		CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(connectorID);
		
		if (provider != null) {
			try {
				setProviderName(provider.getProviderName());
			} catch (CloudStreamsConnectorException cce) {
				// provider name stays unset
			}
		}
	}
	

	/**
	 * Establishes a connection to the back end server. For use when connection is 
	 * not yet established or has been explicitly "disabled".
	 */
	@Override
	protected void enable() throws DetailedException {
		ICloudStreamsLogger.connectionLogger.info("0502.0525", new String[]{nodeName});
		
		boolean isConnectorAvailable = CloudStreamsProviderManager.getInstance().isConnectorAvailable(providerName, connectorID);

		if (isConnectorAvailable) {

			// The pool is created before the enabled flags are set, so if pool creation throws,
			// the node is not marked enabled.
			mcf = new CloudstreamManagedConnectionFactory(this);
			mcf.createConnectionPool();			
			setEnabled(true);
			setConnectionEnabled(true);

			ICloudStreamsLogger.connectionLogger.info("0502.0526", new String[]{nodeName});
			logConnectionProperties();
		} else {
			setConnectionEnabled(false);
			ICloudStreamsLogger.connectionLogger.error("0502.0070", new String[]{ connectorID, nodeName });
			
			// The same message code is both logged and thrown, with the thrown text localized for
			// the current invocation's locale.
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0070", new String[]{ connectorID, nodeName }).getMessage(InvokeState.getCurrentLocale()));
		}
	}


	/**
	 * Traces the connection properties, leaving out values that are passman handles.
	 */
	private void logConnectionProperties() {
		IData configData = null;
		try {
			// A deep copy is traced, so removing keys below leaves the node's own properties
			// untouched.
			configData = IDataUtil.deepClone(getConnectionGroupProperties());
		} catch (IOException e) {
			// properties are traced as empty
		}
		IDataMap map = new IDataMap(configData);

		// A key is dropped when its value equals any passman handle, so those values never reach
		// the trace.
		for (String key : map.keySet()) {
			String value = (String) map.get(key);
			for (String passman : getPassmanHandles()) {
				if (passman.equals(value)) {
					map.remove(key);
				}
			}
		}

		ICloudStreamsLogger.connectionLogger.trace("0503.0446", new Object[]{map});
	}


}
