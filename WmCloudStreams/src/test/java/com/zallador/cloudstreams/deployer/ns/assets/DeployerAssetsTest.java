package com.zallador.cloudstreams.deployer.ns.assets;

import static com.zallador.cloudstreams.CoreStart.map;
import static com.zallador.cloudstreams.CoreStart.copy;
import static org.junit.Assert.*;

import com.zallador.util.IDataMap;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.handlers.AbstractAssetHandler;
import com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J34: the package's deployer assets, registered with the host's deployer (META-INF/services): the DB settings are
 * extracted from the settings file and deployed with substituted values through cloudstreams.db:updateSettings; a
 * connection is extracted from its node with its properties and references. The package runs from a copy of its folder.
 */
public class DeployerAssetsTest {
    private static File archive, home;

    @BeforeClass public static void start() throws Exception {
        File packages = Files.createTempDirectory("deployer").toFile();
        home = new File(packages, "WmCloudStreams");
        copy(Server.findPackageHome().toPath().resolve("config"), home.toPath().resolve("config"));
        Files.copy(Server.findPackageHome().toPath().resolve("manifest.v3"), home.toPath().resolve("manifest.v3"));
        archive = new File(packages, "archive");
        // the connection's run-time state history size, which the package's settings file does not name yet
        Files.writeString(home.toPath().resolve("config/resources/wst-config.properties"), "\nwst.connection.stateDetailSize=5\n",
                java.nio.file.StandardOpenOption.APPEND);
        copy(new File(DeployerAssetsTest.class.getResource("/meta/CsMetaProvider").toURI()).toPath(), new File(packages, "CsMetaProvider").toPath());
        copy(new File(DeployerAssetsTest.class.getResource("/runtime/CsRtProvider").toURI()).toPath(), new File(packages, "CsRtProvider").toPath());
        Server.start(home);
        // the provider of the test connector (a provider package beside the package)
        Server.invoke("wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider", map("providerName", "CsMetaProvider").getIData());
        Server.invoke("wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider", map("providerName", "CsRtProvider").getIData());
        // the host's JDBC function "CloudStreams" as its configuration keeps it
        new XMLCoder().writeToFile(new File(Server.getResources().getJdbcFunctionDir(), "CloudStreams.xml"),
                Values.use(map("connPoolAlias", "CloudStreams").getIData()));
    }

    @AfterClass public static void stop() { Server.stop(); }


    private static AbstractDeployerImpl deployer(String implementationType) {
        for (AbstractDeployerImpl d : ServiceLoader.load(AbstractDeployerImpl.class)) if (d.getAssetImplementationType().equals(implementationType)) return d;
        throw new AssertionError("no deployer for " + implementationType);
    }

    private static AbstractAssetHandler handler() { return ServiceLoader.load(AbstractAssetHandler.class).iterator().next(); }

    private static void set(ComponentConfig c, String name, String value) {
        PropertyConfig p = c.getProperty(name);
        assertNotNull(name, p);
        p.setValue(value);
    }

    private static String messages(List<AcdlReportMessage> messages) {
        StringBuilder sb = new StringBuilder();
        for (AcdlReportMessage m : messages) sb.append(m.getType()).append(": ").append(m.getMessage()).append('\n');
        return sb.toString();
    }

    @Test public void dbSettingsAreExtractedAndDeployedWithSubstitutedValues() throws Exception {
        AbstractDeployerImpl db = deployer("iscloudstreamsadmindatabaseconfig");
        FileHandler files = new FileHandler(archive);
        List<AcdlReportMessage> messages = new ArrayList<>();
        List<ComponentConfig> components = db.extract(files, messages);
        assertEquals(messages(messages), 1, components.size());
        ComponentConfig c = components.get(0);
        assertEquals("CloudStreams.Administration.DatabaseConfig", c.getName());
        assertEquals("JDBCFunctionalAlias.CloudStreams", c.getReferences().get(0).getName());

        set(c, "pg.jdbc.active", "true");
        set(c, "pg.PgMenConfiguration.reportInterval", "300");
        CompositeConfig composite = new CompositeConfig("test");
        composite.addComponent(c);
        messages.clear();
        db.deploy(composite, files, messages);
        assertFalse(messages(messages), messages(messages).contains("ERROR"));
        IData settings = Server.invoke("cloudstreams.db:getSettings", IDataFactory.create());
        assertEquals("true", ValuesEmulator.getString(settings, "pg.jdbc.active"));
        assertEquals("300", ValuesEmulator.getString(settings, "pg.PgMenConfiguration.reportInterval"));
    }

    @Test public void largeDataSettingsAreDeployedThroughTheGeneralSettingsPage() throws Exception {
        AbstractDeployerImpl largeData = deployer("iscloudstreamslargefileconfig");
        FileHandler files = new FileHandler(new File(archive.getParentFile(), "largedata"));
        List<AcdlReportMessage> messages = new ArrayList<>();
        ComponentConfig c = largeData.extract(files, messages).get(0);
        assertEquals("CloudStreams.Administration.General.LargeFileConfig", c.getName());
        set(c, "wst.largedata.threshold", "1048576");
        CompositeConfig composite = new CompositeConfig("test");
        composite.addComponent(c);
        messages.clear();
        largeData.deploy(composite, files, messages);
        assertFalse(messages(messages), messages(messages).contains("ERROR"));
        java.util.Properties wst = new java.util.Properties();
        try (var in = new java.io.FileInputStream(new File(home, "config/resources/wst-config.properties"))) { wst.load(in); }
        assertEquals("1048576", wst.getProperty("wst.largedata.threshold"));
    }

    @Test public void aConnectionIsExtractedWithItsPropertiesAndReferences() throws Exception {
        // the connection node as the host's deployer makes it from an archive (through the package's node factory)
        IDataMap props = map("connectorID", "CsMetaRest_v1", "providerName", "CsMetaProvider", "providerConnectionType", "sagcloud",
                "connectionEnabled", "true", "connectionGroupProperties",
                map("cn.providerUrl", "https://api.example", "oa.alias_key", "sfOAuth", "cn.webproxyAlias", "proxy1").getIData(),
                "connectionManagerProperties", map("poolEnable", "false").getIData());
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "deploytest.conns:sf", "node_pkg", "WmCloudStreams",
                "node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData());
        List<AcdlReportMessage> messages = new ArrayList<>();
        ComponentConfig c = handler().extract(new NSNodeAsset(Namespace.current().getNode("deploytest.conns:sf")), messages);
        assertNotNull(messages(messages), c);
        assertEquals("iscloudstreamsconnection", c.getImplementationType());
        // the connection state first, then the group and the manager properties
        assertEquals("connectionEnabled", c.getProperties().get(0).getName());
        assertEquals("true", c.getProperties().get(0).getValue());
        assertEquals("https://api.example", c.getProperty("cn.providerUrl").getValue());
        assertEquals("false", c.getProperty("poolEnable").getValue());
        List<String> references = new ArrayList<>();
        for (var r : c.getReferences()) references.add(r.getName());
        assertTrue(references.toString(), references.contains("CloudStreams.OAuthTokens.sfOAuth"));
        assertTrue(references.toString(), references.contains("ProxyServerAlias.proxy1"));
    }

    @Test public void aConnectionIsDeployedWithASubstitutedValue() throws Exception {
        IDataMap props = map("connectorID", "CsRtRest_v1", "providerName", "CsRtProvider", "providerConnectionType", "sagcloud",
                "connectionEnabled", "false", "connectionGroupProperties", map("cn.providerUrl", "https://old.example").getIData(),
                "connectionManagerProperties", map("poolEnable", "false").getIData());
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "deploytest.conns:dep", "node_pkg", "WmCloudStreams",
                "node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData());
        List<AcdlReportMessage> messages = new ArrayList<>();
        ComponentConfig c = handler().extract(new NSNodeAsset(Namespace.current().getNode("deploytest.conns:dep")), messages);
        set(c, "cn.providerUrl", "https://new.example");
        set(c, "poolEnable", "true");
        CompositeConfig composite = new CompositeConfig("test");
        composite.addComponent(c);
        handler().postDeploy(composite, messages);
        assertFalse(messages(messages), messages(messages).contains("ERROR"));
        // the group and the manager property are back without the prefixes the deployer sends them with
        var node = com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager.getConnectionDataNode("deploytest.conns:dep");
        assertEquals("https://new.example", ValuesEmulator.getString(node.getConnectionGroupProperties(), "cn.providerUrl"));
        assertNull(ValuesEmulator.get(node.getConnectionGroupProperties(), "CPROP$cn.providerUrl"));
        assertEquals("true", ValuesEmulator.getString(node.getConnectionManagerProperties(), "poolEnable"));
        assertFalse(node.isConnectionEnabled());
    }

    @Test public void anOAuthAliasIsExtractedAndDeployedWithSubstitutedValuesAndDeleted() throws Exception {
        IData added = Server.invoke("cloudstreams.oauth:addV20Alias", map("aliasName", "depOAuth", "providerId", "sf",
                "clientId", "id1", "clientSecret", "secret1", "accessToken", "token1", "instanceUrl", "https://one.example").getIData());
        assertEquals(ValuesEmulator.getString(added, "errorMessage"), "true", ValuesEmulator.getString(added, "status"));
        AbstractDeployerImpl oauth = deployer("iscloudstreamsoauthtokens");
        FileHandler files = new FileHandler(new File(archive.getParentFile(), "oauth"));
        assertTrue(oauth.canExtractAssets(files));
        List<AcdlReportMessage> messages = new ArrayList<>();
        ComponentConfig c = null;
        for (ComponentConfig e : oauth.extract(files, messages)) if (e.getName().endsWith(".depOAuth")) c = e;
        assertNotNull(messages(messages), c);
        // the secrets come out of the password store
        assertEquals("secret1", c.getProperty("clientSecret").getValue());
        assertTrue(c.getProperty("clientSecret").isSecure());
        set(c, "clientId", "id2");
        set(c, "instanceUrl", "https://two.example");
        CompositeConfig composite = new CompositeConfig("test");
        composite.addComponent(c);
        messages.clear();
        oauth.deploy(composite, files, messages);
        assertFalse(messages(messages), messages(messages).contains("ERROR"));
        IData details = Server.invoke("cloudstreams.oauth:lookupDetails", map("aliasName", "depOAuth").getIData());
        assertEquals("id2", ValuesEmulator.getString(details, "clientId"));
        assertEquals("https://two.example", ValuesEmulator.getString(details, "instanceUrl"));

        messages.clear();
        oauth.delete(c.getName(), c.getName(), messages);
        assertFalse(messages(messages), messages(messages).contains("ERROR"));
        assertEquals("false", ValuesEmulator.getString(Server.invoke("cloudstreams.oauth:lookupDetails", map("aliasName", "depOAuth").getIData()), "status"));
    }

    @Test public void aStreamingProviderIsExtractedAndDeployedWithSubstitutedValuesAndDeleted() throws Exception {
        IData saved = Server.invoke("cloudstreams.streaming:saveProvider", map("name", "depStream", "streaming.prov.name", "depStream",
                "streaming.prov.endpoint", "http://127.0.0.1:1/cometd", "streaming.prov.client.type", "COMET", "streaming.prov.api.version", "1.0").getIData());
        assertEquals(ValuesEmulator.getString(saved, "err"), "saved", ValuesEmulator.getString(saved, "status"));
        AbstractDeployerImpl providers = deployer("iscloudstreamsstreamingproviders");
        FileHandler files = new FileHandler(new File(archive.getParentFile(), "streaming"));
        List<AcdlReportMessage> messages = new ArrayList<>();
        ComponentConfig c = null;
        for (ComponentConfig e : providers.extract(files, messages)) if (e.getName().endsWith(".depStream")) c = e;
        assertNotNull(messages(messages), c);
        set(c, "streaming.prov.endpoint", "http://127.0.0.1:2/cometd");
        CompositeConfig composite = new CompositeConfig("test");
        composite.addComponent(c);
        messages.clear();
        providers.deploy(composite, files, messages);
        assertFalse(messages(messages), messages(messages).contains("ERROR"));
        IData provider = Server.invoke("cloudstreams.streaming:getProvider", map("name", "depStream").getIData());
        assertEquals("http://127.0.0.1:2/cometd", ValuesEmulator.getString(provider, "streaming.prov.endpoint"));

        messages.clear();
        providers.delete(c.getName(), c.getName(), messages);
        assertFalse(messages(messages), messages(messages).contains("ERROR"));
        assertEquals("false", ValuesEmulator.getString(Server.invoke("cloudstreams.streaming:getProvider", map("name", "depStream").getIData()), "provider.isfound"));
    }

    @Test public void aStreamingSubscriberIsExtractedAndDeployedWithSubstitutedValues() throws Exception {
        // the provider's CometD server
        org.eclipse.jetty.server.Server cometd = new org.eclipse.jetty.server.Server();
        org.eclipse.jetty.server.ServerConnector connector = new org.eclipse.jetty.server.ServerConnector(cometd);
        connector.setHost("127.0.0.1");
        cometd.addConnector(connector);
        org.eclipse.jetty.ee10.servlet.ServletContextHandler context = new org.eclipse.jetty.ee10.servlet.ServletContextHandler("/");
        org.eclipse.jetty.ee10.servlet.ServletHolder holder = new org.eclipse.jetty.ee10.servlet.ServletHolder(org.cometd.server.http.jakarta.CometDServlet.class);
        holder.setInitOrder(1);
        holder.setAsyncSupported(true);
        context.addServlet(holder, "/cometd/*");
        cometd.setHandler(context);
        cometd.start();
        try {
        Server.invoke("cloudstreams.streaming:saveProvider", map("name", "subStream", "streaming.prov.name", "subStream",
                "streaming.prov.endpoint", "http://127.0.0.1:" + connector.getLocalPort() + "/cometd", "streaming.prov.client.type", "COMET", "streaming.prov.api.version", "1.0").getIData());
        IData saved = Server.invoke("cloudstreams.streaming:saveSubscriber", map("name", "depSub", "streaming.sub.name", "depSub",
                "streaming.sub.prov.name", "subStream", "streaming.sub.channel.endpoint", "/topic/a", "streaming.sub.channel.method", "GET",
                "streaming.sub.isenabled", "true", "streaming.sub.dest.type", "JOURNAL_LOG", "streaming.sub.dest.log.level", "INFO").getIData());
        assertEquals(ValuesEmulator.getString(saved, "err"), "saved", ValuesEmulator.getString(saved, "status"));
        AbstractDeployerImpl subscribers = deployer("iscloudstreamsstreamingsubscribers");
        FileHandler files = new FileHandler(new File(archive.getParentFile(), "subscribers"));
        List<AcdlReportMessage> messages = new ArrayList<>();
        ComponentConfig c = null;
        for (ComponentConfig e : subscribers.extract(files, messages)) if (e.getName().endsWith(".depSub")) c = e;
        assertNotNull(messages(messages), c);
        set(c, "streaming.sub.channel.endpoint", "/topic/b");
        CompositeConfig composite = new CompositeConfig("test");
        composite.addComponent(c);
        messages.clear();
        subscribers.deploy(composite, files, messages);
        assertFalse(messages(messages), messages(messages).contains("ERROR"));
        IData subscriber = Server.invoke("cloudstreams.streaming:getSubscriber", map("name", "depSub").getIData());
        assertEquals("/topic/b", ValuesEmulator.getString(subscriber, "streaming.sub.channel.endpoint"));

        messages.clear();
        subscribers.delete(c.getName(), c.getName(), messages);
        assertFalse(messages(messages), messages(messages).contains("ERROR"));
        assertEquals("false", ValuesEmulator.getString(Server.invoke("cloudstreams.streaming:getSubscriber", map("name", "depSub").getIData()), "subscriber.isfound"));
        } finally {
            cometd.stop();
        }
    }

    @Test public void aConnectionThatIsNotThereIsReportedOnDeployAndTheOthersGoOn() throws Exception {
        IDataMap props = map("connectorID", "CsRtRest_v1", "providerName", "CsRtProvider", "providerConnectionType", "sagcloud",
                "connectionEnabled", "false", "connectionGroupProperties", map("cn.providerUrl", "https://a.example").getIData(),
                "connectionManagerProperties", map("poolEnable", "false").getIData());
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "deploytest.conns:gone", "node_pkg", "WmCloudStreams",
                "node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData());
        Server.invoke("wm.server.ns:makeNode", map("node_nsName", "deploytest.conns:kept", "node_pkg", "WmCloudStreams",
                "node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData());
        List<AcdlReportMessage> messages = new ArrayList<>();
        ComponentConfig gone = handler().extract(new NSNodeAsset(Namespace.current().getNode("deploytest.conns:gone")), messages);
        ComponentConfig kept = handler().extract(new NSNodeAsset(Namespace.current().getNode("deploytest.conns:kept")), messages);
        Server.invoke("wm.cloudstreams.connection.ui:remove", map("connectionAlias", "deploytest.conns:gone").getIData());
        set(kept, "cn.providerUrl", "https://b.example");
        CompositeConfig composite = new CompositeConfig("test");
        composite.addComponent(gone);
        composite.addComponent(kept);
        messages.clear();
        handler().postDeploy(composite, messages);
        assertEquals(messages(messages), 2, messages.size());
        assertEquals(AcdlReportMessage.MessageType.ERROR, messages.get(0).getType());
        assertEquals(AcdlReportMessage.MessageType.UPDATE, messages.get(1).getType());
        assertEquals("https://b.example", ValuesEmulator.getString(com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager
                .getConnectionDataNode("deploytest.conns:kept").getConnectionGroupProperties(), "cn.providerUrl"));
    }

    @Test public void deletingAConnectionThatIsNotThereIsReported() {
        List<AcdlReportMessage> messages = new ArrayList<>();
        handler().delete("iscloudstreamsconnection", "deploytest.conns:none", messages);
        assertEquals(1, messages.size());
        assertEquals(AcdlReportMessage.MessageType.DELETE, messages.get(0).getType());
    }

    @Test public void anAssetOfAnotherProductIsNotTaken() {
        assertFalse(handler().handles("isjdbcadapterconnection"));
        assertTrue(handler().handles("iscloudstreamslistenerservice"));
    }

    @Test public void aSimulatedDeployChangesNothing() throws Exception {
        AbstractDeployerImpl db = deployer("iscloudstreamsadmindatabaseconfig");
        FileHandler files = new FileHandler(new File(archive.getParentFile(), "simulated"));
        List<AcdlReportMessage> messages = new ArrayList<>();
        ComponentConfig c = db.extract(files, messages).get(0);
        String before = ValuesEmulator.getString(Server.invoke("cloudstreams.db:getSettings", IDataFactory.create()), "pg.PgMenConfiguration.reportInterval");
        set(c, "pg.jdbc.active", "true");
        set(c, "pg.PgMenConfiguration.reportInterval", "999");
        CompositeConfig composite = new CompositeConfig("test");
        composite.addComponent(c);
        db.setSimulate(true);
        db.deploy(composite, files, messages);
        assertEquals(before, ValuesEmulator.getString(Server.invoke("cloudstreams.db:getSettings", IDataFactory.create()), "pg.PgMenConfiguration.reportInterval"));
    }
}
