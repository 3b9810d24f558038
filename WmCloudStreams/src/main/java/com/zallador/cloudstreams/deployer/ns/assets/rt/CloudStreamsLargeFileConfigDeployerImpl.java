/*
 * Extracts and deploys the large-data settings as one CloudStreams runtime asset. Extract reads
 * the properties file found through the resources of the FileHandler, builds a single
 * ComponentConfig named from the asset's prefix and name, adds its substitution properties and
 * references, and writes the asset data to the archive. Deploy rebuilds an asset for each
 * component of this implementation type and sends its data, with substituted properties, to the
 * saveConfigProps service of cloudstreams.UIConfig. Both record per-item errors and a success and
 * failure summary.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudStreamsLargeFileConfigDeployerImpl extends CloudStreamsAssetDeployerImpl {

    /**
     * Returns true unconditionally, so extraction is always attempted; extract itself returns an
     * empty list when the properties file is absent.
     */
    public boolean canExtractAssets(FileHandler fileHandler) {
        return true;
    }

    /**
     * Reports the asset as present for any component name.
     */
    protected boolean assetExists(String compName) {
        return true;
    }

    protected void deleteAsset(String sourceComponentName, String compName, List<AcdlReportMessage> messages)
        throws DeployerException {
        // As this is just config asset so it not deleted for this asset
    }

    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
        throws DeployerException {
        int successCount = 0;
        int failCount = 0;
        // In simulation mode nothing is executed and no summary is recorded.
        if (!isSimulate) {
            List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
            for (ComponentConfig component : components) {
                // Each component has its own try, so one failure is reported and counted without
                // stopping the remaining components.
                try {
                    CloudStreamsConfigAsset largeFileConfigAsset = new CloudStreamsLargeFileConfigAsset(component, fileHandler);
                    // Input combines the component's asset data with its variable-substitution
                    // properties, so values changed during substitution are the ones sent to the
                    // save service.
                    executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), getInputForVarSub(largeFileConfigAsset.getAssetData(), largeFileConfigAsset.getPropertiesForVarSub()), component, messages);
                    successCount++;
                } catch (Exception ex) {
                    handleErrorOnDeploy(messages, ex, component);
                    failCount++;
                }
            }
            handleSummaryOnDeploy(messages, successCount, failCount);
        }
    }

    @SuppressWarnings("deprecation")
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        ArrayList<ComponentConfig> assetConfigList = new ArrayList<ComponentConfig>();

        int successCount = 0;
        int failCount = 0;
        ComponentConfig assetConfig = null;
        // Without the properties file nothing is extracted, yet the summary is still recorded with
        // both counts at zero.
        if (getConfigFile(fileHandler).exists()) {
            try {
                CloudStreamsConfigAsset largeFileConfigAsset = new CloudStreamsLargeFileConfigAsset(getConfigFile(fileHandler));
                // Component name comes from the fixed prefix CloudStreams.Administration.General
                // and the fixed name LargeFileConfig, so extract yields at most one component.
                assetConfig = ComponentConfigFactory.createComponentConfig(
                    DeployerUtils.formRuntimeComponentName(largeFileConfigAsset.getPrefix(),
                        largeFileConfigAsset.getName()), largeFileConfigAsset.getImplementationType());
                assetConfig.setDisplayName(largeFileConfigAsset.getName());
                assetConfig.addProperties(largeFileConfigAsset.getPropertiesForVarSub());
                List<CloudStreamsAssetReference> assetReferences = largeFileConfigAsset.getReferences();
                for (CloudStreamsAssetReference reference : assetReferences) {
                    assetConfig.addReference(reference.getName(), reference.getTarget(), reference.getNSName(),
                        CloudStreamsAssetType.getDeployerAssetType(reference.getAssetType()));
                }
                // Asset data is stored in the archive under the component's name; deploy reads it
                // back through the ComponentConfig constructor of the asset.
                addDataToZipFile(assetConfig.getName(), fileHandler, largeFileConfigAsset.getAssetData());
                assetConfigList.add(assetConfig);
                successCount++;
            } catch (Exception e) {
                // assetConfig is still null here when the failure happened before it was created,
                // for example while reading the properties file.
                handleErrorOnExtract(messages, e, assetConfig);
                failCount++;
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return assetConfigList;
    }

    protected String getAddOrUpdateServiceName() {
        return "saveConfigProps";
    }

    public String getAssetImplementationType() {
        return CloudStreamsRunTimeAssetType.CLOUDSTREAMS_LARGEFILE.getImplementationType();
    }

    /**
     * Located through the resources of the FileHandler, so extract and deploy use the same
     * accessor for the file.
     */
    protected File getConfigFile(FileHandler fileHandler) {
        return new CloudStreamsConfigFileAccessor(fileHandler.getResources()).getWSTConfigPropertiesFile();
    }

    protected String getServiceInterfaceName() {
        return "cloudstreams.UIConfig";
    }

}
