/*
 * Drives the connector toolkit's services by name on a server started from a temporary package
 * folder. That folder holds a symbolic link named WmCloudStreams to the real package home, so the
 * provider packages the toolkit makes are created next to it. Helpers build context documents,
 * create providers and connectors, assert success using the service's own error message, and
 * collect names from returned lists. Each provider name is recorded in PROVIDERS_MADE so that stop
 * can flush those packages before it stops the server and removes the folder. All tests share one
 * server and namespace, so each one works under its own provider name. Tests that need persistence
 * call restarted, which runs services in a second start of the packages and then starts the server
 * again.
 */
package com.zallador.cloudstreams.ctk;

import static com.zallador.cloudstreams.CoreStart.map;
import static com.zallador.cloudstreams.CoreStart.printed;
import static org.junit.Assert.*;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataXMLCoder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connector toolkit, through the program's start: the services are invoked by name; their
 * implementations are found through META-INF/services. The package folder is a temporary one holding a link to
 * WmCloudStreams, so that the provider packages the toolkit makes land there.
 */
public class ToolkitJobsTest {
    /**
     * DEV ends in "." so folder names can follow it, and call sites add ":" and a service name,
     * for example CONNECTORS + ":create" gives
     * "cloudstreams.ctk.api.dev.providers.connectors:create"; ADMIN already ends in ":".
     */
    private static final String DEV = "cloudstreams.ctk.api.dev.", PROVIDERS = DEV + "providers", CONNECTORS = PROVIDERS + ".connectors",
            ADMIN = "cloudstreams.ctk.api.admin:";
    /**
     * Set in start and used by stop, by restarted and by the tests that check files under a
     * provider's folder.
     */
    private static Path packages;
    /**
     * Static and shared by every test, in the order the providers were made; stop flushes only the
     * names that still resolve to a loaded package.
     */
    private static final List<String> PROVIDERS_MADE = new ArrayList<>();

    @BeforeClass public static void start() throws Exception {
        packages = Files.createTempDirectory("ctk-packages");
        // The link takes the absolute path of the package home, and the server is started through
        // the link, so the temporary folder holds WmCloudStreams and every package made next to
        // it.
        Files.createSymbolicLink(packages.resolve("WmCloudStreams"), Server.findPackageHome().toPath().toAbsolutePath());
        Server.start(packages.resolve("WmCloudStreams").toFile());
    }

    /** The provider packages made here leave the namespace with the server, so that later tests do not see their nodes. */
    @AfterClass public static void stop() throws Exception {
        // Each recorded package that is still loaded is flushed from the namespace before the
        // server stops, so later test classes do not see its nodes.
        for (String name : PROVIDERS_MADE) {
            com.wm.app.b2b.server.Package p = PackageManager.getPackage(name);
            if (p != null) PackageManager.flushPackage(p, true);
        }
        Server.stop();
        // Files.delete removes the link itself, not the package it points to, so the recursive
        // delete that follows sees only the folders the tests made.
        Files.delete(packages.resolve("WmCloudStreams"));
        org.apache.commons.io.FileUtils.deleteDirectory(packages.toFile());
    }

    static IDataMap invoke(String service, IDataMap in) throws Exception { return new IDataMap(Server.invoke(service, in.getIData())); }

    /** Stops the server, runs the services with their inputs in a second start of the packages, and starts the server again: the second start's outputs. */
    static IData[] restarted(Object... serviceAndInput) throws Exception {
        // The running server is stopped first, so the second start has the packages to itself.
        Server.stop();
        try {
            // serviceAndInput alternates service names and IData inputs, and the returned array
            // has one output per pair in the same order; refusedImportKeepsTheInstalledProvider
            // passes a single pair with a null input.
            return com.zallador.cloudstreams.CoreStart.restart(packages.resolve("WmCloudStreams").toFile(), serviceAndInput);
        } finally {
            // The server is started again in finally so that later tests still have one running
            // even when the second start throws.
            Server.start(packages.resolve("WmCloudStreams").toFile());
        }
    }

    static IDataMap ok(IDataMap out) {
        // success is compared as the string "true"; the failure message is error.message when an
        // error document is present and "null" otherwise, so a refusal shows the service's own
        // reason.
        assertEquals(String.valueOf(out.get("error") == null ? null : new IDataMap((IData) out.get("error")).get("message")), "true", out.getAsString("success"));
        return out;
    }

    /**
     * connector may be null, as the list calls pass; more adds alternating names and values, for
     * example ("serviceName", "petsservice").
     */
    static IData context(String provider, String connector, Object... more) {
        IDataMap c = map("providerName", provider, "connectorId", connector);
        for (int i = 0; i < more.length; i += 2) c.put((String) more[i], more[i + 1]);
        return c.getIData();
    }

    static String resource(String name) throws Exception {
        // Resources under /ctk on the class path are turned into absolute file paths, because the
        // toolkit services take a fileLocation rather than content.
        return new File(ToolkitJobsTest.class.getResource("/ctk/" + name).toURI()).getAbsolutePath();
    }

    static void provider(String name) throws Exception {
        // The name is recorded before create runs, so it is flushed at stop even if a later
        // assertion in the test fails.
        PROVIDERS_MADE.add(name);
        ok(invoke(PROVIDERS + ":create", map("providerInfo", map("name", name, "publisher", "tests", "version", "1.0").getIData())));
    }

    static void connector(String provider, String id, String type) throws Exception {
        // id, name and displayName all get the same value, and the version is "1".
        ok(invoke(CONNECTORS + ":create", map("context", map("providerName", provider).getIData(),
                "connectorInfo", map("id", id, "name", id, "displayName", id, "type", type, "version", "1").getIData())));
    }

    static List<String> names(IData[] list) {
        List<String> out = new ArrayList<>();
        // A null list gives an empty result, since the services leave an empty list out; the
        // services:list checks below expect null when nothing exists.
        if (list != null) for (IData d : list) out.add(new IDataMap(d).getAsString("name"));
        return out;
    }

    /** A provider and a connector are created, listed, retrieved, updated and removed; a name that exists is refused. */
    @Test public void providersAndConnectors() throws Exception {
        provider("CtkCrud");
        assertTrue(names(invoke(PROVIDERS + ":list", map()).getAsIDataArray("providerInfo")).contains("CtkCrud"));
        // Creating an existing name is expected to return success "false" rather than throw.
        IDataMap again = invoke(PROVIDERS + ":create", map("providerInfo", map("name", "CtkCrud").getIData()));
        assertEquals("false", again.getAsString("success"));

        connector("CtkCrud", "crm", "REST");
        // A null connectorId in the context asks for every connector of the provider.
        assertEquals(List.of("crm"), names(ok(invoke(CONNECTORS + ":list", map("context", context("CtkCrud", null)))).getAsIDataArray("connectorInfo")));
        IDataMap got = ok(invoke(CONNECTORS + ":retrieve", map("context", context("CtkCrud", "crm"))));
        assertEquals("REST", new IDataMap(got.getAsIData("connectorInfo")).getAsString("type"));
        // The same id under the same provider must be refused, even though the rest of the info
        // differs.
        IDataMap dup = invoke(CONNECTORS + ":create", map("context", map("providerName", "CtkCrud").getIData(),
                "connectorInfo", map("id", "crm", "name", "crm", "type", "REST").getIData()));
        assertEquals("false", dup.getAsString("success"));

        ok(invoke(CONNECTORS + ":remove", map("context", context("CtkCrud", "crm"))));
        // A retrieve after remove reports failure instead of returning empty info.
        assertEquals("false", invoke(CONNECTORS + ":retrieve", map("context", context("CtkCrud", "crm"))).getAsString("success"));
        ok(invoke(PROVIDERS + ":remove", map("name", "CtkCrud")));
        assertFalse(names(invoke(PROVIDERS + ":list", map()).getAsIDataArray("providerInfo")).contains("CtkCrud"));
    }

    /** A connector updated under its own id, outside any project, keeps its files and takes the new values. */
    @Test public void connectorUpdatedUnderItsOwnIdKeepsItsFiles() throws Exception {
        provider("CtkSame");
        connector("CtkSame", "same", "SOAP");
        // Importing the WSDL writes files into the connector's dev/connectors folder, which is the
        // set the update must leave alone.
        ok(invoke(DEV + "ui:createConnectorFromWSDL", map("context", context("CtkSame", "same"), "fileLocation", resource("calculator.wsdl"))));
        File dir = new File(PackageManager.getPackage("CtkSame").getPackageDir(), "dev/connectors/same");
        // A TreeSet makes the comparison independent of the order that dir.list returns.
        Set<String> files = new TreeSet<>(List.of(dir.list()));
        ok(invoke(CONNECTORS + ":update", map("context", context("CtkSame", "same"),
                "connectorInfo", map("id", "same", "name", "same", "displayName", "Kept", "type", "SOAP", "version", "2").getIData())));
        assertEquals(files, new TreeSet<>(List.of(dir.list())));
        IDataMap got = ok(invoke(CONNECTORS + ":retrieve", map("context", context("CtkSame", "same"))));
        assertEquals("Kept", new IDataMap(got.getAsIData("connectorInfo")).getAsString("displayName"));
    }

    /** A connection whose custom group has a field without a model type is made and read back. */
    @Test public void connectionWithACustomFieldWithoutModelType() throws Exception {
        provider("CtkConn");
        connector("CtkConn", "crm", "REST");
        // The field carries no modelType entry, which is the case this test exercises.
        IData field = map("name", "region", "displayName", "Region", "type", "string").getIData();
        ok(invoke(CONNECTORS + ".connections:create", map("context", context("CtkConn", "crm"), "connectionInfo", map("name", "main",
                "type", "sagcloud", "groups", new IData[] {map("type", "custom", "name", "custom", "displayName", "Custom",
                        "fields", new IData[] {field}).getIData()}).getIData())));
        IDataMap got = ok(invoke(CONNECTORS + ".connections:retrieve", map("context", context("CtkConn", "crm"), "name", "main")));
        // The connection was created with a single group, so index 0 is the custom group.
        IData group = new IDataMap(got.getAsIData("connectionInfo")).getAsIDataArray("groups")[0];
        assertEquals(List.of("region"), names(new IDataMap(group).getAsIDataArray("fields")));
    }

    /**
     * The service name goes inside the context, not at the top level of the input.
     */
    static IData[] resources(String provider, String connector, String service) throws Exception {
        return ok(invoke(CONNECTORS + ".services.resources:list", map("context", context(provider, connector, "serviceName", service))))
                .getAsIDataArray("resourceInfo");
    }

    /**
     * A REST connector from an OpenAPI 3 file (two paths, one with a path parameter), diffed against a newer file
     * with a third path and updated from it.
     */
    @Test public void restConnectorFromOpenAPI3() throws Exception {
        provider("CtkRest");
        connector("CtkRest", "pets", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkRest", "pets"),
                "fileLocation", resource("petstore-v1.yaml"))));
        IData[] services = ok(invoke(CONNECTORS + ".services:list", map("context", context("CtkRest", "pets")))).getAsIDataArray("serviceInfo");
        // The service is named after the connector id with "service" appended, as in every REST
        // test here (pets gives petsservice).
        assertEquals(List.of("petsservice"), names(services));
        IDataMap service = ok(invoke(CONNECTORS + ".services:retrieve", map("context", context("CtkRest", "pets"), "name", "petsservice")));
        // The endpoint stays the placeholder ${cn.providerUrl}, to be filled from the connection's
        // providerUrl field.
        assertEquals("${cn.providerUrl}", new IDataMap(service.getAsIData("serviceInfo")).getAsString("endpoint"));
        IData[] resources = resources("CtkRest", "pets", "petsservice");
        // The resources keep the order of the OpenAPI file's paths, so resources[1] is getPet.
        assertEquals(List.of("listPets", "getPet"), names(resources));
        IDataMap getPet = new IDataMap(resources[1]);
        assertEquals("/pets/{petId}", getPet.getAsString("path"));
        // The petId path parameter gets the URI_CONTEXT style.
        assertEquals("URI_CONTEXT", new IDataMap(getPet.getAsIDataArray("parameters")[0]).getAsString("style"));
        // Response doc types go under connector.service.doctypes, so the Pet schema becomes
        // pets.petsservice.doctypes:Pet.
        assertEquals("pets.petsservice.doctypes:Pet", new IDataMap(getPet.getAsIDataArray("responses")[0]).getAsString("documentRef"));

        IDataMap diff = ok(invoke(DEV + "ui:diffConnectorFromSwagger", map("version", "3.0", "context", context("CtkRest", "pets"),
                "fileLocation", resource("petstore-v2.yaml"))));
        IDataMap affected = new IDataMap(diff.getAsIData("resourcesAffected"));
        // The diff reports listOwners as new and nothing as removed.
        assertEquals(List.of("listOwners"), names(affected.getAsIDataArray("newlyAdded")));
        assertEquals(0, affected.getAsIDataArray("removed").length);
        // Running the diff does not change the connector: it still has two resources.
        assertEquals(2, resources("CtkRest", "pets", "petsservice").length);

        ok(invoke(DEV + "ui:updateConnectorFromSwagger", map("version", "3.0", "context", context("CtkRest", "pets"),
                "fileLocation", resource("petstore-v2.yaml"))));
        // The update appends listOwners after the resources that were already there.
        assertEquals(List.of("listPets", "getPet", "listOwners"), names(resources("CtkRest", "pets", "petsservice")));
    }

    /** The GET resource of a connector made from an OpenAPI file, deployed, is called through a connector service (no body) and reaches its back end;
     *  an array query or path parameter (form or simple, explode false) is formatted by the formatter service the toolkit set on it. */
    @Test public void toolkitGetServiceReachesItsBackEnd() throws Exception {
        // CopyOnWriteArrayList because the back end's handler thread appends while the test thread
        // reads.
        List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpServer backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backEnd.createContext("/api/pets", x -> {
            calls.add(x.getRequestMethod() + " " + x.getRequestURI());
            String pet = "{\"id\":\"5\",\"name\":\"rex\"}";
            // The collection path /api/pets answers with a JSON array holding the pet; any deeper
            // path answers with the single object.
            byte[] b = (x.getRequestURI().getPath().equals("/api/pets") ? "[" + pet + "]" : pet).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        backEnd.start();
        try {
            provider("CtkCall");
            connector("CtkCall", "calls", "REST");
            ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkCall", "calls"), "fileLocation", resource("petstore-v1.yaml"))));
            ok(invoke(ADMIN + "deploy", map("providerName", "CtkCall", "connectorId", new String[] {"calls"})));
            // Polls up to 100 times at 100 ms, about 10 s, for the WmCloudStreams.RestVS service;
            // when time runs out the loop simply ends and the test continues.
            for (int i = 0; i < 100 && com.zallador.pg.PolicyGateway.getPGConfiguration().getPGService("WmCloudStreams.RestVS") == null; i++) Thread.sleep(100);
            // providerUrl ends in /api, so the resource path /pets/{petId} is sent as /api/pets/5;
            // the outputs of these set-up calls are not checked.
            invoke("wm.cloudstreams.connection.ui:create", map("connectionAlias", "ctk.conn:calls", "packageName", "CtkCall", "connectorID", "calls",
                    "connectionGroupProperties", map("cn.providerUrl", "http://127.0.0.1:" + backEnd.getAddress().getPort() + "/api").getIData()));
            invoke("pub.cloudstreams.admin.connection:enableConnection", map("connectionAlias", "ctk.conn:calls"));
            // The cloud service binds the connection alias to the connector's callsservice and its
            // getPet resource, and is then invoked by its own name.
            invoke("com.zallador.cloudstreams.ns.service.CloudService:create", map("service", map("cloudServiceName", "ctk.svc:getPet", "packageName", "CtkCall",
                    "connectorId", "calls", "connectionName", "ctk.conn:calls", "domainId", "callsservice", "interactionId", "getPet").getIData()));
            IDataMap out = new IDataMap(invoke("ctk.svc:getPet", map("getPetInput", map("parameters", map("petId", "5").getIData()).getIData())).getAsIData("getPetOutput"));
            // The fault document is used as the failure message when the status is not 200.
            assertEquals(String.valueOf(out.get("fault")), "200", out.getAsString("status"));
            // Exactly one request reached the back end, with petId substituted into the path.
            assertEquals(List.of("GET /api/pets/5"), calls);
            // An array path parameter with simple style and explode false is joined with commas,
            // so ["5", "6"] gives /api/pets/5,6.
            out = new IDataMap(invoke("ctk.svc:getPet", map("getPetInput", map("parameters", map("petId", new String[] {"5", "6"}).getIData()).getIData())).getAsIData("getPetOutput"));
            assertEquals(calls.toString(), "GET /api/pets/5,6", calls.get(1));
            invoke("com.zallador.cloudstreams.ns.service.CloudService:create", map("service", map("cloudServiceName", "ctk.svc:listPets", "packageName", "CtkCall",
                    "connectorId", "calls", "connectionName", "ctk.conn:calls", "domainId", "callsservice", "interactionId", "listPets").getIData()));
            // An array query parameter with form style and explode false becomes one comma-joined
            // value, and the comma is percent-encoded, so ["a", "b"] gives tags=a%2Cb.
            out = new IDataMap(invoke("ctk.svc:listPets", map("listPetsInput", map("parameters", map("tags", new String[] {"a", "b"}).getIData()).getIData())).getAsIData("listPetsOutput"));
            assertEquals(String.valueOf(out.get("fault")), "200", out.getAsString("status"));
            assertEquals(calls.toString(), "GET /api/pets?tags=a%2Cb", calls.get(2));
        } finally {
            // The back end is stopped in finally so its thread and port are released even when an
            // assertion fails.
            backEnd.stop(0);
        }
    }

    /** A REST connector from an OpenAPI 2 file, and the look-up services of one of its business objects. */
    @Test public void restConnectorFromSwagger2WithLookups() throws Exception {
        provider("CtkSwagger");
        connector("CtkSwagger", "store", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "2.0", "context", context("CtkSwagger", "store"),
                "fileLocation", resource("store-swagger2.json"))));
        IData[] resources = resources("CtkSwagger", "store", "storeservice");
        // Sorted because this test does not depend on the order of the resources.
        assertEquals(List.of("getOrder", "listOrders"), names(resources).stream().sorted().toList());

        // The look-up output is not passed through ok; the test checks instead that it returns two
        // refs and that each names a node in the namespace.
        IDataMap lookups = invoke(DEV + "ui:createLookupServices", map("context", context("CtkSwagger", "store"), "serviceName", "storeservice",
                "abstractObjectName", "Order", "abstractObjectType", "businessObject"));
        IData[] refs = lookups.getAsIDataArray("lookups");
        assertEquals(2, refs.length);
        for (IData ref : refs) assertNotNull(com.wm.app.b2b.server.ns.Namespace.current().getNode(new IDataMap(ref).getAsString("ref")));
        // The look-up services of a specification
        String boList = null;
        // Picks the ref whose type is boList; it is expected to be the only service that
        // lookupsForSpec returns for the boList specification.
        for (IData ref : refs) if ("boList".equals(new IDataMap(ref).getAsString("type"))) boList = new IDataMap(ref).getAsString("ref");
        // The package input limits the search to CtkSwagger, so look-up services from other tests'
        // providers are not counted.
        IData[] services = invoke(DEV + "metadata.service:lookupsForSpec", map("spec", "pub.cloudstreams.service.restful.specs:boListSpec",
                "package", "CtkSwagger")).getAsIDataArray("services");
        assertEquals(List.of(boList), java.util.Arrays.stream(services).map(d -> new IDataMap(d).getAsString("nsName")).toList());
        // An unknown specification throws ServiceException rather than returning success "false".
        assertThrows("a specification of no look-up type is refused", ServiceException.class,
                () -> invoke(DEV + "metadata.service:lookupsForSpec", map("spec", "pub.cloudstreams.service.restful.specs:noSuchSpec")));
    }

    /** After a stop and a second start, a connector's doc types made from an OpenAPI file, an inline response's too, are there with their fields, and its look-up services too. */
    @Test public void docTypesAndLookupsAreThereAfterARestart() throws Exception {
        provider("CtkKept");
        connector("CtkKept", "kept", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "2.0", "context", context("CtkKept", "kept"),
                "fileLocation", resource("store-swagger2.json"))));
        IData[] refs = invoke(DEV + "ui:createLookupServices", map("context", context("CtkKept", "kept"), "serviceName", "keptservice",
                "abstractObjectName", "Order", "abstractObjectType", "businessObject")).getAsIDataArray("lookups");
        // Three pairs run in the second start, so out[0] to out[2] answer, in order, the Order
        // describe, the node check on the first look-up ref and the inline-response describe.
        IData[] out = restarted("com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService:schemaDoctypeDescribe", map("type", "kept.keptservice.doctypes:Order").getIData(),
                "wm.server.ns:nodeExists", map("service", new IDataMap(refs[0]).getAsString("ref")).getIData(),
                "com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService:schemaDoctypeDescribe", map("type", "kept.keptservice.doctypes:get404getOrderResponseDoc").getIData());
        // The Order doc type still has its two fields after the restart.
        assertEquals(List.of("id", "total"), fieldNames(new IDataMap(out[0]).getAsIDataArray("records")));
        // nodeExists reports "true" for the first look-up service.
        assertEquals("true", new IDataMap(out[1]).getAsString("status"));
        assertEquals("an inline response object", List.of("reason"), fieldNames(new IDataMap(out[2]).getAsIDataArray("records")));
    }

    /** A service made with the toolkit is removed at a second start, with the namespace folders it was given. */
    @Test public void serviceIsRemovedAtTheNextStart() throws Exception {
        provider("CtkRemove");
        connector("CtkRemove", "rm", "REST");
        ok(invoke(CONNECTORS + ".services:create", map("context", context("CtkRemove", "rm"), "serviceInfo", map("name", "extra", "endpoint", "${cn.providerUrl}").getIData())));
        // The remove runs in the second start of the packages, and out[0] is its only output.
        IData[] out = restarted(CONNECTORS + ".services:remove", map("context", context("CtkRemove", "rm"), "name", "extra").getIData());
        ok(new IDataMap(out[0]));
        // The check runs after the server has started again, and the service's folder under ns is
        // gone.
        assertFalse(Files.exists(packages.resolve("CtkRemove/ns/rm/extra")));
    }

    /** A doc type of a user's package is imported into a connector's service with the doc type it refers to, its reference pointing at the copy. */
    @Test public void importReferencesCopiesTheDocTypesItRefersTo() throws Exception {
        provider("CtkImport");
        connector("CtkImport", "imp", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkImport", "imp"),
                "fileLocation", resource("petstore-v1.yaml"))));
        // A plain user package is made by hand: a folder with a manifest that enables it, then
        // loaded by name.
        Files.createDirectories(packages.resolve("CtkUser"));
        Files.writeString(packages.resolve("CtkUser/manifest.v3"), "<Values version=\"2.0\"><value name=\"enabled\">yes</value></Values>");
        // Recorded so stop flushes it too, although it is no provider.
        PROVIDERS_MADE.add("CtkUser");
        assertTrue(PackageManager.loadPackage("CtkUser", true));
        // Item has one string field, sku, and Cart has items, an array (field_dim 1) of references
        // to Item; the outputs of these makeNode calls are not checked.
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "ext.docs:Item", "node_pkg", "CtkUser", "node_type", "record",
                "rec_fields", new IData[] { map("field_name", "sku", "field_type", "string", "field_dim", "0").getIData() }).getIData());
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "ext.docs:Cart", "node_pkg", "CtkUser", "node_type", "record",
                "rec_fields", new IData[] { map("field_name", "items", "field_type", "recref", "rec_ref", "ext.docs:Item", "field_dim", "1").getIData() }).getIData());
        // Only Cart is named in the input; Item must be copied as well because Cart refers to it.
        IDataMap out = invoke("cloudstreams.ctk.api.utils:importReferences", map("context", context("CtkImport", "imp", "serviceName", "impservice"),
                "nsName", new String[] { "ext.docs:Cart" }));
        IDataMap result = new IDataMap(out.getAsIData("result"));
        assertEquals("true", result.getAsString("success"));
        // Sorted so the check does not depend on the order in which the copies were made.
        assertEquals(List.of("imp.impservice.doctypes:Cart", "imp.impservice.doctypes:Item"), List.of(result.getAsStringArray("copiedNodes")).stream().sorted().toList());
        com.wm.lang.ns.NSRecord cart = (com.wm.lang.ns.NSRecord) com.wm.app.b2b.server.ns.Namespace.current().getNode("imp.impservice.doctypes:Cart");
        // The copied Cart's items field now points at the copied Item, not at ext.docs:Item.
        assertEquals("imp.impservice.doctypes:Item", ((com.wm.lang.ns.NSRecordRef) cart.getFieldByName("items")).getTargetName().getFullName());
    }

    static List<String> fieldNames(IData[] records) {
        List<String> out = new ArrayList<>();
        // String.valueOf turns a missing fieldName into "null" instead of throwing.
        for (IData r : records) out.add(String.valueOf(new IDataMap(r).get("fieldName")));
        return out;
    }

    /** Error paths: a file that is no OpenAPI document, a file of another kind, a version the toolkit does not read. */
    @Test public void invalidSpecFiles() throws Exception {
        provider("CtkBad");
        connector("CtkBad", "bad", "REST");
        IDataMap broken = invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkBad", "bad"),
                "fileLocation", resource("broken.yaml")));
        assertEquals("false", broken.getAsString("success"));
        assertNotNull(new IDataMap(broken.getAsIData("error")).getAsString("message"));
        // The failed import must leave no services behind, so the list comes back null.
        assertNull(ok(invoke(CONNECTORS + ".services:list", map("context", context("CtkBad", "bad")))).getAsIDataArray("serviceInfo"));
        // A WSDL file given to the OpenAPI import is refused with success "false", not an
        // exception.
        IDataMap wsdl = invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkBad", "bad"),
                "fileLocation", resource("calculator.wsdl")));
        assertEquals("false", wsdl.getAsString("success"));
        // No fileLocation is given here; version 3.1 is expected to throw ServiceException rather
        // than return success "false".
        assertThrows("an unsupported OpenAPI version is refused", ServiceException.class,
                () -> invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.1", "context", context("CtkBad", "bad"))));
    }

    /** A connector from an OpenAPI 3 file whose server declares a variable that its URL does not use. */
    @Test public void serverVariableOutsideTheUrl() throws Exception {
        provider("CtkVars");
        connector("CtkVars", "items", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkVars", "items"),
                "fileLocation", resource("server-variable-unused.yaml"))));
        assertEquals(List.of("listItems"), names(resources("CtkVars", "items", "itemsservice")));
    }

    /** A response whose content lists no media type gets the empty document. */
    @Test public void responseWithEmptyContent() throws Exception {
        provider("CtkEmpty");
        connector("CtkEmpty", "del", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkEmpty", "del"),
                "fileLocation", resource("empty-content.yaml"))));
        IDataMap deleteItem = new IDataMap(resources("CtkEmpty", "del", "delservice")[0]);
        // An empty content map gives the response the shared csEmptyDoc doc type under the
        // service's doctypes folder.
        assertEquals("del.delservice.doctypes:csEmptyDoc", new IDataMap(deleteItem.getAsIDataArray("responses")[0]).getAsString("documentRef"));
    }

    /** A resource whose HTTP method is none of the known methods is refused; the same resource with GET is made. */
    @Test public void resourceWithAnUnknownMethodIsRefused() throws Exception {
        provider("CtkMethod");
        connector("CtkMethod", "meth", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkMethod", "meth"),
                "fileLocation", resource("petstore-v1.yaml"))));
        // Index 1 is getPet, as the resource order shows in restConnectorFromOpenAPI3; its info is
        // reused under a new name with an unknown method.
        IDataMap pet = new IDataMap(resources("CtkMethod", "meth", "methservice")[1]);
        pet.put("name", "fetchPet");
        pet.put("method", "FETCH");
        IData in = map("context", context("CtkMethod", "meth", "serviceName", "methservice"), "resourceInfo", pet.getIData()).getIData();
        // Server.invoke is called directly and the same input document is used again after the
        // method is changed to GET.
        assertEquals("false", new IDataMap(Server.invoke(CONNECTORS + ".services.resources:create", in)).getAsString("success"));
        pet.put("method", "GET");
        ok(invoke(CONNECTORS + ".services.resources:create", new IDataMap(in)));
    }

    /** A multipart body declared without a schema does not stop the file's other operations. */
    @Test public void multipartBodyWithoutSchema() throws Exception {
        provider("CtkParts");
        connector("CtkParts", "up", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkParts", "up"),
                "fileLocation", resource("multipart-no-schema.yaml"))));
        // Only the presence of listUploads is checked: the operation with the schema-less
        // multipart body must not stop the others from being made.
        assertTrue(names(resources("CtkParts", "up", "upservice")).contains("listUploads"));
    }

    /** An array of arrays of strings becomes a field of two dimensions. */
    @Test public void arrayOfArrays() throws Exception {
        provider("CtkGrid");
        connector("CtkGrid", "grid", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkGrid", "grid"),
                "fileLocation", resource("nested-array.yaml"))));
        com.wm.lang.ns.NSRecord grid = (com.wm.lang.ns.NSRecord) com.wm.app.b2b.server.ns.Namespace.current().getNode("grid.gridservice.doctypes:Grid");
        assertEquals(2, grid.getFieldByName("cells").getDimensions());
    }

    /** A document name with a folder prefix lands in the folders made for it below the doc types. */
    @Test public void documentNameWithAFolderPrefix() {
        // "my.svc" with "a.b:Pet" gives "my.svc.doctypes.a.b:Pet": the prefix folders go after
        // doctypes and the local name stays Pet.
        assertEquals("my.svc.doctypes.a.b:Pet", com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils.deriveDocumentName("my.svc", "a.b:Pet"));
    }

    /** A multipart part's headers are given as documents, as they are read back. */
    @Test public void partHeadersAreDocuments() {
        com.zallador.cloudstreams.metadata.handler.model.PartType part = new com.zallador.cloudstreams.metadata.handler.model.PartType();
        com.zallador.cloudstreams.metadata.handler.model.HeaderType header = new com.zallador.cloudstreams.metadata.handler.model.HeaderType();
        header.setName("X-Id");
        part.setHeaders(List.of(header));
        IData[] headers = new IDataMap(part.toIData()).getAsIDataArray("headers");
        assertEquals("X-Id", new IDataMap(headers[0]).getAsString("name"));
    }

    /** The provider list leaves out a package folder with a provider file that the server has not loaded. */
    @Test public void providerListWithAPackageNotLoaded() throws Exception {
        provider("CtkListed");
        // The folder has an empty .provider file but is never loaded as a package.
        Files.createDirectories(packages.resolve("CtkNotLoaded"));
        Files.writeString(packages.resolve("CtkNotLoaded/.provider"), "");
        try {
            List<String> listed = names(ok(invoke(PROVIDERS + ":list", map())).getAsIDataArray("providerInfo"));
            assertTrue(listed.contains("CtkListed"));
            assertFalse(listed.contains("CtkNotLoaded"));
        } finally {
            // Deleted here because the folder is not in PROVIDERS_MADE, so stop would not flush
            // it.
            org.apache.commons.io.FileUtils.deleteDirectory(packages.resolve("CtkNotLoaded").toFile());
        }
    }

    /** A removed service's folder goes, also beside a service whose name starts with its name. */
    @Test public void removedServiceBesideALongerName() throws Exception {
        provider("CtkSiblings");
        connector("CtkSiblings", "orders", "REST");
        // extra2 starts with "extra", so removing extra must not take a folder whose name only
        // begins with it.
        for (String name : new String[] {"extra", "extra2"})
            ok(invoke(CONNECTORS + ".services:create", map("context", context("CtkSiblings", "orders"), "serviceInfo", map("name", name, "endpoint", "${cn.providerUrl}").getIData())));
        ok(invoke(CONNECTORS + ".services:remove", map("context", context("CtkSiblings", "orders"), "name", "extra")));
        assertFalse(Files.exists(packages.resolve("CtkSiblings/ns/orders/extra")));
        assertTrue(Files.exists(packages.resolve("CtkSiblings/ns/orders/extra2")));
    }

    /** A SOAP connector from a WSDL: one service with the WSDL's operation. */
    @Test public void soapConnectorFromWSDL() throws Exception {
        provider("CtkSoap");
        connector("CtkSoap", "calc", "SOAP");
        ok(invoke(DEV + "ui:createConnectorFromWSDL", map("context", context("CtkSoap", "calc"), "fileLocation", resource("calculator.wsdl"))));
        // For a SOAP connector the service name comes from the WSDL (CalculatorService), not from
        // the connector id.
        IData[] ops = ok(invoke(CONNECTORS + ".services.operations:list", map("context", context("CtkSoap", "calc", "serviceName", "CalculatorService"))))
                .getAsIDataArray("operationInfo");
        assertEquals(List.of("Add"), names(ops));
        IDataMap add = new IDataMap(ok(invoke(CONNECTORS + ".services.operations:retrieve", map("context",
                context("CtkSoap", "calc", "serviceName", "CalculatorService"), "name", "Add"))).getAsIData("operationInfo"));
        assertEquals("urn:calc#Add", add.getAsString("soapAction"));
        // The output body refers to the AddResponse doc type made under
        // calc.CalculatorService.doctypes.
        assertEquals("calc.CalculatorService.doctypes:AddResponse", new IDataMap(add.getAsIData("outputSignature")).getAsString("body"));
        IDataMap addDoc = new IDataMap(invoke("com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService:schemaDoctypeDescribe",
                map("type", "calc.CalculatorService.doctypes:Add")).getAsIDataArray("records")[0]);
        // Field names keep the WSDL's tns prefix, and b is the second child of the Add element.
        assertEquals("tns:Add", addDoc.getAsString("fieldName"));
        assertEquals("tns:b", new IDataMap(addDoc.getAsIDataArray("recordList")[1]).getAsString("fieldName"));
        // The connector id nosuch was never created, so the import must fail.
        IDataMap rest = invoke(DEV + "ui:createConnectorFromWSDL", map("context", context("CtkSoap", "nosuch"), "fileLocation", resource("calculator.wsdl")));
        assertEquals("false", rest.getAsString("success"));

        // The start operations of a connection of the connector
        String cops = CONNECTORS + ".connections.operations:";
        ok(invoke(CONNECTORS + ".connections:create", map("context", context("CtkSoap", "calc"), "connectionInfo", map("name", "main",
                "type", "sagcloud", "groups", new IData[] {map("type", "connection", "name", "connection").getIData()}).getIData())));
        IData conn = context("CtkSoap", "calc", "connectionName", "main");
        // Operations of a connection sequence are named service:operation.
        ok(invoke(cops + "create", map("context", conn, "sequenceType", "START", "operationInfo", map("name", "CalculatorService:Add").getIData())));
        assertEquals(List.of("CalculatorService:Add"), names(ok(invoke(cops + "list", map("context", conn, "sequenceType", "START")))
                .getAsIDataArray("operationInfo")));
        ok(invoke(cops + "retrieve", map("context", conn, "sequenceType", "START", "name", "CalculatorService:Add")));
        ok(invoke(cops + "remove", map("context", conn, "sequenceType", "START", "name", "CalculatorService:Add")));
        // After the only operation is removed, the list comes back null.
        assertNull(ok(invoke(cops + "list", map("context", conn, "sequenceType", "START"))).getAsIDataArray("operationInfo"));
        // A lowercase "start" is refused, so sequenceType must be given in upper case.
        assertEquals("false", invoke(cops + "list", map("context", conn, "sequenceType", "start")).getAsString("success"));

        // The SOAP look-up of the toolkit-made connector (its doc model's package is ".") lists its operations
        ok(invoke(ADMIN + "deploy", map("providerName", "CtkSoap", "connectorId", new String[] {"calc"})));
        // The look-up gets the WSDL as a string with isDynamicList "true" and reads the operations
        // from it; the connector is deployed first.
        IData service = invoke("wm.cloudstreams.service.soap.lookup:listOperations", map("providerName", "CtkSoap", "connectorID", "calc", "serviceName",
                "CalculatorService", "connectionType", "sagcloud", "isDynamicList", "true", "wsdlString", Files.readString(Path.of(resource("calculator.wsdl"))))).getAsIData("service");
        // ValuesEmulator.get reads the operations list out of the returned service document.
        assertEquals(List.of("Add"), names((IData[]) ValuesEmulator.get(service, "operations")));
    }

    /** A provider is exported to a zip, inspected, removed, and imported again with its connector; publish and download. */
    @Test public void exportInspectImportPublish() throws Exception {
        provider("CtkMove");
        connector("CtkMove", "move", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkMove", "move"),
                "fileLocation", resource("petstore-v1.yaml"))));
        IDataMap exported = ok(invoke(ADMIN + "exportProvider", map("providerName", "CtkMove")));
        byte[] zip = (byte[]) exported.get("providerZip");
        IDataMap inspected = ok(invoke(ADMIN + "inspectArchive", map("providerZip", zip)));
        assertEquals("CtkMove", inspected.getAsString("providerName"));
        // A provider made with the toolkit is inspected as packageType "dev"; the published copy
        // below is "published".
        assertEquals("dev", inspected.getAsString("packageType"));
        assertEquals(List.of("move"), names(inspected.getAsIDataArray("connectors")));

        // The connector is removed before its provider, and the list then confirms the provider is
        // gone before the import.
        ok(invoke(CONNECTORS + ":remove", map("context", context("CtkMove", "move"))));
        ok(invoke(PROVIDERS + ":remove", map("name", "CtkMove")));
        assertFalse(names(invoke(PROVIDERS + ":list", map()).getAsIDataArray("providerInfo")).contains("CtkMove"));
        ok(invoke(ADMIN + "importProvider", map("providerName", "CtkMove", "providerZip", zip)));
        assertEquals(List.of("move"), names(ok(invoke(CONNECTORS + ":list", map("context", context("CtkMove", null)))).getAsIDataArray("connectorInfo")));
        assertEquals(List.of("listPets", "getPet"), names(resources("CtkMove", "move", "moveservice")));

        // publishAs gives the published provider a new name, CtkMovePub, under which download then
        // finds it.
        ok(invoke(ADMIN + "publish", map("providerName", "CtkMove", "connectorId", new String[] {"move"}, "publishAs", "CtkMovePub")));
        byte[] published = (byte[]) ok(invoke(ADMIN + "download", map("providerName", "CtkMovePub"))).get("providerZip");
        assertEquals("published", ok(invoke(ADMIN + "inspectArchive", map("providerZip", published))).getAsString("packageType"));
        // Bytes that are not a zip are refused with success "false", not an exception.
        IDataMap broken = invoke(ADMIN + "inspectArchive", map("providerZip", "not a zip".getBytes()));
        assertEquals("false", broken.getAsString("success"));
    }

    /** From the program's start: the zip that exportProvider prints is read back from that output, as an input file, by inspectArchive and importProvider. */
    @Test public void exportedProviderPrintsAndIsImportedFromThePrintedFile() throws Exception {
        provider("CtkPrint");
        connector("CtkPrint", "print", "REST");
        // The first file holds the input for exportProvider; the second receives its printed
        // output and is then used as the input file for the next two commands.
        Path in = Files.createTempFile("ctk-export", ".xml"), exported = Files.createTempFile("ctk-export", ".xml");
        Files.write(in, new IDataXMLCoder().encodeToBytes(map("providerName", "CtkPrint").getIData()));
        // printed runs the program's "invoke" command with a service and an input file path and
        // returns what it printed, which is encoded again as XML so it can serve as an input file.
        Files.write(exported, new IDataXMLCoder().encodeToBytes(printed("invoke", ADMIN + "exportProvider", in.toString())));
        assertEquals("CtkPrint", ValuesEmulator.getString(printed("invoke", ADMIN + "inspectArchive", exported.toString()), "providerName"));
        // Only the provider is removed; the import from the printed file must bring its connector
        // back.
        ok(invoke(PROVIDERS + ":remove", map("name", "CtkPrint")));
        assertEquals("true", ValuesEmulator.getString(printed("invoke", ADMIN + "importProvider", exported.toString()), "success"));
        assertEquals(List.of("print"), names(ok(invoke(CONNECTORS + ":list", map("context", context("CtkPrint", null)))).getAsIDataArray("connectorInfo")));
    }

    /** An archive of an installed provider (or one with no connectors, under its name) is refused, and the provider stays, also at the next start. */
    @Test public void refusedImportKeepsTheInstalledProvider() throws Exception {
        provider("CtkKeep");
        // Exported before any connector exists, so this archive has no connectors.
        byte[] empty = (byte[]) ok(invoke(ADMIN + "exportProvider", map("providerName", "CtkKeep"))).get("providerZip");
        connector("CtkKeep", "keep", "REST");
        byte[] zip = (byte[]) ok(invoke(ADMIN + "exportProvider", map("providerName", "CtkKeep"))).get("providerZip");
        // The archive names a provider that is installed, so the import is refused; the test
        // expects this exact error message text.
        IDataMap refused = invoke(ADMIN + "importProvider", map("providerZip", zip));
        assertEquals("false", refused.getAsString("success"));
        assertEquals("0550.0281: 0550.0243: CtkKeep", new IDataMap(refused.getAsIData("error")).getAsString("message"));
        // The archive with no connectors, imported under the installed name, is refused as well.
        assertEquals("false", invoke(ADMIN + "importProvider", map("providerName", "CtkKeep", "providerZip", empty)).getAsString("success"));
        // A single pair with a null input, so out[0] is the provider list from the second start.
        IData[] out = restarted(PROVIDERS + ":list", null);
        assertTrue(names(new IDataMap(out[0]).getAsIDataArray("providerInfo")).contains("CtkKeep"));
        // After the server starts again, the provider still has its connector.
        assertEquals(List.of("keep"), names(ok(invoke(CONNECTORS + ":list", map("context", context("CtkKeep", null)))).getAsIDataArray("connectorInfo")));
    }

    /**
     * A provider package made with the toolkit names its registerProvider service as its start-up service, so
     * that the host registers the provider with the run time when it loads the package at the next start.
     */
    @Test public void providerMadeWithTheToolkitIsRegisteredAtTheNextStart() throws Exception {
        provider("CtkStart");
        connector("CtkStart", "started", "REST");
        // A plain stop and start, without restarted, because only the normal start's package
        // loading is being tested.
        Server.stop();
        Server.start(packages.resolve("WmCloudStreams").toFile());
        IData[] providers = invoke("wm.cloudstreams.provider.lifecycle.ui:list", map()).getAsIDataArray("providers");
        List<String> names = new ArrayList<>();
        // A null providers list is treated as empty, so the assertion fails and shows the names
        // rather than throwing.
        for (IData p : providers == null ? new IData[0] : providers) names.add(new IDataMap(p).getAsString("providerName"));
        assertTrue(names.toString(), names.contains("CtkStart"));
    }

    /** The metadata services answer from the toolkit's tables and the package's beans. */
    @Test public void metadata() throws Exception {
        IDataMap levels = invoke(DEV + "metadata.common:supportedApiLevels", map());
        assertTrue(levels.getAsIDataArray("apiVersion").length > 0);
        assertNotNull(levels.get("latestApiLevel"));
        assertTrue(invoke(DEV + "metadata.resource:parameterStyles", map()).getAsIDataArray("parameterStyles").length > 0);
        // The context IN asks for the content types of requests.
        IData[] types = invoke(DEV + "metadata.resource:contentTypes", map("context", "IN")).getAsIDataArray("contentType");
        // Each display name is a media type, so it contains "/".
        assertTrue(new IDataMap(types[0]).getAsString("displayName").contains("/"));
        assertTrue(invoke(DEV + "metadata.connection:authenticationGroups", map("connectorType", "REST")).getAsIDataArray("groups").length > 0);
        IData[] abstractObjects = invoke(DEV + "metadata.service:abstractObjects", map("connectorType", "REST")).getAsIDataArray("abstractObject");
        assertEquals("businessObject", new IDataMap(abstractObjects[0]).getAsString("type"));
        // mapping groups of every map type that the category's value mapper describes
        IDataMap groups = invoke(DEV + "metadata.mapping:mappingGroups", map());
        List<String> sources = new ArrayList<>();
        for (IData d : groups.getAsIDataArray("source")) sources.add(new IDataMap(d).getAsString("sourceName"));
        // The exact sources and their order are checked.
        assertEquals(List.of("IDATA", "PARAMETER", "HEADER", "COOKIE", "XPATH", "SERVICE", "LITERAL"), sources);
        // The connection category has exactly six targets.
        assertEquals(6, invoke(DEV + "metadata.mapping:mappingGroups", map("category", "connection")).getAsIDataArray("target").length);
        assertThrows("a map type that no value mapper describes is refused", ServiceException.class,
                () -> invoke(DEV + "metadata.mapping:mappingGroups", map("source", "LOOKUP")));
        assertThrows("an unknown connector type is refused", ServiceException.class,
                () -> invoke(DEV + "metadata.connection:authenticationGroups", map("connectorType", "FTP")));
    }

    /** A connector is copied under a new id in its provider, and a connector's namespace is renamed with its nodes. */
    @Test public void copyAndRefactor() throws Exception {
        provider("CtkCopy");
        connector("CtkCopy", "orig", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkCopy", "orig"),
                "fileLocation", resource("petstore-v1.yaml"))));
        // The source connector goes in the context as sourceConnectorId while connectorId stays
        // null, and connectorInfo gives the new id.
        ok(invoke("cloudstreams.ctk.api.utils:copyConnector", map("context", context("CtkCopy", null, "sourceConnectorId", "orig"),
                "connectorInfo", map("id", "copy", "name", "copy", "type", "REST").getIData())));
        // The copy is listed after the original.
        assertEquals(List.of("orig", "copy"), names(ok(invoke(CONNECTORS + ":list", map("context", context("CtkCopy", null)))).getAsIDataArray("connectorInfo")));

        IDataMap renamed = ok(invoke("cloudstreams.ctk.api.utils:refactor", map("context", context("CtkCopy", "orig"),
                "action", "rename", "component", "CONNECTOR", "oldValue", "orig", "newValue", "origNs")));
        String[] updated = new IDataMap(renamed.getAsIData("result")).getAsStringArray("updatedNodes");
        // The service namespace moves from orig.origservice to origNs.origservice.
        assertTrue(List.of(updated).contains("origNs.origservice"));
        // only the references that named the old namespace are reported as updated
        for (String reference : new IDataMap(renamed.getAsIData("result")).getAsStringArray("updatedReferences"))
            assertTrue(reference, reference.contains(" updated to 'origNs."));
        // The doc types move with the namespace: the new name resolves and the old one no longer
        // does.
        assertNotNull(com.wm.app.b2b.server.ns.Namespace.current().getNode("origNs.origservice.doctypes:Pet"));
        assertNull(com.wm.app.b2b.server.ns.Namespace.current().getNode("orig.origservice.doctypes:Pet"));
        // "move" is an action refactor does not know, so it returns success "false".
        IDataMap unknown = invoke("cloudstreams.ctk.api.utils:refactor", map("context", context("CtkCopy", "orig"),
                "action", "move", "component", "CONNECTOR", "oldValue", "origNs", "newValue", "b"));
        assertEquals("false", unknown.getAsString("success"));
    }

    /** A deployed connector is not renamed without force: its namespace stays where it was. */
    @Test public void deployedConnectorIsNotRenamedWithoutForce() throws Exception {
        provider("CtkDep");
        connector("CtkDep", "dep", "REST");
        ok(invoke(DEV + "ui:createConnectorFromSwagger", map("version", "3.0", "context", context("CtkDep", "dep"),
                "fileLocation", resource("petstore-v1.yaml"))));
        // The connector is deployed first, and the rename call below passes no force input.
        ok(invoke(ADMIN + "deploy", map("providerName", "CtkDep", "connectorId", new String[] {"dep"})));
        IDataMap renamed = invoke("cloudstreams.ctk.api.utils:refactor", map("context", context("CtkDep", "dep"),
                "action", "rename", "component", "CONNECTOR", "oldValue", "dep", "newValue", "depNs"));
        assertEquals("false", renamed.getAsString("success"));
        // The rename is refused and the namespace stays as it was: the old doc type still resolves
        // and no node exists under the new name.
        assertNotNull(com.wm.app.b2b.server.ns.Namespace.current().getNode("dep.depservice.doctypes:Pet"));
        assertNull(com.wm.app.b2b.server.ns.Namespace.current().getNode("depNs.depservice.doctypes:Pet"));
    }
}
