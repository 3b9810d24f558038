/* Stand-in for the host integration server's API: a package of the server, with its folder, manifest, node store and state. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.File;

public class Package extends com.wm.lang.ns.NSPackage {
    private final File dir;
    private final PackageStore store = new PackageStore(this);
    private final PackageState state = new PackageState();
    private Manifest manifest;
    private volatile boolean enabled = true;

    /** The package of that name in the server's package folder. */
    public Package(String name) { this(name, new File(PackageManager.getPackageDir(), name)); }

    public Package(String name, File dir) { super(name); this.dir = dir; }

    public File getPackageDir() { return dir; }
    public PackageStore getStore() { return store; }
    public PackageState getState() { return state; }
    public boolean isEnabled() { return enabled; }
    void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** The manifest read from manifest.v3 in the package folder (an empty one named after the package when there is none). */
    public synchronized Manifest getManifest() {
        if (manifest == null) {
            File f = new File(dir, "manifest.v3");
            Values v = null;
            if (f.isFile()) {
                try { v = new XMLCoder().readFromFile(f); } catch (Exception e) { ServerAPI.logError(e); }
            }
            manifest = new Manifest(v);
            if (manifest.getProperty("name") == null) manifest.setProperty("name", getName());
        }
        return manifest;
    }

    public String getVersion() { return getManifest().getVersion(); }
    /** A property of the package's manifest. */
    public Object getProperty(String key) { return getManifest().getProperty(key); }

    /** Whether the namespace folder or node exists in this package (in memory or on disk). */
    public boolean existsDF(NSName name) {
        com.wm.lang.ns.NSNode n = Namespace.current().getNode(name);
        if (n != null && n.getPackage() != null && getName().equals(n.getPackage().getName())) return true;
        return store.descriptionPathExists(name);
    }
}
