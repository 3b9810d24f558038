/*
 * Starts the host once for the whole class from target/meta-packages. That folder holds a symbolic
 * link to the program's package home and a copy of the CsMetaProvider test package, which is
 * loaded into the host before any test. After each test the provider is unregistered, so every
 * test that needs it calls register() itself. Most checks go through host services called by name:
 * invoke packs alternating keys and values into a pipeline. providerNames, connectorIds and
 * connector read the list services. The copied provider folder is shared by all tests, so tests
 * that add or remove connector folders restore it in finally blocks.
 */
package com.zallador.cloudstreams.plm;

import static com.zallador.cloudstreams.CoreStart.copy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.cloudstreams.dd.CloudStreamsConnectorDictionary;
import com.zallador.cloudstreams.dd.DataDictionaryHandler;
import com.zallador.cloudstreams.deployment.connector.ISCloudServicesProxy;
import com.zallador.cloudstreams.metadata.handler.CloudstreamMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.MetadataFactory;
import com.zallador.cloudstreams.metadata.handler.RelationTypeFilter;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;
import com.zallador.cloudstreams.metadata.model.CloudstreamsService;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.provider.Attribute;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.proxy.CloudstreamsServicesProxy;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider lifecycle from the program's start: a provider package of the test data (CsMetaProvider: one
 * REST connector with two resources, one SOAP connector from a small WSDL) beside the program's package, loaded by
 * the host and registered, listed, exported and re-imported, and unregistered through the lifecycle services.
 */
public class ProviderLifecycleTest {
    /**
     * REST sorts before SOAP ("CsMetaRest" < "CsMetaSoap"), which is why sorted connector lists
     * are compared with List.of(REST, SOAP).
     */
    private static final String PROVIDER = "CsMetaProvider", REST = "CsMetaRest_v1", SOAP = "CsMetaSoap_v1";
    /**
     * Set once in start and read by tests that edit the provider's files.
     */
    private static Path packages;

    @BeforeClass
    public static void start() throws IOException {
        // A packages folder of its own: the program's package (linked) and a copy of the provider package.
        packages = Paths.get("target", "meta-packages").toAbsolutePath();
        // A folder left by an earlier run is cleared first; delete removes a top-level link
        // without entering it.
        delete(packages);
        Files.createDirectories(packages);
        // Linked rather than copied, so the host runs on the package home's own files, and delete
        // later removes only the link.
        Files.createSymbolicLink(packages.resolve(Server.PACKAGE_NAME), Server.findPackageHome().toPath().toAbsolutePath());
        copy(Paths.get("src/test/resources/meta", PROVIDER), packages.resolve(PROVIDER));
        Server.start(packages.resolve(Server.PACKAGE_NAME).toFile());
        // The provider package has to be loaded by the host before the register service can find
        // it.
        assertTrue(PackageManager.loadPackage(PROVIDER, false));
    }

    @AfterClass
    public static void stop() {
        Server.stop();
    }

    @After
    public void unregister() throws Exception {
        // The status is not checked, so this also passes after tests that already unregistered the
        // provider and get FALSE here.
        invoke("wm.cloudstreams.provider.lifecycle.bootstrap:unregisterProvider", "providerName", PROVIDER);
    }

    @Test
    public void registerLoadsTheConnectorsAndListsThem() throws Exception {
        // The CALLS lists are static and keep entries from earlier tests, so they are emptied
        // before the loading being checked.
        MetaTestConnectorHandler.CALLS.clear();
        MetaTestServiceHandler.CALLS.clear();
        IDataMap out = register();
        assertEquals(Boolean.TRUE, out.getAsBoolean("status"));
        for (IData info : out.getAsIDataArray("discoveryInfo")) {
            // Each discovery entry's message is the assertion message, so a connector that failed
            // to load shows its reason.
            assertEquals(new IDataMap(info).getAsString("message"), "true", new IDataMap(info).getAsString("success"));
        }
        assertTrue(providerNames().contains(PROVIDER));
        assertEquals(List.of(REST, SOAP), connectorIds());
        IDataMap rest = connector(REST);
        assertEquals("REST", rest.getAsString("type"));
        assertEquals("enabled", rest.getAsString("state"));
        assertEquals("Notes back end over REST", rest.getAsString("description"));
        assertEquals("SOAP", connector(SOAP).getAsString("type"));
        // the REST connector's lifecycle handler ran around its loading
        assertEquals(List.of("preLoad " + REST, "postLoad " + REST), MetaTestConnectorHandler.CALLS);
        // and the SOAP service's around the loading of that service
        assertEquals(List.of("preLoad csmeta.soap.doctypes", "postLoad csmeta.soap.doctypes"), MetaTestServiceHandler.CALLS);
        IData view = invoke("wm.cloudstreams.connector.lifecycle.ui:view", "providerName", PROVIDER, "connectorID", REST).getAsIData("connectorInfo");
        assertTrue(new IDataMap(view).getAsIDataArray("properties").length > 5);
    }

    @Test
    public void restModelExportsAndReimports() throws Exception {
        register();
        CloudStreamsProviderManager manager = CloudStreamsProviderManager.getInstance();
        // The REST connector defines one service, "notes", whose two resources are checked next in
        // their defined order.
        IData[] services = manager.getServicesInfo(PROVIDER, REST);
        assertEquals(1, services.length);
        assertEquals("notes", new IDataMap(services[0]).getAsString("name"));
        IData interactions = manager.getProvider(PROVIDER).getServiceInteractions(REST, "notes", new InteractionTypeFilter());
        assertEquals(List.of("listNotes", "createNote"), names(new IDataMap(interactions).getAsIDataArray("resources")));

        // export the model (schema-checked) over its descriptor, then load it again
        ConnectorInfo info = manager.getConnectorInfo(PROVIDER, REST);
        // The descriptor is the connector's XML in its connector folder; its text is kept to show
        // that the save below rewrote it.
        File descriptor = new File(info.getConnectorPath(), info.getDescriptorFile());
        String before = new String(Files.readAllBytes(descriptor.toPath()), StandardCharsets.UTF_8);
        CloudStreamsConnectorType model = manager.getConnectorModel(PROVIDER, REST);
        model.getServices().get(0).setDescription("exported");
        CloudstreamMetadataHandler handler = MetadataFactory.getInstance().getMetadataHandler(info.getMetadataHandler());
        // The model is cast to ConnectorType, the type saveConnectorInstance takes; the changed
        // description is what makes the file differ.
        handler.saveConnectorInstance(info, (ConnectorType) model, true);
        assertFalse(before.equals(new String(Files.readAllBytes(descriptor.toPath()), StandardCharsets.UTF_8)));
        // Only REST is reloaded; its one discovery entry is typed UPDATE because the connector is
        // already registered.
        IDataMap out = invoke("wm.cloudstreams.provider.lifecycle.bootstrap:reloadProvider", "providerName", PROVIDER, "connectorIDs", new String[] { REST });
        assertEquals("UPDATE", new IDataMap(out.getAsIDataArray("discoveryInfo")[0]).getAsString("type"));
        CloudStreamsConnectorType reloaded = manager.getConnectorModel(PROVIDER, REST);
        // A different object proves the model was rebuilt from the saved file rather than returned
        // from the cached one.
        assertTrue(reloaded != model);
        CloudstreamsService notes = manager.getConnectorResourceType(REST).getService("notes");
        // The service is cast to ServiceType to read the description that came through save and
        // reload.
        assertEquals("exported", ((com.zallador.cloudstreams.metadata.handler.model.ServiceType) notes).getDescription());
        List<String> resources = new ArrayList<>();
        for (CloudstreamsInteraction i : notes.getServiceInteractions()) {
            resources.add(i.getName());
        }
        assertEquals(List.of("listNotes", "createNote"), resources);
    }

    @Test
    public void soapConnectorTakesItsOperationsFromTheWsdl() throws Exception {
        register();
        IData operations = CloudStreamsProviderManager.getInstance().getProvider(PROVIDER).getServiceInteractions(SOAP, "Weather", new InteractionTypeFilter());
        IData[] ops = new IDataMap(operations).getAsIDataArray("operations");
        assertEquals(List.of("getForecast"), names(ops));
        // The soapAction sits inside each operation's signature document, not on the operation
        // itself.
        assertEquals("urn:csmeta:weather#getForecast", new IDataMap(new IDataMap(ops[0]).getAsIData("signature")).getAsString("soapAction"));
    }

    @Test
    public void modelThatFailsTheSchemaIsNotLoaded() throws Exception {
        register();
        // The copy sits in the shared provider folder and is removed in finally so later tests
        // still see two connectors.
        Path bad = packages.resolve(PROVIDER).resolve("connectors").resolve("CsMetaBad_v1");
        copy(packages.resolve(PROVIDER).resolve("connectors").resolve(REST), bad);
        // Every occurrence of the REST id in the manifest is renamed, so the copy names itself as
        // the new connector.
        Files.write(bad.resolve("manifest.cpd"), new String(Files.readAllBytes(bad.resolve("manifest.cpd")), StandardCharsets.UTF_8)
                .replace(REST, "CsMetaBad_v1").getBytes(StandardCharsets.UTF_8));
        // a resource without its required method
        String xml = new String(Files.readAllBytes(bad.resolve(REST + ".xml")), StandardCharsets.UTF_8).replace(REST, "CsMetaBad_v1").replace(" method=\"POST\"", "");
        Files.delete(bad.resolve(REST + ".xml"));
        Files.write(bad.resolve("CsMetaBad_v1.xml"), xml.getBytes(StandardCharsets.UTF_8));
        try {
            IDataMap out = invoke("wm.cloudstreams.provider.lifecycle.bootstrap:reloadProvider", "providerName", PROVIDER, "connectorIDs", new String[] { "CsMetaBad_v1" });
            IDataMap info = new IDataMap(out.getAsIDataArray("discoveryInfo")[0]);
            assertEquals("false", info.getAsString("success"));
            assertEquals("ERROR", info.getAsString("type"));
            // The failed connector is not added, and the two registered connectors stay as they
            // were.
            assertEquals(List.of(REST, SOAP), connectorIds());
        } finally {
            delete(bad);
        }
    }

    @Test
    public void dataDictionaryMarksRequiredFieldsAndKnownObjects() throws Exception {
        register();
        ConnectorInfo info = CloudStreamsProviderManager.getInstance().getConnectorInfo(PROVIDER, REST);
        // The SOAP connector yields no dictionary for "Note", so null here and a dictionary for
        // REST below.
        assertNull(new DataDictionaryHandler().populateConnectorDictionary(CloudStreamsProviderManager.getInstance().getConnectorInfo(PROVIDER, SOAP), "Note"));
        CloudStreamsConnectorDictionary dictionary = new DataDictionaryHandler().populateConnectorDictionary(info, "Note");
        IDataMap pipeline = new IDataMap();
        pipeline.put("businessObjectName", "Note");
        pipeline.put("interactionName", "createNote");
        IDataMap title = new IDataMap(), body = new IDataMap();
        title.put("fieldLabel", "title");
        body.put("fieldLabel", "body");
        // The field documents are changed in place: title and body wrap the same IData that is
        // passed, so the flags are read back through them.
        dictionary.businessObjectDescribe(pipeline.getIData(), new IData[] { title.getIData(), body.getIData() });
        assertEquals("true", title.getAsString("isRequired"));
        assertNull(body.getAsString("isRequired"));
        IDataMap note = new IDataMap(), other = new IDataMap();
        note.put("name", "Note");
        other.put("name", "Other");
        // Of two candidate records only the known object Note is kept, and the result goes into
        // the pipeline as "records".
        dictionary.businessObjectList(pipeline.getIData(), new IData[] { note.getIData(), other.getIData() });
        assertEquals(List.of("Note"), names(pipeline.getAsIDataArray("records")));
    }

    @Test
    public void proxiesReachTheLifecycleAndHostServicesByName() throws Exception {
        // Registering through the proxy with only REST lists one connector; the reload after it
        // picks up both connectors of the package.
        assertTrue(CloudstreamsServicesProxy.registerProvider(PROVIDER, "CsMeta provider", new String[] { REST }, null, null));
        assertTrue(CloudstreamsServicesProxy.providerExists(PROVIDER));
        assertTrue(ISServiceProxy.isProviderPackage(PROVIDER));
        assertEquals(1, CloudstreamsServicesProxy.listConnectors(PROVIDER).length);
        assertTrue(CloudstreamsServicesProxy.reloadProvider(PROVIDER, "CsMeta provider", null));
        assertEquals(2, CloudstreamsServicesProxy.listConnectors(PROVIDER).length);
        // Unregistering one connector takes the count from two back to one.
        assertTrue(CloudstreamsServicesProxy.unRegisterConnector(PROVIDER, REST, null, null));
        assertEquals(1, CloudstreamsServicesProxy.listConnectors(PROVIDER).length);

        IDataMap node = new IDataMap();
        node.put("node_nsName", "csmeta.made");
        node.put("node_pkg", PROVIDER);
        node.put("node_type", "interface");
        // Creates an interface node named csmeta.made in the provider package through the host,
        // which the two checks below then find by name.
        ISServiceProxy.createNode(node.getIData());
        assertTrue(ISServiceProxy.interfaceExists("csmeta.made", PROVIDER));
        assertTrue(ISServiceProxy.createNSElement(NSName.create("csmeta.made"), PROVIDER));

        // Unregistered here as well, so the @After call finds nothing and its FALSE status is
        // ignored.
        assertTrue(CloudstreamsServicesProxy.unRegisterProvider(PROVIDER, null, null));
        assertFalse(CloudstreamsServicesProxy.providerExists(PROVIDER));
    }

    @Test
    public void connectorUiServicesDisableAndRemove() throws Exception {
        register();
        Path connectors = packages.resolve(PROVIDER).resolve("connectors");
        try {
            assertTrue(ISCloudServicesProxy.getRegisteredCloudProviders().contains(PROVIDER));
            // The connector info map is keyed by the attribute's display name, not by the enum
            // constant.
            assertEquals("CsMeta REST", ISCloudServicesProxy.getConnectorInfo(PROVIDER, REST).get(Attribute.CONNECTOR_NAME.getDisplayName()));
            assertTrue(ISCloudServicesProxy.disableConnector(REST, PROVIDER));
            assertEquals("disabled", connector(REST).getAsString("state"));
            // Disabling changes both the listed state and the Connector-State line in the
            // connector's manifest on disk.
            assertTrue(new String(Files.readAllBytes(connectors.resolve(REST).resolve("manifest.cpd")), StandardCharsets.UTF_8).contains("Connector-State: Disabled"));
            // The SOAP connector's folder is deleted from disk as well as from the list.
            assertTrue(ISCloudServicesProxy.removeConnector(PROVIDER, SOAP, "false"));
            assertEquals(List.of(REST), ISCloudServicesProxy.getConnectors(PROVIDER));
            assertFalse(Files.exists(connectors.resolve(SOAP)));
        } finally {
            // the provider package as it ships, for the other tests
            delete(connectors);
            // The whole connectors folder comes back from the test resources, both connectors and
            // the enabled manifest state included.
            copy(Paths.get("src/test/resources/meta", PROVIDER, "connectors"), connectors);
        }
    }

    @Test
    public void tenantProviderIsSeenOnlyByItsTenant() throws Exception {
        String register = "wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider", unregister = "wm.cloudstreams.provider.lifecycle.bootstrap:unregisterProvider";
        IDataMap out = invoke(register, "providerName", PROVIDER, "tenantId", "t1", "stageId", "s1");
        try {
            assertEquals(Boolean.TRUE, out.getAsBoolean("status"));
            // One discovery entry for each of the two connectors, each checked for success below.
            assertEquals(2, out.getAsIDataArray("discoveryInfo").length);
            for (IData info : out.getAsIDataArray("discoveryInfo")) {
                assertEquals(new IDataMap(info).getAsString("message"), "true", new IDataMap(info).getAsString("success"));
            }
            // A provider registered for tenant t1 and stage s1 is missing from the list that the
            // untenanted call returns.
            assertFalse(providerNames().contains(PROVIDER));
            // Unregistering without tenant and stage finds no such registration and reports FALSE.
            assertEquals(Boolean.FALSE, invoke(unregister, "providerName", PROVIDER).getAsBoolean("status"));
        } finally {
            // The tenant registration is taken out in finally, since the @After call without
            // tenant would leave it in place.
            assertEquals(Boolean.TRUE, invoke(unregister, "providerName", PROVIDER, "tenantId", "t1", "stageId", "s1").getAsBoolean("status"));
        }
    }

    @Test
    public void tenantProviderRegisteredAgainForAllIsListed() throws Exception {
        // The tenant registration is not checked; the plain register after it must still succeed
        // and make the provider listed.
        invoke("wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider", "providerName", PROVIDER, "tenantId", "t1", "stageId", "s1");
        assertEquals(Boolean.TRUE, register().getAsBoolean("status"));
        assertTrue(providerNames().contains(PROVIDER));
    }

    @Test
    public void soapConnectorWhoseWsdlCannotBeReadIsNotLoaded() throws Exception {
        register();
        Path bad = packages.resolve(PROVIDER).resolve("connectors").resolve("CsMetaBadSoap_v1");
        copy(packages.resolve(PROVIDER).resolve("connectors").resolve(SOAP), bad);
        // The model built from the WSDL is removed, so the copy has to parse Weather.wsdl itself.
        Files.deleteIfExists(bad.resolve("Weather.wsdl.model"));
        Files.write(bad.resolve("manifest.cpd"), new String(Files.readAllBytes(bad.resolve("manifest.cpd")), StandardCharsets.UTF_8)
                .replace(SOAP, "CsMetaBadSoap_v1").getBytes(StandardCharsets.UTF_8));
        String xml = new String(Files.readAllBytes(bad.resolve(SOAP + ".xml")), StandardCharsets.UTF_8).replace(SOAP, "CsMetaBadSoap_v1")
                .replace("csmeta.soap.doctypes", "csmeta.badsoap.doctypes");
        Files.delete(bad.resolve(SOAP + ".xml"));
        Files.write(bad.resolve("CsMetaBadSoap_v1.xml"), xml.getBytes(StandardCharsets.UTF_8));
        // Replacing the WSDL with plain text makes the parse fail.
        Files.write(bad.resolve("Weather.wsdl"), "not a WSDL".getBytes(StandardCharsets.UTF_8));
        try {
            IDataMap out = invoke("wm.cloudstreams.provider.lifecycle.bootstrap:reloadProvider", "providerName", PROVIDER, "connectorIDs", new String[] { "CsMetaBadSoap_v1" });
            IDataMap info = new IDataMap(out.getAsIDataArray("discoveryInfo")[0]);
            assertEquals("false", info.getAsString("success"));
            // A failed parse leaves no model file behind.
            assertFalse(Files.exists(bad.resolve("Weather.wsdl.model")));
            assertEquals(List.of(REST, SOAP), connectorIds());
        } finally {
            delete(bad);
        }
    }

    @Test
    public void mapForSeveralConnectionTypesIsKeptForEach() {
        MapType map = new MapType();
        map.setConnectionContext("basic, oauth");
        // The connection context "basic, oauth" names two types, so a filter for just "oauth"
        // still keeps this map.
        assertEquals(1, RelationTypeFilter.createMapFilter("oauth").filter(List.<CloudstreamsRelation>of(map)).size());
    }

    @Test
    public void unknownConnectorIsRefused() throws Exception {
        register();
        try {
            invoke("wm.cloudstreams.connector.lifecycle.ui:view", "providerName", PROVIDER, "connectorID", "NoSuch_v1");
            fail("view of an unknown connector");
        } catch (ServiceException expected) {
        }
        try {
            CloudStreamsProviderManager.getInstance().getConnectorModel(PROVIDER, "NoSuch_v1");
            fail("model of an unknown connector");
        } catch (CloudStreamsConnectorException expected) {
        }
        // An unknown provider gives null here, while an unknown connector of a known provider
        // throws above.
        assertNull(CloudStreamsProviderManager.getInstance().getConnectorInfo("NoSuchProvider", REST));
        // Unregistering a connector that was never registered reports FALSE instead of throwing.
        assertEquals(Boolean.FALSE, invoke("wm.cloudstreams.provider.lifecycle.bootstrap:unregisterConnector", "providerName", PROVIDER, "connectorID", "NoSuch_v1").getAsBoolean("status"));
    }

    @Test
    public void unregisterTakesConnectorAndProviderOut() throws Exception {
        register();
        assertEquals(Boolean.TRUE, invoke("wm.cloudstreams.provider.lifecycle.bootstrap:unregisterConnector", "providerName", PROVIDER, "connectorID", SOAP).getAsBoolean("status"));
        assertEquals(List.of(REST), connectorIds());
        // Unregistering leaves the connector's files on disk, unlike removeConnector.
        assertTrue(new File(packages.toFile(), PROVIDER + "/connectors/" + SOAP + "/manifest.cpd").isFile());
        assertEquals(Boolean.TRUE, invoke("wm.cloudstreams.provider.lifecycle.bootstrap:unregisterProvider", "providerName", PROVIDER).getAsBoolean("status"));
        assertFalse(providerNames().contains(PROVIDER));
        assertEquals(0, connectorIds().size());
        assertFalse(CloudStreamsProviderManager.getInstance().isValidConnector(REST));
        // A second unregister of the same provider reports FALSE.
        assertEquals(Boolean.FALSE, invoke("wm.cloudstreams.provider.lifecycle.bootstrap:unregisterProvider", "providerName", PROVIDER).getAsBoolean("status"));
    }

    private static IDataMap register() throws Exception {
        // Registers under the fixed display name and returns the whole output, whose status and
        // discoveryInfo callers check.
        return invoke("wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider", "providerName", PROVIDER, "providerDisplayName", "CsMeta provider");
    }

    private static List<String> providerNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (IData p : invoke("wm.cloudstreams.provider.lifecycle.ui:list").getAsIDataArray("providers")) {
            names.add(new IDataMap(p).getAsString("providerName"));
        }
        return names;
    }

    private static List<String> connectorIds() throws Exception {
        List<String> ids = new ArrayList<>();
        for (IData c : invoke("wm.cloudstreams.connector.lifecycle.ui:list", "providerName", PROVIDER).getAsIDataArray("connectorList")) {
            ids.add(new IDataMap(c).getAsString("id"));
        }
        // Sorted into natural order, so comparisons do not depend on the order the list service
        // returns.
        ids.sort(null);
        return ids;
    }

    private static IDataMap connector(String id) throws Exception {
        for (IData c : invoke("wm.cloudstreams.connector.lifecycle.ui:list", "providerName", PROVIDER).getAsIDataArray("connectorList")) {
            if (id.equals(new IDataMap(c).getAsString("id"))) {
                return new IDataMap(c);
            }
        }
        // Fails the test with the missing id instead of returning null to the caller.
        throw new AssertionError("no connector " + id);
    }

    private static List<String> names(IData[] docs) {
        // A missing array fails as an assertion here rather than as a NullPointerException in the
        // loop.
        assertNotNull(docs);
        List<String> names = new ArrayList<>();
        for (IData d : docs) {
            names.add(new IDataMap(d).getAsString("name"));
        }
        return names;
    }

    /**
     * Keys must be Strings at even positions; an odd argument count makes keysAndValues[i + 1]
     * throw ArrayIndexOutOfBoundsException.
     */
    private static IDataMap invoke(String service, Object... keysAndValues) throws Exception {
        IDataMap in = new IDataMap(IDataFactory.create());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            in.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        IData out = Server.invoke(service, in.getIData());
        // When the service returns null, the input pipeline is returned, so reads see the given
        // inputs instead of failing on null.
        return new IDataMap(out != null ? out : in.getIData());
    }

    private static void delete(Path dir) throws IOException {
        // NOFOLLOW_LINKS makes a link whose target is gone still count as present, so it is
        // removed too.
        if (!Files.exists(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // A link passed in is deleted itself, so the program's package home behind it is never
        // walked.
        if (Files.isSymbolicLink(dir)) {
            Files.delete(dir);
            return;
        }
        // Reverse order puts each path before its parent folder, so folders are already empty when
        // their turn comes.
        try (Stream<Path> s = Files.walk(dir)) {
            // a link inside is removed, not followed
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
