/*
 * Base for streaming deployers: fixes the streaming config file, found through the resources of
 * the FileHandler, and the cloudstreams.streaming service interface, and lets extraction depend on
 * that file through the superclass check.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.rt.utils.CloudStreamsConfigFileAccessor;
import com.wm.app.b2b.server.deployer.repository.FileHandler;

import java.io.File;

public abstract class CloudStreamsStreamingDeployerImpl extends CloudStreamsAssetDeployerImpl {

    protected File getConfigFile(FileHandler fileHandler) {
        return new CloudStreamsConfigFileAccessor(fileHandler.getResources()).getStreamingConfigFile();
    }

    protected String getServiceInterfaceName() {
        return "cloudstreams.streaming";
    }

    public boolean canExtractAssets(FileHandler fileHandler) {
        return super.canExtractAssets(getConfigFile(fileHandler));
    }

}
