/* Stand-in for the host integration server's API: the server's folders (packages, caching, JDBC functions). */
package com.wm.app.b2b.server;

import java.io.File;

public class Resources {
    private final File hostDir;

    public Resources(File hostDir) { this.hostDir = hostDir; }

    private File dir(String path) { File f = new File(hostDir, path); f.mkdirs(); return f; }

    public File getHostDir() { return hostDir; }
    public File getPackagesDir() { return PackageManager.getPackageDir(); }
    public File getPackageDir(String pkg) { return new File(PackageManager.getPackageDir(), pkg); }
    public File getPackageConfigDir(String pkg) { return new File(getPackageDir(pkg), "config"); }
    public File getCachingDir() { return dir("config" + File.separator + "Caching"); }
    public File getJdbcFunctionDir() { return dir("jdbc" + File.separator + "function"); }
    public File getConfigDir() { return dir("config"); }
    public File getLogDir() { return dir("logs"); }
}
