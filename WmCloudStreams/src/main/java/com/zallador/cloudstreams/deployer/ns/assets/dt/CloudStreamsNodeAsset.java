/*
 * Shared base for CloudStreams namespace node assets. The node constructor takes the node's name,
 * its "cloudNodeProperties" data and one design-time reference for each dependency, and subclasses
 * later retag or extend these references. Subclasses implement varSub to send substituted values
 * back to the server.
 */
package com.zallador.cloudstreams.deployer.ns.assets.dt;

import com.zallador.cloudstreams.deployer.ns.assets.AbstractCloudStreamsAsset;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSReference;

public abstract class CloudStreamsNodeAsset extends AbstractCloudStreamsAsset {

	protected IData cloudNodeProperties;

	CloudStreamsNodeAsset(ComponentConfig componentConfig) {
		super(componentConfig);

	}

	CloudStreamsNodeAsset(NSNode cloudNode, String implementationType) {
		super(cloudNode.getNSName().getValue(), implementationType);
		// Subclasses read every substitutable value from this IData, so it is set before their
		// setup methods run.
		cloudNodeProperties = (IData) ValuesEmulator.get(cloudNode.getAsData(),
				"cloudNodeProperties");
		if (cloudNode != null && cloudNode.getDependencies() != null) {
			for (NSReference reference : cloudNode.getDependencies()) {
				NSName nodeReference = reference.getReference();
				if (nodeReference != null) {
					// These references start with no implementation type. Subclasses set it for
					// the dependencies they recognize, such as the connection.
					assetReferences.add(new CloudStreamsAssetReference(nodeReference.getValue(), DeployerUtils
							.formComponentName(nodeReference), nodeReference.getFullName(), null,
							CloudStreamsAssetType.DESIGN_TIME));
				}
			}
		}
	}

	abstract void varSub() throws CloudStreamsDeployerException;

}
