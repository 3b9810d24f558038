/* Stand-in for the host integration server's API: base of the design-time asset handlers. */
package com.wm.app.b2b.server.deployer.handlers;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.zallador.is.metadata.assets.Asset;

import java.util.List;

public abstract class AbstractAssetHandler {

	public AbstractAssetHandler() { }

	/** Whether this handler takes assets of the implementation type. */
	protected abstract boolean addAsset(String assetImplementationType);

	protected abstract void deleteAsset(String assetImplementationType, String assetDisplayName, List<AcdlReportMessage> reportMessages);

	public abstract ComponentConfig extract(Asset asset, List<AcdlReportMessage> reportMessages) throws DeployerException;

	public boolean handles(String assetImplementationType) { return addAsset(assetImplementationType); }

	public void delete(String assetImplementationType, String assetDisplayName, List<AcdlReportMessage> reportMessages) {
		deleteAsset(assetImplementationType, assetDisplayName, reportMessages);
	}

	public void preDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> reportMessages) { }

	public void postDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> reportMessages) { }
}
