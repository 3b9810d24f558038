/*
 * Imports a development-style provider package in two calls. updateInputPackage works on the
 * uploaded archive: it refuses an already installed package and unpacks the archive to a temporary
 * folder. It then checks the required CloudStreams version and the connector selection, and when
 * only some connectors are kept it rebuilds the archive without the others. importPackage installs
 * an archive, such as the one that step returns, and then stamps version, dependency and API level
 * into the installed package's manifests.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.ctk.dev.api.VERSION;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderManifest;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

public class DevPackageImportHandler extends AbstractImportHandler {

    public DevPackageImportHandler(String providerName) {
        setProviderName(providerName);
    }

    @Override
    public byte[] updateInputPackage(InspectResult inspectionResult, Set<String> ids, byte[] providerZip) throws ImportException {
        // Checked before unpacking, so an existing package fails fast without creating temporary
        // files.
        packageExists();
        File providerDir = null;
        try {
            providerDir = PackageUtil.unzipPackageToTempDir(providerZip, inspectionResult.getProviderName());
        } catch (IOException e1) {
            throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES
                    .newMessage("0550.0234").getMessage());
        }

        try {
            String providerPath = providerDir.toString();

            compareVersions(inspectionResult.getCloudStreamsVer());

            // A false result means every connector was kept, so the uploaded archive is returned
            // unchanged.
            if (validateConnectors(ids, inspectionResult)) {
                Path connectorDir = PackageUtil.getDevConnectorsDirectory(providerPath);
                // Deletes the dev-connector, namespace and code folders of the connectors still
                // left in the namespace map after validation.
                cleanupUnselectedAssets(inspectionResult.getNamespaces(), connectorDir, providerPath);

                try {
                    providerZip = PackageUtil.getUpdatedPackagezip(providerName, providerDir);
                } catch (IOException e) {
                    String msg = ICloudStreamsLogger.CTK_LOG_RES
                            .newMessage("0550.0245").getMessage();
                    throw new ImportException(msg);
                }

                if (providerZip == null) {
                    throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES
                            .newMessage("0550.0245").getMessage());
                }
            }
        } finally {
            // Runs whatever the outcome, so the temporary folder is removed on success and on
            // failure; a failed delete is only logged.
            try {
                if (providerDir != null) {
                    FileUtil.deletePackage(providerDir);
                }
            } catch (IOException e) {
                ICloudStreamsLogger.ctkLogger.debug("0550.0250");
            }
        }
        return providerZip;
    }

    @Override
    public void importPackage(byte[] providerZip) throws ImportException {
        try {
            // The ImportException thrown here is also caught below and rethrown with the same
            // message.
            if (providerZip == null) {
                throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES
                        .newMessage("0550.0238").getMessage());
            }
            importProvider(providerZip);
            // Runs after the install because it reads the installed package through the package
            // manager.
            updateManifest();
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0250",
                        new Object[] {providerName}).getMessage();
            }
            throw new ImportException(msg);
        }
    }

    /**
     * An existing package version is kept, and only a missing one is filled from
     * PackageUtil.getCloudStreamsVersion(true). The WmCloudStreams dependency is always set from
     * getCloudStreamsVersion(false). The provider manifest then gets the latest API level and that
     * same version.
     */
    private void updateManifest() throws IOException, ServiceException {
        com.wm.app.b2b.server.Package provPkg = PackageManager.getPackage(providerName);
        ProviderManifest providerManifest = ProviderManifest.createManifest(providerName);

        String apiLevel = Integer.toString(VERSION.LATEST.getLevel());

        Values values = provPkg.getManifest().getValues();
        String version = (String) values.get("version");
        if (version == null) {
            version = PackageUtil.getCloudStreamsVersion(true);
            values.put("version", version);
        }
        String csVersion = PackageUtil.getCloudStreamsVersion(false);
        Values requireValues = (Values) values.get("requires");
        requireValues.put("WmCloudStreams", csVersion);

        // setting the version and requires back in the manifest
        provPkg.getManifest().setValues(values);

        providerManifest.setAttributeValue("apiLevel", apiLevel);
        providerManifest.setAttributeValue("version", version);
    }

}
