/* Stand-in for the host integration server's API: the server itself, and the start of the program (main). */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * java com.wm.app.b2b.server.Server [invoke <service> [input file]]...
 * Loads the package (system property watt.packages.home, else the folder WmCloudStreams in or above the current
 * directory), registers the services of its config/services.cnf, runs its start-up services, runs each invoke
 * (input: an IData in IDataXMLCoder XML; output printed the same way to stdout, with the response a service set through
 * pub.flow:setResponse2 under pub.flow.response), runs the shut-down services and exits
 * (1 when an invoke failed).
 */
public class Server {
    private static final Logger LOG = LogManager.getLogger(Server.class);
    public static final String PACKAGE_NAME = "WmCloudStreams";
    private static volatile boolean running, shuttingDown;
    private static volatile Package home;
    private static volatile Resources resources;
    private static volatile CountDownLatch started = new CountDownLatch(1);

    public static void main(String[] args) {
        int rc = 0;
        try {
            start(findPackageHome());
            rc = runCommands(args, System.out, System.err);
        } catch (Exception e) {
            System.err.println("ERROR: " + message(e));
            rc = 1;
        } finally {
            stop();
        }
        System.exit(rc);
    }

    /** Runs "invoke <service> [input file]" commands; returns 0, or 1 when one failed (its message is printed on err). */
    public static int runCommands(String[] args, PrintStream out, PrintStream err) {
        int rc = 0;
        for (int i = 0; i < args.length; i++) {
            if (!"invoke".equals(args[i]) || i + 1 >= args.length) { err.println("ERROR: usage: invoke <service> [input file] ..."); return 1; }
            String svc = args[++i];
            File input = i + 1 < args.length && !"invoke".equals(args[i + 1]) ? new File(args[++i]) : null;
            try {
                IData pipe = IDataFactory.create();
                if (input != null) try (InputStream in = new FileInputStream(input)) { pipe = new IDataXMLCoder().decode(in); }
                InvokeState state = InvokeState.fresh();
                // a command stands for a call to the server's primary HTTP port (http://localhost:<port>/invoke/<service>)
                state.setProtocolInfoIf(new HTTPState("http", "localhost", ListenerAdmin.getPrimaryListener().getPort(), new com.wm.net.HttpHeader()));
                IData result = invoke(svc, pipe, state);
                if (result == null) result = pipe;
                IData response = response(state);
                if (response != null) IDataUtil.put(result.getCursor(), FlowResponseServices.RESPONSE, response);
                byte[] xml = new IDataXMLCoder().encodeToBytes(result);
                out.write(xml);
                if (xml.length == 0 || xml[xml.length - 1] != '\n') out.println();
                out.flush();
            } catch (Exception e) {
                LOG.debug("invoke " + svc + " failed", e);
                err.println("ERROR: " + message(e));
                rc = 1;
            }
        }
        return rc;
    }

    /** Invokes a service as Administrator in a state (and session) of its own. */
    public static IData invoke(String service, IData input) throws Exception {
        return invoke(service, input, InvokeState.fresh());
    }

    /** The response the service set (pub.flow:setResponse2), to print beside its pipeline: a text, XML or JSON body as responseString. */
    private static IData response(InvokeState state) {
        IData r = (IData) state.getPrivateData(FlowResponseServices.RESPONSE);
        if (r == null) return null;
        IData out = IDataUtil.clone(r);
        IDataCursor c = out.getCursor();
        String type = IDataUtil.getString(c, "contentType");
        Object body = IDataUtil.get(c, "responseBytes");
        if (body instanceof byte[] && type != null && type.matches("(?i)text/.*|.*(xml|json).*")) {
            IDataUtil.remove(c, "responseBytes");
            IDataUtil.put(c, "responseString", new String((byte[]) body, java.nio.charset.StandardCharsets.UTF_8));
        }
        c.destroy();
        return out;
    }

    private static IData invoke(String service, IData input, InvokeState state) throws Exception {
        InvokeState prev = InvokeState.getCurrentState();
        state.setUser(UserManager.getUser("Administrator"));
        state.setSession(new Session(service));
        state.getSession().setUser(state.getUser());
        InvokeState.setCurrentState(state);
        try {
            return Service.doInvoke(NSName.create(service), input);
        } finally {
            InvokeState.setCurrentState(prev);
        }
    }

    private static String message(Throwable e) { return e.getMessage() != null ? e.getMessage() : e.toString(); }

    /** The package home: watt.packages.home if set, else WmCloudStreams in the current directory or its parent. */
    public static File findPackageHome() {
        String prop = System.getProperty("watt.packages.home");
        if (prop != null && !prop.isEmpty()) return new File(prop).getAbsoluteFile();
        File cwd = new File("").getAbsoluteFile();
        if (cwd.getName().equals(PACKAGE_NAME)) return cwd;
        File here = new File(cwd, PACKAGE_NAME);
        if (here.isDirectory()) return here;
        File up = cwd.getParentFile() == null ? null : new File(cwd.getParentFile(), PACKAGE_NAME);
        return up != null && up.isDirectory() ? up : here;
    }

    /** Loads the package in that folder, registers its services and runs its start-up services. */
    public static synchronized void start(File packageHome) {
        if (running) return;
        File dir = packageHome.getAbsoluteFile();
        PackageManager.setPackageDir(dir.getParentFile());
        resources = new Resources(new File(dir.getParentFile(), "target" + File.separator + "host"));
        if (System.getProperty("watt.server.homeDir") == null) System.setProperty("watt.server.homeDir", resources.getHostDir().getPath());
        shuttingDown = false;
        com.wm.app.b2b.server.ns.NamespaceServices.register();
        HostClientServices.register();
        FlowResponseServices.register();
        JsonServices.register();
        HostAdminServices.register();
        registerHostServices("pub.cache", com.wm.app.b2b.server.cache.CacheServices.class, "get", "put", "remove", "getKeys", "getAll");
        registerHostServices("pub.cache.atomic", com.wm.app.b2b.server.cache.CacheServices.class, "putIfAbsent");
        registerHostServices("pub.io", IOServices.class, "streamToString");
        registerHostServices("pub.string", IOServices.class, "bytesToString");
        registerHostServices("wm.server.deployer", com.wm.app.b2b.server.deployer.DeployerServices.class, "extract", "deploy", "delete");
        registerHostServices("wm.server.dynamicvariables", com.zallador.is.dynamicvariables.DynamicVariablesManager.class, "apply", "generateTemplate");
        registerHostServices("wm.server.metrics", com.wm.stats.prometheus.PrometheusStatsProvider.class, "getMetrics");
        com.wm.app.b2b.server.migrate.MigrationApp.migrateOnStart(dir);
        home = PackageManager.load(dir.getName(), dir);
        running = true;
        PackageManager.runStartupServices(home);
        if (!home.getState().isLoaded()) LOG.warn("Package " + home.getName() + " started with errors: " + home.getState().getErrors());
        loadDependents(dir);
        started.countDown();
    }

    /**
     * Loads, after the home package, the packages beside it whose manifest.v3 requires it, then the other packages
     * beside it (as the server loads all its packages).
     */
    private static void loadDependents(File dir) {
        File[] dirs = dir.getParentFile().listFiles(f -> !f.equals(dir) && new File(f, "manifest.v3").isFile());
        for (File d : dirs == null ? new File[0] : dirs) {
            for (String req : new Package(d.getName(), d).getManifest().getRequires()) {
                if (!req.split("\\s")[0].equals(home.getName())) continue;
                PackageManager.loadPackage(d.getName(), true);
                break;
            }
        }
        for (File d : dirs == null ? new File[0] : dirs) {
            if (PackageManager.getPackage(d.getName()) == null) PackageManager.loadPackage(d.getName(), true);
        }
    }

    /** Runs the shut-down services and unloads the packages: those loaded after the home package (last first), then the home package. */
    public static synchronized void stop() {
        if (!running) return;
        shuttingDown = true;
        try {
            java.util.List<Package> others = PackageManager.getLoadedPackages();
            others.remove(home);
            java.util.Collections.reverse(others);
            for (Package p : others) { PackageManager.runShutdownServices(p); PackageManager.flushPackage(p, true); }
            PackageManager.runShutdownServices(home);
            PackageManager.flushPackage(home, true);
        } finally {
            running = false;
            shuttingDown = false;
            started = new CountDownLatch(1);
        }
    }

    public static Package getHomePackage() { return home; }
    public static boolean isRunning() { return running; }
    public static boolean isShuttingDown() { return shuttingDown; }
    /** Whether the server runs as a cloud (iLive) tenant: never here. */
    public static boolean inILive() { return false; }

    public static void waitForStartup() {
        try { started.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public static Resources getResources() {
        if (resources == null) resources = new Resources(new File(PackageManager.getPackageDir(), "target" + File.separator + "host"));
        return resources;
    }

    private static File hostDir(String name) { File f = new File(getResources().getHostDir(), name); f.mkdirs(); return f; }
    /** The folder that packages to install arrive in. */
    public static File getPkgInDir() { return hostDir("inbound"); }
    /** The folder that packages made for export are written to. */
    public static File getPkgOutDir() { return hostDir("outbound"); }

    public static void logError(SQLException e, String message) { LOG.error(message, e); }
    public static void logError(Throwable e) { LOG.error(message(e), e); }

    /** Registers the host's own services folder:name, each a public static method of that name taking the pipeline. */
    private static void registerHostServices(String folder, Class<?> cls, String... names) {
        for (String n : names) JavaService.registerHostService(folder + ":" + n, cls, n);
    }
}
