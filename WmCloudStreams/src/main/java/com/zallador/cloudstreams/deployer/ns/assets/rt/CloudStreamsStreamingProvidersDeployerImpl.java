/*
 * Deploys, extracts, checks and deletes streaming providers on the server. Extraction reads
 * ns2:provider elements from the config file. Deployment sends each provider to the saveProvider
 * service, and existence is checked through getProvider.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.List;

public class CloudStreamsStreamingProvidersDeployerImpl extends CloudStreamsStreamingDeployerImpl {

	/**
	 * Looks up the short name after the last dot. Any reply other than a case-insensitive "true"
	 * in provider.isfound, including a missing one, gives false.
	 */
	protected boolean assetExists(String assetName) {
		boolean assetExists = false;
		IData inputData = IDataFactory.create();
		String providerName = assetName.substring(assetName.lastIndexOf(".") + 1, assetName.length());
		ValuesEmulator.put(inputData, "name", providerName);
		IData outputData;
		try {
			outputData = executeService(getServiceInterfaceName(), "getProvider", inputData);
			assetExists = Boolean.parseBoolean(ValuesEmulator.getString(outputData, "provider.isfound"));
		} catch (DeployerException e) {
			// a failed lookup counts as not found
		}
		return assetExists;
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
			throws DeployerException {
		// assetId is not used; deletion is keyed by asset name and this deployer's implementation
		// type.
		super.deleteAsset(assetName, getAssetImplementationType(), messages);
	}
	
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		deployAssets(compositeConfig, getAssetImplementationType(), fileHandler, getServiceInterfaceName(),
				getAddOrUpdateServiceName(), messages);
	}

	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		return extractAssets(getConfigFile(fileHandler), "ns2:provider", fileHandler, messages);
	}
	
	/**
	 * Passed to deployAssets as the service that both creates and updates a provider.
	 */
	protected String getAddOrUpdateServiceName() {
		return "saveProvider";
	}

	@Override
	public String getAssetImplementationType() {
		return CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_PROVIDERS.getImplementationType();
	}
}
