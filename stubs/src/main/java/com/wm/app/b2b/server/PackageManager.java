/* Stand-in for the host integration server's API: the server's packages (loading, state, listeners, start-up and shut-down services). */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PackageManager {
    private static final Logger LOG = LogManager.getLogger(PackageManager.class);
    private static final Map<String, Package> PACKAGES = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private static final Map<String, List<NSName>[]> SERVICES = new ConcurrentHashMap<>();
    private static final List<PackageListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile File packagesDir;

    /** The folder that holds the packages (the parent of the package home). */
    public static File getPackageDir() {
        if (packagesDir == null) packagesDir = Server.findPackageHome().getAbsoluteFile().getParentFile();
        return packagesDir;
    }

    static void setPackageDir(File dir) { packagesDir = dir; }

    public static Package getPackage(String name) { return name == null ? null : PACKAGES.get(name); }
    public static Manifest getManifest(String name) { Package p = getPackage(name); return p == null ? null : p.getManifest(); }
    public static boolean isEnabled(String name) { Package p = getPackage(name); return p != null && p.isEnabled(); }
    /** The loaded packages, in the order they were first loaded. */
    public static List<Package> getLoadedPackages() { synchronized (PACKAGES) { return new ArrayList<>(PACKAGES.values()); } }
    public static void addPackageListener(PackageListener l) { if (l != null) LISTENERS.add(l); }
    public static void removePackageListener(PackageListener l) { LISTENERS.remove(l); }
    public static Vector<NSNode> getNodes(Package pkg) { return Namespace.current().getNodes(pkg); }
    public static NSNode createNode(Package pkg, NSName name, Values values) { return Namespace.current().createNode(pkg, name, values); }

    public static void hidePackage(String name, boolean hide) { Package p = getPackage(name); if (p != null) p.getState().setHidden(hide); }

    /** The packages whose manifest requires the given one. */
    public static String[] getPredecessors(String name) {
        List<String> out = new ArrayList<>();
        for (Package p : getLoadedPackages())
            for (String req : p.getManifest().getRequires())
                if (req.split("\\s")[0].equals(name)) out.add(p.getName());
        return out.toArray(new String[0]);
    }

    /**
     * Loads the package in the package folder: registers its services and nodes and, if asked, runs its start-up
     * services before the package listeners hear that it is loaded.
     */
    public static boolean loadPackage(String name, boolean runStartup) {
        File dir = new File(getPackageDir(), name);
        if (!dir.isDirectory()) return false;
        load(name, dir, runStartup);
        return true;
    }

    private static void tell(String event, String pkg) {
        for (PackageListener l : LISTENERS) {
            try {
                switch (event) {
                    case "preload": l.preload(pkg); break;
                    case "postload": l.postload(pkg); break;
                    case "preunload": l.preunload(pkg); break;
                    default: l.postunload(pkg);
                }
            } catch (Exception e) {
                LOG.error("Package listener " + l + " failed on " + event + " of " + pkg, e);
            }
        }
    }

    /** Registers the package with that folder and the services of its service list. */
    static Package load(String name, File dir) { return load(name, dir, false); }

    private static Package load(String name, File dir, boolean runStartup) {
        tell("preload", name);
        Package pkg = new Package(name, dir);
        PACKAGES.put(name, pkg);
        registerServices(pkg);
        loadNodes(pkg);
        if (runStartup) runStartupServices(pkg);
        tell("postload", name);
        return pkg;
    }

    /**
     * Puts the nodes stored in the package's ns/<folders>/<node>/node.ndf files (made by the registered node factories;
     * flow services with the steps of their flow.xml), and its folders (ns/<folders>/node.idf).
     */
    private static void loadNodes(Package pkg) {
        File ns = new File(pkg.getPackageDir(), "ns");
        if (!ns.isDirectory()) return;
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(ns.toPath())) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(p -> p.getFileName().toString().matches("node\\.[in]df")).sorted()::iterator) {
                String rel = ns.toPath().relativize(f.getParent()).toString().replace(File.separatorChar, '.');
                if (f.endsWith("node.idf")) { // a folder, also an empty one
                    if (!rel.isEmpty() && !Namespace.current().nodeExists(NSName.create(rel))) Namespace.current().putNode(new com.wm.app.b2b.server.ns.Interface(NSName.create(rel)), pkg);
                    continue;
                }
                int dot = rel.lastIndexOf('.');
                NSName name = NSName.create(dot < 0 ? rel : rel.substring(0, dot) + ":" + rel.substring(dot + 1));
                try {
                    Values v = new XMLCoder().readFromFile(f.toFile());
                    NSNode n;
                    if ("flow".equals(v.getString("svc_type"))) {
                        File flow = f.resolveSibling("flow.xml").toFile();
                        FlowSvcImpl svc = new FlowSvcImpl(pkg, name, flow.isFile() ? FlowSvcImpl.read(flow) : null);
                        svc.setNodeValues(v);
                        svc.setNSName(name);
                        n = svc;
                    } else {
                        n = Namespace.current().createNode(pkg, name, v);
                    }
                    Namespace.current().putNode(n, pkg);
                    n.register();
                } catch (Exception | LinkageError e) {
                    LOG.warn("Node " + name + " of package " + pkg.getName() + " not loaded: " + e);
                }
            }
        } catch (IOException e) {
            LOG.error("Cannot read the nodes of " + pkg.getName(), e);
        }
    }

    /**
     * Takes the start-up and shut-down services that the package's manifest.v3 names, then reads config/services.cnf:
     * "<service> <Class>.<staticMethod> [<specification>]" lines register a JavaService (that declares the specification
     * when one is named), "@startup <service>" and "@shutdown <service>" name more start-up and shut-down services,
     * "@nodefactory <Class>" registers a plug-in
     * node factory and "@init <Class>.<staticMethod>" runs a no-argument method (what a package registers with its host);
     * '#' starts a comment. A class or method that cannot be found is logged and skipped.
     */
    @SuppressWarnings("unchecked")
    static void registerServices(Package pkg) {
        List<NSName> startup = new ArrayList<>(), shutdown = new ArrayList<>();
        SERVICES.put(pkg.getName(), new List[] {startup, shutdown});
        Manifest manifest = pkg.getManifest();
        if (manifest.getStartupServices() != null) for (String s : manifest.getStartupServices()) startup.add(NSName.create(s));
        if (manifest.getShutdownServices() != null) for (String s : manifest.getShutdownServices()) shutdown.add(NSName.create(s));
        File cnf = new File(pkg.getPackageDir(), "config" + File.separator + "services.cnf");
        if (!cnf.isFile()) return;
        List<String> lines;
        try { lines = Files.readAllLines(cnf.toPath(), StandardCharsets.UTF_8); } catch (IOException e) { LOG.error("Cannot read " + cnf, e); return; }
        for (String raw : lines) {
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.isEmpty()) continue;
            String[] parts = line.split("\\s+");
            if (parts.length != 2 && (parts.length != 3 || parts[0].startsWith("@"))) { LOG.warn("services.cnf: cannot read line: " + raw); continue; }
            if (parts[0].equals("@startup")) { startup.add(NSName.create(parts[1])); continue; }
            if (parts[0].equals("@shutdown")) { shutdown.add(NSName.create(parts[1])); continue; }
            if (parts[0].equals("@nodefactory") || parts[0].equals("@init")) { hostRegistration(parts[0], parts[1]); continue; }
            if (parts[0].equals("@migrator")) continue; // run by the migration tool (MigrationApp.migrateOnStart)
            Method m = findMethod(pkg, parts[1]);
            if (m == null) continue;
            JavaService svc = new JavaService(pkg, NSName.create(parts[0]), m);
            if (parts.length == 3) svc.setSpecification(NSName.create(parts[2]));
            svc.register();
        }
    }

    private static void hostRegistration(String kind, String target) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : PackageManager.class.getClassLoader();
            if (kind.equals("@nodefactory")) {
                com.wm.app.b2b.server.ns.Namespace.current().registerFactory(
                        (com.wm.app.b2b.server.ns.NSPluginNodeFactory) Class.forName(target, true, cl).getDeclaredConstructor().newInstance());
            } else {
                int dot = target.lastIndexOf('.');
                Class.forName(target.substring(0, dot), true, cl).getMethod(target.substring(dot + 1)).invoke(null);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOG.warn("services.cnf: " + kind + " " + target + " skipped (" + e + ")");
        }
    }

    /** The method of a class of the package's class loader (its code/classes and code/jars over the program's class path). */
    private static Method findMethod(Package pkg, String target) {
        int dot = target.lastIndexOf('.');
        if (dot < 0) { LOG.warn("services.cnf: " + target + " is not <Class>.<method>"); return null; }
        String cls = target.substring(0, dot), name = target.substring(dot + 1);
        try {
            Class<?> c = Class.forName(cls, true, ServerClassLoader.getPackageLoader(pkg.getName()));
            for (Method m : c.getMethods())
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isAssignableFrom(Values.class)) return m;
            LOG.warn("services.cnf: " + cls + " has no public static method " + name + "(IData); skipped");
        } catch (ClassNotFoundException | LinkageError e) {
            LOG.warn("services.cnf: class " + cls + " is not on the classpath; " + target + " skipped (" + e + ")");
        }
        return null;
    }

    static List<NSName> startupServices(Package pkg) { List<NSName>[] s = SERVICES.get(pkg.getName()); return s == null ? new ArrayList<>() : s[0]; }
    static List<NSName> shutdownServices(Package pkg) { List<NSName>[] s = SERVICES.get(pkg.getName()); return s == null ? new ArrayList<>() : s[1]; }

    /** Runs the package's start-up services in order, as Administrator; a failure is logged and recorded in the package state. */
    public static void runStartupServices(Package pkg) { runAll(pkg, startupServices(pkg)); }
    public static void runShutdownServices(Package pkg) { runAll(pkg, shutdownServices(pkg)); }

    private static void runAll(Package pkg, List<NSName> names) {
        if (pkg == null) return;
        for (NSName n : names) {
            InvokeState prev = InvokeState.getCurrentState();
            InvokeState state = InvokeState.fresh();
            state.setUser(UserManager.getUser("Administrator"));
            InvokeState.setCurrentState(state);
            try {
                Service.doInvoke(n, IDataFactory.create());
            } catch (Exception e) {
                LOG.error("Service " + n + " of package " + pkg.getName() + " failed: " + e.getMessage(), e);
                pkg.getState().setNotLoaded(n.getFullName(), e);
            } finally {
                InvokeState.setCurrentState(prev);
            }
        }
    }

    /** Runs the shut-down services and takes the package's nodes out of the namespace; the package stays known, disabled. */
    public static boolean disablePackage(String name) {
        Package p = getPackage(name);
        if (p == null) return false;
        runShutdownServices(p);
        unregisterNodes(p);
        p.setEnabled(false);
        return true;
    }

    /** Takes the package's nodes out of the namespace and forgets the package. */
    public static void flushPackage(Package pkg, boolean unused) {
        if (pkg == null) return;
        tell("preunload", pkg.getName());
        unregisterNodes(pkg);
        PACKAGES.remove(pkg.getName());
        SERVICES.remove(pkg.getName());
        ServerClassLoader.flush(pkg.getName());
        tell("postunload", pkg.getName());
    }

    private static void unregisterNodes(Package pkg) {
        for (NSNode n : getNodes(pkg)) {
            try { if (Namespace.current().nodeExists(n.getNSName())) Namespace.current().deleteNode(n.getNSName()); } catch (RuntimeException e) { LOG.debug("cannot remove " + n, e); }
        }
    }

    /** Writes the package's manifest to its manifest.v3. */
    public static void savePackageConfiguration(Package pkg) {
        File f = new File(pkg.getPackageDir(), "manifest.v3");
        try { new XMLCoder(true).writeToFile(f, pkg.getManifest().getValues()); } catch (IOException e) { LOG.error("Cannot write " + f, e); }
    }
}
