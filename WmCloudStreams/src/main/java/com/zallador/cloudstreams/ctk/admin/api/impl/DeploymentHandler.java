/*
 * Runs a provider package's admin lifecycle against the Integration Server. Deploy copies
 * connector folders from dev/connectors into connectors and then registers or reloads the
 * provider; undeploy deletes those folders and unregisters. Publish and export build a temporary
 * package, copy the dev content into it, and zip it: publish moves the zip into the outbound
 * directory, while export returns its bytes. Upload, download and import move zips through the
 * inbound and outbound directories. Each operation works on the provider name fixed by the
 * constructor, and requested connector ids are checked before any file is touched.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorData;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.Provider;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolver;
import com.zallador.cloudstreams.deployment.connector.CloudProviderPackageCreator;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.nio.actions.CloudStreamsActionAttributes;
import com.zallador.cloudstreams.nio.actions.SimpleDirCopyAction;
import com.zallador.cloudstreams.nio.actions.SimpleDirDeleteAction;
import com.zallador.cloudstreams.proxy.CloudstreamsServicesProxy;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeploymentHandler {

    /**
     * Set once by the constructor, never null, and reused by every operation as the package name
     * and the zip base name.
     */
    protected String providerName;
    /**
     * Only handed to the package creator in publish and export; null when the two-argument
     * constructor is used.
     */
    private String publisherName;
    private String description;

    public DeploymentHandler(String providerName, boolean resolveProvider) throws Exception {
        this(providerName, null, null, resolveProvider);
    }

    public DeploymentHandler(String providerName, String publisherName, String description,
            boolean resolveProvider) throws Exception {

        // A null name is rejected before any resolution (message 0550.0088).
        if (providerName == null) {
            throw new Exception(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0088").getMessage());
        }

        // With resolveProvider false the name is accepted unchecked, so later operations fail only
        // when they reach missing files.
        if (resolveProvider) {
            Provider provider = new Provider(new ProviderResolver(providerName));
            if (!provider.exists()) {
                throw new Exception(ICloudStreamsLogger.CTK_LOG_RES
                        .newMessage("0550.0089", new Object[]{providerName}).getMessage());
            }
        }

        this.providerName = providerName;
        this.publisherName = publisherName;
        this.description = description;
    }

    /**
     * A null connectorIds deploys every connector, while a non-null array deploys only those ids
     * after each is confirmed to exist in dev.
     */
    public void deployConnectors(String[] connectorIds, String tenantId, String stageId,
            String project) throws Exception {

        checkInputConnectorsExist(providerName, connectorIds, project);

        // copying only input connector resources
        Path packagePath = AdminUtils.getProviderPath(providerName);

        Path source = packagePath.resolve(AdminConstants.DEV).resolve(AdminConstants.CONNECTORS);
        Path target = packagePath.resolve(AdminConstants.CONNECTORS);

        // Example: provider "P" and project "X" give source <packages>/P/dev/connectors/projects/X
        // and target <packages>/P/connectors/projects/X; a null or blank project keeps the
        // top-level folders.
        if (!StringUtil.isNullEmptyOrBlankString(project)) {
            source = source.resolve(AdminConstants.PROJECTS).resolve(project);
            target = target.resolve(AdminConstants.PROJECTS).resolve(project);
        }

        SimpleDirCopyAction deployAction = new SimpleDirCopyAction(source, target);

        if (connectorIds != null) {
            ConnectorFilter connFilter = null;
            if (!StringUtil.isNullEmptyOrBlankString(project)) {
                connFilter =
                        new ConnectorFilter(new ProviderResolver(providerName, project, connectorIds));
            } else {
                connFilter = new ConnectorFilter(new ProviderResolver(providerName));
            }
            // Each existing connector not in the input is skipped; for example, existing a, b and
            // c with input [b] copies only b.
            List<ResourceData> list = connFilter.list();
            List<String> connectorsList = Arrays.asList(connectorIds);

            // skipping all other connectors other than input list
            for (ResourceData resData : list) {
                String id = ((ConnectorData) resData).getId();
                if (!connectorsList.contains(id)) {
                    deployAction.skipDirectory(id);
                }
            }
        }

        // The copy must succeed before the runtime calls below run; a throw here leaves
        // registration untouched.
        deployAction.trigger();

        boolean providerExists = CloudstreamsServicesProxy.providerExists(providerName);

        // Cases: provider known with null ids means full registerProvider; provider known with ids
        // means reloadProvider for just those ids; provider unknown means registerProvider
        // whatever the ids.
        if (providerExists) {
            if (connectorIds == null) {
                CloudstreamsServicesProxy.registerProvider(providerName, providerName, connectorIds,
                        tenantId, stageId);
            } else {
                CloudstreamsServicesProxy.reloadProvider(providerName, providerName, connectorIds);
            }
        } else {
            CloudstreamsServicesProxy.registerProvider(providerName, providerName, connectorIds,
                    tenantId, stageId);
        }
    }

    public void unDeploy(String[] connectorIds, String tenantId, String stageId, String project)
            throws Exception {

        // Rejects names that are missing or are not provider packages (0550.0108) before anything
        // is deleted.
        if (!ISServiceProxy.packageExists(providerName)
                || (!ISServiceProxy.isProviderPackage(providerName))) {
            throw new Exception(ICloudStreamsLogger.CTK_LOG_RES
                    .newMessage("0550.0108", new Object[]{providerName}).getMessage());
        }

        // Checked against the runtime's registered connectors, not the files on disk.
        checkDeployedConnectorsExist(connectorIds, project);

        Path packagePath = AdminUtils.getProviderPath(providerName);
        Path source = packagePath.resolve(AdminConstants.CONNECTORS);

        if (project != null && !project.trim().isEmpty()) {
            source = source.resolve(AdminConstants.PROJECTS).resolve(project);
        }

        if (connectorIds != null) {
            List<String> connectorsList = Arrays.asList(connectorIds);

            // DELETE particular connector
            for (String id : connectorIds) {

                Path connectorPath = source.resolve(id);

                // The delete action removes the folder's contents; deleteIfExists below then
                // removes the folder itself, which succeeds only if it is empty.
                SimpleDirDeleteAction deleteAction = new SimpleDirDeleteAction(connectorPath);
                deleteAction.trigger();

                Files.deleteIfExists(connectorPath);

                // Each connector is unregistered right after its folder goes, so a failure midway
                // leaves earlier ids fully removed and later ones untouched.
                CloudstreamsServicesProxy.unRegisterConnector(providerName, id, tenantId, stageId);
                if (connectorsList.contains(id)) {
                }
            }
        } else {
            // DELETE whole provider
            SimpleDirDeleteAction deleteAction = new SimpleDirDeleteAction(source);
            // With null ids the whole connectors tree (or the project's subtree) is deleted and
            // the entire provider unregistered.
            deleteAction.trigger();

            CloudstreamsServicesProxy.unRegisterProvider(providerName, tenantId, stageId);

        }
    }

    public void publishProvider(String[] connectorIds, String pkgName, String project)
            throws Exception {

        checkInputConnectorsExist(providerName, connectorIds, project);

        // Create package for the provider.
        CloudProviderPackageCreator pckgCreator = new CloudProviderPackageCreator();
        // The system temp directory holds only the zip and appears in the log message; the
        // temporary package location comes from the creator.
        String tempDir = System.getProperty("java.io.tmpdir");

        Path devProvDir = AdminUtils.getProviderPath(providerName);

        ICloudStreamsLogger.ctkLogger.debug("0550.0095", new Object[]{providerName, tempDir});
        Path tempDirForPackage = pckgCreator.createNewProviderPackage(pkgName, publisherName, description);

        // A null package path aborts with 0550.0090 before any copy, so there is nothing to clean
        // up.
        if (tempDirForPackage == null) {
            throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES
                    .newMessage("0550.0090", new Object[]{tempDir}).getMessage());
        }

        ICloudStreamsLogger.ctkLogger.debug("0550.0095", new Object[]{providerName, tempDir});

        // The action receives both the full listing of existing connectors and the requested ids,
        // which may be null.
        ConnectorFilter connFilter = new ConnectorFilter(new ProviderResolver(providerName));
        List<ResourceData> actualsList = connFilter.list();

        CloudStreamsActionAttributes dEventAttr = new CloudStreamsActionAttributes();
        dEventAttr.add(AdminConstants.SOURCE_DIR, devProvDir);
        dEventAttr.add(AdminConstants.TARGET_DIR, tempDirForPackage);
        dEventAttr.add(AdminConstants.PROVIDER_NAME, providerName);
        dEventAttr.add(AdminConstants.PROJECT, project);
        dEventAttr.add(PublishActionImpl.ATTR_INPUT_CONNECTORS, connectorIds);
        dEventAttr.add(PublishActionImpl.ATTR_EXISTING_CONNECTORS, actualsList);

        // Example: pkgName "MyPkg" gives <tmpdir>/MyPkg.zip.
        StringBuffer zipFileName = new StringBuffer(pkgName);
        zipFileName.append(AdminConstants.STRING_ZIP_EXTN);
        File zipFile = new File(tempDir, zipFileName.toString());

        try {
            PublishActionImpl publishAction = new PublishActionImpl(dEventAttr);
            // Keeps the connectors folder, the .provider file and manifest.v3 out of the general
            // copy.
            publishAction.skipDirectory(AdminConstants.CONNECTORS);
            publishAction.skipFile(".provider");
            publishAction.skipFile(AdminConstants.MANIFEST_FILE);

            // copy all dev package elements to temporary package.
            publishAction.trigger();

            ICloudStreamsLogger.ctkLogger.debug("0550.0098", new Object[]{providerName});

            FileUtil fileUtil = new FileUtil();
            fileUtil.createZip(tempDirForPackage.toFile(), null, null, zipFile);

            // The zip is moved into the outbound directory as <pkgName>.zip, replacing any earlier
            // file of that name; resolveInDir throws for a pkgName that leaves that directory, and
            // the finally block still cleans up.
            File pkgOutboundDir = Server.getPkgOutDir();

            ICloudStreamsLogger.ctkLogger.debug("0550.0099",
                    new Object[]{zipFile.toString(), pkgOutboundDir.toString()});
            // Move the zip file to the outbound.
            Files.move(zipFile.getAbsoluteFile().toPath(),
                    resolveInDir(pkgOutboundDir, pkgName + AdminConstants.STRING_ZIP_EXTN),
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Temporary files are cleaned up whether or not an earlier step throws.
            Files.deleteIfExists(zipFile.toPath());
            // After a successful move the zip is already gone, so the zip delete above does
            // nothing. The package directory's contents are removed first so the final
            // deleteIfExists can remove the empty directory.
            SimpleDirDeleteAction deleteAction = new SimpleDirDeleteAction(tempDirForPackage);
            deleteAction.trigger();
            Files.deleteIfExists(tempDirForPackage);
        }
    }


    public void installProvider(String activateOnInstall, String archiveOnInstall) throws Exception {
        // The flags are strings; importProvider passes "yes" for both.
        ISServiceProxy.installProvider(providerName, activateOnInstall, archiveOnInstall);
    }

    public void uploadProvider(byte[] providerZip) throws Exception {
        File pkgInDir = Server.getPkgInDir();
        // The name is checked to stay inside the inbound directory. Files.write with default
        // options creates the file or truncates an existing one.
        Path pkgZipPathTrgt =
                resolveInDir(pkgInDir, providerName + AdminConstants.STRING_ZIP_EXTN);

        Files.write(pkgZipPathTrgt, providerZip);
    }

    /**
     * Reads the outbound <providerName>.zip fully into memory; that is where publishProvider puts
     * a zip when pkgName equals the provider name. A missing file throws 0550.0149.
     */
    public byte[] downloadProvider() throws Exception {
        File pkgOutDir = Server.getPkgOutDir();
        Path pkgZipPath =
                resolveInDir(pkgOutDir, providerName + AdminConstants.STRING_ZIP_EXTN);

        if (!Files.exists(pkgZipPath)) {
            LocalizedMessage message = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0149");
            throw new Exception(message.getMessage());
        }
        return Files.readAllBytes(pkgZipPath);
    }

    /**
     * Builds the same temporary package as publishProvider, using ExportProviderAction and without
     * skipping .provider. The zip is returned as bytes and never placed in the outbound directory.
     */
    public byte[] exportProvider(String[] connectorIds, String pkgName, String project)
            throws Exception {
        checkInputConnectorsExist(providerName, connectorIds, project);

        // Create package for the provider.
        CloudProviderPackageCreator pckgCreator = new CloudProviderPackageCreator();
        String tempDir = System.getProperty("java.io.tmpdir");

        Path devProvDir = AdminUtils.getProviderPath(providerName);

        ICloudStreamsLogger.ctkLogger.debug("0550.0095", new Object[]{providerName, tempDir});
        Path tempDirForPackage = pckgCreator.createNewProviderPackage(pkgName, publisherName, description);

        if (tempDirForPackage == null) {
            throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES
                    .newMessage("0550.0090", new Object[]{tempDir}).getMessage());
        }

        ConnectorFilter connFilter = new ConnectorFilter(new ProviderResolver(providerName));
        List<ResourceData> actualsList = connFilter.list();

        CloudStreamsActionAttributes dEventAttr = new CloudStreamsActionAttributes();
        dEventAttr.add(AdminConstants.SOURCE_DIR, devProvDir);
        dEventAttr.add(AdminConstants.TARGET_DIR, tempDirForPackage);
        dEventAttr.add(AdminConstants.PROVIDER_NAME, providerName);
        dEventAttr.add(AdminConstants.PROJECT, project);
        dEventAttr.add(ExportProviderAction.ATTR_INPUT_CONNECTORS, connectorIds);
        dEventAttr.add(ExportProviderAction.ATTR_EXISTING_CONNECTORS, actualsList);

        StringBuffer zipFileName = new StringBuffer(pkgName);
        zipFileName.append(AdminConstants.STRING_ZIP_EXTN);
        File zipFile = new File(tempDir, zipFileName.toString());

        try {
            ExportProviderAction exportAction = new ExportProviderAction(dEventAttr);
            exportAction.skipDirectory(AdminConstants.CONNECTORS);
            exportAction.skipFile(AdminConstants.MANIFEST_FILE);

            // copy all dev package elements to temporary package.
            exportAction.trigger();

            FileUtil fileUtil = new FileUtil();
            fileUtil.createZip(tempDirForPackage.toFile(), null, null, zipFile);

            // The bytes are read before the finally block deletes the zip, so the returned array
            // outlives the file.
            return Files.readAllBytes(zipFile.toPath());
        } finally {
            Files.deleteIfExists(zipFile.toPath());
            SimpleDirDeleteAction deleteAction = new SimpleDirDeleteAction(tempDirForPackage);
            deleteAction.trigger();
            Files.deleteIfExists(tempDirForPackage);
        }
    }


    /**
     * Example: base /is/outbound with "P.zip" gives /is/outbound/P.zip. "../P.zip" normalizes to
     * /is/P.zip and is rejected, and "." resolves to the base itself and is rejected. An absolute
     * name replaces the base in resolve and passes only if it lies inside the base.
     */
    private static Path resolveInDir(File baseDir, String fileName) throws Exception {
        Path base = Paths.get(baseDir.getAbsolutePath()).normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new Exception("Invalid package file name: " + fileName);
        }
        return target;
    }

    public void importProvider(byte[] providerZip) throws Exception {
        // If the write throws, install is never attempted.
        uploadProvider(providerZip);
        installProvider("yes", "yes");
    }

    private void checkInputConnectorsExist(String providerName, String[] connectorIds,
            String project) throws Exception {
        ICloudStreamsLogger.ctkLogger.debug("0550.0147",
                new Object[]{Arrays.toString(connectorIds), providerName});
        // A null array passes with no checks, which lets callers mean "all connectors".
        if (connectorIds != null) {
            for (String connectorId : connectorIds) {
                try {
                    ConnectorResolver connRes =
                            new ConnectorResolver(providerName, connectorId, project);
                    Connector connector = new Connector(connRes);
                    // The first missing id stops the loop with 0550.0148, naming that id and the
                    // provider.
                    if (!connector.exists()) {
                        LocalizedMessage message = ICloudStreamsLogger.CTK_LOG_RES
                                .newMessage("0550.0148", new Object[]{connectorId, providerName});
                        throw new Exception(message.getMessage());
                    }
                } catch (ResourceException e) {
                    // Only resolution errors are caught and rewrapped with their localized text;
                    // the not-found exception above passes through unchanged.
                    throw new Exception(e.getLocalizedMessage());
                }
            }
        }
    }

    private void checkDeployedConnectorsExist(String[] connectorIds, String project)
            throws Exception {
        if (connectorIds != null) {
            List<String> existingConnectorIds = new ArrayList<String>();
            // Collects each registered connector's "id" value for the project; a requested id
            // absent from this list throws 0550.0148.
            IData[] connectors = CloudstreamsServicesProxy.listConnectors(providerName, project);
            for (IData connectorData : connectors) {
                existingConnectorIds.add(ValuesEmulator.getString(connectorData, "id"));
            }
            for (String connectorId : connectorIds) {
                if (!existingConnectorIds.contains(connectorId)) {
                    LocalizedMessage message = ICloudStreamsLogger.CTK_LOG_RES
                            .newMessage("0550.0148", new Object[]{connectorId, providerName});
                    throw new Exception(message.getMessage());
                }
            }
        }
    }
}
