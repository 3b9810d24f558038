/* Stand-in for the host integration server's API: the server's folders (packages, caching, JDBC functions). */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.coder.IDataXMLCoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Gives the server's folders: those under hostDir are created when asked for, package folders come
 * from PackageManager, and each getJdbcFunctionDir call rewrites one XML file per configured JDBC
 * function.
 */
public class Resources {
    private final File hostDir;

    public Resources(File hostDir) { this.hostDir = hostDir; }

    private File dir(String path) { File f = new File(hostDir, path); f.mkdirs(); return f; }

    public File getHostDir() { return hostDir; }
    public File getPackagesDir() { return PackageManager.getPackageDir(); }
    public File getPackageDir(String pkg) { return new File(PackageManager.getPackageDir(), pkg); }
    public File getPackageConfigDir(String pkg) { return new File(getPackageDir(pkg), "config"); }
    public File getCachingDir() { return dir("config" + File.separator + "Caching"); }
    /** The host's per-function JDBC files (<function>.xml: connPoolAlias), as the functions of jdbc.cnf are now. */
    public File getJdbcFunctionDir() {
        File d = dir("jdbc" + File.separator + "function");
        for (IJDBCFunctionConfig f : JDBCConnectionManager.getAllJDBCFunctionConfigFromFile()) {
            IData data = IDataFactory.create();
            ValuesEmulator.put(data, "connPoolAlias", f.getConnPoolAlias());
            try (OutputStream out = new FileOutputStream(new File(d, f.getName() + ".xml"))) {
                new IDataXMLCoder().encode(out, data);
            } catch (IOException e) {
                ServerAPI.logError(e);
            }
        }
        return d;
    }
    public File getConfigDir() { return dir("config"); }
    public File getLogDir() { return dir("logs"); }
}
