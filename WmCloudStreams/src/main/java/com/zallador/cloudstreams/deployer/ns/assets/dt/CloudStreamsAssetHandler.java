/*
 * Deployer asset handler for CloudStreams design-time assets. addAsset and deleteAsset accept only
 * implementation types that CloudStreamsDesignTimeAssetType supports. extract turns a repository
 * asset into a ComponentConfig carrying its properties and references. postDeploy runs variable
 * substitution on each supported component of a deployed composite. Failures are added to
 * reportMessages as ERROR entries rather than thrown, so a single asset's failure does not stop
 * the others.
 */
package com.zallador.cloudstreams.deployer.ns.assets.dt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.handlers.AbstractAssetHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;

import java.util.List;

public class CloudStreamsAssetHandler extends AbstractAssetHandler {
	
	@Override
	protected boolean addAsset(String assetImplementationType) {
		
		return CloudStreamsDesignTimeAssetType.isSupportedImplementation(assetImplementationType);

	}
	
	@Override
	protected void deleteAsset(String assetImplementationType, String assetDisplayName,
            List<AcdlReportMessage> reportMessages) {
            CloudStreamsNodeAsset nodeAsset = null;

		if(CloudStreamsDesignTimeAssetType.isSupportedImplementation(assetImplementationType)){
			try {
                            // A null result means no such asset exists, which is reported as a
                            // DELETE message rather than as an error.
                            nodeAsset = CloudStreamsNodeAssetFactory.getAsset(assetDisplayName, assetImplementationType);
                            if (nodeAsset == null) {
                                 reportMessages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.DELETE, DeployerUtils.formatMessage("assetDoesNotExist", new Object[]{assetDisplayName}), assetDisplayName, assetImplementationType));
                            } else {
			        nodeAsset.delete();
			        reportMessages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.SUCCESS, DeployerUtils.formatMessage("deleteAsset", new Object[]{assetDisplayName}), assetDisplayName, assetImplementationType));
                            }
                        } catch (CloudStreamsDeployerException e) {
                            // A delete failure is recorded against this asset only; the handler
                            // reports it and returns normally.
                            reportMessages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, e.getMessage(), assetDisplayName, assetImplementationType));
                        }
                }
        }
	

	@Override
	public ComponentConfig extract(Asset asset, List<AcdlReportMessage> reportMessages) throws DeployerException {
		ComponentConfig componentConfig = null;
                CloudStreamsNodeAsset nodeAsset = null;
                String assetName = asset.getName();
                // Starts empty so an error message can still be built if the factory throws before
                // a type is known.
                String assetImplementationType = "";
		
		try{
			// When the factory returns null, no message is added and the method returns null.
			nodeAsset = CloudStreamsNodeAssetFactory.getAsset(asset);
			
			if(nodeAsset != null){
				assetImplementationType = nodeAsset.getImplementationType();
				// The cast assumes the asset is an NSNodeAsset; a ClassCastException is caught
				// below and reported as an error.
				componentConfig = ComponentConfigFactory.initComponentConfig(
											 (NSNodeAsset)asset, nodeAsset.getImplementationType());
				
				componentConfig.addProperties(nodeAsset.getPropertiesForVarSub());
				
				List<CloudStreamsAssetReference> references = nodeAsset.getReferences();
				
				// Each reference's category is translated for the deployer, for example RUN_TIME
				// becomes "run".
				for(CloudStreamsAssetReference assetReference: references){
				    componentConfig.addReference(assetReference.getName(), assetReference.getTarget(), 
						                        assetReference.getNSName(),CloudStreamsAssetType.getDeployerAssetType(assetReference.getAssetType()));
			    }
				
                AcdlReportMessage message = new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
                		"Successfully extracted ", assetName, assetImplementationType);
                reportMessages.add(message);
				
			}
		}catch (Exception e) {
            // Any exception, including one thrown after componentConfig was created, leaves the
            // partly built config to be returned.
            AcdlReportMessage message = new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, e.getMessage(), assetName, assetImplementationType);
            reportMessages.add(message);
        } 
		
		return componentConfig;
	}

	/**
	 * No work is needed before deployment.
	 */
	public void preDeploy(CompositeConfig compositeArchiveConfig, List<AcdlReportMessage> reportMessages) {
		
	}
	
	public void postDeploy(CompositeConfig compositeArchiveConfig, List<AcdlReportMessage> reportMessages){
		
		for(ComponentConfig componentConfig: compositeArchiveConfig.getComponents()){
			String assetImplementationType = componentConfig.getImplementation().getType();
			   // Components of unsupported types in the composite are skipped.
			   if(CloudStreamsDesignTimeAssetType.isSupportedImplementation(assetImplementationType)){
					CloudStreamsNodeAsset cloudStreamsNodeAsset = CloudStreamsNodeAssetFactory.getAsset(componentConfig);
					
					try {
				    // Each component is substituted on its own, so one failure is reported and the
				    // loop continues with the next.
				    cloudStreamsNodeAsset.varSub();	
                    reportMessages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.UPDATE,"Successfully updated ",cloudStreamsNodeAsset.getName(), cloudStreamsNodeAsset.getImplementationType()));
					}catch(Exception e){
					    reportMessages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,e.getMessage(),cloudStreamsNodeAsset.getName(), assetImplementationType));
					}

				}
		}
	}
}
