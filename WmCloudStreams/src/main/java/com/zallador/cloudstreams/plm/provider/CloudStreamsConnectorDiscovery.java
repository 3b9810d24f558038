/*
 * Finds connectors in the immediate subdirectories of a package's connector folder and reads each
 * one's manifest into a ConnectorInfo. File.listFiles runs a filter whose accept method does the
 * parsing. The filter collects results in a map keyed by connector key, and the array listFiles
 * returns is not used. A new filter is made per call, so each load starts with an empty map.
 */
package com.zallador.cloudstreams.plm.provider;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.CloudStreamsPLMConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudStreamsConnectorDiscovery {

    private File filePath;

    private String packageName;

    /**
     * Delegates to the private constructor first, then records the package name; each
     * ConnectorInfo gets this name as its provider package.
     */
    public CloudStreamsConnectorDiscovery(String packageName) {
        this(new File(ConnectorUtil.connectorPath(packageName)));
        this.packageName = packageName;
    }

    public CloudStreamsConnectorDiscovery() {
        this("WmCloudStreams");
    }

    private CloudStreamsConnectorDiscovery(File filePath) {
        this.filePath = filePath;
    }

    /**
     * Finds every subdirectory that holds a manifest. If the connector folder is missing or
     * unreadable, listFiles visits nothing and the map is empty.
     */
    public Map<String, ConnectorInfo> loadConnectorInfo() {
        ConnectorDirectoryFilter filter = new ConnectorDirectoryFilter();
        this.filePath.listFiles(filter);
        return filter.getConnectors();
    }

    /**
     * A null or empty connectorIDs array means no filtering, so every connector is loaded.
     */
    public Map<String, ConnectorInfo> loadConnectorInfo(String[] connectorIDs) {

        ConnectorDirectoryFilter filter = new ConnectorDirectoryFilter(connectorIDs);
        filePath.listFiles(filter);
        return filter.getConnectors();
    }

    /**
     * Ignores plain files and directories with no manifest. The map keeps the order in which
     * listFiles presents the directories.
     */
    private class ConnectorDirectoryFilter implements FilenameFilter {

        Map<String, ConnectorInfo> connectorMap = new LinkedHashMap<String, ConnectorInfo>();

        private String[] acceptConnectorIDs;

        public ConnectorDirectoryFilter(String[] acceptConnectorIDs) {
            this.acceptConnectorIDs = acceptConnectorIDs;
        }

        public ConnectorDirectoryFilter() {
            this(null);
        }

        public boolean accept(File dir, String name) {
            File connectorDir = new File(dir, name);
            if (!connectorDir.isDirectory()) {
                return false;
            }
            File manifestFile = new File(connectorDir, CloudStreamsPLMConstants.CONNECTOR_MANIFEST_FILE);
            if (manifestFile.exists()) {
                // The id filter compares directory names exactly, case included, and runs before
                // the manifest is parsed, so excluded connectors cost no I/O.
                if(isExplicitSearch()) {
                    if(!include(name)){
                        return false;
                    }
                }
                try {
                    ConnectorManifest manifest = new ConnectorManifest(manifestFile);
                    ConnectorInfo connectorInfo = new ConnectorInfo(manifest);
                    connectorInfo.setProviderPackage(packageName);
                    connectorInfo.setConnectorPath(connectorDir);
                    // Two directories with the same connector key leave only the later one in the
                    // map.
                    connectorMap.put(connectorInfo.getKey(), connectorInfo);
                    return true;
                } catch (IOException ioe) {
                    ICloudStreamsLogger.connectorLogger.warn("0501.0009",
                        new Object[] {
                            name, ioe.getMessage()}, ioe);
                    return false;
                }
            } else {
                ICloudStreamsLogger.connectorLogger.debug("0501.0111",
                    new Object[] {
                        manifestFile.getAbsoluteFile(), name});
            }
            return false;
        }

        private boolean isExplicitSearch() {
            return acceptConnectorIDs != null && acceptConnectorIDs.length > 0;
        }

        private boolean include(String name) {
            if(acceptConnectorIDs != null) {
                for (String acceptConnectorID : acceptConnectorIDs) {
                    if(name.equals(acceptConnectorID)) {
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
