/* Stand-in for the host integration server's API: told before and after a package is loaded or unloaded. */
package com.wm.app.b2b.server;

public interface PackageListener {
    void preload(String packageName) throws Exception;
    void postload(String packageName) throws Exception;
    void preunload(String packageName) throws Exception;
    void postunload(String packageName) throws Exception;
}
