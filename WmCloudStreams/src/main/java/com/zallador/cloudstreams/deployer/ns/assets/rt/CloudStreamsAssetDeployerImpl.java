/*
 * Shared base for the CloudStreams runtime asset deployers. extractAssets finds matching elements
 * in a configuration XML file and has CloudStreamsConfigAssetFactory build an asset for each. Each
 * asset becomes a ComponentConfig, and addDataToZipFile writes its data under the cloudstreams
 * folder of the archive. deployAssets reverses this: it rebuilds each asset from the stored data
 * and calls the given service. It then merges the substitution properties with getInputForVarSub
 * and calls the service again. Each loop isolates failures per item, counts them, and ends with
 * one summary message.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.zallador.cloudstreams.deployer.ns.assets.rt.utils.CloudStreamsConfigDataAccessor;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class CloudStreamsAssetDeployerImpl extends AbstractDeployerImpl {

	/**
	 * The handler derives the file name from the component name, the same lookup
	 * CloudStreamsConfigAsset uses when reading the data back.
	 */
	protected void addDataToZipFile(String name, FileHandler fileHandler, IData assetData ) throws DeployerException {
		String fileNm = fileHandler.getDataFileName(name);
		fileHandler.addFile(getOutputFolderName(), fileNm, assetData);		
	}

	/**
	 * A null file counts as nothing to extract rather than as an error.
	 */
	protected boolean canExtractAssets(File assetConfigFile) {
		boolean extractAssets = false;
		if (assetConfigFile != null) {
			extractAssets = assetConfigFile.exists ();
		}
		return extractAssets;
	}

	protected void deleteAsset(String assetName, String assetImplementationType, List<AcdlReportMessage> messages) throws DeployerException {
		 // The factory picks the concrete asset class from the implementation type and builds it
		 // from the name alone.
		 CloudStreamsConfigAsset xmlConfigAsset = CloudStreamsConfigAssetFactory.getAsset (assetName,
				 assetImplementationType);
		 			try {
			 				xmlConfigAsset.delete ();
				 		 	messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.SUCCESS, DeployerUtils.formatMessage("deleteAsset", new Object[]{assetName}), assetImplementationType, assetImplementationType));

					} catch (CloudStreamsDeployerException e) {
					 // Only CloudStreamsDeployerException from delete is reported here; other
					 // exceptions propagate to the caller.
					 handleErrorOnDelete(messages,e,assetName);
				}
	}
	
	/**
	 * Deploys each component twice: first with the stored asset data, then with the
	 * variable-substituted properties applied.
	 */
	@SuppressWarnings ("unchecked")
	protected void deployAssets(CompositeConfig compositeConfig, String implementationType, FileHandler fileHandler, String serviceInterfaceName, String addOrUpdateServiceName,
			List<AcdlReportMessage> messages) {
		int successCount = 0;
		int failCount = 0;
		if (!isSimulate) {
			// Components are selected by getAssetImplementationType, not by the implementationType
			// argument.
			List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
			for (ComponentConfig component:components) {
				 try {
					CloudStreamsConfigAsset xmlConfigAsset = CloudStreamsConfigAssetFactory.getAsset (component, fileHandler);
					 // The first call sends the data as stored. It must come before
					 // getInputForVarSub, which writes the substituted values into the same IData
					 // object.
					 executeService(serviceInterfaceName,addOrUpdateServiceName,xmlConfigAsset.getAssetData(),component,messages);
					 executeService(serviceInterfaceName,addOrUpdateServiceName,getInputForVarSub(xmlConfigAsset.getAssetData(), 
							 xmlConfigAsset.getPropertiesForVarSub()), component, messages);
					 successCount++;
				 }catch (Exception ex) {
					 handleErrorOnDeploy(messages, ex, component);
					 failCount++;
				 }
				
			}
			
			 handleSummaryOnDeploy(messages, successCount,failCount);
		}
	}

	/**
	 * Builds one component per element named assetElementName. A missing file or no matching
	 * elements yields an empty list and a zero summary.
	 */
	protected ArrayList<ComponentConfig> extractAssets(File assetConfigFile,String assetElementName, FileHandler fileHandler,	List<AcdlReportMessage> messages) {
		ArrayList<ComponentConfig> assetConfigList = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		ComponentConfig assetConfig = null;
		if (assetConfigFile.exists()) {
			NodeList assetNodeList = CloudStreamsConfigDataAccessor.getNodes (assetConfigFile, assetElementName);
			if (assetNodeList != null && assetNodeList.getLength() > 0) {
				for (int i=0;i<assetNodeList.getLength();i++) {
					// Reset so that an error on this element is not reported against the previous
					// element's component.
					assetConfig = null;
					try {
						Element assetElement = (Element) assetNodeList.item(i);
						// The factory returns null for an element name it does not recognise. The
						// next call then throws, and the element is counted as a failure.
						CloudStreamsConfigAsset xmlConfigAsset = CloudStreamsConfigAssetFactory.getAsset (assetElement);
						assetConfig = ComponentConfigFactory.createComponentConfig (DeployerUtils.formRuntimeComponentName (xmlConfigAsset.getPrefix (),
								xmlConfigAsset.getName ()), 
								xmlConfigAsset.getImplementationType ());
						assetConfig.setDisplayName (xmlConfigAsset.getName ());
						assetConfig.addProperties (xmlConfigAsset.getPropertiesForVarSub ());
					
						List<CloudStreamsAssetReference> assetReferences = xmlConfigAsset.getReferences();
						for (CloudStreamsAssetReference reference:assetReferences) {
							assetConfig.addReference (reference.getName (), reference.getTarget (), reference.getNSName (), 	CloudStreamsAssetType.getDeployerAssetType (reference.getAssetType ()));
						}
											
						addDataToZipFile(assetConfig.getName(), fileHandler, xmlConfigAsset.getAssetData());					
						assetConfigList.add(assetConfig);
						successCount++;
						
					} catch (Exception e) {
						handleErrorOnExtract (messages, e, assetConfig);
						failCount++;
					}
				}
			}
			
		}
			
		// The summary is added even when the file does not exist.
		handleSummaryOnExtract(messages, successCount, failCount);
		return assetConfigList;
	}

	/**
	 * Copies the variable-substitution properties into the asset data.
	 */
	protected IData getInputForVarSub(IData assetIData, List<PropertyConfig> propertiesForVarSub) {
		for (PropertyConfig propertyConfig:propertiesForVarSub) {
			ValuesEmulator.put(assetIData, propertyConfig.getName(), propertyConfig.getValue());
		}
		return assetIData;
	}


	/**
	 * Returns the output folder name
	 * @return the folder name
	 */
	protected String getOutputFolderName() {
		// Archive folder that holds the asset data files; CloudStreamsConfigAsset reads from the
		// same folder name.
		return "cloudstreams";
	}
	


}
