/*
 * Contract the deployer handler relies on: delete an asset, and read its name, implementation
 * type, substitutable properties and references.
 */
package com.zallador.cloudstreams.deployer.ns.assets;

import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;

import java.util.List;

public interface CloudStreamsDeployerAsset {

     void delete() throws CloudStreamsDeployerException;
	
	 String getImplementationType();
	
	 String getName();
	
	 List<PropertyConfig> getPropertiesForVarSub();
	
	 List<CloudStreamsAssetReference> getReferences();

}
