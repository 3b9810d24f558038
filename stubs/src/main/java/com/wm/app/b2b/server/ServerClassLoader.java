/* Stand-in for the host integration server's API: the class loader of a package: the package's code/classes and
   code/jars/*.jar, over the program's class path. */
package com.wm.app.b2b.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerClassLoader extends URLClassLoader {
    private static final Map<String, ServerClassLoader> LOADERS = new ConcurrentHashMap<>();
    private final String packageName;

    private ServerClassLoader(String packageName, URL[] urls, ClassLoader parent) { super(urls, parent); this.packageName = packageName; }

    public String getPackageName() { return packageName; }

    private static ClassLoader base() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ServerClassLoader.class.getClassLoader();
    }

    /** The package's code/classes folder and the jars of its code/jars folder. */
    private static URL[] codeOf(String packageName) {
        Package p = PackageManager.getPackage(packageName);
        File code = new File(p != null ? p.getPackageDir() : new File(PackageManager.getPackageDir(), packageName), "code");
        List<URL> urls = new ArrayList<>();
        try {
            // a folder's URL ends with '/' even while the folder is not there yet (else it is taken for a jar)
            String classes = new File(code, "classes").toURI().toString();
            urls.add(new URL(classes.endsWith("/") ? classes : classes + "/"));
            File[] jars = new File(code, "jars").listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null) for (File j : jars) urls.add(j.toURI().toURL());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        return urls.toArray(new URL[0]);
    }

    public static ServerClassLoader getPackageLoader(String packageName) {
        return packageName == null ? null : LOADERS.computeIfAbsent(packageName, n -> new ServerClassLoader(n, codeOf(n), base()));
    }

    /** Forgets the package's loader (the package was unloaded): its next loader sees the package's code as it is then. */
    static void flush(String packageName) {
        ServerClassLoader cl = packageName == null ? null : LOADERS.remove(packageName);
        if (cl != null) try { cl.close(); } catch (java.io.IOException e) { ServerAPI.logError(e); }
    }

    public static ClassLoader getCurrent() { return base(); }
}
