/*
 * Builds a program home under target/runtime-it from several parts: a copy of the package without
 * its build files, a provider package and an extension package, plus classes compiled at setup
 * into their code/classes. A local HttpServer answers the REST, SOAP and WSDL requests the
 * connectors send, and records each one in requests for the tests to search. The tests drive the
 * running program only through services invoked by name, and give their connections, services and
 * listeners separate aliases. That matters because the program, the back end, requests and events
 * are shared by all tests.
 */
package com.zallador.cloudstreams.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connector runtime from the program's start: a provider package with a REST connector of its own (CsRtRest_v1)
 * and a local HTTP server as its back end; connections, connector services and their run, look-ups, package reload.
 */
public class ConnectorRuntimeTest {
    /**
     * The provider package's name and its REST connector's id, which most connections and services
     * made here name.
     */
    private static final String PKG = "CsRtProvider", CONNECTOR = "CsRtRest_v1";
    /**
     * The shared back end. Tests may add contexts to it while it runs.
     */
    private static HttpServer backEnd;
    /**
     * Each request the back end records, as "METHOD URI" followed by the body or header when
     * present. Adds are synchronized because the handlers run on the server's thread while the
     * tests read the list.
     */
    private static final List<String> requests = new ArrayList<>();
    /**
     * The copied package folder, set once at setup and reused by every restart.
     */
    private static File home;

    /**
     * Everything the program loads at start must be on disk before Server.start. So copies,
     * compiles and the services.cnf entries come first, and the back end is started just before
     * the program.
     */
    @BeforeClass
    public static void start() throws Exception {
        File base = new File("target/runtime-it").getAbsoluteFile();
        // A previous run's folder is removed first, because Files.copy in copy refuses a target
        // that already exists.
        delete(base.toPath());
        // This local home is the original package folder. It shadows the static field, which is
        // set by class name further down.
        Path home = Server.findPackageHome().toPath();
        // Paths are tested relative to the package folder. "src/main/x" and "pom.xml" match the
        // pattern and are skipped, while "config/x" is kept. The folder itself relativizes to the
        // empty string, which does not match, so it is kept too.
        copy(home, base.toPath().resolve(home.getFileName()), p -> !home.relativize(p).toString().matches("(target|src|pom\\.xml)(/.*)?"));
        // The provider package is read from the test class path under /runtime/CsRtProvider.
        Path provider = new File(ConnectorRuntimeTest.class.getResource("/runtime/" + PKG).toURI()).toPath();
        copy(provider, base.toPath().resolve(PKG), p -> true);
        // the provider package's own services, their class in its code/classes: the look-up of the listener's channels and the event service
        Path own = Files.createTempDirectory("own").resolve("OwnServices.java");
        // listChannels answers a look-up with one record whose displayName is "<subscriberName> of
        // <listenerName>". onItemEvent calls back into this test class, so the ids it gets land in
        // the events queue that the tests poll.
        Files.writeString(own, "package csrt.own;\nimport com.wm.data.*;\npublic class OwnServices {\n"
                + "  public static IData listChannels(IData p) {\n"
                + "    ValuesEmulator.put(p, \"records\", new IData[] { IDataFactory.create(new Object[][] { { \"name\", \"/topic/items\" },\n"
                + "        { \"displayName\", ValuesEmulator.getString(p, \"subscriberName\") + \" of \" + ValuesEmulator.getString(p, \"listenerName\") } }) });\n"
                + "    return p;\n  }\n"
                + "  public static IData onItemEvent(IData p) { return com.zallador.cloudstreams.ns.ConnectorRuntimeTest.onItemEvent(p); }\n}\n");
        // and a map service, its class named as its folder (csrt.mapping:toItem), its metadata annotated on its method; another of its methods names a class of code/classes
        Path mapping = own.resolveSibling("mapping.java");
        // The class name matches its folder, as the service name csrt.mapping:toItem needs.
        // owner() names OwnServices, so loading class mapping needs OwnServices in the same
        // folder, which is why both are compiled together.
        Files.writeString(mapping, "package csrt;\nimport com.wm.data.IData;\nimport com.zallador.cloudstreams.annotation.service.ServiceMetadataType;\n"
                + "public class mapping {\n"
                + "  @ServiceMetadataType(name = \"Item mapping\", description = \"Maps an item\", arguments = { @ServiceMetadataType.Argument(name = \"item\", required = true) })\n"
                + "  public static IData toItem(IData p) { return p; }\n"
                + "  static csrt.own.OwnServices owner() { return null; }\n}\n");
        // Both sources go into the provider package's code/classes in one compiler run.
        compile(base.toPath().resolve(PKG + "/code/classes"), own, mapping);
        // Each appended line maps a service name to class.method, optionally followed by the
        // specification the service declares. Appending keeps the package's own entries in the
        // file.
        Files.writeString(base.toPath().resolve(PKG + "/config/services.cnf"), "csrt.lookups:listChannels csrt.own.OwnServices.listChannels "
                + "wm.cloudstreams.listener.lookup.specs:optionsListSpec\ncsrt.lsn:onItemEvent csrt.own.OwnServices.onItemEvent\n"
                + "csrt.mapping:toItem csrt.mapping.toItem wm.cloudstreams.service.common.lookup.specs:mapServiceSpec\n", java.nio.file.StandardOpenOption.APPEND);
        // the extension package of the README's example, its Java service compiled from its code/source
        Path ext = new File(ConnectorRuntimeTest.class.getResource("/ext/CrmExt").toURI()).toPath();
        // The extension package is copied whole from the test class path before its source is
        // compiled.
        copy(ext, base.toPath().resolve("CrmExt"), p -> true);
        compile(base.toPath().resolve("CrmExt/code/classes"), base.toPath().resolve("CrmExt/code/source/crmext/LeadWrapper.java"));
        // Port 0 takes any free port on the loopback address, and backEndUrl reads the chosen
        // port. Backlog 0 leaves the queue size to the system.
        backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request. The id is the path after /items/, and fields is the raw query. GET
        // /items/7?fields=name is recorded as "GET /items/7?fields=name" and answered with
        // {"id":"7","fields":"fields=name"}. A POST records its body after a space.
        backEnd.createContext("/items/", x -> {
            String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
            String sent = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) { requests.add(x.getRequestMethod() + " " + x.getRequestURI() + (sent.isEmpty() ? "" : " " + sent)); }
            byte[] body = ("{\"id\":\"" + path.substring("/items/".length()) + "\",\"fields\":\"" + (query == null ? "" : query) + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        });
        // The REST connection's test operation arrives here, and only the recorded "GET /ping" is
        // checked.
        backEnd.createContext("/ping", x -> {
            synchronized (requests) { requests.add(x.getRequestMethod() + " " + x.getRequestURI()); }
            byte[] pong = "<pong>ok</pong>".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "text/xml");
            x.sendResponseHeaders(200, pong.length);
            try (OutputStream o = x.getResponseBody()) { o.write(pong); }
        });
        // Records method, URI, the SOAP body and, if present, the Authorization header last, so
        // the OAuth test can match the end of the string. Every request gets the same reply, with
        // price 42.5.
        backEnd.createContext("/quotes", x -> {
            String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = x.getRequestHeaders().getFirst("Authorization");
            synchronized (requests) { requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + req + (auth == null ? "" : " " + auth)); }
            byte[] env = ("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
                    + "<q:getQuoteResponse xmlns:q='urn:csrt:quotes'><q:price>42.5</q:price></q:getQuoteResponse></soapenv:Body></soapenv:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "text/xml");
            x.sendResponseHeaders(200, env.length);
            try (OutputStream o = x.getResponseBody()) { o.write(env); }
        });
        // The request body is read but not recorded. The reply is a SOAP Fault with HTTP status
        // 500.
        backEnd.createContext("/badquotes", x -> {
            x.getRequestBody().readAllBytes();
            byte[] env = ("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body><soapenv:Fault>"
                    + "<faultcode>soapenv:Client</faultcode><faultstring>unknown symbol</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "text/xml");
            x.sendResponseHeaders(500, env.length);
            try (OutputStream o = x.getResponseBody()) { o.write(env); }
        });
        // The WSDL of the provider's SOAP connector, served unchanged at /wsdl/quotes.
        byte[] wsdl = Files.readAllBytes(provider.resolve("connectors/CsRtSoap_v1/Quotes.wsdl"));
        backEnd.createContext("/wsdl/quotes", x -> {
            synchronized (requests) { requests.add(x.getRequestMethod() + " " + x.getRequestURI()); }
            x.sendResponseHeaders(200, wsdl.length);
            try (OutputStream o = x.getResponseBody()) { o.write(wsdl); }
        });
        // The same WSDL with its service renamed to LiveQuotes, served at /quotes/wsdl. HttpServer
        // picks the longest matching context, so that path does not reach the /quotes handler.
        byte[] liveWsdl = new String(wsdl, StandardCharsets.UTF_8).replace("<service name=\"Quotes\">", "<service name=\"LiveQuotes\">").getBytes(StandardCharsets.UTF_8);
        backEnd.createContext("/quotes/wsdl", x -> {
            synchronized (requests) { requests.add(x.getRequestMethod() + " " + x.getRequestURI()); }
            x.sendResponseHeaders(200, liveWsdl.length);
            try (OutputStream o = x.getResponseBody()) { o.write(liveWsdl); }
        });
        backEnd.start();
        // Set through the class name because the local home shadows the field.
        ConnectorRuntimeTest.home = base.toPath().resolve(home.getFileName()).toFile();
        // The copied package starts, and the provider package next to it is loaded from the same
        // packages folder.
        Server.start(ConnectorRuntimeTest.home);
        // the provider package registers itself: its start-up service (manifest.v3) is wm.cloudstreams.CsRtProvider:registerProvider
        assertTrue(providerIsRegistered());
    }

    /**
     * Looks the provider up by name in the provider list, and a missing list counts as not
     * registered.
     */
    static boolean providerIsRegistered() throws Exception {
        IData[] providers = (IData[]) ValuesEmulator.get(invoke("wm.cloudstreams.provider.lifecycle.ui:list"), "providers");
        for (IData p : providers == null ? new IData[0] : providers) if (PKG.equals(ValuesEmulator.getString(p, "providerName"))) return true;
        return false;
    }

    @AfterClass
    public static void stop() {
        // The program stops before the back end. backEnd is null when setup failed before it was
        // made.
        Server.stop();
        if (backEnd != null) backEnd.stop(0);
    }

    /**
     * The key/value pairs become the input. When the service returns null, the input itself is
     * returned, so callers can always read from the result.
     */
    static IData invoke(String service, Object... kv) throws Exception {
        IData in = IDataFactory.create();
        for (int i = 0; i < kv.length; i += 2) ValuesEmulator.put(in, (String) kv[i], kv[i + 1]);
        IData out = Server.invoke(service, in);
        return out != null ? out : in;
    }

    /**
     * Stops the program, registers the provider (as at the start above) and runs the invokes in a second start of its own, and starts
     * the program again for the other tests; the outputs of the invokes.
     */
    private static IData[] acrossARestart(Object... serviceAndInput) throws Exception {
        Server.stop();
        try {
            Object[] all = new Object[serviceAndInput.length + 2];
            all[0] = "wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider";
            all[1] = IDataFactory.create(new Object[][] { { "providerName", PKG } });
            System.arraycopy(serviceAndInput, 0, all, 2, serviceAndInput.length);
            IData[] out = com.zallador.cloudstreams.CoreStart.restart(home, all);
            return java.util.Arrays.copyOfRange(out, 1, out.length);
        } finally {
            Server.start(home);
            invoke("wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider", "providerName", PKG);
        }
    }

    /** Compiles the sources into a package's code/classes against the program and the tests (as its author's build does). */
    private static void compile(Path classes, Path... sources) throws Exception {
        // The compiler runs with the test JVM's class path, so sources may use program and test
        // classes. Null streams mean the standard ones, and a non-zero result fails the test.
        Files.createDirectories(classes);
        List<String> args = new ArrayList<>(List.of("-cp", System.getProperty("java.class.path"), "-d", classes.toString()));
        for (Path src : sources) args.add(src.toString());
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    private static String backEndUrl() { return "http://127.0.0.1:" + backEnd.getAddress().getPort(); }

    /**
     * Only cn.providerUrl is given, and the other fields take the connector's defaults.
     */
    private static void createConnection(String alias) throws Exception {
        IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() } });
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", CONNECTOR,
                "connectionGroupProperties", props);
    }

    /**
     * Each service made here calls interaction getItem of domain items. Its input is named after
     * its local name, so csrt.svc:getItem takes getItemInput.
     */
    private static void createService(String svc, String alias) throws Exception {
        invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service", IDataFactory.create(new Object[][] {
                { "cloudServiceName", svc }, { "packageName", PKG }, { "connectorId", CONNECTOR }, { "connectionName", alias },
                { "domainId", "items" }, { "interactionId", "getItem" }, { "displayName", "Get an item" } }));
    }

    /**
     * Reads connectionState, which the tests expect to be enabled or disabled.
     */
    static String state(String alias) throws Exception {
        return ValuesEmulator.getString(invoke("pub.cloudstreams.admin.connection:queryConnectionState", "connectionAlias", alias), "connectionState");
    }

    @Test
    public void connectionIsCreatedListedConfiguredEnabledTestedAndDisabled() throws Exception {
        String alias = "csrt.conn:lifecycle";
        createConnection(alias);
        IData[] list = (IData[]) ValuesEmulator.get(invoke("wm.cloudstreams.connection.ui:list", "connectorID", CONNECTOR), "connectionAliasList");
        boolean listed = false;
        // A new connection must be listed and still disabled. The |= keeps the result true once
        // any entry matches.
        for (IData c : list) listed |= alias.equals(ValuesEmulator.getString(c, "connectionAlias")) && "false".equals(ValuesEmulator.getString(c, "connectionEnabled"));
        assertTrue("listed, disabled", listed);
        IData config = invoke("wm.cloudstreams.connection.ui:getConfiguration", "connectionAlias", alias);
        assertTrue(valueOf(config, "cn.providerUrl").equals(backEndUrl()));
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        assertEquals("enabled", state(alias));
        // The test operation runs on the enabled connection and must reach the back end's /ping.
        invoke("wm.cloudstreams.connection.ui:test", "connectionAlias", alias);
        assertTrue("test operation sent to the back end", requests.contains("GET /ping"));
        invoke("pub.cloudstreams.admin.connection:disableConnection", "connectionAlias", alias);
        assertEquals("disabled", state(alias));
        IData removed = invoke("wm.cloudstreams.connection.ui:remove", "connectionAlias", alias);
        // remove reports success as the string "true".
        assertEquals("true", ValuesEmulator.getString(removed, "status"));
    }

    /** The configuration of a connection lists the connection manager fields, with their defaults when none were given. */
    @Test
    public void connectionConfigurationListsTheConnectionManagerFieldsWithTheirDefaults() throws Exception {
        String alias = "csrt.conn:manager";
        createConnection(alias);
        IData config = invoke("wm.cloudstreams.connection.ui:getConfiguration", "connectionAlias", alias);
        List<String> fields = new ArrayList<>();
        // Only the connection manager group's fields are read, as key=value strings. containsAll
        // allows more fields than the four checked.
        for (IData f : (IData[]) ValuesEmulator.get((IData) ValuesEmulator.get(config, "connectionManagerProperties"), "fields"))
            fields.add(ValuesEmulator.getString(f, "propertyKey") + "=" + ValuesEmulator.getString(f, "propertyValue"));
        assertTrue(fields.toString(), fields.containsAll(List.of("poolable=true", "minimumPoolSize=1", "maximumPoolSize=10", "timeoutType=none")));
        invoke("wm.cloudstreams.connection.ui:remove", "connectionAlias", alias);
    }

    /** A provider URL that is not a URL is reported when the connection is enabled, and the connection stays disabled. */
    @Test
    public void connectionWithAMalformedProviderUrlIsNotEnabled() throws Exception {
        String alias = "csrt.conn:malformed";
        // The value has no scheme, so it is not a URL. The connection is still created and is
        // refused only on enable.
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", CONNECTOR,
                "connectionGroupProperties", IDataFactory.create(new Object[][] { { "cn.providerUrl", "items.example.com" } }));
        assertThrows(ServiceException.class, () -> invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias));
        assertEquals("disabled", state(alias));
        invoke("wm.cloudstreams.connection.ui:remove", "connectionAlias", alias);
    }

    /** The propertyValue of a field of the getConfiguration output. */
    private static String valueOf(IData config, String key) {
        // Gives null when no group holds the key.
        IData field = field(config, key);
        return field == null ? null : ValuesEmulator.getString(field, "propertyValue");
    }

    /**
     * Searches every group and returns the first field with that key, or null.
     */
    private static IData field(IData config, String key) {
        for (IData group : (IData[]) ValuesEmulator.get(config, "connectionGroupProperties"))
            for (IData field : (IData[]) ValuesEmulator.get(group, "fields"))
                if (key.equals(ValuesEmulator.getString(field, "propertyKey"))) return field;
        return null;
    }

    /** The names of the dynamicValues (the allowed values given by the field's service) of a field of the getConfiguration output. */
    private static List<String> allowedValues(IData config, String key) {
        // A field without dynamicValues gives an empty list. The names keep the order the service
        // gave, which the assertions compare exactly.
        List<String> names = new ArrayList<>();
        IData[] values = (IData[]) ValuesEmulator.get(field(config, key), "dynamicValues");
        for (IData v : values == null ? new IData[0] : values) names.add(ValuesEmulator.getString(v, "name"));
        return names;
    }

    @Test
    public void azureSasConnectionFieldsAreListedWithTheAllowedValuesOfTheirServices() throws Exception {
        // These connections carry a connection type and no provider URL. Each azure field's
        // allowed values come from its own service in a fixed order.
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", "csrt.conn:serviceSas", "packageName", PKG, "connectorID", CONNECTOR,
                "connectionType", "sagcloud_azure_service_sas");
        IData service = invoke("wm.cloudstreams.connection.ui:getConfiguration", "connectionAlias", "csrt.conn:serviceSas");
        assertEquals(List.of("b", "c", "q", "t", "f", "s"), allowedValues(service, "azure.signedResource"));
        assertEquals(List.of("r", "a", "c", "w", "d", "x", "y", "l", "t", "f", "m", "e", "o", "p", "i", "u"),
                allowedValues(service, "azure.signedPermission"));
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", "csrt.conn:accountSas", "packageName", PKG, "connectorID", CONNECTOR,
                "connectionType", "sagcloud_azure_account_sas");
        IData account = invoke("wm.cloudstreams.connection.ui:getConfiguration", "connectionAlias", "csrt.conn:accountSas");
        assertEquals(List.of("b", "q", "t", "f"), allowedValues(account, "azure.signedServices"));
        assertEquals(List.of("s", "c", "o"), allowedValues(account, "azure.signedResourceTypes"));
    }

    @Test
    public void createdConnectionIsThereAfterARestart() throws Exception {
        String alias = "csrt.conn:kept";
        createConnection(alias);
        // out[0] and out[1] answer the two invokes in the order given. The connection was never
        // enabled, so it comes back disabled.
        IData[] out = acrossARestart("wm.cloudstreams.connection.ui:getConfiguration", IDataFactory.create(new Object[][] { { "connectionAlias", alias } }),
                "pub.cloudstreams.admin.connection:queryConnectionState", IDataFactory.create(new Object[][] { { "connectionAlias", alias } }));
        assertEquals(backEndUrl(), valueOf(out[0], "cn.providerUrl"));
        assertEquals("disabled", ValuesEmulator.getString(out[1], "connectionState"));
    }

    @Test
    public void enabledConnectionComesBackEnabledWhenItsPackageIsLoadedAgain() throws Exception {
        String alias = "csrt.conn:reload";
        createConnection(alias);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        // Only the provider package is flushed and loaded again, without a restart.
        // PackagesMonitor must see both changes, and the enabled state must come back on load.
        PackageManager.flushPackage(PackageManager.getPackage(PKG), true);
        assertTrue(com.zallador.cloudstreams.util.PackagesMonitor.getInstance().isUnloaded(PKG));
        assertTrue(PackageManager.loadPackage(PKG, true));
        assertTrue(com.zallador.cloudstreams.util.PackagesMonitor.getInstance().isLoaded(PKG));
        assertEquals("enabled", state(alias));
        // Disabled again, so no enabled connection to the back end is left for later tests.
        invoke("pub.cloudstreams.admin.connection:disableConnection", "connectionAlias", alias);
    }

    @Test
    public void serviceIsRepointedToAnotherConnectionAndDeleted() throws Exception {
        String svc = "csrt.svc:repointed";
        createConnection("csrt.conn:first");
        createConnection("csrt.conn:second");
        createService(svc, "csrt.conn:first");
        CloudstreamServiceNode node = CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(svc);
        assertEquals("csrt.conn:first", node.getServiceNodeModel().getDefaultConnectionName());
        // The update moves the service to the second connection, and success comes back as a
        // Boolean, not a string.
        IData out = invoke("pub.cloudstreams.admin.service:update", "cloudServiceName", svc, "connectionAlias", "csrt.conn:second", "simulate", "false");
        assertEquals(Boolean.TRUE, ValuesEmulator.get(out, "success"));
        assertEquals("csrt.conn:second", CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(svc).getServiceNodeModel().getDefaultConnectionName());
        invoke("com.zallador.cloudstreams.util.ServiceUtils:deleteCloudstreamServiceNode", "cloudServiceName", svc);
        // After deletion, the manager returns null for the name.
        assertTrue(CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(svc) == null);
    }

    /** The default virtual services are listed by style, so a batch update checks a service against them and moves it. */
    @Test
    public void batchUpdateMovesTheServicesOfAPackageToAnotherConnection() throws Exception {
        // Polls up to 100 times every 100 ms, about 10 seconds in all, until the default REST
        // virtual service is deployed after the start.
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.RestVS") == null; i++) Thread.sleep(100);
        // Listing by style REST must give RestVS first.
        IData listed = invoke("cloudstreams.integration.collectionkey:listVirtualServices", "listVirtualServicesInput",
                IDataFactory.create(new Object[][] { { "serviceType", "REST" } }));
        IData[] infos = (IData[]) ValuesEmulator.get((IData) ValuesEmulator.get(listed, "listVirtualServicesOutput"), "serviceInfo");
        assertEquals("WmCloudStreams.RestVS", ValuesEmulator.getString(infos[0], "name"));
        String svc = "csrt.batch:moved";
        createConnection("csrt.conn:batchOld");
        createConnection("csrt.conn:batchNew");
        createService(svc, "csrt.conn:batchOld");
        // The include pattern csrt.batch:* picks the services the batch moves from the old alias
        // to the new one.
        IData in = IDataFactory.create(new Object[][] { { "packageName", PKG }, { "oldConnectionAlias", "csrt.conn:batchOld" },
                { "newConnectionAlias", "csrt.conn:batchNew" }, { "nsFilter", IDataFactory.create(new Object[][] { { "include", new String[] { "csrt.batch:*" } } }) } });
        IData out = invoke("com.zallador.cloudstreams.update.UpdateService:batchUpdate", "simulate", "false", "input", new IData[] { in });
        IData result = ((IData[]) ValuesEmulator.get(out, "output"))[0];
        // statusMessage is the failure text, and status must be the string "true".
        assertEquals(ValuesEmulator.getString(result, "statusMessage"), "true", ValuesEmulator.getString(result, "status"));
        assertEquals("csrt.conn:batchNew", CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(svc).getServiceNodeModel().getDefaultConnectionName());
        // the virtual service of another style than the connector's is refused
        IData refused = invoke("pub.cloudstreams.admin.service:update", "cloudServiceName", svc, "virtualServiceName", "WmCloudStreams.SoapVS", "simulate", "false");
        assertEquals(Boolean.FALSE, ValuesEmulator.get(refused, "success"));
        assertTrue(ValuesEmulator.getString(refused, "errorMessage"), ValuesEmulator.getString(refused, "errorMessage").contains("0503.0276"));
        invoke("com.zallador.cloudstreams.util.ServiceUtils:deleteCloudstreamServiceNode", "cloudServiceName", svc);
    }

    @Test
    public void deletedServiceStaysDeletedAfterARestart() throws Exception {
        String svc = "csrt.svc:gone";
        createConnection("csrt.conn:gone");
        createService(svc, "csrt.conn:gone");
        // A second service on the same connection must survive, which shows that only the named
        // node was removed.
        createService("csrt.svc:stays", "csrt.conn:gone");
        invoke("com.zallador.cloudstreams.util.ServiceUtils:deleteCloudstreamServiceNode", "cloudServiceName", svc);
        IData[] out = acrossARestart("wm.server.ns:nodeExists", IDataFactory.create(new Object[][] { { "service", svc } }),
                "wm.server.ns:nodeExists", IDataFactory.create(new Object[][] { { "service", "csrt.svc:stays" } }));
        // After the restart, nodeExists gives status "false" for the deleted service and "true"
        // for the kept one.
        assertEquals("false", ValuesEmulator.getString(out[0], "status"));
        assertEquals("true", ValuesEmulator.getString(out[1], "status"));
    }

    /** A service's display name and description, changed by CloudService:update, are there after a restart (CloudService:retrieve). */
    @Test
    public void updatedDisplayNameAndDescriptionStayAfterARestart() throws Exception {
        String alias = "csrt.conn:renamed", svc = "csrt.svc:renamed";
        createConnection(alias);
        createService(svc, alias);
        // The update repeats connectionName and interactionId along with the new texts.
        invoke("com.zallador.cloudstreams.ns.service.CloudService:update", "serviceUpdate", IDataFactory.create(new Object[][] { { "cloudServiceName", svc },
                { "connectionName", alias }, { "interactionId", "getItem" }, { "displayName", "Read an item" }, { "description", "Reads one item by its id" } }));
        IData[] out = acrossARestart("com.zallador.cloudstreams.ns.service.CloudService:retrieve", IDataFactory.create(new Object[][] { { "cloudServiceName", svc } }));
        IData service = (IData) ValuesEmulator.get(out[0], "service");
        assertEquals("Read an item", ValuesEmulator.getString(service, "displayName"));
        assertEquals("Reads one item by its id", ValuesEmulator.getString(service, "description"));
    }

    @Test
    public void createdServiceKeepsItsSignatureAndCallsTheBackEndAfterARestart() throws Exception {
        String alias = "csrt.conn:again", svc = "csrt.svc:again";
        createConnection(alias);
        // Enabled before the restart, so the restarted program can call the back end at once.
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        createService(svc, alias);
        // The input document is named after the service's local name: csrt.svc:again takes
        // againInput and gives againOutput.
        IData[] out = acrossARestart(svc, IDataFactory.create(new Object[][] { { "againInput", IDataFactory.create(new Object[][] {
                { "parameters", IDataFactory.create(new Object[][] { { "id", "11" }, { "fields", "name" } }) } }) } }));
        IData body = (IData) ValuesEmulator.get((IData) ValuesEmulator.get(out[0], "againOutput"), "responseBody");
        // The back end echoes id 11 from the path, which proves the call went out after the
        // restart.
        assertEquals("11", ValuesEmulator.getString(body, "id"));
    }

    @Test
    public void connectorServiceCallsTheBackEndAndIsRefusedWhenTheConnectionIsDisabled() throws Exception {
        String alias = "csrt.conn:run", svc = "csrt.svc:getItem";
        // the default virtual services (config/proxies) are deployed once the server runs
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.RestVS") == null; i++) Thread.sleep(100);
        createConnection(alias);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        createService(svc, alias);
        // The log length before the first call. Text written after it must not contain code
        // 0101.0024.
        long log = com.zallador.cloudstreams.CoreStart.logLength();
        assertEquals("7 fields=name", call(svc, "7", "name"));
        assertFalse("a call in the session of invoke", com.zallador.cloudstreams.CoreStart.logSince(log).contains("0101.0024"));
        assertEquals("8 fields=id", call(svc, "8", "id"));
        // The back end must have seen both calls with their query strings.
        assertTrue(requests.toString(), requests.containsAll(java.util.List.of("GET /items/7?fields=name", "GET /items/8?fields=id")));
        invoke("pub.cloudstreams.admin.connection:disableConnection", "connectionAlias", alias);
        // With the connection disabled, the call still returns, with a fault whose code localName
        // is DISABLED_CLOUD_CONNECTION, and no request for id 9 is sent.
        IData out = invoke(svc, "getItemInput", IDataFactory.create(new Object[][] { { "parameters", IDataFactory.create(new Object[][] { { "id", "9" }, { "fields", "name" } }) } }));
        IData fault = (IData) ValuesEmulator.get((IData) ValuesEmulator.get(out, "getItemOutput"), "fault");
        assertEquals("DISABLED_CLOUD_CONNECTION", ValuesEmulator.getString((IData) ValuesEmulator.get(fault, "code"), "localName"));
        assertTrue(requests.toString(), requests.stream().noneMatch(r -> r.startsWith("GET /items/9")));
    }

    /** A connection right in a project folder (no folder between the project id and its name) is used by a service. */
    @Test
    public void connectionOfAProjectFolderCallsTheBackEnd() throws Exception {
        // The alias's folder csrt.projects.p1 holds the connection name directly.
        String alias = "csrt.projects.p1:conn", svc = "csrt.projsvc:getItem";
        createConnection(alias);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        createService(svc, alias);
        assertEquals("12 fields=name", call(svc, "12", "name"));
    }

    @Test
    public void soapConnectorServiceSendsItsEnvelopeToTheBackEndAndMapsTheReply() throws Exception {
        String alias = "csrt.conn:soaprun", svc = "csrt.svc:getQuote";
        // Polls about 10 seconds for the default SOAP virtual service.
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.SoapVS") == null; i++) Thread.sleep(100);
        IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() + "/quotes" } });
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", "CsRtSoap_v1", "connectionGroupProperties", props);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service", IDataFactory.create(new Object[][] {
                { "cloudServiceName", svc }, { "packageName", PKG }, { "connectorId", "CsRtSoap_v1" }, { "connectionName", alias },
                { "domainId", "Quotes" }, { "interactionId", "getQuote" }, { "displayName", "Get a quote" } }));
        // Body keys carry the tns prefix. The sent envelope must hold the element and declare tns
        // as urn:csrt:quotes.
        IData body = IDataFactory.create(new Object[][] { { "tns:getQuote", IDataFactory.create(new Object[][] { { "tns:symbol", "ZAL" } }) } });
        IData out = invoke(svc, "getQuoteInput", IDataFactory.create(new Object[][] { { "requestBody", body } }));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("POST /quotes") && r.contains("<tns:symbol>ZAL</tns:symbol>") && r.contains("xmlns:tns=\"urn:csrt:quotes\"")));
        // The reply is mapped under responseBody with its prefixed names, so the price reads as
        // tns:price.
        IData reply = (IData) ValuesEmulator.get((IData) ValuesEmulator.get((IData) ValuesEmulator.get(out, "getQuoteOutput"), "responseBody"), "tns:getQuoteResponse");
        assertEquals("42.5", ValuesEmulator.getString(reply, "tns:price"));
    }

    @Test
    public void soapConnectorServiceGivesTheBackEndsFaultInItsOutput() throws Exception {
        String alias = "csrt.conn:soapfault", svc = "csrt.svc:getBadQuote";
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.SoapVS") == null; i++) Thread.sleep(100);
        IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() + "/badquotes" } });
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", "CsRtSoap_v1", "connectionGroupProperties", props);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service", IDataFactory.create(new Object[][] {
                { "cloudServiceName", svc }, { "packageName", PKG }, { "connectorId", "CsRtSoap_v1" }, { "connectionName", alias },
                { "domainId", "Quotes" }, { "interactionId", "getQuote" }, { "displayName", "Get a quote" } }));
        IData body = IDataFactory.create(new Object[][] { { "tns:getQuote", IDataFactory.create(new Object[][] { { "tns:symbol", "XXX" } }) } });
        // /badquotes answers 500 with a SOAP Fault. The call still returns, with the faultstring
        // under the output's fault.
        IData out = invoke(svc, "getBadQuoteInput", IDataFactory.create(new Object[][] { { "requestBody", body } }));
        IData fault = (IData) ValuesEmulator.get((IData) ValuesEmulator.get(out, "getBadQuoteOutput"), "fault");
        assertEquals(String.valueOf(fault), "unknown symbol", ValuesEmulator.getString(fault, "faultstring"));
    }

    /**
     * The doc types made from the connector's WSDL have the fields of its schema, so the service's signature has them;
     * the service keeps its signature across a restart and runs with input given by those fields.
     */
    @Test
    public void soapConnectorServiceSignatureHasTheElementsOfItsWsdlAndKeepsThemAcrossARestart() throws Exception {
        String alias = "csrt.conn:soapsig", svc = "csrt.svc:getQuoteSignature";
        IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() + "/quotes" } });
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", "CsRtSoap_v1", "connectionGroupProperties", props);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service", IDataFactory.create(new Object[][] {
                { "cloudServiceName", svc }, { "packageName", PKG }, { "connectorId", "CsRtSoap_v1" }, { "connectionName", alias },
                { "domainId", "Quotes" }, { "interactionId", "getQuote" }, { "displayName", "Get a quote" } }));
        // The signature is read from the namespace node right after creation, before any call.
        com.wm.lang.ns.NSSignature sig = ((com.wm.lang.ns.NSService) com.wm.app.b2b.server.ns.Namespace.current().getNode(svc)).getSignature();
        // The path runs from the input named after the service's local name down to the WSDL's
        // getQuote element. That element must keep its XML namespace and a string symbol field.
        com.wm.lang.ns.NSRecord quote = (com.wm.lang.ns.NSRecord) com.wm.lang.ns.NSRecordWmPathProcessor.get(sig.getInput(), "getQuoteSignatureInput/requestBody/tns:getQuote");
        assertEquals("urn:csrt:quotes", String.valueOf(quote.getXmlNamespace()));
        assertEquals(com.wm.lang.ns.NSField.FIELD_STRING, quote.getFieldByName("tns:symbol").getType());
        assertNotNull(com.wm.lang.ns.NSRecordWmPathProcessor.get(sig.getOutput(), "getQuoteSignatureOutput/responseBody/tns:getQuoteResponse/tns:price"));
        IData body = IDataFactory.create(new Object[][] { { "tns:getQuote", IDataFactory.create(new Object[][] { { "tns:symbol", "SIG" } }) } });
        // After the restart, input shaped by the same signature runs the call. Index 0 is the only
        // invoke's output.
        IData out = acrossARestart(svc, IDataFactory.create(new Object[][] { { "getQuoteSignatureInput", IDataFactory.create(new Object[][] { { "requestBody", body } }) } }))[0];
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("POST /quotes") && r.contains("<tns:symbol>SIG</tns:symbol>")));
        IData reply = (IData) ValuesEmulator.get((IData) ValuesEmulator.get((IData) ValuesEmulator.get(out, "getQuoteSignatureOutput"), "responseBody"), "tns:getQuoteResponse");
        assertEquals(String.valueOf(out), "42.5", ValuesEmulator.getString(reply, "tns:price"));
    }

    /** The SOAP look-up given the WSDL's text (no URL) makes the operation's doc types from that text. */
    @Test
    public void soapLookUpMakesTheDocTypesFromTheWsdlTextGivenWithoutAUrl() throws Exception {
        // The WSDL is edited before the look-up: the field symbol becomes ticker and the element
        // getQuote becomes byText. A doc type with those names can only come from this text.
        String wsdl = new String(Files.readAllBytes(new File(ConnectorRuntimeTest.class.getResource("/runtime/" + PKG + "/connectors/CsRtSoap_v1/Quotes.wsdl")
                .toURI()).toPath()), StandardCharsets.UTF_8).replace("\"symbol\"", "\"ticker\"").replace("name=\"getQuote\"><xsd", "name=\"byText\"><xsd").replace("tns:getQuote\"", "tns:byText\"");
        // isDynamicList true with wsdlString and no URL asks for the operation's doc types to be
        // made from the given text.
        IData service = (IData) ValuesEmulator.get(invoke("wm.cloudstreams.service.soap.lookup:listOperations", "providerName", PKG, "connectorID", "CsRtSoap_v1",
                "serviceName", "Quotes", "connectionType", "sagcloud", "operations", new String[] { "getQuote" }, "isDynamicList", "true", "wsdlString", wsdl), "service");
        IData op = ((IData[]) ValuesEmulator.get(service, "operations"))[0];
        // The doc type is named after the renamed element, and its tns:ticker field shows the
        // edited text was read.
        assertEquals("csrt.soap.doctypes:byText", com.wm.lang.flow.IDataWmPathProcessor.getNode(op, "signature/input/bodyDocType"));
        assertNotNull(com.wm.lang.ns.NSRecordWmPathProcessor.get((com.wm.lang.ns.NSRecord) com.wm.app.b2b.server.ns.Namespace.current().getNode("csrt.soap.doctypes:byText"), "tns:byText/tns:ticker"));
    }

    @Test
    public void restConnectorServiceSendsItsRequestBodyAsJson() throws Exception {
        String alias = "csrt.conn:post", svc = "csrt.svc:createItem";
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.RestVS") == null; i++) Thread.sleep(100);
        createConnection(alias);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service", IDataFactory.create(new Object[][] {
                { "cloudServiceName", svc }, { "packageName", PKG }, { "connectorId", CONNECTOR }, { "connectionName", alias },
                { "domainId", "items" }, { "interactionId", "createItem" }, { "displayName", "Create an item" } }));
        IData out = invoke(svc, "createItemInput", IDataFactory.create(new Object[][] { { "requestBody", IDataFactory.create(new Object[][] { { "name", "pen" } }) } }));
        // The request body goes out as JSON and is recorded after the method and URI. The reply's
        // id echoes the path tail, new.
        assertTrue(requests.toString(), requests.contains("POST /items/new {\"name\":\"pen\"}"));
        assertEquals("new", ValuesEmulator.getString((IData) ValuesEmulator.get((IData) ValuesEmulator.get(out, "createItemOutput"), "responseBody"), "id"));
    }

    /** A connection whose oauth group holds only an OAuth alias keeps calling the back end, with the new token, once its session ends and the alias is refreshed. */
    @Test
    public void oauthAliasConnectionKeepsCallingTheBackEndAfterItsTokenIsRefreshed() throws Exception {
        String alias = "csrt.conn:oauthAlias", svc = "csrt.oauth:getQuote";
        // Contexts are added to the shared server as tests run. HttpServer refuses a second
        // context for the same path, so each such path belongs to one test.
        backEnd.createContext("/token", x -> {
            byte[] token = "{\"access_token\":\"tok-2\",\"refresh_token\":\"r2\",\"expires_in\":3600}".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(200, token.length);
            try (OutputStream o = x.getResponseBody()) { o.write(token); }
        });
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.SoapVS") == null; i++) Thread.sleep(100);
        IData added = invoke("cloudstreams.oauth:addAlias", "aliasName", "csrtQuotes", "oauthVersion", "V20", "providerId", "csrt", "clientId", "c1",
                "accessToken", "tok-1", "refreshTokenCheck", "on", "refreshToken", "r1", "refreshUrl", backEndUrl() + "/token", "refreshAccessType", "POSTBODY");
        assertEquals(ValuesEmulator.getString(added, "errorMessage"), "true", String.valueOf(ValuesEmulator.get(added, "status")));
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", "CsRtSoap_v1",
                "connectionGroupProperties", IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() + "/quotes" }, { "oa.alias_key", "csrtQuotes" } }),
                "connectionManagerProperties", IDataFactory.create(new Object[][] { { "timeoutType", "fixed" }, { "sessionExpiry", "0" } }));
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service", IDataFactory.create(new Object[][] {
                { "cloudServiceName", svc }, { "packageName", PKG }, { "connectorId", "CsRtSoap_v1" }, { "connectionName", alias },
                { "domainId", "Quotes" }, { "interactionId", "getQuote" }, { "displayName", "Get a quote" } }));
        IData in = IDataFactory.create(new Object[][] { { "requestBody", IDataFactory.create(new Object[][] { { "tns:getQuote",
                IDataFactory.create(new Object[][] { { "tns:symbol", "OAU" } }) } }) } });
        for (int i = 0; i < 2; i++, Thread.sleep(5)) {
            // the fixed session of 0 minutes ends at once: the alias's token is refreshed before a call
            IData reply = (IData) ValuesEmulator.get((IData) ValuesEmulator.get((IData) ValuesEmulator.get(invoke(svc, "getQuoteInput", in), "getQuoteOutput"), "responseBody"), "tns:getQuoteResponse");
            assertEquals("42.5", ValuesEmulator.getString(reply, "tns:price"));
        }
        // The Authorization header is recorded last. A request ending in the bearer token that
        // /token returned shows a call used the refreshed token.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.contains("<tns:symbol>OAU</tns:symbol>") && r.endsWith(" Bearer tok-2")));
    }

    /**
     * Builds the getItem parameters id and fields, checks that a body came back, and returns "id
     * fields". For id 7 and fields name, the /items/ handler makes that "7 fields=name".
     */
    private static String call(String svc, String id, String fields) throws Exception {
        IData params = IDataFactory.create(new Object[][] { { "id", id } });
        ValuesEmulator.put(params, "fields", fields);
        IData out = invoke(svc, "getItemInput", IDataFactory.create(new Object[][] { { "parameters", params } }));
        IData body = (IData) ValuesEmulator.get((IData) ValuesEmulator.get(out, "getItemOutput"), "responseBody");
        assertNotNull(body);
        return ValuesEmulator.getString(body, "id") + " " + ValuesEmulator.getString(body, "fields");
    }

    @Test
    public void lookUpsListTheServicesAndResourcesOfTheConnectionsConnector() throws Exception {
        String alias = "csrt.conn:lookup";
        createConnection(alias);
        IData[] services = (IData[]) ValuesEmulator.get(invoke("com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService:listServices",
                "connectionAlias", alias), "servicesInfo");
        // The connector's first listed service is items, and its first resource is getItem.
        assertEquals("items", ValuesEmulator.getString(services[0], "name"));
        IData service = (IData) ValuesEmulator.get(invoke("wm.cloudstreams.service.rest.lookup:listResources", "connectionAlias", alias,
                "serviceName", "items"), "service");
        IData[] resources = (IData[]) ValuesEmulator.get(service, "resources");
        assertEquals("getItem", ValuesEmulator.getString(resources[0], "name"));
    }

    @Test
    public void wsdlIsFetchedValidatedForItsServiceAndCachedAndTheConnectionTestedOverSoap() throws Exception {
        String alias = "csrt.conn:quotes";
        IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() + "/quotes" } });
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", "CsRtSoap_v1",
                "connectionGroupProperties", props);
        // The shared input. result adds one more key/value pair for each check.
        Object[] in = { "connectionAlias", alias, "providerName", PKG, "connectorID", "CsRtSoap_v1", "serviceName", "Quotes" };
        // Given a URL, the validator fetches the WSDL from the back end, which records GET
        // /wsdl/quotes.
        assertEquals(Boolean.TRUE, result(in, "wsdlUrl", backEndUrl() + "/wsdl/quotes").get("isSuccess"));
        assertTrue(requests.contains("GET /wsdl/quotes"));
        // the connection's test operation goes to the back end as a SOAP envelope (SOAPConnectionHandler)
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        invoke("wm.cloudstreams.connection.ui:test", "connectionAlias", alias);
        // The SOAP connection's test operation posts an envelope to /quotes.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /quotes") && r.contains("Envelope")));
        String wsdl = new String(Files.readAllBytes(new File(ConnectorRuntimeTest.class.getResource("/runtime/" + PKG
                + "/connectors/CsRtSoap_v1/Quotes.wsdl").toURI()).toPath()), StandardCharsets.UTF_8);
        // A WSDL without service Quotes and one without operation getQuote are both refused with
        // isSuccess false. The unchanged text then passes.
        assertEquals("no service Quotes", Boolean.FALSE, result(in, "wsdlAsStr", wsdl.replace("<service name=\"Quotes\">", "<service name=\"Prices\">")).get("isSuccess"));
        assertEquals("no operation getQuote", Boolean.FALSE, result(in, "wsdlAsStr", wsdl.replace("operation name=\"getQuote\"", "operation name=\"getPrice\"")).get("isSuccess"));
        assertEquals(Boolean.TRUE, result(in, "wsdlAsStr", wsdl).get("isSuccess"));
        // Called with no WSDL, the validator returns wsdlAsStr from its cache. The last successful
        // validation used the unchanged file, so its text must come back.
        java.util.Map<String, Object> cached = result(in);
        assertEquals("from the cache", wsdl, cached.get("wsdlAsStr"));
    }

    /** A service whose WSDL location names connection fields is validated against the WSDL fetched from the resolved URL. */
    @Test
    public void wsdlOfAResolvedLocationIsFetchedAndValidated() throws Exception {
        String alias = "csrt.conn:live";
        IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() + "/quotes" } });
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", "CsRtSoap_v1",
                "connectionGroupProperties", props);
        // No WSDL is given. The location resolves from the provider URL: backEnd/quotes becomes
        // backEnd/quotes/wsdl, which serves the LiveQuotes variant.
        java.util.Map<String, Object> out = result(new Object[] { "connectionAlias", alias, "providerName", PKG, "connectorID", "CsRtSoap_v1", "serviceName", "LiveQuotes" });
        assertEquals(String.valueOf(out), Boolean.TRUE, out.get("isSuccess"));
        assertEquals(backEndUrl() + "/quotes/wsdl", out.get("wsdlUrl"));
        assertTrue(String.valueOf(out.get("wsdlAsStr")).contains("<service name=\"LiveQuotes\">"));
    }

    /** The SOAP operation look-up into a package that does not exist yet creates that package and makes the doc types in it. */
    @Test
    public void soapOperationLookUpCreatesTheDocTypePackage() throws Exception {
        String wsdl = new String(Files.readAllBytes(new File(ConnectorRuntimeTest.class.getResource("/runtime/" + PKG + "/connectors/CsRtSoap_v1/Quotes.wsdl")
                .toURI()).toPath()), StandardCharsets.UTF_8);
        try {
            // CsRtLookupDocs does not exist before the call. The finally block deletes it even
            // when an assertion fails, so no later start loads it.
            invoke("com.zallador.cloudstreams.metadata.SOAPOperationMetadata:createAndGetOperation", "providerName", PKG, "connectorID", "CsRtSoap_v1",
                    "serviceName", "Quotes", "connectionType", "sagcloud", "operations", new String[] { "getQuote" }, "wsdlString", wsdl,
                    "packageName", "CsRtLookupDocs", "folderName", "csrtlookup.doctypes");
            // A manifest.v3 in the package folder and the node's owning package show that the
            // package was made.
            assertTrue(new File(PackageManager.getPackage("CsRtLookupDocs").getPackageDir(), "manifest.v3").isFile());
            assertEquals("CsRtLookupDocs", com.wm.app.b2b.server.ns.Namespace.current().getNode("csrtlookup.doctypes:getQuote").getPackage().getName());
            // the host loads the package, with its doc types, at the next start
            IData[] out = acrossARestart("wm.server.ns:nodeExists", IDataFactory.create(new Object[][] { { "service", "csrtlookup.doctypes:getQuote" } }));
            assertEquals("true", ValuesEmulator.getString(out[0], "status"));
        } finally {
            invoke("wm.server.packages:packageDelete", "package", "CsRtLookupDocs");
        }
    }

    /** An enabled connection deleted through the namespace is gone, also after a restart. */
    @Test
    public void enabledConnectionDeletedThroughTheNamespaceStaysDeleted() throws Exception {
        String alias = "csrt.conn:deleted";
        createConnection(alias);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        // The enabled connection is deleted through the host's namespace service, not through the
        // connection services.
        invoke("wm.server.nsimpl:deleteNodes", "node_nsName", new String[] { alias });
        IData[] out = acrossARestart("wm.server.ns:nodeExists", IDataFactory.create(new Object[][] { { "service", alias } }));
        assertEquals("false", ValuesEmulator.getString(out[0], "status"));
    }

    @Test
    public void listenerIsCreatedForAConnectionAndStartsDisabled() throws Exception {
        String alias = "csrt.conn:events", listener = "csrt.lsn:itemEvents";
        createConnection(alias);
        // The listener is made for a connection that is never enabled. It must exist in the
        // listener manager and start disabled.
        invoke("com.zallador.cloudstreams.ns.CloudStreamsListenerNodeFactory:createListener", "packageName", PKG, "listenerAlias", listener,
                "connectionAlias", alias, "listenerName", "itemEvents", "listenerConnectionType", "bayeux_http_long_polling");
        assertTrue(CloudStreamsListenerNodeManager.getManager().getListenerNode(listener) != null);
        assertEquals("disabled", ValuesEmulator.getString(invoke("pub.cloudstreams.admin.listener:queryListenerState", "listenerAlias", listener),
                "listenerState"));
        // The listener's connection configuration comes from the connector and must hold at least
        // one group.
        IData config = invoke("wm.cloudstreams.listener.connection:getConfiguration", "providerName", PKG, "connectorID", CONNECTOR,
                "listenerName", "itemEvents", "listenerConnectionType", "bayeux_http_long_polling");
        // Removed at the end, because a listener without a subscriber is left out of the
        // migration.
        assertTrue(((IData[]) ValuesEmulator.get(config, "connectionGroupProperties")).length > 0);
        // a listener without a subscriber does not migrate, so it does not stay in the package that the migration test migrates
        invoke("wm.server.nsimpl:deleteNodes", "node_nsName", new String[] { listener });
    }

    @Test
    public void eventServiceWithoutOutputGivesNoEventDocument() {
        com.zallador.cloudstreams.client.common.ListenerNodeModel model = com.zallador.cloudstreams.client.common.ListenerNodeModel.create();
        // csrt.lsn:onItemEvent is registered without a specification, and the event document
        // reference of its model must stay null.
        model.initializeEventDocRef(com.wm.app.b2b.server.ns.Namespace.current().getNode("csrt.lsn:onItemEvent"));
        assertNull(model.getEventDocRef());
    }

    /**
     * Ids handed to onItemEvent. The listener's threads fill it, and the tests poll it with a
     * timeout.
     */
    static final java.util.concurrent.BlockingQueue<String> events = new java.util.concurrent.LinkedBlockingQueue<>();

    /** What the listener's service (the provider package's own, csrt.lsn:onItemEvent in its code/classes) calls: records the id of the event it is handed. */
    public static IData onItemEvent(IData pipeline) {
        // Takes id from the pipeline's data document and returns the pipeline unchanged.
        events.add(ValuesEmulator.getString((IData) ValuesEmulator.get(pipeline, "data"), "id"));
        return pipeline;
    }

    /** A listener of connection alias over a CometD server at endpoint, whose events go to csrt.lsn:onItemEvent. */
    private static void createListener(String listener, String alias, String endpoint) throws Exception {
        // Uses the subscriber itemChanged on channel /topic/items.
        createListener(listener, alias, endpoint, "itemChanged", "/topic/items");
    }

    /** The same, subscribed as the connector's subscriber named subscriberName, on channel path. */
    private static void createListener(String listener, String alias, String endpoint, String subscriberName, String path) throws Exception {
        // Creation and the editor's save are two steps, and the save's status must be "true".
        invoke("com.zallador.cloudstreams.ns.CloudStreamsListenerNodeFactory:createListener", "packageName", PKG, "listenerAlias", listener,
                "connectionAlias", alias, "listenerName", "itemEvents", "listenerConnectionType", "bayeux_http_long_polling");
        IData out = update(listener, alias, endpoint, subscriberName, path);
        assertEquals(ValuesEmulator.getString(out, "statusMessage"), "true", ValuesEmulator.getString(out, "status"));
    }

    /** The listener editor's save: the listener's connection fields, subscriber and event service. */
    private static IData update(String listener, String alias, String endpoint, String subscriberName, String path) throws Exception {
        // Saved with enabled false. Its events go to csrt.lsn:onItemEvent, run as Administrator.
        IData props = IDataFactory.create(new Object[][] { { "hp.endpoint", endpoint }, { "bu.backoffIncrement", "500" }, { "bu.maxBackoff", "2000" },
                { "bu.maxMessageSize", "1048576" } });
        IData subscriber = IDataFactory.create(new Object[][] { { "name", subscriberName }, { "path", path } });
        IData event = IDataFactory.create(new Object[][] { { "action", IDataFactory.create(new Object[][] { { "service",
                IDataFactory.create(new Object[][] { { "name", "csrt.lsn:onItemEvent" }, { "runAsUser", "Administrator" } }) } }) } });
        return invoke("pub.cloudstreams.admin.listener:update", "listenerAlias", listener, "connectionAlias", alias, "enabled", "false",
                "connectionGroupProperties", props, "subscriber", subscriber, "event", event);
    }

    @Test
    public void listenerIsUpgradedToAnotherConnectionOfItsConnector() throws Exception {
        String listener = "csrt.lsn:upgraded";
        createConnection("csrt.conn:lsnOld");
        createConnection("csrt.conn:lsnNew");
        // No CometD server answers at this endpoint, and the listener is never enabled here.
        createListener(listener, "csrt.conn:lsnOld", backEndUrl() + "/cometd");
        IData in = IDataFactory.create(new Object[][] { { "packageName", PKG }, { "oldConnectionAlias", "csrt.conn:lsnOld" },
                { "newConnectionAlias", "csrt.conn:lsnNew" } });
        // The upgrade moves the package's listeners from the old alias to the new one. The first
        // output's first node reports success as "true".
        IData out = ((IData[]) ValuesEmulator.get(invoke("com.zallador.cloudstreams.update.UpgradeService:batchUpgrade", "simulate", "false",
                "input", new IData[] { in }), "output"))[0];
        IData node = ((IData[]) ValuesEmulator.get(out, "node"))[0];
        assertEquals(ValuesEmulator.getString(node, "message"), "true", ValuesEmulator.getString(node, "success"));
        assertEquals("csrt.conn:lsnNew", CloudStreamsListenerNodeManager.getManager().getListenerNode(listener).getConnectionName());
    }

    private static String listenerState(String listener) throws Exception {
        return ValuesEmulator.getString(invoke("pub.cloudstreams.admin.listener:queryListenerState", "listenerAlias", listener), "listenerState");
    }

    @Test
    public void enabledListenerHandsCometdEventsToItsServiceUntilDisabled() throws Exception {
        // A CometD server for this test only, stopped in finally, so a failed assertion does not
        // leave it running.
        org.eclipse.jetty.server.Server cometd = com.zallador.cloudstreams.CoreStart.startCometd();
        try {
            org.cometd.bayeux.server.BayeuxServer bayeux = com.zallador.cloudstreams.CoreStart.bayeux(cometd);
            String alias = "csrt.conn:stream", listener = "csrt.lsn:streamed";
            // a connection given its provider URL only: the listener's client takes the connector's default timeouts
            createConnection(alias);
            invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
            createListener(listener, alias, com.zallador.cloudstreams.CoreStart.cometdEndpoint(cometd));
            IData out = invoke("pub.cloudstreams.admin.listener:enable", "listenerAlias", listener);
            assertEquals(ValuesEmulator.getString(out, "statusMessage"), "true", ValuesEmulator.getString(out, "status"));
            assertEquals("enabled", listenerState(listener));
            // Exactly this one listener must be enabled on the connection.
            assertEquals(java.util.List.of(listener), java.util.List.of((String[]) ValuesEmulator.get(
                    invoke("pub.cloudstreams.admin.listener:listEnabledListeners", "connectionAlias", alias), "listenerAlias")));
            // A save while the listener is enabled is refused with status false and message code
            // 0504.0024.
            IData refused = update(listener, alias, "http://127.0.0.1:1/cometd", "itemChanged", "/topic/items");
            assertEquals("false", ValuesEmulator.getString(refused, "status"));
            assertTrue(ValuesEmulator.getString(refused, "statusMessage"), ValuesEmulator.getString(refused, "statusMessage").contains("0504.0024"));
            events.clear();
            bayeux.createChannelIfAbsent("/topic/items");
            // Waits up to about 5 seconds until the listener's client has subscribed, because a
            // message published earlier would reach no one.
            for (int i = 0; i < 50 && bayeux.getChannel("/topic/items").getSubscribers().isEmpty(); i++) Thread.sleep(100);
            // a new event id on each run: the ids handed over are kept in the database, and a repeat is dropped
            String id = "item-" + System.currentTimeMillis();
            // Published from the server side with replayId 7 under event. The id must reach
            // onItemEvent within 10 seconds.
            bayeux.getChannel("/topic/items").publish(null, java.util.Map.of("id", id, "event", java.util.Map.of("replayId", 7)), org.cometd.bayeux.Promise.noop());
            assertEquals(id, events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
            // the details of its runtime state are listed: the transition to enabled, or, when the stream server
            // refused a request meanwhile, the suspension and recovery that replaced it
            java.util.function.Supplier<IData[]> details = () -> {
                try {
                    return (IData[]) ValuesEmulator.get(invoke("com.zallador.cloudstreams.ns.ListenerRuntimeStateService:listStateDetails",
                            "listenerAlias", listener), "stateDetails");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
            // Waits up to about 5 seconds for a first state detail. Each detail must carry a
            // stateMsg.
            for (int i = 0; i < 50 && (details.get() == null || details.get().length == 0); i++) Thread.sleep(100);
            assertTrue(java.util.Arrays.stream(details.get()).allMatch(d -> ValuesEmulator.getString(d, "stateMsg") != null));
            assertTrue(details.get().length > 0);
            invoke("pub.cloudstreams.admin.listener:disable", "listenerAlias", listener);
            assertEquals("disabled", listenerState(listener));
            // The channel counts as unsubscribed when it is gone or has no subscribers, and
            // disabling must reach that within about 5 seconds.
            java.util.function.BooleanSupplier unsubscribed = () -> bayeux.getChannel("/topic/items") == null
                    || bayeux.getChannel("/topic/items").getSubscribers().isEmpty();
            for (int i = 0; i < 50 && !unsubscribed.getAsBoolean(); i++) Thread.sleep(100);
            assertTrue("unsubscribed", unsubscribed.getAsBoolean());
        } finally {
            cometd.stop();
        }
    }

    @Test
    public void listenerWhoseSubscriberHasNoExtractorStillHandsEventsToItsService() throws Exception {
        org.eclipse.jetty.server.Server cometd = com.zallador.cloudstreams.CoreStart.startCometd();
        try {
            org.cometd.bayeux.server.BayeuxServer bayeux = com.zallador.cloudstreams.CoreStart.bayeux(cometd);
            String alias = "csrt.conn:plainStream", listener = "csrt.lsn:plain";
            // Unlike createConnection, this sets the connect and read timeouts explicitly.
            IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() }, { "cn.connectTimeout", "10000" },
                    { "cn.readTimeout", "10000" } });
            invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", CONNECTOR,
                    "connectionGroupProperties", props);
            invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
            // the connector's subscriber "itemPlain" defines no event extractor: no attributes, no replay id
            createListener(listener, alias, com.zallador.cloudstreams.CoreStart.cometdEndpoint(cometd), "itemPlain", "/topic/plain");
            IData out = invoke("pub.cloudstreams.admin.listener:enable", "listenerAlias", listener);
            assertEquals(ValuesEmulator.getString(out, "statusMessage"), "true", ValuesEmulator.getString(out, "status"));
            events.clear();
            bayeux.createChannelIfAbsent("/topic/plain");
            for (int i = 0; i < 50 && bayeux.getChannel("/topic/plain").getSubscribers().isEmpty(); i++) Thread.sleep(100);
            // The message holds only an id, with no event document.
            bayeux.getChannel("/topic/plain").publish(null, java.util.Map.of("id", "plain-1"), org.cometd.bayeux.Promise.noop());
            assertEquals("plain-1", events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
            // the connection is not disabled while a listener that depends on it is enabled
            String refused = assertThrows("the connection of an enabled listener is disabled", ServiceException.class,
                    () -> invoke("pub.cloudstreams.admin.connection:disableConnection", "connectionAlias", alias)).getMessage();
            assertTrue(refused, refused.contains(listener));
            assertEquals("enabled", state(alias));
            invoke("pub.cloudstreams.admin.listener:disable", "listenerAlias", listener);
        } finally {
            cometd.stop();
        }
    }

    /** The connector's look-up service of its business objects (declared with its specification by the provider package). */
    public static IData listItems(IData pipeline) {
        ValuesEmulator.put(pipeline, "records", new IData[] { IDataFactory.create(new Object[][] { { "name", "Item" },
                { "displayName", "Item of a " + ValuesEmulator.getString(pipeline, "connectionType") + " connection" } }) });
        return pipeline;
    }

    /**
     * Returns the pipeline unchanged, with no records.
     */
    public static IData listOrders(IData pipeline) {
        return pipeline;
    }

    @Test
    public void businessObjectsAreListedByTheLookUpServiceOfTheirSpecification() throws Exception {
        String alias = "csrt.conn:lookups";
        createConnection(alias);
        IData out = invoke("wm.cloudstreams.service.rest.lookup:boList", "connectionAlias", alias, "serviceName", "items",
                "type", "csrt.rest.doctypes:Item");
        IData[] records = (IData[]) ValuesEmulator.get(out, "records");
        // The displayName matches what listItems builds, so the look-up ran that method.
        assertEquals("Item of a sagcloud connection", ValuesEmulator.getString(records[0], "displayName"));
        // The look-up for Order is refused with message code 0503.0127.
        String refused = assertThrows("a look-up service of another specification is refused", ServiceException.class,
                () -> invoke("wm.cloudstreams.service.rest.lookup:boList", "connectionAlias", alias, "serviceName", "items", "type", "csrt.rest.doctypes:Order")).getMessage();
        assertTrue(refused, refused.contains("0503.0127"));
    }

    /** The connector's look-up service of the objects of its dynamic object Account. */
    public static IData listAccounts(IData pipeline) {
        // displayName is "<name> of <connectionAlias>", for example "Account of
        // csrt.conn:dynamicLookups".
        ValuesEmulator.put(pipeline, "records", new IData[] { IDataFactory.create(new Object[][] { { "name", "Account" },
                { "displayName", ValuesEmulator.getString(pipeline, "name") + " of " + ValuesEmulator.getString(pipeline, "connectionAlias") } }) });
        return pipeline;
    }

    @Test
    public void dynamicObjectsAreListedByTheLookUpServiceOfTheirSpecification() throws Exception {
        String alias = "csrt.conn:dynamicLookups", svc = "com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService:dynamicBusinessObjectList";
        createConnection(alias);
        IData[] records = (IData[]) ValuesEmulator.get(invoke(svc, "connectionAlias", alias, "serviceName", "items", "name", "Account"), "records");
        assertEquals("Account of " + alias, ValuesEmulator.getString(records[0], "displayName"));
        // The look-up for Invoice is refused with the same code, 0503.0127.
        String refused = assertThrows("a look-up service of another specification than dboListSpec is refused", ServiceException.class,
                () -> invoke(svc, "connectionAlias", alias, "serviceName", "items", "name", "Invoice")).getMessage();
        assertTrue(refused, refused.contains("0503.0127"));
    }

    /** The services that declare the formatter specification are listed as its dependents (the package's own parameterFormatter, also under the name the REST parameters use). */
    @Test
    public void formattersAreListedAsDependentsOfTheirSpecification() throws Exception {
        String svc = "com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService:listDependents";
        // Type FORMATTER lists the services that declare the formatter specification. The names
        // are sorted before the exact comparison, so the listing order does not matter.
        IData[] dependents = (IData[]) ValuesEmulator.get(invoke(svc, "type", "FORMATTER"), "dependents");
        assertEquals(List.of("com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService:parameterFormatter",
                "wm.cloudstreams.service.util.formatters:paramFormatter"),
                java.util.Arrays.stream(dependents).map(d -> ValuesEmulator.getString(d, "nsName")).sorted().toList());
        // The lower-case type names no dependent type and is refused with 0503.0235.
        String refused = assertThrows("a type that names no dependent type is refused", ServiceException.class,
                () -> invoke(svc, "type", "formatter")).getMessage();
        assertTrue(refused, refused.contains("0503.0235"));
    }

    /**
     * A provider package's map service is listed with the metadata annotated on its method, its class read from the package's code/classes
     * (a method of that class names another class of the folder).
     */
    @Test
    public void mapServiceOfAProviderPackageIsListedWithTheMetadataOfItsMethod() throws Exception {
        IData[] dependents = (IData[]) ValuesEmulator.get(invoke("com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService:listDependents",
                "type", "MAP_SERVICE", "showAll", "true"), "dependents");
        // toItem must be among the dependents, and orElseThrow fails the test when it is not.
        IData toItem = java.util.Arrays.stream(dependents).filter(d -> "csrt.mapping:toItem".equals(ValuesEmulator.getString(d, "nsName"))).findFirst().orElseThrow();
        assertEquals("Item mapping", ValuesEmulator.getString(toItem, "name"));
        assertEquals("Maps an item", ValuesEmulator.getString(toItem, "description"));
        IData[] arguments = (IData[]) ValuesEmulator.get(toItem, "arguments");
        assertEquals("item", ValuesEmulator.getString(arguments[0], "name"));
        // required comes back as a Boolean.
        assertEquals(Boolean.TRUE, ValuesEmulator.get(arguments[0], "required"));
    }

    /**
     * The listener editor's look-ups: by listener and subscriber (answered by the provider package's own service in its code/classes); the
     * listener's own look-up names a service of another specification.
     */
    @Test
    public void listenerSubscriberOptionsAreListedByTheLookUpServiceOfTheListenerSpecification() throws Exception {
        String alias = "csrt.conn:listenerLookups", svc = "com.zallador.cloudstreams.metadata.CloudstreamsCommonMetadataService:optionsList";
        createConnection(alias);
        // lookupName channel reaches listChannels in the provider's compiled class. Its
        // displayName joins the subscriber and listener names.
        IData[] records = (IData[]) ValuesEmulator.get(invoke(svc, "connectionAlias", alias, "listenerName", "itemEvents",
                "subscriberName", "itemChanged", "lookupName", "channel"), "records");
        assertEquals("itemChanged of itemEvents", ValuesEmulator.getString(records[0], "displayName"));
        // lookupName item names a service of another specification and is refused with 0503.0127.
        String refused = assertThrows("a look-up service of another specification than the listener's optionsListSpec is refused", ServiceException.class,
                () -> invoke(svc, "connectionAlias", alias, "listenerName", "itemEvents", "lookupName", "item")).getMessage();
        assertTrue(refused, refused.contains("0503.0127"));
    }

    @Test
    public void newConnectionHoldsTheConnectorDefaultsUnderTheValuesGiven() throws Exception {
        String alias = "csrt.conn:defaults";
        IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() }, { "cn.readTimeout", "5000" } });
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", CONNECTOR,
                "connectionGroupProperties", props);
        // Reads the stored node directly. connectTimeout was not given and holds the connector
        // default 30000, while readTimeout holds the given 5000.
        IData stored = CloudstreamConnectionDataNodeManager.getConnectionDataNode(alias).getConnectionGroupProperties();
        assertEquals("30000", ValuesEmulator.getString(stored, "cn.connectTimeout"));
        assertEquals("5000", ValuesEmulator.getString(stored, "cn.readTimeout"));
        assertEquals(backEndUrl(), ValuesEmulator.getString(stored, "cn.providerUrl"));
    }

    @Test
    public void listenerOfADisabledConnectionIsNotEnabled() throws Exception {
        String alias = "csrt.conn:streamOff", listener = "csrt.lsn:refused";
        createConnection(alias);
        // The connection is never enabled, so enabling the listener fails with a message naming
        // the alias. An unknown listener alias gets status false from both enable and update.
        createListener(listener, alias, "http://127.0.0.1:1/cometd");
        IData out = invoke("pub.cloudstreams.admin.listener:enable", "listenerAlias", listener);
        assertEquals("false", ValuesEmulator.getString(out, "status"));
        assertTrue(ValuesEmulator.getString(out, "statusMessage"), ValuesEmulator.getString(out, "statusMessage").contains(alias));
        assertEquals("disabled", listenerState(listener));
        assertEquals("false", ValuesEmulator.getString(invoke("pub.cloudstreams.admin.listener:enable", "listenerAlias", "csrt.lsn:none"), "status"));
        assertEquals("false", ValuesEmulator.getString(update("csrt.lsn:none", alias, "http://127.0.0.1:1/cometd", "itemChanged", "/topic/items"), "status"));
    }

    /** A connector author's handler, in the provider package's code/classes, changes the service's output. */
    @Test
    public void theProviderPackagesOwnHandlerChangesTheOutput() throws Exception {
        // The handler's postExecute adds handledBy, its class name, to the response body. The
        // source is written to a temporary folder and compiled only after the first call.
        Path src = Files.createTempDirectory("handler").resolve("csrt/handlers/ItemHandler.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "package csrt.handlers;\n"
                + "import com.zallador.cloudstreams.cdk.api.*;\n"
                + "public class ItemHandler implements InteractionHandler<Message<?>, Message<?>> {\n"
                + "  private InteractionContext context;\n"
                + "  public String getSignatureHandlingType() { return \"None\"; }\n"
                + "  public com.wm.lang.ns.NSRecord getInput() { return null; }\n"
                + "  public com.wm.lang.ns.NSRecord getOutput() { return null; }\n"
                + "  public Message<?> preExecute(Message<?> m) { return m; }\n"
                + "  public Message<?> postExecute(Message<?> m) {\n"
                + "    com.wm.data.ValuesEmulator.put(((com.zallador.cloudstreams.cdk.api.rest.RESTDispatcherMetadata) m.get()).getResponseBody(), \"handledBy\", getClass().getName());\n"
                + "    return m;\n  }\n"
                + "  public void setInteractionContext(InteractionContext c) { context = c; }\n"
                + "  public InteractionContext getInteractionContext() { return context; }\n}\n");
        String alias = "csrt.conn:handled", svc = "csrt.svc:getHandledItem";
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.RestVS") == null; i++) Thread.sleep(100);
        createConnection(alias);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service", IDataFactory.create(new Object[][] {
                { "cloudServiceName", svc }, { "packageName", PKG }, { "connectorId", CONNECTOR }, { "connectionName", alias },
                { "domainId", "items" }, { "interactionId", "getHandledItem" }, { "displayName", "Get an item" } }));
        // the handler's class is not in the provider package yet: the call fails
        IData fault = (IData) ValuesEmulator.get((IData) ValuesEmulator.get(invoke(svc), "getHandledItemOutput"), "fault");
        assertNotNull(fault);
        // Compiled into the running provider package's code/classes, and the next call finds the
        // class without a reload.
        compile(new File(PackageManager.getPackage(PKG).getPackageDir(), "code/classes").toPath(), src);
        IData out = invoke(svc);
        IData body = (IData) ValuesEmulator.get((IData) ValuesEmulator.get(out, "getHandledItemOutput"), "responseBody");
        // The /items/ handler echoes the path tail, so id handled shows the request went to
        // /items/handled.
        assertEquals(String.valueOf(out), "handled", ValuesEmulator.getString(body, "id"));
        assertEquals("csrt.handlers.ItemHandler", ValuesEmulator.getString(body, "handledBy"));
        // the caller's parameter value, not the node's default, goes to the back end
        out = invoke(svc, "getHandledItemInput", IDataFactory.create(new Object[][] { { "parameters", IDataFactory.create(new Object[][] { { "fields", "name" } }) } }));
        // With the caller's fields=name, the echoed query is fields=name.
        assertEquals("fields=name", ValuesEmulator.getString((IData) ValuesEmulator.get((IData) ValuesEmulator.get(out, "getHandledItemOutput"), "responseBody"), "fields"));
    }

    @Test
    public void aSoapServiceForAnOperationTheServiceLacksIsRefusedNamingTheOperation() throws Exception {
        String alias = "csrt.conn:soapnoop", svc = "csrt.svc:getNoOperation";
        IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() + "/quotes" } });
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", "CsRtSoap_v1", "connectionGroupProperties", props);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        // The WSDL has no operation getPrice. Create throws with a message naming it and leaves no
        // node behind.
        String refused = assertThrows(ServiceException.class, () -> invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service",
                IDataFactory.create(new Object[][] { { "cloudServiceName", svc }, { "packageName", PKG }, { "connectorId", "CsRtSoap_v1" },
                        { "connectionName", alias }, { "domainId", "Quotes" }, { "interactionId", "getPrice" } }))).getMessage();
        assertTrue(String.valueOf(refused), refused != null && refused.contains("getPrice"));
        assertEquals(null, com.wm.app.b2b.server.ns.Namespace.current().getNode(svc));
    }

    /**
     * The extension package's Java service (README) makes the wrapper of connector service crmconn.services:createLead from its template;
     * the wrapper sends its mapped input to the back end and maps the answer back.
     */
    @Test
    public void extensionWrapperCallsTheConnectorServiceWithItsMappedInput() throws Exception {
        String alias = "csrt.conn:leads";
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.RestVS") == null; i++) Thread.sleep(100);
        createConnection(alias);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service", IDataFactory.create(new Object[][] {
                { "cloudServiceName", "crmconn.services:createLead" }, { "packageName", PKG }, { "connectorId", CONNECTOR }, { "connectionName", alias },
                { "domainId", "items" }, { "interactionId", "createItem" } }));
        // makeLeadWrapper builds the wrapper and returns its name: crmconn.services:createLead
        // becomes crmconn.services.createLead:createLead.
        assertEquals("crmconn.services.createLead:createLead", ValuesEmulator.getString(invoke("crmext.wrappers:makeLeadWrapper"), "wrapper"));
        // The wrapper takes lead instead of createLeadInput. leadId is mapped from the echoed id
        // new, and createLeadOutput is not left in the output.
        IData out = invoke("crmconn.services.createLead:createLead", "lead", IDataFactory.create(new Object[][] { { "name", "Ada" } }));
        assertTrue(requests.toString(), requests.contains("POST /items/new {\"name\":\"Ada\"}"));
        assertEquals(String.valueOf(out), "new", ValuesEmulator.getString(out, "leadId"));
        assertEquals(null, ValuesEmulator.get(out, "createLeadOutput"));
    }

    /**
     * Appends the extra pairs to the shared input and invokes validateWsdl. For example, 8 entries
     * plus 2 make 10, which is five key/value pairs. Returns the result document as a map.
     */
    private static java.util.Map<String, Object> result(Object[] in, Object... more) throws Exception {
        Object[] kv = java.util.Arrays.copyOf(in, in.length + more.length);
        System.arraycopy(more, 0, kv, in.length, more.length);
        return new com.zallador.util.IDataMap((IData) ValuesEmulator.get(invoke("com.zallador.cloudstreams.metadata.WsdlValidator:validateWsdl", kv), "result"));
    }

    @Test
    public void migrationReportsTheConnectorNodesOfThePackage() throws Exception {
        createConnection("csrt.conn:migrated");
        IData[] result = (IData[]) ValuesEmulator.get(invoke("com.zallador.cloudstreams.migration.Migrate:migrate", "packages", new String[] { PKG }), "Result");
        // Migrating the provider package reports one result, with success true.
        assertEquals(1, result.length);
        assertEquals(Boolean.TRUE, ValuesEmulator.get(result[0], "success"));
    }

    /**
     * A SOAP service stored with native signatures and a custom parameter that they lack: the migration adds the parameter to the
     * native input signature and saves it, so it is there when the package is read again.
     */
    @Test
    public void migrationSavesTheParameterItAddsToTheNativeInputSignature() throws Exception {
        String alias = "csrt.conn:nativeSig", svc = "csrt.svc:nativeSig";
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", "CsRtSoap_v1",
                "connectionGroupProperties", IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() + "/quotes" } }));
        invoke("com.zallador.cloudstreams.ns.service.CloudService:create", "service", IDataFactory.create(new Object[][] { { "cloudServiceName", svc },
                { "packageName", PKG }, { "connectorId", "CsRtSoap_v1" }, { "connectionName", alias }, { "domainId", "Quotes" }, { "interactionId", "getQuote" } }));
        CloudstreamServiceNode node = CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(svc);
        // The region parameter is added to the model. The native signatures are then stored from
        // the current ones, which lack it.
        com.zallador.cloudstreams.client.common.CustomParameter region = new com.zallador.cloudstreams.client.common.CustomParameter("region", "string", "CUSTOM", null, null);
        region.setActive(true);
        node.getServiceNodeModel().setCustomParameters(new com.zallador.cloudstreams.client.common.CustomParameter[] { region });
        node.getServiceNodeModel().setNativeInputSignature(node.getSignature().getInput().getAsData());
        node.getServiceNodeModel().setNativeOutputSignature(node.getSignature().getOutput().getAsData());
        // The changed description is written to the package store and the package is loaded again,
        // so the migration works on the stored form.
        PackageManager.getPackage(PKG).getStore().updateDescription(node.getNSName(), node.getAsData());
        assertTrue(PackageManager.loadPackage(PKG, true));
        invoke("com.zallador.cloudstreams.migration.Migrate:migrate", "packages", new String[] { PKG });
        // No invokes are given, so the call only restarts the program and the package is read
        // again from disk.
        acrossARestart();
        assertTrue("the migrated service keeps its signature", CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(svc).getSignature().getInput().getFields().length > 0);
        IData nativeIn = CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(svc).getServiceNodeModel().getNativeInputSignature();
        // region must appear under $parameters in the native input document named after the
        // service's local name.
        assertNotNull(String.valueOf(nativeIn), com.wm.lang.ns.NSRecordWmPathProcessor.get(com.wm.lang.ns.NSRecord.createRecord(
                com.wm.app.b2b.server.ns.Namespace.current(), nativeIn), "nativeSigInput/$parameters/region"));
    }

    /**
     * Files.walk visits a folder before its contents, so each target folder exists before its
     * files are copied. The root relativizes to the empty path and maps to the target folder
     * itself.
     */
    static void copy(Path from, Path to, java.util.function.Predicate<Path> keep) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s.filter(keep)::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                // Files.copy refuses an existing target, so copies must go into folders that do
                // not hold the files yet.
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
            }
        }
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order deletes files and subfolders before their folder, and the results of
        // delete are ignored.
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }

    /**
     * A password given with the call in $connection-ipaas (an encrypted field, overridable but not required) is kept in the password
     * store, where the call's connection reads it: the back end gets it in the basic authentication header.
     */
    @Test
    public void passwordOfAConnectionGivenWithTheCallReachesTheBackEnd() throws Exception {
        // The Authorization headers /basic/ receives, kept in a list that the server thread can
        // add to while the test reads.
        List<String> auth = new java.util.concurrent.CopyOnWriteArrayList<>();
        backEnd.createContext("/basic/", x -> {
            auth.add(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
            byte[] body = "{\"id\":\"b1\"}".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        });
        String svc = "csrt.ipaas:getItem";
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.RestVS") == null; i++) Thread.sleep(100);
        // the service is made for a connection of the connector's type with the credentials group, the call's own connection of the same type
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", "csrt.conn:ipaas", "packageName", PKG, "connectorID", CONNECTOR,
                "connectionType", "sagcloud_credentials", "connectionGroupProperties", IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() } }));
        createService(svc, "csrt.conn:ipaas");
        // $metadata/type gives the call's own connection the same type as the stored one.
        IData connection = IDataFactory.create(new Object[][] { { "$metadata", IDataFactory.create(new Object[][] { { "type", "sagcloud_credentials" } }) },
                { "cn.providerUrl", backEndUrl() + "/basic" }, { "cr.authSchemeType", "basic" }, { "cr.username", "alice" }, { "cr.password", "s3cret" },
                { "cr.preemptiveAuthEnabled", "true" } });
        invoke(svc, "$connection-ipaas", connection, "getItemInput", IDataFactory.create(new Object[][] { { "parameters",
                IDataFactory.create(new Object[][] { { "id", "b1" }, { "fields", "name" } }) } }));
        // Exactly one request must arrive, with a Basic header of the base64 of user:password as
        // given in the call.
        assertEquals(List.of("Basic " + java.util.Base64.getEncoder().encodeToString("alice:s3cret".getBytes(StandardCharsets.UTF_8))), auth);
    }

    /** A connection given with the call that misses a required field is refused, and the password it gave is not kept in the store. */
    @Test
    public void passwordOfARefusedConnectionGivenWithTheCallIsNotKept() throws Exception {
        String svc = "csrt.ipaasRefused:getItem";
        createConnection("csrt.conn:ipaasRefused");
        createService(svc, "csrt.conn:ipaasRefused");
        // The handles before the call, which must be unchanged after the refused call.
        List<String> stored = storedConnectionPasswords();
        // the account key (a password) is given, the account name that its connection type requires is not
        IData connection = IDataFactory.create(new Object[][] { { "$metadata", IDataFactory.create(new Object[][] { { "type", "sagcloud_azure_account_sas" } }) },
                { "azure.accountKey", "s3cret" } });
        String refused = assertThrows(ServiceException.class, () -> invoke(svc, "$connection-ipaas", connection)).getMessage();
        // The refusal message names the missing field, azure.accountName.
        assertTrue(refused, refused.contains("azure.accountName"));
        assertEquals(stored, storedConnectionPasswords());
    }

    /** The handles under the connections' prefix in the package's password store (the host stand-in keeps it in config/passman). */
    private static List<String> storedConnectionPasswords() throws IOException {
        // Reads passman/<PKG>.cnf under the config folder, and gives an empty list when the file
        // does not exist.
        File file = new File(Server.getResources().getConfigDir(), "passman/" + PKG + ".cnf");
        List<String> handles = new ArrayList<>();
        com.wm.data.IDataCursor c = file.isFile() ? new com.wm.util.coder.XMLCoder().readFromFile(file).getCursor() : IDataFactory.create().getCursor();
        // Walks the cursor from the first key and keeps the keys that start with the prefix named
        // here.
        for (boolean more = c.first(); more; more = c.next()) if (c.getKey().startsWith("com.zallador.cloudstream.")) handles.add(c.getKey());
        return handles;
    }

    /** A gzip reply sent in chunks, without a Content-Length, is unwrapped before it is read. */
    @Test
    public void restConnectorServiceReadsAGzipReplySentWithoutALength() throws Exception {
        backEnd.createContext("/zipped/", x -> {
            x.getRequestBody().readAllBytes();
            java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
            try (OutputStream z = new java.util.zip.GZIPOutputStream(zipped)) { z.write("{\"id\":\"7\",\"fields\":\"zipped\"}".getBytes(StandardCharsets.UTF_8)); }
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            // Length 0 makes HttpServer send the body chunked, with no Content-Length. The body is
            // the gzip of the JSON reply.
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody()) { o.write(zipped.toByteArray()); }
        });
        String alias = "csrt.conn:zipped", svc = "csrt.zipped:getItem";
        for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.RestVS") == null; i++) Thread.sleep(100);
        IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", backEndUrl() + "/zipped" } });
        invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", PKG, "connectorID", CONNECTOR, "connectionGroupProperties", props);
        invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
        createService(svc, alias);
        // After unzipping, the reply reads as id 7 and fields zipped.
        assertEquals("7 zipped", call(svc, "7", "name"));
    }
}
