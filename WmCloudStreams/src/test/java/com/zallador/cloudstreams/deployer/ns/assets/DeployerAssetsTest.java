/*
 * Drives the package's deployer assets end to end through the host's deployer services extract,
 * deploy and delete, on a server started from a temporary copy of the package folder. The
 * class-level start copies the package's config and manifest and two provider packages into a
 * temporary packages folder, starts the server there and registers both providers. Every test
 * shares that one running server and one archives folder. Most tests create an asset through the
 * package's own services, extract it into a named archive, deploy that archive with values
 * substituted for one component, then read the asset back or delete it. Helpers flatten the
 * deployer's message list into "TYPE: message" lines, so tests assert on the absence, or the exact
 * pattern, of ERROR lines.
 */
package com.zallador.cloudstreams.deployer.ns.assets;

import static com.zallador.cloudstreams.CoreStart.map;
import static com.zallador.cloudstreams.CoreStart.copy;
import static org.junit.Assert.*;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The package's deployer assets, registered with the host's deployer (META-INF/services), through the host's
 * services wm.server.deployer:extract/deploy/delete: the DB settings are extracted from the settings file (the pool
 * named by the host's JDBC function file) and deployed with substituted values through cloudstreams.db:updateSettings;
 * connections, OAuth aliases and streaming providers/subscribers likewise. The package runs from a copy of its folder.
 */
public class DeployerAssetsTest {
    /**
     * packages is the temporary folder that holds the package copy, the two provider packages and
     * the archives written by extract; home is the package's own folder inside it and is the
     * folder Server.start is given.
     */
    private static File packages, home;

    @BeforeClass public static void start() throws Exception {
        // A new temporary directory on each run keeps archives and edited settings from one run
        // out of the next.
        packages = Files.createTempDirectory("deployer").toFile();
        home = new File(packages, "WmCloudStreams");
        // Only config and manifest.v3 are copied, so the properties appended below and the
        // large-data threshold deployed later land in this copy rather than under the home that
        // Server.findPackageHome reports.
        copy(Server.findPackageHome().toPath().resolve("config"), home.toPath().resolve("config"));
        Files.copy(Server.findPackageHome().toPath().resolve("manifest.v3"), home.toPath().resolve("manifest.v3"));
        // the connection's run-time state history size, which the package's settings file does not name yet
        Files.writeString(home.toPath().resolve("config/resources/wst-config.properties"), "\nwst.connection.stateDetailSize=5\n",
                java.nio.file.StandardOpenOption.APPEND);
        // Both provider packages come from test resources and are placed beside the package copy,
        // under the names the registerProvider calls below use.
        copy(new File(DeployerAssetsTest.class.getResource("/meta/CsMetaProvider").toURI()).toPath(), new File(packages, "CsMetaProvider").toPath());
        copy(new File(DeployerAssetsTest.class.getResource("/runtime/CsRtProvider").toURI()).toPath(), new File(packages, "CsRtProvider").toPath());
        // The server starts only after all copying, because the package runs from the copied
        // folder; providers can be registered only once the server is up.
        Server.start(home);
        // the provider of the test connector (a provider package beside the package)
        Server.invoke("wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider", map("providerName", "CsMetaProvider").getIData());
        // CsMetaProvider backs the extract-only connection test, and CsRtProvider backs the tests
        // that create, enable or deploy connections, services and listeners.
        Server.invoke("wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider", map("providerName", "CsRtProvider").getIData());
    }

    /**
     * Stopped once after all tests; not every test deletes what it creates, so the tests use
     * distinct aliases such as deploytest.conns:sf, :dep and :on to avoid clashing on the shared
     * server.
     */
    @AfterClass public static void stop() { Server.stop(); }

    /**
     * Resolves an archive name under packages/archives; for example, archive("db") gives
     * <packages>/archives/db. Each test passes its own names, so one extract never overwrites
     * another test's archive.
     */
    private static String archive(String name) { return new File(packages, "archives/" + name).getPath(); }

    /** Extracts into the archive the assets of a run-time type, or the nodes; returns the components. */
    private static IData[] extract(String archive, String implementationType, String... nodes) throws Exception {
        IDataMap in = map("archive", archive(archive));
        // implementationType selects all assets of one type and nodes selects named namespace
        // nodes; a null type or an empty nodes array leaves that key out of the input.
        if (implementationType != null) in.put("implementationType", implementationType);
        if (nodes.length > 0) in.put("nodes", nodes);
        IData out = Server.invoke("wm.server.deployer:extract", in.getIData());
        // Any ERROR line fails the test, with the whole message text as the assertion message, so
        // callers get components only from a clean extract.
        assertFalse(messages(out), messages(out).contains("ERROR"));
        // The cast expects the deployer to put an IData array under components; callers index it
        // directly.
        return (IData[]) ValuesEmulator.get(out, "components");
    }

    /**
     * Returns the first component whose name ends with nameEnd, for extracts by type that return
     * every asset of that type; for example, ".depOAuth" picks that alias among any other OAuth
     * aliases. No match throws AssertionError naming the suffix.
     */
    private static IData component(IData[] components, String nameEnd) {
        for (IData c : components) if (ValuesEmulator.getString(c, "name").endsWith(nameEnd)) return c;
        throw new AssertionError("no component " + nameEnd);
    }

    /**
     * Reads one value from the component's properties document, including secret values such as
     * clientSecret that extract puts there.
     */
    private static String property(IData component, String name) {
        return ValuesEmulator.getString((IData) ValuesEmulator.get(component, "properties"), name);
    }

    /** Deploys the archive with the values of one component substituted (name, property, value...); returns the messages. */
    private static String deploy(String archive, String component, String... values) throws Exception {
        // The substitutions are nested under the component name. For example, deploy("db",
        // "CloudStreams.Administration.DatabaseConfig", "pg.jdbc.active", "true") sends variables
        // = {CloudStreams.Administration.DatabaseConfig: {pg.jdbc.active: "true"}}, with values
        // handed to map as its alternating key/value list.
        IData out = Server.invoke("wm.server.deployer:deploy", map("archive", archive(archive), "variables",
                map(component, map((Object[]) values).getIData()).getIData()).getIData());
        // Unlike extract, the messages come back unchecked, so a test can assert on an expected
        // ERROR line, as the gone/kept test does.
        return messages(out);
    }

    /**
     * Returns the delete messages unchecked: a missing asset shows up as a DELETE line, while a
     * type with no deployer surfaces as a ServiceException out of Server.invoke.
     */
    private static String delete(String implementationType, String name) throws Exception {
        return messages(Server.invoke("wm.server.deployer:delete", map("implementationType", implementationType, "name", name).getIData()));
    }

    /**
     * Produces one "type: message" line per entry; for example, an error followed by an update
     * gives "ERROR: ...\nUPDATE: ...\n". A missing messages list gives the empty string.
     */
    private static String messages(IData out) {
        StringBuilder sb = new StringBuilder();
        IData[] messages = (IData[]) ValuesEmulator.get(out, "messages");
        for (IData m : messages == null ? new IData[0] : messages)
            sb.append(ValuesEmulator.getString(m, "type")).append(": ").append(ValuesEmulator.getString(m, "message")).append('\n');
        return sb.toString();
    }

    /**
     * The database settings type yields exactly one component, whose first reference is the JDBC
     * pool alias; deploying it with two substituted values must change what
     * cloudstreams.db:getSettings then reports.
     */
    @Test public void dbSettingsAreExtractedAndDeployedWithSubstitutedValues() throws Exception {
        IData[] components = extract("db", "iscloudstreamsadmindatabaseconfig");
        assertEquals(1, components.length);
        IData c = components[0];
        assertEquals("CloudStreams.Administration.DatabaseConfig", ValuesEmulator.getString(c, "name"));
        // the pool of the host's JDBC function "CloudStreams" (its jdbc/function/CloudStreams.xml)
        assertEquals("JDBCFunctionalAlias.CloudStreams", ValuesEmulator.getString(((IData[]) ValuesEmulator.get(c, "references"))[0], "name"));

        String messages = deploy("db", "CloudStreams.Administration.DatabaseConfig", "pg.jdbc.active", "true", "pg.PgMenConfiguration.reportInterval", "300");
        assertFalse(messages, messages.contains("ERROR"));
        IData settings = Server.invoke("cloudstreams.db:getSettings", IDataFactory.create());
        assertEquals("true", ValuesEmulator.getString(settings, "pg.jdbc.active"));
        assertEquals("300", ValuesEmulator.getString(settings, "pg.PgMenConfiguration.reportInterval"));
    }

    @Test public void largeDataSettingsAreDeployedThroughTheGeneralSettingsPage() throws Exception {
        // After the deploy, the test reads wst-config.properties straight from the package copy
        // under home, so the deploy must have written the threshold 1048576 into that file.
        IData c = extract("largedata", "iscloudstreamslargefileconfig")[0];
        assertEquals("CloudStreams.Administration.General.LargeFileConfig", ValuesEmulator.getString(c, "name"));
        String messages = deploy("largedata", "CloudStreams.Administration.General.LargeFileConfig", "wst.largedata.threshold", "1048576");
        assertFalse(messages, messages.contains("ERROR"));
        java.util.Properties wst = new java.util.Properties();
        try (var in = new java.io.FileInputStream(new File(home, "config/resources/wst-config.properties"))) { wst.load(in); }
        assertEquals("1048576", wst.getProperty("wst.largedata.threshold"));
    }

    /**
     * The node is made directly with wm.server.ns:makeNode, and extract runs by node name with no
     * implementation type, so the component's type must still come out as
     * iscloudstreamsconnection.
     */
    @Test public void aConnectionIsExtractedWithItsPropertiesAndReferences() throws Exception {
        // the connection node as the host's deployer makes it from an archive (through the package's node factory)
        IDataMap props = map("connectorID", "CsMetaRest_v1", "providerName", "CsMetaProvider", "providerConnectionType", "sagcloud",
                "connectionEnabled", "true", "connectionGroupProperties",
                map("cn.providerUrl", "https://api.example", "oa.alias_key", "sfOAuth", "cn.webproxyAlias", "proxy1").getIData(),
                "connectionManagerProperties", map("poolEnable", "false").getIData());
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "deploytest.conns:sf", "node_pkg", "WmCloudStreams",
                "node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData());
        IData c = extract("sf", null, "deploytest.conns:sf")[0];
        assertEquals("iscloudstreamsconnection", ValuesEmulator.getString(c, "implementationType"));
        // the connection state first, then the group and the manager properties
        IData properties = (IData) ValuesEmulator.get(c, "properties");
        // getKeys()[0] checks the order, not just presence: connectionEnabled must be the first
        // property.
        assertEquals("connectionEnabled", ValuesEmulator.getKeys(properties)[0]);
        assertEquals("true", property(c, "connectionEnabled"));
        assertEquals("https://api.example", property(c, "cn.providerUrl"));
        assertEquals("false", property(c, "poolEnable"));
        // The group values sfOAuth (oa.alias_key) and proxy1 (cn.webproxyAlias) must turn into
        // references named CloudStreams.OAuthTokens.sfOAuth and ProxyServerAlias.proxy1.
        java.util.List<String> references = new java.util.ArrayList<>();
        for (IData r : (IData[]) ValuesEmulator.get(c, "references")) references.add(ValuesEmulator.getString(r, "name"));
        assertTrue(references.toString(), references.contains("CloudStreams.OAuthTokens.sfOAuth"));
        assertTrue(references.toString(), references.contains("ProxyServerAlias.proxy1"));
    }

    @Test public void aConnectionIsDeployedWithASubstitutedValue() throws Exception {
        IDataMap props = map("connectorID", "CsRtRest_v1", "providerName", "CsRtProvider", "providerConnectionType", "sagcloud",
                "connectionEnabled", "false", "connectionGroupProperties", map("cn.providerUrl", "https://old.example").getIData(),
                "connectionManagerProperties", map("poolEnable", "false").getIData());
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "deploytest.conns:dep", "node_pkg", "WmCloudStreams",
                "node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData());
        // The component name is taken from the extract rather than written out; one substitution
        // hits a group property (cn.providerUrl) and the other a manager property (poolEnable).
        String name = ValuesEmulator.getString(extract("dep", null, "deploytest.conns:dep")[0], "name");
        String messages = deploy("dep", name, "cn.providerUrl", "https://new.example", "poolEnable", "true");
        assertFalse(messages, messages.contains("ERROR"));
        // the group and the manager property are back without the prefixes the deployer sends them with
        var node = com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager.getConnectionDataNode("deploytest.conns:dep");
        assertEquals("https://new.example", ValuesEmulator.getString(node.getConnectionGroupProperties(), "cn.providerUrl"));
        // The prefixed key is checked absent, so no CPROP$ copy may sit beside the plain
        // cn.providerUrl.
        assertNull(ValuesEmulator.get(node.getConnectionGroupProperties(), "CPROP$cn.providerUrl"));
        assertEquals("true", ValuesEmulator.getString(node.getConnectionManagerProperties(), "poolEnable"));
        // connectionEnabled was false on the node and is not substituted, so the deploy must leave
        // it false.
        assertFalse(node.isConnectionEnabled());
    }

    @Test public void anEnabledConnectionIsDeployedWithASubstitutedValueAndDeleted() throws Exception {
        // This connection is made through the UI service and enabled before extract, so the deploy
        // updates an enabled connection; it must keep its enabled state along with the new URL.
        Server.invoke("wm.cloudstreams.connection.ui:create", map("connectionAlias", "deploytest.conns:on", "packageName", "CsRtProvider",
                "connectorID", "CsRtRest_v1", "connectionGroupProperties", map("cn.providerUrl", "http://127.0.0.1:1").getIData()).getIData());
        Server.invoke("pub.cloudstreams.admin.connection:enableConnection", map("connectionAlias", "deploytest.conns:on").getIData());
        String name = ValuesEmulator.getString(extract("on", null, "deploytest.conns:on")[0], "name");
        String messages = deploy("on", name, "cn.providerUrl", "http://127.0.0.1:2");
        assertFalse(messages, messages.contains("ERROR"));
        var node = com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager.getConnectionDataNode("deploytest.conns:on");
        assertEquals("http://127.0.0.1:2", ValuesEmulator.getString(node.getConnectionGroupProperties(), "cn.providerUrl"));
        assertTrue(node.isConnectionEnabled());

        messages = delete("iscloudstreamsconnection", name);
        assertFalse(messages, messages.contains("ERROR"));
        // After delete, nodeExists must answer status "false" for the alias.
        assertEquals("false", ValuesEmulator.getString(Server.invoke("wm.server.ns:nodeExists", map("service", "deploytest.conns:on").getIData()), "status"));
    }

    @Test public void anOAuthAliasIsExtractedAndDeployedWithSubstitutedValuesAndDeleted() throws Exception {
        IData added = Server.invoke("cloudstreams.oauth:addV20Alias", map("aliasName", "depOAuth", "providerId", "sf",
                "clientId", "id1", "clientSecret", "secret1", "accessToken", "token1", "instanceUrl", "https://one.example").getIData());
        // addV20Alias reports success as status "true"; errorMessage serves as the assertion text
        // if it does not.
        assertEquals(ValuesEmulator.getString(added, "errorMessage"), "true", ValuesEmulator.getString(added, "status"));
        IData c = component(extract("oauth", "iscloudstreamsoauthtokens"), ".depOAuth");
        // the secrets come out of the password store
        assertEquals("secret1", property(c, "clientSecret"));
        // secure lists the keys that hold secrets, here clientSecret, while properties still
        // carries the value itself.
        assertTrue(java.util.Arrays.asList(ValuesEmulator.getStringArray(c, "secure")).contains("clientSecret"));
        String name = ValuesEmulator.getString(c, "name");
        String messages = deploy("oauth", name, "clientId", "id2", "instanceUrl", "https://two.example");
        assertFalse(messages, messages.contains("ERROR"));
        IData details = Server.invoke("cloudstreams.oauth:lookupDetails", map("aliasName", "depOAuth").getIData());
        assertEquals("id2", ValuesEmulator.getString(details, "clientId"));
        assertEquals("https://two.example", ValuesEmulator.getString(details, "instanceUrl"));

        messages = delete("iscloudstreamsoauthtokens", name);
        assertFalse(messages, messages.contains("ERROR"));
        // After delete, lookupDetails answers status "false" for the alias.
        assertEquals("false", ValuesEmulator.getString(Server.invoke("cloudstreams.oauth:lookupDetails", map("aliasName", "depOAuth").getIData()), "status"));
    }

    @Test public void aStreamingProviderIsExtractedAndDeployedWithSubstitutedValuesAndDeleted() throws Exception {
        IData saved = Server.invoke("cloudstreams.streaming:saveProvider", map("name", "depStream", "streaming.prov.name", "depStream",
                "streaming.prov.endpoint", "http://127.0.0.1:1/cometd", "streaming.prov.client.type", "COMET", "streaming.prov.api.version", "1.0").getIData());
        // saveProvider reports success as status "saved"; the provider is then picked out of all
        // extracted streaming providers by its ".depStream" suffix.
        assertEquals(ValuesEmulator.getString(saved, "err"), "saved", ValuesEmulator.getString(saved, "status"));
        String name = ValuesEmulator.getString(component(extract("streaming", "iscloudstreamsstreamingproviders"), ".depStream"), "name");
        String messages = deploy("streaming", name, "streaming.prov.endpoint", "http://127.0.0.1:2/cometd");
        assertFalse(messages, messages.contains("ERROR"));
        IData provider = Server.invoke("cloudstreams.streaming:getProvider", map("name", "depStream").getIData());
        assertEquals("http://127.0.0.1:2/cometd", ValuesEmulator.getString(provider, "streaming.prov.endpoint"));

        messages = delete("iscloudstreamsstreamingproviders", name);
        assertFalse(messages, messages.contains("ERROR"));
        // After delete, getProvider answers provider.isfound "false".
        assertEquals("false", ValuesEmulator.getString(Server.invoke("cloudstreams.streaming:getProvider", map("name", "depStream").getIData()), "provider.isfound"));
    }

    @Test public void aStreamingSubscriberIsExtractedAndDeployedWithSubstitutedValues() throws Exception {
        // the provider's CometD server
        org.eclipse.jetty.server.Server cometd = com.zallador.cloudstreams.CoreStart.startCometd();
        try {
        Server.invoke("cloudstreams.streaming:saveProvider", map("name", "subStream", "streaming.prov.name", "subStream",
                "streaming.prov.endpoint", com.zallador.cloudstreams.CoreStart.cometdEndpoint(cometd), "streaming.prov.client.type", "COMET", "streaming.prov.api.version", "1.0").getIData());
        IData saved = Server.invoke("cloudstreams.streaming:saveSubscriber", map("name", "depSub", "streaming.sub.name", "depSub",
                "streaming.sub.prov.name", "subStream", "streaming.sub.channel.endpoint", "/topic/a", "streaming.sub.channel.method", "GET",
                "streaming.sub.isenabled", "true", "streaming.sub.dest.type", "JOURNAL_LOG", "streaming.sub.dest.log.level", "INFO").getIData());
        assertEquals(ValuesEmulator.getString(saved, "err"), "saved", ValuesEmulator.getString(saved, "status"));
        String name = ValuesEmulator.getString(component(extract("subscribers", "iscloudstreamsstreamingsubscribers"), ".depSub"), "name");
        // Only the channel endpoint is substituted, so /topic/a must read back as /topic/b before
        // the subscriber is deleted and subscriber.isfound turns "false".
        String messages = deploy("subscribers", name, "streaming.sub.channel.endpoint", "/topic/b");
        assertFalse(messages, messages.contains("ERROR"));
        IData subscriber = Server.invoke("cloudstreams.streaming:getSubscriber", map("name", "depSub").getIData());
        assertEquals("/topic/b", ValuesEmulator.getString(subscriber, "streaming.sub.channel.endpoint"));

        messages = delete("iscloudstreamsstreamingsubscribers", name);
        assertFalse(messages, messages.contains("ERROR"));
        assertEquals("false", ValuesEmulator.getString(Server.invoke("cloudstreams.streaming:getSubscriber", map("name", "depSub").getIData()), "subscriber.isfound"));
        } finally {
            cometd.stop();
        }
    }

    @Test public void aListenerIsDeployedWithASubstitutedValueAndKeepsItsEventService() throws Exception {
        // The listener takes three steps: a connection, a listener bound to it, and an update that
        // sets the endpoint, the subscriber and the event action (service, run-as user and log
        // level). The update reports success as status "true".
        Server.invoke("wm.cloudstreams.connection.ui:create", map("connectionAlias", "deploytest.conns:events", "packageName", "CsRtProvider",
                "connectorID", "CsRtRest_v1", "connectionGroupProperties", map("cn.providerUrl", "http://127.0.0.1:1").getIData()).getIData());
        String listener = "deploytest.lsn:itemEvents";
        Server.invoke("com.zallador.cloudstreams.ns.CloudStreamsListenerNodeFactory:createListener", map("packageName", "CsRtProvider",
                "listenerAlias", listener, "connectionAlias", "deploytest.conns:events", "listenerName", "itemEvents",
                "listenerConnectionType", "bayeux_http_long_polling").getIData());
        IData updated = Server.invoke("pub.cloudstreams.admin.listener:update", map("listenerAlias", listener, "connectionAlias",
                "deploytest.conns:events", "enabled", "false", "connectionGroupProperties", map("hp.endpoint", "http://127.0.0.1:1/cometd").getIData(),
                "subscriber", map("name", "itemChanged", "path", "/topic/items").getIData(), "event", map("action", map("service",
                map("name", "deploytest.lsn:onItemEvent", "runAsUser", "Administrator").getIData(), "log", map("level", "INFO").getIData())
                .getIData()).getIData()).getIData());
        assertEquals(ValuesEmulator.getString(updated, "statusMessage"), "true", ValuesEmulator.getString(updated, "status"));
        // Extracted listener properties carry connection group values with a _CONN_ prefix and
        // event action values with an _EVENT_ prefix; the event service is already present before
        // the deploy.
        assertEquals("deploytest.lsn:onItemEvent", property(extract("lsn", null, listener)[0], "_EVENT_name"));

        // The component is named by the listener alias itself, and only the connection endpoint is
        // substituted.
        String messages = deploy("lsn", listener, "_CONN_hp.endpoint", "http://127.0.0.1:2/cometd");
        assertFalse(messages, messages.contains("ERROR"));
        // A second extract into lsnAfter reads the deployed state back: the new endpoint, with the
        // event service, run-as user and log level unchanged.
        IData c = extract("lsnAfter", null, listener)[0];
        assertEquals("http://127.0.0.1:2/cometd", property(c, "_CONN_hp.endpoint"));
        assertEquals("deploytest.lsn:onItemEvent", property(c, "_EVENT_name"));
        assertEquals("Administrator", property(c, "_EVENT_runAsUser"));
        assertEquals("INFO", property(c, "_EVENT_level"));
    }

    @Test public void aConnectionThatIsNotThereIsReportedOnDeployAndTheOthersGoOn() throws Exception {
        // Both nodes are made from the same properties and extracted together; gone is then
        // removed before the deploy, so the archive names an asset the server no longer has.
        IDataMap props = map("connectorID", "CsRtRest_v1", "providerName", "CsRtProvider", "providerConnectionType", "sagcloud",
                "connectionEnabled", "false", "connectionGroupProperties", map("cn.providerUrl", "https://a.example").getIData(),
                "connectionManagerProperties", map("poolEnable", "false").getIData());
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "deploytest.conns:gone", "node_pkg", "WmCloudStreams",
                "node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData());
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "deploytest.conns:kept", "node_pkg", "WmCloudStreams",
                "node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData());
        IData[] components = extract("gonekept", null, "deploytest.conns:gone", "deploytest.conns:kept");
        Server.invoke("wm.cloudstreams.connection.ui:remove", map("connectionAlias", "deploytest.conns:gone").getIData());
        // Only kept, taken as components[1], gets a substitution; this relies on extract returning
        // components in the order the nodes were passed.
        String messages = deploy("gonekept", ValuesEmulator.getString(components[1], "name"), "cn.providerUrl", "https://b.example");
        // The pattern demands exactly two lines in this order, one ERROR and then one UPDATE, so
        // the missing connection is reported without stopping the deploy of the other one.
        assertTrue(messages, messages.matches("ERROR: [^\n]*\nUPDATE: [^\n]*\n"));
        assertEquals("https://b.example", ValuesEmulator.getString(com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager
                .getConnectionDataNode("deploytest.conns:kept").getConnectionGroupProperties(), "cn.providerUrl"));
    }

    @Test public void anUnchangedConnectorServiceIsDeployedBesideAChangedOneWithoutAnError() throws Exception {
        // Two connections and two connector services bound to svcA are created; both services go
        // into the archive, but only getItem gets a variable, moving it to svcB.
        for (String c : new String[] {"deploytest.conns:svcA", "deploytest.conns:svcB"})
            Server.invoke("wm.cloudstreams.connection.ui:create", map("connectionAlias", c, "packageName", "CsRtProvider",
                    "connectorID", "CsRtRest_v1", "connectionGroupProperties", map("cn.providerUrl", "http://127.0.0.1:1").getIData()).getIData());
        for (String s : new String[] {"getItem", "createItem"})
            Server.invoke("com.zallador.cloudstreams.ns.service.CloudService:create", map("service", map("cloudServiceName", "deploytest.svc:" + s,
                    "packageName", "CsRtProvider", "connectorId", "CsRtRest_v1", "connectionName", "deploytest.conns:svcA", "domainId", "items",
                    "interactionId", s).getIData()).getIData());
        extract("svc", null, "deploytest.svc:getItem", "deploytest.svc:createItem");
        // createItem keeps its values: the updater's "no changes" answer is no error
        String messages = deploy("svc", "deploytest.svc:getItem", "connectionAlias", "deploytest.conns:svcB");
        assertFalse(messages, messages.contains("ERROR"));
        // A fresh extract into svcAfter shows getItem's connectionAlias as svcB.
        assertEquals("deploytest.conns:svcB", property(extract("svcAfter", null, "deploytest.svc:getItem")[0], "connectionAlias"));
    }

    @Test public void deletingAConnectionThatIsNotThereIsReported() throws Exception {
        // A connection name with no node still yields messages starting with a DELETE line rather
        // than an exception.
        assertTrue(delete("iscloudstreamsconnection", "deploytest.conns:none").startsWith("DELETE: "));
    }

    @Test public void anAssetOfAnotherProductIsNotTaken() throws Exception {
        try {
            // A type this package has no deployer for makes the deployer throw, with the type
            // named in the message.
            delete("isjdbcadapterconnection", "some.conns:db");
            fail();
        } catch (ServiceException e) {
            assertEquals("No deployer for assets of type isjdbcadapterconnection", e.getMessage());
        }
        // The listener-service type is taken; for a listener that does not exist, every line is a
        // DELETE line, so stripping them all leaves the empty string.
        assertEquals("", delete("iscloudstreamslistenerservice", "deploytest.lsn:none").replaceAll("DELETE: .*\n", ""));
    }

    @Test public void aSimulatedDeployChangesNothing() throws Exception {
        // With simulate "true", the variables are sent but reportInterval must equal the value
        // read before the deploy, not a fixed number.
        extract("simulated", "iscloudstreamsadmindatabaseconfig");
        String before = ValuesEmulator.getString(Server.invoke("cloudstreams.db:getSettings", IDataFactory.create()), "pg.PgMenConfiguration.reportInterval");
        Server.invoke("wm.server.deployer:deploy", map("archive", archive("simulated"), "simulate", "true", "variables",
                map("CloudStreams.Administration.DatabaseConfig", map("pg.PgMenConfiguration.reportInterval", "999").getIData()).getIData()).getIData());
        assertEquals(before, ValuesEmulator.getString(Server.invoke("cloudstreams.db:getSettings", IDataFactory.create()), "pg.PgMenConfiguration.reportInterval"));
    }

    @Test public void anArchiveIsRequiredAndAnUnknownPropertyIsRefused() throws Exception {
        try {
            // Extract without an archive throws "archive is required" before any component is
            // read.
            Server.invoke("wm.server.deployer:extract", map("implementationType", "iscloudstreamsadmindatabaseconfig").getIData());
            fail();
        } catch (ServiceException e) {
            assertEquals("archive is required", e.getMessage());
        }
        extract("unknown", "iscloudstreamsadmindatabaseconfig");
        try {
            // A substitution for a property the component does not have throws, naming both the
            // property and the component.
            deploy("unknown", "CloudStreams.Administration.DatabaseConfig", "pg.no.such", "1");
            fail();
        } catch (ServiceException e) {
            assertEquals("No property pg.no.such in CloudStreams.Administration.DatabaseConfig", e.getMessage());
        }
    }
}
