/*
 * Picks and builds the concrete node asset for a given source. An Asset wrapping a namespace node
 * is classified by the node's values, a ComponentConfig by its implementation type, and a
 * component name plus type by looking the node up in the current namespace. Each overload returns
 * null when nothing matches.
 */
package com.zallador.cloudstreams.deployer.ns.assets.dt;

import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public class CloudStreamsNodeAssetFactory {

	/**
	 * Any input that is not an NSNodeAsset returns null. The three checks are independent, so if
	 * more than one matched, the last one would replace the earlier asset.
	 */
	static CloudStreamsNodeAsset getAsset(Asset asset) throws CloudStreamsDeployerException {
		CloudStreamsNodeAsset cloudStreamsNodeAsset = null;
		if (asset instanceof NSNodeAsset) {
			NSNodeAsset nodeAsset = (NSNodeAsset) asset;
			NSNode assetNode = nodeAsset.getNode();

			// Connector services are recognized by svc_type, while connections and listeners are
			// recognized by node_type.
			if (isConnectorServiceAsset(nodeAsset)) {
				cloudStreamsNodeAsset = new CloudStreamsConnectorServiceAsset(assetNode);
			}

			if (isConnectionAsset(nodeAsset)) {
				cloudStreamsNodeAsset = new CloudStreamsConnectionAsset(assetNode);
			}

			if (isListenerServiceAsset(nodeAsset)) {
				cloudStreamsNodeAsset = new CloudStreamsListenerServiceAsset(assetNode);
			}

		}

		return cloudStreamsNodeAsset;

	}

	/**
	 * Compares the config's implementation type with each enum value, and an unknown type returns
	 * null. This path reads no node, so it throws no checked exception.
	 */
	static CloudStreamsNodeAsset getAsset(ComponentConfig componentConfig) {
		CloudStreamsNodeAsset cloudStreamsNodeAsset = null;

		if (componentConfig.getImplementationType().equals(CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_CONNECTION.getImplementationType())) {
			cloudStreamsNodeAsset = new CloudStreamsConnectionAsset(componentConfig);
		} else if (componentConfig.getImplementationType().equals(
				CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_CONNECTOR_SERVICE.getImplementationType())) {
			cloudStreamsNodeAsset = new CloudStreamsConnectorServiceAsset(componentConfig);
		} else if (componentConfig.getImplementationType().equals(
				CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_LISTENER_SERVICE.getImplementationType())) {
			cloudStreamsNodeAsset = new CloudStreamsListenerServiceAsset(componentConfig);
		}

		return cloudStreamsNodeAsset;
	}

	static CloudStreamsNodeAsset getAsset(String assetComponentName, String type) throws CloudStreamsDeployerException {

		// The component name is turned into a namespace name. If no node exists there, the method
		// returns null without checking the type.
		NSNode node = Namespace.current().getNode(DeployerUtils.formNSNameFromAssetName(assetComponentName));
		CloudStreamsNodeAsset cloudStreamsNodeAsset = null;

		if (node != null) {
			if (type.equals(CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_CONNECTION.getImplementationType())) {
				cloudStreamsNodeAsset = new CloudStreamsConnectionAsset(node);
			} else if (type.equals(CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_CONNECTOR_SERVICE.getImplementationType())) {
				cloudStreamsNodeAsset = new CloudStreamsConnectorServiceAsset(node);
			} else if (type.equals(CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_LISTENER_SERVICE.getImplementationType())) {
				cloudStreamsNodeAsset = new CloudStreamsListenerServiceAsset(node);
			}
		}

		return cloudStreamsNodeAsset;
	}

	private static boolean isConnectionAsset(NSNodeAsset asset) {
		NSNode nsNode = asset.getNode();
		Values values = nsNode.getValues();
		String nodeType = (String) values.get("node_type");
		// A missing or empty type returns false. Otherwise only the exact string
		// "CloudConnectionNode" matches.
		if (nodeType != null && !nodeType.isEmpty()) {
			return "CloudConnectionNode".equals(nodeType);
		}
		return false;
	}

	private static boolean isConnectorServiceAsset(NSNodeAsset asset) {
		NSNode serviceNode = asset.getNode();
		Values values = serviceNode.getValues();
		String svcType = (String) values.get("svc_type");
		// Only the svc_type value "CloudService" marks a connector service.
		if (svcType != null && !svcType.isEmpty()) {
			return "CloudService".equals(svcType);
		}
		return false;

	}

	private static boolean isListenerServiceAsset(NSNodeAsset asset) {
		NSNode serviceNode = asset.getNode();
		Values values = serviceNode.getValues();
		// Only the node_type value "CloudStreamsListener" marks a listener.
		String svcType = (String) values.get("node_type");
		if (svcType != null && !svcType.isEmpty()) {
			return "CloudStreamsListener".equals(svcType);
		}
		return false;

	}

}
