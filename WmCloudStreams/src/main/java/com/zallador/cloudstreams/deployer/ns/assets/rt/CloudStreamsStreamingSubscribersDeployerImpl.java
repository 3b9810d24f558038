package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.LinkedList;
import java.util.List;

/**
 * The implementation class for handling subscriber assets by extending wM
 * CloudStreamsStreamingDeployerImpl. Create a instance of the class and
 * override/implement the abstract method to help list/extract/deploy/delete
 * CloudStreams streaming subscribers
 */

public class CloudStreamsStreamingSubscribersDeployerImpl extends CloudStreamsStreamingDeployerImpl {

	/**
	 * Checks the existence of the asset by invoking wM Cloud Streams service
	 * getSubscriber.
	 * 
	 *  Example algorithm:
	 * 1.Create an instance of IData, say inputData, to use for service invocation.
	 * 2.Get the subscriber name from the assetName using substring
	 * 3.Add the subscriber name to inputData.
	 * 4.Invoke the wM Cloud Streams service using executeService().
	 * 5.Read the existence flag from the service output.
	 * 6.Treat a failed invocation as not existing.
	 * 
	 * @param assetName the asset name
	 * @return true, if successful
	 */
	protected boolean assetExists(String assetName) {
		boolean assetExists = false;
		// To use for service invocation
		IData inputData = IDataFactory.create();
		// Takes the segment after the last dot as the subscriber name, e.g. "a.b.mySub" gives
		// "mySub".
		String providerName = assetName.substring(assetName.lastIndexOf(".") + 1, assetName.length());
		ValuesEmulator.put(inputData, "name", providerName);
		try {
			IData outputData = executeService(getServiceInterfaceName(), "getSubscriber", inputData);
			// parseBoolean yields false for a missing flag or for any value other than "true",
			// ignoring case.
			assetExists = Boolean.parseBoolean(ValuesEmulator.getString(outputData, "subscriber.isfound"));

		} catch (DeployerException e) {
			// a failed lookup is reported as not existing
		}
		return assetExists;
	}

	/**
	 * Deletes the subscriber asset.
	 * Example algorithm:
	 * 1.Call super's implementation of deleteAsset() with the asset name and implementation type.
	 * 
	 * Input: assetId, assetName, messages
	 *
	 * @param assetId the asset id
	 * @param assetName the asset name
	 * @param messages the messages
	 * @throws DeployerException the deployer exception
	 */
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
			throws DeployerException {
		// assetId is not used; the parent deletes by asset name and implementation type.
		super.deleteAsset(assetName, getAssetImplementationType(), messages);
	}

	/**
	 * Deploys subscriber asset to the remote server instance.
	 * Example algorithm:
	 * 1.Get the implementation type.
	 * 2.Get the interface name i.e., service component and service name.
	 * 3.Pass all the parameters to super's deployAssets().
	 *
	 * @param compositeConfig the composite config
	 * @param fileHandler the file handler
	 * @param messages the messages
	 * @throws DeployerException the deployer exception
	 */
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		deployAssets(compositeConfig, getAssetImplementationType(), fileHandler, getServiceInterfaceName(),
				getAddOrUpdateServiceName(), messages);

	}

	/**
	 * Gets the input for variable substitution.
	 * Example algorithm:
	 * 1.Iterate through the properties and extract header names and header values.
	 * 2.Add other properties to the assetIData.
	 * 3.Add header names and header values to assetIData if header values exist.
	 *
	 * @param assetIData the asset i data
	 * @param propertiesForVarSub the properties for var sub
	 * @return the input for var sub
	 */
	@Override
	protected IData getInputForVarSub(IData assetIData, List<PropertyConfig> propertiesForVarSub) {
		// Both lists grow together in property order, so a name and its value keep the same index.
		List<String> headerNameList = new LinkedList<String>();
		List<String> headerValueList = new LinkedList<String>();

		for (PropertyConfig propertyConfig : propertiesForVarSub) {
			// Headers are recognised only by this display-name suffix, set in
			// CloudStreamsStreamingSubscriberAsset.setPropertiesForVarSub. Any other property
			// whose display name ended the same way would be treated as a header.
			if (propertyConfig.getDisplayName().endsWith(" Header Value")) {
				headerNameList.add(propertyConfig.getName());
				headerValueList.add(propertyConfig.getValue());
			} else {
				// Non-header properties overwrite any value already stored under the same key in
				// assetIData.
				ValuesEmulator.put(assetIData, propertyConfig.getName(), propertyConfig.getValue());
			}
		}

		// With no header properties, the header list keys in assetIData are left untouched.
		if (headerNameList.size() > 0) {
			ValuesEmulator.put(assetIData, CloudStreamsStreamingSubscriberAsset.HEADER_NAME_LIST,
					headerNameList.toArray(new String[] {}));
			ValuesEmulator.put(assetIData, CloudStreamsStreamingSubscriberAsset.HEADER_VAL_LIST,
					headerValueList.toArray(new String[] {}));
		}

		return assetIData;

	}

	/**
	 * Extracts subscriber assets and returns the list of ComponentConfig.
	 * Example algorithm:
	 * 1.Pass all the parameters to super's extractAssets().
	 *
	 * @param fileHandler the file handler
	 * @param messages the messages
	 * @return the list
	 * @throws DeployerException the deployer exception
	 */
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		// Each ns2:subscriber element in the config file is extracted as one asset.
		return extractAssets(getConfigFile(fileHandler), "ns2:subscriber", fileHandler, messages);
	}

	protected String getAddOrUpdateServiceName() {
		// Service passed to deployAssets for both adding and updating a subscriber.
		return "saveSubscriber";
	}

	@Override
	public String getAssetImplementationType() {
		return CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_SUBSCRIBERS.getImplementationType();
	}

}
