/* Stand-in for the host integration server's API: creates component configs. */
package com.wm.app.b2b.server.deployer.config;

import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.lang.ns.NSNode;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;

public class ComponentConfigFactory {

	public static ComponentConfig createComponentConfig(String name, String implementationType) {
		return new ComponentConfig(name, implementationType);
	}

	/** A component for a namespace node: named after the node, shown with its full name. */
	public static ComponentConfig initComponentConfig(NSNodeAsset asset, String implementationType) {
		NSNode node = asset.getNode();
		String fullName = node != null ? node.getNSName().getFullName() : asset.getName();
		ComponentConfig config = new ComponentConfig(DeployerUtils.formComponentName(fullName), implementationType);
		config.setDisplayName(fullName);
		return config;
	}
}
