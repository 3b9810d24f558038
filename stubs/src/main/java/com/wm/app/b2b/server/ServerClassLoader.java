/* Stand-in for the host integration server's API: the class loader of a package (here every package shares the program's class path). */
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerClassLoader extends ClassLoader {
    private static final Map<String, ServerClassLoader> LOADERS = new ConcurrentHashMap<>();
    private final String packageName;

    private ServerClassLoader(String packageName, ClassLoader parent) { super(parent); this.packageName = packageName; }

    public String getPackageName() { return packageName; }

    private static ClassLoader base() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ServerClassLoader.class.getClassLoader();
    }

    public static ServerClassLoader getPackageLoader(String packageName) {
        return packageName == null ? null : LOADERS.computeIfAbsent(packageName, n -> new ServerClassLoader(n, base()));
    }

    public static ClassLoader getCurrent() { return base(); }
}
