/*
 * Reads a connection node from its node.ndf file inside the package directory and writes the
 * possibly changed data back to the same file. ConnectionTemplateLoader persists merged values
 * this way.
 */
package com.zallador.cloudstreams.dynamicvariables.processors.connection;

import com.zallador.cloudstreams.dynamicvariables.utils.IOUtils;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class ConnectionOfflineAsset extends ConnectionAsset {
    /**
     * Null when the package directory does not exist; save then writes nothing.
     */
    private File connectionNodeFile;

    public ConnectionOfflineAsset(String packageName, String nsName) {
        super(packageName, nsName);
        init();
    }

    private void init() {
        connectionNodeFile = IOUtils.getNodeFilePathInServer(getPackageName(), getNsName());
        try {
            // If the file is absent or cannot be read, connection data stays null, because the
            // IOException below is dropped.
            if (connectionNodeFile != null && connectionNodeFile.exists()) {
                Values readFromFile = getCoder().readFromFile(connectionNodeFile);
                if (readFromFile != null) {
                    setConnectionData(readFromFile.getIData());
                }
            }
        } catch (IOException e) {
        }
    }

    public void save() {
        try {
            if (connectionNodeFile != null) {
                getCoder().writeToFile(connectionNodeFile, Values.use(getConnectionData()));
            }
        } catch (IOException e) {
            // Rethrown unchecked; CloudStreamsConnectionProcessor.process wraps it in
            // DynamicVariablesException.
            throw new UncheckedIOException(e);
        }
    }
}
