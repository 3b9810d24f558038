/*
 * Callback that receives a package's directory when the package starts.
 */
package com.zallador.cloudstreams.lifecycle;

import java.io.File;

public interface IPackageStartupListener {
    void startup(File packageDir);
}
