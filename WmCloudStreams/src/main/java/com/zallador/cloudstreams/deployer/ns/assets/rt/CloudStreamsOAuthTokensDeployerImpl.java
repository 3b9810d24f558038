/*
 * Deploys, extracts and deletes CloudStreams OAuth token aliases, leaving the shared steps to
 * CloudStreamsAssetDeployerImpl and supplying the specifics: the OAuth details config file from
 * the resources of the FileHandler, the cloudstreamsOauthDetails element name, the
 * cloudstreams.oauth service interface and its addAlias service. assetExists checks the target by
 * listing its token aliases.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.rt.utils.CloudStreamsConfigFileAccessor;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.util.List;

public class CloudStreamsOAuthTokensDeployerImpl extends CloudStreamsAssetDeployerImpl {

    protected boolean assetExists(String compName) {
        boolean assetExists = false;
        IData output;
        IData[] aliases;
        IData inputData = IDataFactory.create();
        // Alias is the text after the last dot of the component name; for x.y.myAlias the lookup
        // uses myAlias.
        String oauthTokenAlias = compName.substring(compName.lastIndexOf(".") + 1, compName.length());
        try {
            // Lists all aliases on the target with empty input, then scans them.
            output = executeService(this.getServiceInterfaceName(), "listTokenAliases",
                inputData);
            aliases = (IData[]) ValuesEmulator.get(output, "aliases");

            // Match on aliasName is exact and case-sensitive; a null or empty list means the alias
            // is absent.
            if (aliases != null && aliases.length > 0) {
                for (IData alias : aliases) {
                    if (oauthTokenAlias.equals(ValuesEmulator.get(alias, "aliasName"))) {
                        assetExists = true;
                        break;
                    }
                }
            }
        } catch (DeployerException e) {
            // assetExists declares no checked exception, so a listing failure is rethrown
            // unchecked with the cause attached.
            throw new RuntimeException("Could not list OAuth token aliases", e);
        }
        return assetExists;
    }

    public boolean canExtractAssets(FileHandler fileHandler) {
        return super.canExtractAssets(getConfigFile(fileHandler));
    }

    protected void deleteAsset(String sourceComponentName, String compName, List<AcdlReportMessage> messages)
        throws DeployerException {
        // sourceComponentName is not passed on; deletion goes by the target component name and
        // this implementation type.
        super.deleteAsset(compName, getAssetImplementationType(), messages);
    }

    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
        throws DeployerException {
        this.deployAssets(compositeConfig, getAssetImplementationType(), fileHandler, getServiceInterfaceName(),
            getAddOrUpdateServiceName(), messages);
    }

    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
        throws DeployerException {
        // Extraction reads the elements named cloudstreamsOauthDetails from the OAuth details
        // config file.
        return extractAssets(getConfigFile(fileHandler), "cloudstreamsOauthDetails",
            fileHandler, messages);
    }

    protected String getAddOrUpdateServiceName() {
        return "addAlias";
    }

    public String getAssetImplementationType() {
        return CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getImplementationType();
    }

    protected File getConfigFile(FileHandler fileHandler) {
        return new CloudStreamsConfigFileAccessor(fileHandler.getResources()).getOAuthDetailsConfigFile();
    }

    protected String getServiceInterfaceName() {
        return "cloudstreams.oauth";
    }
}
