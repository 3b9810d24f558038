/*
 * Finds connectors anywhere below a package's connector folder, including nested project folders,
 * and reads each one's manifest into a ConnectorInfo. Files.walkFileTree visits every directory,
 * the root included. The visitor checks each one for a manifest before descending, and a directory
 * holding a manifest is still walked into. Results are keyed by composite key rather than plain
 * key, so the same connector can appear under several projects. An IOException from the walk is
 * rethrown as CloudStreamsConnectorException.
 */
package com.zallador.cloudstreams.plm.provider;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.CloudStreamsPLMConstants;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudStreamsProjectConnectorDiscovery {

    private File filePath;

    private String packageName;

    public CloudStreamsProjectConnectorDiscovery(String packageName) {
        // Delegates first and then records the package name, which each discovered ConnectorInfo
        // takes as its provider package.
        this(new File(ConnectorUtil.connectorPath(packageName)));
        this.packageName = packageName;
    }

    private CloudStreamsProjectConnectorDiscovery(File filePath) {
        this.filePath = filePath;
    }

    public Map<String, ConnectorInfo> loadConnectorInfo() throws CloudStreamsConnectorException {
        ConnectorDirectoryVisitor connVis = new ConnectorDirectoryVisitor();
        try {
            // A fresh visitor per call gives each load its own result map.
            Files.walkFileTree(this.filePath.toPath(), connVis);
        } catch (IOException e) {
            throw new CloudStreamsConnectorException(e);
        }
        return connVis.getConnectors();
    }

    /**
     * Uses the same walk as the no-argument load. A null or empty connectorIDs array means every
     * connector is loaded.
     */
    public Map<String, ConnectorInfo> loadConnectorInfo(String[] connectorIDs) throws CloudStreamsConnectorException {
        ConnectorDirectoryVisitor connVis = new ConnectorDirectoryVisitor(connectorIDs);
        try {
            Files.walkFileTree(this.filePath.toPath(), connVis);
        } catch (IOException e) {
            throw new CloudStreamsConnectorException(e);
        }
        return connVis.getConnectors();
    }

    /**
     * Collects connectors in visit order. Its other callbacks return CONTINUE, so the walk covers
     * the whole tree.
     */
    private class ConnectorDirectoryVisitor implements FileVisitor<Path> {

        Map<String, ConnectorInfo> connectorMap = new LinkedHashMap<String, ConnectorInfo>();

        private String[] acceptConnectorIDs;

        public ConnectorDirectoryVisitor(String[] acceptConnectorIDs) {
            this.acceptConnectorIDs = acceptConnectorIDs;
        }

        public ConnectorDirectoryVisitor() {
            this(null);
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path connectorDir, BasicFileAttributes attrs) throws IOException {
            // The filter matches only the directory's own name, not its path, so same-named
            // connectors in different projects are all included.
            String name = connectorDir.getFileName().toString();
            if (Files.exists(connectorDir.resolve(CloudStreamsPLMConstants.CONNECTOR_MANIFEST_FILE))) {
                File manifestFile = new File(connectorDir.toFile(), CloudStreamsPLMConstants.CONNECTOR_MANIFEST_FILE);
                if (manifestFile.exists()) {
                    if (isExplicitSearch()) {
                        if (!include(name)) {
                            return FileVisitResult.CONTINUE;
                        }
                    }
                    try {
                        ConnectorManifest manifest = new ConnectorManifest(manifestFile);
                        ConnectorInfo connectorInfo = new ConnectorInfo(manifest);
                        connectorInfo.setProviderPackage(packageName);
                        connectorInfo.setConnectorPath(connectorDir.toFile());
                        // The composite key lets connectors sharing a plain key coexist. Only an
                        // exact duplicate composite key replaces the earlier entry.
                        connectorMap.put(connectorInfo.getCompositeKey(), connectorInfo);
                    } catch (IOException ioe) {
                        ICloudStreamsLogger.connectorLogger.warn("0501.0009",
                            new Object[] {
                                name, ioe.getMessage()}, ioe);
                    }
                } else {
                    ICloudStreamsLogger.connectorLogger.debug("0501.0111",
                        new Object[] {
                            manifestFile.getAbsoluteFile(), name});
                }
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            // Files that cannot be read are passed over silently, so a permission problem deep in
            // the tree does not abort discovery.
            return FileVisitResult.CONTINUE;
        }

        private boolean isExplicitSearch() {
            return acceptConnectorIDs != null && acceptConnectorIDs.length > 0;
        }

        private boolean include(String name) {
            if (acceptConnectorIDs != null) {
                for (String acceptConnectorID : acceptConnectorIDs) {
                    if (name.equals(acceptConnectorID)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public Map<String, ConnectorInfo> getConnectors() {
            return connectorMap;
        }
    }
}
