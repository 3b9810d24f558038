/*
 * Deploys a CloudStreams connector service node. The node constructor reads the node's properties,
 * records the virtual service name and the connection name as values that can be substituted, and
 * sets the types of its dependencies. varSub sends the substituted values to the CloudStreams
 * admin update service, and delete removes the node by its namespace name. The two setup calls
 * need cloudNodeProperties and the dependency references, which the superclass constructor loads
 * first.
 */
package com.zallador.cloudstreams.deployer.ns.assets.dt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

public class CloudStreamsConnectorServiceAsset extends CloudStreamsNodeAsset {

	CloudStreamsConnectorServiceAsset(ComponentConfig componentConfig) {
		super(componentConfig);
	}

	CloudStreamsConnectorServiceAsset(NSNode cloudNode) throws CloudStreamsDeployerException {
		super(cloudNode, CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_CONNECTOR_SERVICE.getImplementationType());
		setPropertiesForVarSub();
		setAssetReferences();
	}

	@Override
	public void delete() throws CloudStreamsDeployerException {
		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "node_nsName", name);
		try {
			Service.doInvoke("wm.server.ns",
					"deleteNode", in);
		} catch (Exception e) {
			throw new CloudStreamsDeployerException(e);
		}
	}

	@Override
	protected void setAssetReferences() {
		// The dependency whose name equals the connection name is retagged as a connection,
		// replacing the untyped reference added by the superclass.
		String connectionName = ValuesEmulator
				.getString(cloudNodeProperties, "connectionName");
		for (CloudStreamsAssetReference cloudStreamsAssetReference : assetReferences) {
			if (connectionName.equals(cloudStreamsAssetReference.getName()))
				cloudStreamsAssetReference.setImplementationType(CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_CONNECTION
						.getImplementationType());
		}

		// The virtual service name is split at its first dot. For "MyPkg.a.b", the package is
		// "MyPkg", the folder "a.b" and the file "a.b.xml", so the component is formed from
		// "MyPkg.config.proxies.a.b.a.b.xml".
		String vsName = ValuesEmulator.getString(cloudNodeProperties, "virtualServiceName");
		String vsPackageName = vsName.substring(0, vsName.indexOf("."));
		String vsFolderName = vsName.substring(vsName.indexOf(".") + 1, vsName.length());
		String vsFileName = vsFolderName.concat(".xml");
		// Packages whose names start with "Wm" add no proxy reference. Any other package adds one
		// design-time reference whose four name fields are the same string.
		if (!vsPackageName.startsWith("Wm")) {
			String assetName = DeployerUtils.formComponentName(vsPackageName.concat(".")
					.concat("config").concat(".")
					.concat("proxies").concat(".").concat(vsFolderName)
					.concat(".").concat(vsFileName));
			assetReferences
					.add(new CloudStreamsAssetReference(assetName, assetName, assetName, assetName, CloudStreamsAssetType.DESIGN_TIME));
		}
	}

	@Override
	protected void setPropertiesForVarSub() throws CloudStreamsDeployerException {
		propertiesForVarSub.add(new PropertyConfig(
				"virtualServiceName",
				ValuesEmulator.getString(cloudNodeProperties,
						"virtualServiceName"), "Connector Virtual Service"));
		propertiesForVarSub.add(new PropertyConfig("connectionAlias", ValuesEmulator.getString(
				cloudNodeProperties, "connectionName"), "Connection Pool"));
	}

	@Override
	public void varSub() throws CloudStreamsDeployerException {
		IData varSubInput = IDataFactory.create();
		// The service is identified by this asset's name. Each substitutable property is sent
		// under its own name, and simulate "false" requests a real update.
		ValuesEmulator.put(varSubInput, "cloudServiceName", name);
		for (PropertyConfig propertyConfig : propertiesForVarSub) {
			ValuesEmulator.put(varSubInput, propertyConfig.getName(), propertyConfig.getValue());
		}

		ValuesEmulator.put(varSubInput, "simulate", "false");
		try {
			Service.doInvoke("pub.cloudstreams.admin.service",
					"update", varSubInput);
		} catch (Exception e) {
			throw new CloudStreamsDeployerException(e);
		}

		// The result comes back as success and errorMessage. varSub throws only when success is
		// "false" (in any case) and the message is non-empty and is not the "no changes were
		// detected" notice, so redeploying unchanged values does not fail.
		String status = ValuesEmulator.getString(varSubInput, "success");
		String statusMessage = ValuesEmulator.getString(varSubInput, "errorMessage");
		if ("false".equalsIgnoreCase(status) && statusMessage != null && !statusMessage.isEmpty()
				&& !statusMessage.matches("The service '(.*)' was not updated since no changes were detected. Verify service input.")) {
			throw new CloudStreamsDeployerException(statusMessage);
		}
	}
}
