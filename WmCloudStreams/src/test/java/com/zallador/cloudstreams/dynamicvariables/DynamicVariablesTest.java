/*
 * Runs the host's dynamic-variables services against a server started on a temporary copy of the
 * package home, so the files they rewrite are scratch copies. start builds that copy: it copies
 * the config folder and manifest, resets two keys in wst-config.properties, writes a connection
 * node file for the package ConnPkg, starts the server and registers the test provider
 * CsRtProvider. Each test passes variables through apply and checks the effect where it lands: the
 * properties file, a node file, the outbound password store or the OAuth details file. The
 * template tests first load a further package and read generateTemplate. All tests share one
 * server and one set of files, so values written by one test remain for the later ones; the
 * look-up tests register lookup as a Java service and call ConnectionFieldLookup directly.
 */
package com.zallador.cloudstreams.dynamicvariables;

import static com.zallador.cloudstreams.CoreStart.map;
import static com.zallador.cloudstreams.CoreStart.copy;
import static org.junit.Assert.*;

import com.zallador.cloudstreams.dynamicvariables.processors.connection.CloudStreamsConnectionProcessor;
import com.zallador.cloudstreams.dynamicvariables.processors.connection.ConnectionFieldLookup;
import com.zallador.is.dynamicvariables.DynamicVariablesConfigException;
import com.zallador.is.dynamicvariables.assets.ILookupOption;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The package's dynamic-variable processors, registered with the host's framework (META-INF/services), apply
 * (wm.server.dynamicvariables:apply, generateTemplate) variables to the DB settings (wst-config.properties) and to a
 * connection's node file, in a copy of the package home.
 */
public class DynamicVariablesTest {
    /**
     * Set once in start: packages is the temporary folder holding the copied home and the test
     * packages; wstConfig and connectionNode are the files read back after applying variables.
     */
    private static File packages, wstConfig, connectionNode;

    @BeforeClass public static void start() throws Exception {
        packages = Files.createTempDirectory("dynvars").toFile();
        File home = new File(packages, "WmCloudStreams");
        copy(Server.findPackageHome().toPath().resolve("config"), home.toPath().resolve("config"));
        Files.copy(Server.findPackageHome().toPath().resolve("manifest.v3"), home.toPath().resolve("manifest.v3"));
        wstConfig = new File(home, "config/resources/wst-config.properties");
        Properties wst = new Properties();
        // Entries of an existing file are kept; only the two keys the tests check are reset,
        // pg.jdbc.active to false and reportInterval to 60, so the values true and 120 show up as
        // changes.
        if (wstConfig.isFile()) try (FileInputStream in = new FileInputStream(wstConfig)) { wst.load(in); }
        wst.setProperty("pg.jdbc.active", "false");
        wst.setProperty("pg.PgMenConfiguration.reportInterval", "60");
        try (FileOutputStream out = new FileOutputStream(wstConfig)) { wst.store(out, null); }
        // a connection of the package ConnPkg, as its node file keeps it
        connectionNode = new File(packages, "ConnPkg/ns/conns/sf/node.ndf");
        connectionNode.getParentFile().mkdirs();
        // The node keeps cn.url and cn.timeout as group properties and poolMax as a manager
        // property; cn.timeout is there to show that applying one key leaves the others as they
        // were.
        IDataMap props = new IDataMap();
        props.put("connectionGroupProperties", map("cn.url", "http://old.example", "cn.timeout", "30").getIData());
        props.put("connectionManagerProperties", map("poolMax", "10").getIData());
        // The node file is written before Server.start, so it is already on disk under the copied
        // packages folder when the server starts.
        new XMLCoder().writeToFile(connectionNode, Values.use(map("node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData()));
        // The server starts on the copied home, not the real package home, so the tests read and
        // change the copies.
        Server.start(home);
        // the test connector's provider, beside the package
        copy(new File(DynamicVariablesTest.class.getResource("/runtime/CsRtProvider").toURI()).toPath(), new File(packages, "CsRtProvider").toPath());
        // The provider is registered by name after the start; the connections written by the
        // template tests name CsRtProvider as their provider.
        com.wm.app.b2b.server.Server.invoke("wm.cloudstreams.provider.lifecycle.bootstrap:registerProvider", map("providerName", "CsRtProvider").getIData());
    }

    @AfterClass public static void stop() {
        Server.stop();
        // Clears the system property the first test sets, so it does not carry over into later
        // test classes in the same JVM.
        System.clearProperty("dv.test.active");
    }


    /** Applies the variables through the host's dynamic-variables service. */
    private static void apply(Properties variables) throws Exception {
        // Copies each property into one document with its key unchanged and passes it as
        // variables; in the keys a doubled dot stands where the name itself has a dot, so
        // pg..jdbc..active ends up as pg.jdbc.active in the file.
        IDataMap record = new IDataMap();
        for (String key : variables.stringPropertyNames()) record.put(key, variables.getProperty(key));
        Server.invoke("wm.server.dynamicvariables:apply", map("variables", record.getIData()).getIData());
    }

    private static Properties load(File f) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
        return p;
    }

    private static IData connectionGroup() throws Exception {
        IData node = new XMLCoder().readFromFile(connectionNode).getIData();
        // The node file is read fresh from disk on each call, so the test sees what apply wrote,
        // then walks cloudNodeProperties down to connectionGroupProperties.
        return (IData) ValuesEmulator.get((IData) ValuesEmulator.get(node, "cloudNodeProperties"), "connectionGroupProperties");
    }

    @Test public void dbSettingsAndAConnectionTakeTheirVariables() throws Exception {
        System.setProperty("dv.test.active", "true");
        Properties vars = new Properties();
        // The value refers to the system property set above; the expected file value true shows
        // the reference was resolved before writing.
        vars.setProperty("cloudstreamsdatabaseconfig.DatabaseConfig.pg..jdbc..active", "${dv.test.active}");
        vars.setProperty("cloudstreamsdatabaseconfig.DatabaseConfig.pg..PgMenConfiguration..reportInterval", "120");
        // Key layout: the processor prefix, the package ConnPkg, the node conns:sf, the connection
        // configuration section, then the field with its dots doubled, cn..url for cn.url.
        vars.setProperty("cloudstreamsconnection.ConnPkg.conns:sf.connectionconfiguration.cn..url", "https://new.example");
        vars.setProperty("cloudstreamsconnection.ConnPkg.conns:sf.connectionconfiguration.cr..password", "s3cret");
        apply(vars);

        Properties wst = load(wstConfig);
        assertEquals("true", wst.getProperty("pg.jdbc.active"));
        assertEquals("120", wst.getProperty("pg.PgMenConfiguration.reportInterval"));
        IData group = connectionGroup();
        assertEquals("https://new.example", ValuesEmulator.getString(group, "cn.url"));
        // cn.timeout was not among the variables and keeps its value 30.
        assertEquals("30", ValuesEmulator.getString(group, "cn.timeout"));
        // the password goes to the password store, not into the node file
        assertNull(ValuesEmulator.get(group, "cr.password"));
        // The store key is made of a prefix, the node name conns:sf and the field cr.password.
        assertEquals("s3cret", OutboundPasswordManager.retrievePassword("com.zallador.cloudstream.conns:sf.cr.password").toString());
    }

    @Test public void theLargeFileSettingsLeaveTheDbSettingsAlone() throws Exception {
        Properties vars = new Properties();
        vars.setProperty("cloudstreamslargefileconfig.LargeFileConfig.wst..largedata..threshold", "1048576");
        // A DatabaseConfig key under the large-file prefix; the assertion requires that it does
        // not change pg.jdbc.active.
        vars.setProperty("cloudstreamslargefileconfig.DatabaseConfig.pg..jdbc..active", "bogus");
        apply(vars);
        Properties wst = load(wstConfig);
        assertEquals("1048576", wst.getProperty("wst.largedata.threshold"));
        // assertNotEquals rather than a fixed value, because the value is true if the first test
        // ran before and false otherwise.
        assertNotEquals("bogus", wst.getProperty("pg.jdbc.active"));
    }

    @Test public void theTemplateHoldsTheFieldsOfTheConnectionsOfALoadedPackage() throws Exception {
        // a connection of the package TplPkg, as its node file keeps it; the package loads after the start
        File node = new File(packages, "TplPkg/ns/tpl/conns/orders/node.ndf");
        node.getParentFile().mkdirs();
        // Besides the properties seen in ConnPkg's node, this node names a connector, the provider
        // registered in start and a connection type, and it is disabled.
        IDataMap props = map("connectorID", "CsRtRest_v1", "providerName", "CsRtProvider", "providerConnectionType", "sagcloud",
                "connectionEnabled", "false", "connectionGroupProperties", map("cn.providerUrl", "http://orders.example").getIData(),
                "connectionManagerProperties", map("poolMax", "7").getIData());
        new XMLCoder().writeToFile(node, Values.use(map("node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData()));
        // loadPackage must succeed, so the package and its connection are known before the
        // template is asked for.
        assertTrue(com.wm.app.b2b.server.PackageManager.loadPackage("TplPkg", false));

        // generateTemplate takes an empty input and answers under template, with one string per
        // variable key.
        IData template = (IData) ValuesEmulator.get(Server.invoke("wm.server.dynamicvariables:generateTemplate", IDataFactory.create()), "template");
        // The node name tpl.conns:orders appears as tpl..conns:orders, its dot doubled like a
        // field's; group fields sit under connectionconfiguration, pool fields under
        // connectionmanagement.
        assertEquals("http://orders.example", ValuesEmulator.getString(template, "cloudstreamsconnection.TplPkg.tpl..conns:orders.connectionconfiguration.cn..providerUrl"));
        assertEquals("7", ValuesEmulator.getString(template, "cloudstreamsconnection.TplPkg.tpl..conns:orders.connectionmanagement.poolMax"));
        // the DB settings' processor gives no template: their variables are written by hand (see the test above)
        for (String key : ValuesEmulator.getKeys(template)) assertFalse(key, key.startsWith("cloudstreamsdatabaseconfig."));

        // the template, edited, applied back to the connection's node file
        Properties edited = new Properties();
        edited.setProperty("cloudstreamsconnection.TplPkg.tpl..conns:orders.connectionmanagement.poolMax", "9");
        // Only poolMax is applied; the node file is then read back to find 9 among its manager
        // properties.
        apply(edited);
        IData saved = new XMLCoder().readFromFile(node).getIData();
        assertEquals("9", ValuesEmulator.getString((IData) ValuesEmulator.get((IData) ValuesEmulator.get(saved, "cloudNodeProperties"), "connectionManagerProperties"), "poolMax"));
    }

    @Test public void aConnectionWithoutAStoredPasswordIsInTheTemplate() throws Exception {
        File node = new File(packages, "PwPkg/ns/pw/conns/nopass/node.ndf");
        node.getParentFile().mkdirs();
        // cr.password is present but empty, with no password stored for it; the template must
        // still hold this connection's other fields.
        IDataMap props = map("connectorID", "CsRtRest_v1", "providerName", "CsRtProvider", "providerConnectionType", "sagcloud",
                "connectionEnabled", "false", "connectionGroupProperties", map("cn.providerUrl", "http://nopass.example", "cr.password", "").getIData(),
                "connectionManagerProperties", map("poolMax", "3").getIData());
        new XMLCoder().writeToFile(node, Values.use(map("node_type", "CloudConnectionNode", "cloudNodeProperties", props.getIData()).getIData()));
        assertTrue(com.wm.app.b2b.server.PackageManager.loadPackage("PwPkg", false));

        IData template = (IData) ValuesEmulator.get(Server.invoke("wm.server.dynamicvariables:generateTemplate", IDataFactory.create()), "template");
        assertEquals("http://nopass.example", ValuesEmulator.getString(template, "cloudstreamsconnection.PwPkg.pw..conns:nopass.connectionconfiguration.cn..providerUrl"));
    }

    @Test public void anOAuthAliasTakesItsInstanceUrl() throws Exception {
        Properties vars = new Properties();
        vars.setProperty("cloudstreamsoauthtokens.dvOAuth.instanceUrl", "https://two.example");
        // no alias yet, so no OAuth details file: nothing to apply
        apply(vars);
        // Adding the alias creates the OAuth details file under config/auth of the copied home, so
        // the second apply has a file to change.
        Server.invoke("cloudstreams.oauth:addV20Alias", map("aliasName", "dvOAuth", "providerId", "sf", "clientId", "id1",
                "clientSecret", "secret1", "accessToken", "token1", "instanceUrl", "https://one.example").getIData());
        apply(vars);
        String details = new String(Files.readAllBytes(new File(packages, "WmCloudStreams/config/auth/cls-oauthDetails.xml").toPath()));
        // The file is checked as text: the new instance URL must appear as a propertyValue
        // attribute.
        assertTrue(details, details.contains("propertyValue=\"https://two.example\""));
    }

    // ---- field look-ups: the connector's look-up service is called with the connection's variables ----

    public static IData lookup(IData in) {
        // Answers an error unless cn.url arrived as the asset map gave it, so passing tests show
        // the connection's variables reached the service; otherwise it adds two options and
        // returns the input document.
        IData group = (IData) ValuesEmulator.get(in, "connectionGroupProperties");
        if (!"https://lookup.example".equals(ValuesEmulator.getString(group, "cn.url"))) ValuesEmulator.put(in, "error", "wrong url");
        else ValuesEmulator.put(in, "values", new IData[] {map("name", "v1", "displayName", "Version 1").getIData(), map("name", "v2").getIData()});
        return in;
    }

    private static List<ILookupOption> lookUp(Map<String, String> assetProperties) throws Exception {
        // Registers lookup under dvtest.lookups:versions on every call; it has to be public and
        // static to be found through getMethod.
        new JavaService(null, NSName.create("dvtest.lookups:versions"), DynamicVariablesTest.class.getMethod("lookup", IData.class)).register();
        // The service is named here as dvtest..lookups:versions, which matches the registered
        // dvtest.lookups:versions once the doubled dot is read as one; lookupValues returns the
        // options.
        return new ConnectionFieldLookup("dvtest..lookups:versions", null, assetProperties, new CloudStreamsConnectionProcessor()).lookupValues();
    }

    @Test public void aFieldLookupReturnsTheServiceOptions() throws Exception {
        Map<String, String> asset = new HashMap<>();
        asset.put("cloudstreamsconnection.ConnPkg.conns:sf.connectionconfiguration.cn..url", "https://lookup.example");
        List<ILookupOption> options = lookUp(asset);
        assertEquals(2, options.size());
        // The first option has a displayName, so Version 1 is shown; the second has only a name,
        // so v2 is shown.
        assertEquals("Version 1", options.get(0).getDisplayValue());
        assertEquals("v2", options.get(1).getDisplayValue());
    }

    @Test public void aLookupErrorOfTheServiceIsThrown() throws Exception {
        Map<String, String> asset = new HashMap<>();
        asset.put("cloudstreamsconnection.ConnPkg.conns:sf.connectionconfiguration.cn..url", "https://other.example");
        // The service's error string becomes the exception message unchanged.
        try { lookUp(asset); fail(); } catch (DynamicVariablesConfigException e) { assertEquals("wrong url", e.getMessage()); }
    }

    @Test public void aLookupNeedsTheConnectionConfiguration() throws Exception {
        Map<String, String> asset = new HashMap<>();
        // Only a connectionmanagement key is given and no connectionconfiguration one, so the
        // look-up fails with a configuration exception.
        asset.put("cloudstreamsconnection.ConnPkg.conns:sf.connectionmanagement.poolMax", "5");
        try { lookUp(asset); fail(); } catch (DynamicVariablesConfigException e) { assertTrue(e.getMessage().contains("madatory")); }
    }
}
