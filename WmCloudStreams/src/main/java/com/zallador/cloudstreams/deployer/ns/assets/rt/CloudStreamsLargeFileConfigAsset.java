/*
 * Builds the deployable asset for the CloudStreams large-data settings. The file-based constructor
 * loads two keys from a properties file into assetData, turns them into variable-substitution
 * properties and records references to three server tspace properties. The ComponentConfig
 * constructor instead rebuilds the asset from a deployment component through the superclass,
 * without reading any file.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class CloudStreamsLargeFileConfigAsset extends CloudStreamsConfigAsset {

    /**
     * Property key used in three places: to look up the value in the file, as the assetData key,
     * and as the substitution property name, so all three stay aligned.
     */
    private static final String LARGE_BINARY_DATA_ENABLED = "wst.largedata.binaryStreamEnabled";
    /**
     * Package-visible, unlike the enabled key, but used in the same three roles: file lookup,
     * assetData key and substitution property name.
     */
    static final String LARGE_BINARY_DATA_THRESHOLD = "wst.largedata.threshold";

    public CloudStreamsLargeFileConfigAsset(File wstConfigPropertiesFile) throws CloudStreamsDeployerException {
        super(CloudStreamsRunTimeAssetType.CLOUDSTREAMS_LARGEFILE.getPrefix(), "LargeFileConfig",
            CloudStreamsRunTimeAssetType.CLOUDSTREAMS_LARGEFILE.getImplementationType());
        setAssetData(wstConfigPropertiesFile);
        // Must run after setAssetData, because it reads the values that call stored in assetData.
        setPropertiesForVarSub();
        setAssetReferences();
    }

    public CloudStreamsLargeFileConfigAsset(ComponentConfig component, FileHandler fileHandler)
        throws CloudStreamsDeployerException {
        super(component, fileHandler);
    }

    private void setAssetData(File wstConfigPropertiesFile)
        throws CloudStreamsDeployerException {
        Properties wstConfigProperties = new Properties();
        // try-with-resources closes the reader even when load fails; any IOException, including a
        // missing or unreadable file, is rethrown wrapped in a CloudStreamsDeployerException.
        try (FileReader wstConfigReader = new FileReader(wstConfigPropertiesFile)) {
            wstConfigProperties.load(wstConfigReader);
            // Properties.getProperty returns null for an absent key, so a file without this key
            // stores null here rather than failing.
            ValuesEmulator.put(assetData, LARGE_BINARY_DATA_ENABLED,
                wstConfigProperties.getProperty(LARGE_BINARY_DATA_ENABLED));
            ValuesEmulator.put(assetData, LARGE_BINARY_DATA_THRESHOLD,
                wstConfigProperties.getProperty(LARGE_BINARY_DATA_THRESHOLD));
            // Fixed marker stored with the settings in assetData, which the deployer hands to
            // getInputForVarSub together with the substitution properties.
            ValuesEmulator.put(assetData, "form-tag", "general-config-edit");
        } catch (IOException e) {
            throw new CloudStreamsDeployerException(e);
        }
    }

    /**
     * Deletion does nothing, so the settings stay on the target when this asset is removed.
     */
    public void delete() throws CloudStreamsDeployerException {
        // As this is just config asset so it not deleted for this asset
    }

    @Override
    protected void setAssetReferences() {
        // Each reference uses the same formed component name as its name, target and namespace
        // name, and is typed as a run-time isproperty asset; the tspace location, max and
        // timeToLive properties are recorded this way.
        String tspaceLocation = DeployerUtils.formRuntimeComponentName("ISProperty", "watt.server.tspace.location");
        assetReferences.add(new CloudStreamsAssetReference(tspaceLocation, tspaceLocation, tspaceLocation,
            "isproperty", CloudStreamsAssetType.RUN_TIME));
        String tspaceMax = DeployerUtils.formRuntimeComponentName("ISProperty", "watt.server.tspace.max");
        assetReferences.add(new CloudStreamsAssetReference(tspaceMax, tspaceMax, tspaceMax, "isproperty",
            CloudStreamsAssetType.RUN_TIME));
        String tspaceTimeToLive = DeployerUtils.formRuntimeComponentName("ISProperty", "watt.server.tspace.timeToLive");
        assetReferences.add(new CloudStreamsAssetReference(tspaceTimeToLive, tspaceTimeToLive, tspaceTimeToLive,
            "isproperty", CloudStreamsAssetType.RUN_TIME));

    }

    @Override
    protected void setPropertiesForVarSub() throws CloudStreamsDeployerException {
        // Values come from assetData, so on the file path they are whatever the file held,
        // possibly null; the display names are the labels shown for them in variable substitution.
        PropertyConfig propPublish = new PropertyConfig(LARGE_BINARY_DATA_ENABLED,
            ValuesEmulator.getString(assetData, LARGE_BINARY_DATA_ENABLED));
        propPublish.setDisplayName("Handle Binary Streams");
        propertiesForVarSub.add(propPublish);
        PropertyConfig propPublishPerfMetrics = new PropertyConfig(LARGE_BINARY_DATA_THRESHOLD,
            ValuesEmulator.getString(assetData, LARGE_BINARY_DATA_THRESHOLD));
        propPublishPerfMetrics.setDisplayName("Large Data Threshold Size");
        propertiesForVarSub.add(propPublishPerfMetrics);
    }

}
