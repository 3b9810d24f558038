/*
 * Callback that receives a package's directory when the package shuts down.
 */
package com.zallador.cloudstreams.lifecycle;

import java.io.File;

public interface IPackageShutdownListener {
    void shutdown(File packageDir);
}
