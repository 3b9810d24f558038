/*
 * Deploys and extracts the CloudStreams database settings as a single component. Extract runs only
 * when the properties file exists. It reads the pool alias from CloudStreams.xml in the JDBC
 * function directory, builds a CloudStreamsAdminDataBaseConfigAsset, turns it into a
 * ComponentConfig with its properties and references, and saves its data in the archive. Deploy
 * rebuilds the asset from that stored data for each component of this type. It then calls the
 * updateSettings service of cloudstreams.db once, with the substituted values merged in. Both
 * paths report success and failure counts.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.rt.utils.CloudStreamsConfigFileAccessor;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudStreamsAdminDatabaseConfigDeployerImpl extends CloudStreamsAssetDeployerImpl {

	/**
	 * Returns true whatever the handler, so extraction is always attempted; extract itself checks
	 * whether the file exists.
	 */
	public boolean canExtractAssets (FileHandler fileHandler) {
		
		return true;
	}

	public void deploy (CompositeConfig compositeConfig, FileHandler fileHandler,
			List<AcdlReportMessage> messages) throws DeployerException {
		int successCount = 0;
		int failCount = 0;
		// In simulate mode nothing runs and no summary message is added.
		if (!isSimulate) {					
			List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
			for (ComponentConfig component:components) {
				 try {
					 CloudStreamsConfigAsset adminDataBaseAsset = new CloudStreamsAdminDataBaseConfigAsset(component, fileHandler);
					 // Unlike deployAssets in the base class, this calls the service only once.
					 // The stored data has already been overwritten by the substituted property
					 // values.
					 executeService(getServiceInterfaceName(),getAddOrUpdateServiceName(),getInputForVarSub(adminDataBaseAsset.getAssetData(), 
							 adminDataBaseAsset.getPropertiesForVarSub()), component, messages);
					 successCount++;
				 }catch (Exception ex) {
					 handleErrorOnDeploy(messages, ex, component);
					 failCount++;
				 }
			}

			 handleSummaryOnDeploy(messages, successCount,failCount);
		}
	}

	protected String getAddOrUpdateServiceName () {
		return "updateSettings";
	}

	/* (non-Javadoc)
	 * @see com.zallador.cloudstreams.deployer.ns.assets.rt.CloudStreamsAssetDeployerImpl#deleteAsset(java.lang.String, java.lang.String, java.util.List)
	 */
	@Override
	protected void deleteAsset (String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		
	}

	/**
	 * Always reports the asset as present.
	 */
	protected boolean assetExists (String assetName) {
		return true;
	}

	protected String getServiceInterfaceName () {
		return "cloudstreams.db";
	}
	
	@SuppressWarnings ("unchecked")
	public List<ComponentConfig> extract (FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> assetConfigList = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		ComponentConfig assetConfig = null;	
		// When the file is absent, the list comes back empty and the summary reports zero
		// successes and zero failures.
		if (getConfigFile(fileHandler).exists ()) {
              try {
            	  // Reads the pool alias from the CloudStreams functional alias file. A failure
            	  // here ends extraction through the catch below and records one failure.
            	  IData functionIData= fileHandler.getFileAsIData(new File(fileHandler.getResources().getJdbcFunctionDir(), "CloudStreams.xml"));
				  	String poolAlias = ValuesEmulator.getString(functionIData,"connPoolAlias");
            	  CloudStreamsConfigAsset adminDataBaseAsset = new CloudStreamsAdminDataBaseConfigAsset (getConfigFile(fileHandler), poolAlias);
					assetConfig = ComponentConfigFactory.createComponentConfig (DeployerUtils.formRuntimeComponentName (adminDataBaseAsset.getPrefix (),
							adminDataBaseAsset.getName ()), 
							adminDataBaseAsset.getImplementationType ());
					assetConfig.setDisplayName (adminDataBaseAsset.getName ());
					assetConfig.addProperties (adminDataBaseAsset.getPropertiesForVarSub ());
		
					List<CloudStreamsAssetReference> assetReferences = adminDataBaseAsset.getReferences();
					for (CloudStreamsAssetReference reference:assetReferences) {
						assetConfig.addReference (reference.getName (), reference.getTarget (), reference.getNSName (), 	CloudStreamsAssetType.getDeployerAssetType (reference.getAssetType ()));
					}
										
					addDataToZipFile(assetConfig.getName(), fileHandler, adminDataBaseAsset.getAssetData());					
					assetConfigList.add(assetConfig);
					successCount++;
					
				} catch (Exception e) {
					// assetConfig is still null if the failure happened before the component
					// config was created.
					handleErrorOnExtract (messages, e, assetConfig);
					failCount++;
				}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return assetConfigList;
	}

	/**
	 * Builds a new accessor on each call, so extract resolves the file twice.
	 */
	protected File getConfigFile(FileHandler fileHandler) {
		return new CloudStreamsConfigFileAccessor (fileHandler.getResources()).getWSTConfigPropertiesFile ();
	}
	

	@Override
	public String getAssetImplementationType () {
		return CloudStreamsRunTimeAssetType.CLOUDSTREAMS_DATABASE.getImplementationType();
	}

}
