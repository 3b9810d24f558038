/*
 * Base for CloudStreams runtime assets that keep their settings in an IData and carry a name
 * prefix. One constructor rebuilds an asset on deploy from its stored data file and component
 * properties. The other starts an empty asset for subclasses to fill during extraction.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.AbstractCloudStreamsAsset;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

public abstract class CloudStreamsConfigAsset extends AbstractCloudStreamsAsset {

	CloudStreamsConfigAsset(ComponentConfig component, FileHandler fileHandler) throws CloudStreamsDeployerException {
		super(component);
		// The prefix is the component name up to its last dot, so "a.b.c" gives "a.b". A name
		// without a dot makes substring throw.
		this.prefix = component.getName().substring(0,component.getName().lastIndexOf("."));
		String fileNm = fileHandler.getDataFileName(component.getName());
		try {
			setAssetData(fileHandler.getFileAsIData("cloudstreams", fileNm));
		} catch (DeployerException e) {
			throw new CloudStreamsDeployerException(e);
		}	
		// On deploy, the substitution properties come from the component, not from the loaded
		// data.
		this.propertiesForVarSub = component.getProperties();
	}

	protected CloudStreamsConfigAsset(String prefix, String name, String implementationType) {
		super(name, implementationType);
		this.prefix = prefix;
		// Starts with an empty IData so subclasses can add values right away.
		this.assetData = IDataFactory.create();
	}

	private String prefix;
	
	protected IData assetData;

	/**
	 * @return the assetData
	 */
	IData getAssetData() {
		return assetData;
	}
	
	/**
	 * @return the prefix
	 */
	String getPrefix() {
		return prefix;
	}
	
	void setAssetData(IData assetIData) throws CloudStreamsDeployerException {
		this.assetData = assetIData;
	}
}
