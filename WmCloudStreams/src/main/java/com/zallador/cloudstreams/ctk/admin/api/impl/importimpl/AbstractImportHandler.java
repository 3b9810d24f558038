/*
 * Shared base for importing a provider package. Subclasses implement updateInputPackage, which
 * trims an uploaded package archive to the chosen connectors, and importPackage, which installs
 * it. The helpers here serve that flow. packageExists and compareVersions reject an import early.
 * validateConnectors decides which connectors are kept by removing them from the inspection's
 * namespace map, and cleanupUnselectedAssets deletes the folders of the ids left in a map.
 * importProvider writes the archive to the server's inbound package directory and then asks the
 * server to install it. The providerName field must be set first, since packageExists,
 * uploadProvider and installProvider name the package by it.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public abstract class AbstractImportHandler {

    /**
     * Package name used for the existence check, the uploaded zip file name and the install call.
     */
    String providerName;

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }

    public abstract void importPackage(byte[] providerZip) throws ImportException;

    public abstract byte[] updateInputPackage(InspectResult inspectionResult, Set<String> ids, byte[] providerZip)
            throws ImportException;

    /**
     * converts IData[] containing id and forceRefactor key value pairs to IDataMap
     * 
     * @param connectors : IData[] containing id and forceRefactor key-value pairs.
     * @return : IDataMap containing id-forceRefactor boolean key-value pairs
     */
    public IDataMap idataToMap(IData[] connectors) {
        // A null or empty array yields an empty map. A forceRefactor value that is missing or not
        // "true" parses to false.
        IDataMap map = new IDataMap();

        if (connectors == null || connectors.length == 0) {
            return map;
        }
        for (IData data : connectors) {
            String id = ValuesEmulator.getString(data, "id");
            boolean refactor = Boolean.parseBoolean(ValuesEmulator.getString(data, "forceRefactor"));
            map.put(id, refactor);
        }
        return map;
    }

    /**
     * Fails the import when a package named providerName is already present on the server, so the
     * import stops before it could replace an installed package.
     */
    void packageExists() throws ImportException {
        boolean packageExists = CTKServicesProxy.packageExists(providerName);
        if (packageExists) {
            throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES
                    .newMessage("0550.0243", new Object[] {providerName}).getMessage());
        }
    }

    /**
     * Checks the CloudStreams version the package requires against the running one, field by
     * field, over at most the major and minor fields; a null requirement is accepted. At each
     * field the check accepts (a "*" field or a lower field), rejects (a higher field) or moves on
     * (an equal field). Example: running 10.5 with required 10.3.1 compares 10=10, then 3<5, and
     * accepts. Required 11.0 fails on 11>10, and required 10.* accepts at the second field.
     */
    public void compareVersions(String csVersion) throws ImportException {
        if (csVersion == null) {
            return;
        }
        String currentVersion = PackageUtil.getCloudStreamsVersion(false);
        String[] currentVersionArray = currentVersion.split(Pattern.quote("."));
        String[] csVersionArray = csVersion.split(Pattern.quote("."));
        int length = csVersionArray.length;
        // Considering only major and minor part of the version.
        if (csVersionArray.length > 2) {
            length = 2;
        }
        for (int i = 0; i < length; i++) {
            if (csVersionArray[i].equals("*")) {
                return;
            }
            if (Integer.valueOf(csVersionArray[i]) > Integer.valueOf(currentVersionArray[i])) {
                throw new ImportException(
                        ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0244",
                                new Object[] {csVersion, currentVersion}).getMessage());
            }
            // The fields differ and the required one is lower, so the requirement is already met
            // and later fields do not matter.
            if (!Integer.valueOf(csVersionArray[i]).equals(Integer.valueOf(currentVersionArray[i]))) {
                return;
            }
        }
    }

    /**
     * Decides which inspected connectors to keep and returns whether a trimmed package must be
     * built. Kept ids are removed from namespacesMap, so the ids left in it are the connectors
     * whose assets are to be deleted. Connectors with inspection errors stay in the map and get a
     * warning. Example: with connectors A, B, C and ids {A, X}, A is removed, B and C remain, and
     * true is returned.
     */
    public boolean validateConnectors(Set<String> ids, InspectResult inspectionResult) throws ImportException {
        boolean found = false;
        Map<String, Set<String>> namespacesMap = inspectionResult.getNamespaces();
        Set<String> actualIDs = new HashSet<String>(namespacesMap.keySet());
        Set<String> errorIds = new HashSet<String>();

        // No selection, or a selection that covers every connector, means import all of them.
        if (ids == null || ids.isEmpty() || ids.containsAll(actualIDs)) {
            Set<ConnectorInspectResult> connectorInspectResultSet = inspectionResult.getConnectorInspectResult();
            for (ConnectorInspectResult connectorInspectResult : connectorInspectResultSet) {
                String id = connectorInspectResult.getId();
                if (connectorInspectResult.getError() != null && !connectorInspectResult.getError().isEmpty()) {
                    String msg = ICloudStreamsLogger.CTK_LOG_RES
                            .newMessage("0550.0256", new Object[] {id}).getMessage();
                    ErrorInfo error = new ErrorInfo(msg);
                    errorIds.add(connectorInspectResult.getId());
                    inspectionResult.addWarning(error);
                } else {
                    namespacesMap.remove(id);
                    found = true;
                }
            }
            // Every connector failed inspection, so nothing would be imported.
            if (!errorIds.isEmpty() && errorIds.containsAll(actualIDs)) {
                String msg = ICloudStreamsLogger.CTK_LOG_RES
                        .newMessage("0550.0257").getMessage();
                throw new ImportException(msg);
            }
            // All connectors were kept, so the package needs no trimming, and false lets the
            // caller use the archive as uploaded.
            if (namespacesMap.isEmpty()) {
                found = false;
            }
        } else {
            // Partial selection. Ids not in the package are ignored, and a selected connector with
            // errors counts as found but stays in the map for deletion.
            if (!ids.isEmpty() && !ids.containsAll(actualIDs)) {
                for (String id : ids) {
                    if (actualIDs.contains(id)) {
                        if (checkforErrors(inspectionResult, id)) {
                            String msg = ICloudStreamsLogger.CTK_LOG_RES
                                    .newMessage("0550.0256", new Object[] {id})
                                    .getMessage();
                            ErrorInfo error = new ErrorInfo(msg);
                            inspectionResult.addWarning(error);
                        } else {
                            namespacesMap.remove(id);
                        }
                        found = true;
                    }
                }
                // None of the selected ids exist in the package.
                if (!found) {
                    String msg = ICloudStreamsLogger.CTK_LOG_RES
                            .newMessage("0550.0258", ids.toArray()).getMessage();
                    throw new ImportException(msg);
                }
                // Every selected connector had errors, so none was removed from the map.
                if (namespacesMap.keySet().containsAll(actualIDs)) {
                    String msg = ICloudStreamsLogger.CTK_LOG_RES
                            .newMessage("0550.0259", ids.toArray()).getMessage();
                    throw new ImportException(msg);
                }
            }
        }
        return found;
    }

    /**
     * True when a result with this id carries a non-empty error set.
     */
    private boolean checkforErrors(InspectResult inspectionResult, String id) {
        Set<ConnectorInspectResult> connectorInspectResultSet = inspectionResult.getConnectorInspectResult();
        for (ConnectorInspectResult connectorInspectResult : connectorInspectResultSet) {
            if (connectorInspectResult.getId().equals(id) && connectorInspectResult.getError() != null && !connectorInspectResult.getError().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Installs the <code>providerZip</code> as a package in webMethods server.
     * 
     * @param providerZip
     * @throws Exception
     */
    protected void importProvider(byte[] providerZip) throws Exception {
        // Upload comes first so the archive already sits in the inbound package directory before
        // the install call, which names the package only by providerName.
        uploadProvider(providerZip);
        installProvider("yes", "yes");
    }

    public void uploadProvider(byte[] providerZip) throws Exception {
        File pkgInDir = Server.getPkgInDir();
        // The archive is stored as providerName plus ".zip" in the server's inbound package
        // directory; Files.write with no options creates the file or overwrites an existing one.
        Path pkgZipPathTrgt = Paths.get(pkgInDir.getAbsolutePath(), providerName + ".zip");

        // write the content from zipped package archive to server pkgin directory
        Files.write(pkgZipPathTrgt, providerZip);
    }

    public void installProvider(String activateOnInstall, String archiveOnInstall) throws Exception {
        // Both flags are passed through as strings; importProvider sends "yes" for each.
        ISServiceProxy.installProvider(providerName, activateOnInstall, archiveOnInstall);
    }

    /*
     * Deletes connector directory, metadata directory and code directory of the connector if connector Id is not present
     * in the list of ids provided by user to selectively import few connectors.
     */
    protected void cleanupUnselectedAssets(Map<String, Set<String>> namespaces, Path connectorDir, String providerPath)
            throws ImportException {
        // Each key is a connector id that validateConnectors left in the map, mapped to the
        // namespaces its services use.
        for (String id : namespaces.keySet()) {
            Path path = PackageUtil.getConnectorDir(connectorDir, id);

            try {
                // Failing to delete a connector folder stops the cleanup with an error, since the
                // rebuilt archive would still hold that connector.
                FileUtils.deleteDirectory(path.toFile());
            } catch (IOException e) {
                String msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0245")
                        .getMessage();
                throw new ImportException(msg);
            }

            Set<String> nsSet = namespaces.get(id);

            for (String ns : nsSet) {
                Path nsPath = PackageUtil.getNamespaceDir(providerPath, ns);
                Path codePath = PackageUtil.getCodeDir(providerPath, ns);

                // Namespace and code folders are deleted for each namespace. A failure here is
                // only logged at debug level, and cleanup continues.
                try {
                    FileUtils.deleteDirectory(nsPath.toFile());
                    FileUtils.deleteDirectory(codePath.toFile());
                } catch (IOException e) {
                    ICloudStreamsLogger.ctkLogger.debug("0550.0245");
                }
            }
        }
    }
}
