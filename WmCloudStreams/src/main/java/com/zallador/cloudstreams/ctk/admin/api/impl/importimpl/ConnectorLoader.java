/*
 * Reads each connector folder of an unpacked provider package and builds one inspection result per
 * folder, choosing the folder layout by package type. For each folder, the manifest names a
 * metadata handler, which loads a read-only connector model and supplies the connector type. A
 * folder whose checked exception is caught still yields a result, carrying its folder name as id
 * and a load error. Callers therefore get the results in input folder order.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.CloudstreamMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.MetadataFactory;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.plm.provider.ConnectorManifest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ConnectorLoader {
    /**
     * Dev packages and published packages keep connectors in different directories; any other
     * package type yields null instead of a list.
     */
    public static List<ConnectorInspectResult> loadConnectors(String providerPath, String[] connectorDirs, PackageType packageType)
            throws Exception {
        switch (packageType) {
            case dev:
                return loadDevConnectors(providerPath, connectorDirs);
            case published:
                return loadPublishedConnectors(providerPath, connectorDirs);
            default:
                return null;
        }
    }

    /**
     * It retrieves metadata from the manifest and descriptor of all the connectors and creates
     * ConnectorInspectResult object for each one of them.
     * 
     * @throws IOException
     * @throws MetadataHandlerException
     */
    private static List<ConnectorInspectResult> loadPublishedConnectors(String providerPath, String[] connectorDirs) throws IOException, MetadataHandlerException {
        Path connectorPath = PackageUtil.getConnectorsDirectory(providerPath);
        return getConnectorsMetadata(connectorDirs, connectorPath);
    }

    private static List<ConnectorInspectResult> loadDevConnectors(String providerPath, String[] connectorDirs) throws IOException, MetadataHandlerException {
        Path connectorPath = PackageUtil.getDevConnectorsDirectory(providerPath);
        return getConnectorsMetadata(connectorDirs, connectorPath);
    }

    /**
     * Checked failures (missing files, an unreadable manifest, handler errors) are caught per
     * folder, so one bad connector does not stop the rest. Unchecked exceptions still propagate.
     */
    private static List<ConnectorInspectResult> getConnectorsMetadata(String[] connectorDirs, Path connectorPath) throws IOException, MetadataHandlerException {
        List<ConnectorInspectResult> connectorInspectResultList = new ArrayList<ConnectorInspectResult>();
        for (String dir : connectorDirs) {
            Path connectorDir = PackageUtil.getConnectorDir(connectorPath, dir);
            ConnectorInspectResult result = new ConnectorInspectResult();
            try {
                Path manifestPath = PackageUtil.getConnectorManifestPath(connectorPath, dir);
                Path connectorDiscriptor = PackageUtil.getConnectorDescriptorPath(connectorDir.toString(), dir);

                if (!FileUtil.isFileExists(manifestPath) || !FileUtil.isFileExists(connectorDiscriptor)) {
                    // a connector without manifest or descriptor is reported as failed to load
                    throw new IOException();
                }
                ConnectorManifest connectorManifest = new ConnectorManifest(manifestPath.toFile());
                ConnectorInfo connectorInfo = new ConnectorInfo(connectorManifest);
                connectorInfo.setConnectorPath(connectorDir.toFile());

                // The metadata handler named in the manifest is the one that parses this
                // connector's descriptor.
                CloudstreamMetadataHandler metadataHandler = MetadataFactory.getInstance()
                        .getMetadataHandler(connectorInfo.getMetadataHandler());
                CloudStreamsConnectorType readOnlyModel = metadataHandler.loadConnector(connectorInfo, true).getModel();
                // The type comes from the handler and later decides whether the SOAP rule in
                // ConnectorTypeInspector applies.
                result.setType(metadataHandler.getHandlerInfo().getConnectorType());
                result.setConnectorModel(readOnlyModel);
                connectorInspectResultList.add(result);
            } catch (MetadataHandlerException | IOException e) {
                String msg = ICloudStreamsLogger.CTK_LOG_RES
                        .newMessage("0550.0013", new Object[] {dir}).getMessage();
                ICloudStreamsLogger.ctkLogger.error("0550.0013", dir, e);

                ErrorInfo error = new ErrorInfo(msg);
                // With no model, getId returns this folder name, so the failed connector can still
                // be reported and matched by id.
                result.setId(dir);
                result.addError(error);
                connectorInspectResultList.add(result);
            }
        }
        return connectorInspectResultList;
    }
}
