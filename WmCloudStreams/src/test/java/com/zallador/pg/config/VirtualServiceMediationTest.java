/*
 * Runs the gateway inside an embedded server and checks that virtual services, built from a
 * definition string, mediate SOAP calls to a native quote service run as a local HTTP server.
 * Before each test a fresh native service starts, and its handler records every request body in
 * the shared received list. A definition from vsd is deployed in one of three ways: straight
 * through the service factory, through the deployment controller (gateway), or from the proxies
 * repository when the server starts. call then sends a getQuote request over the local transport,
 * and the test checks what the native service received, the reply, or the rows stored in the
 * database. A few tests drive one mediator or persister directly on hand-built message contexts.
 */
package com.zallador.pg.config;

import static com.zallador.cloudstreams.CoreStart.storedColumn;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.Server;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A virtual service deployed from its definition mediates a call to its native service (a local HTTP server). */
public class VirtualServiceMediationTest {
    /**
     * Replaced before every test, so route and the port passed to vsd always point at the current
     * test's server.
     */
    private static HttpServer nativeService;
    /**
     * A copy-on-write list because the HTTP server's handler thread adds to it while the test
     * thread reads it.
     */
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass public static void start() {
        // The server is started once for the whole class, so services deployed by earlier tests
        // stay deployed; each test therefore uses its own service name.
        Server.start(Server.findPackageHome());
    }

    @AfterClass public static void stop() {
        Server.stop();
    }

    /** Each test has its own native service. */
    @Before public void startNativeService() throws Exception {
        // Emptied first so that received.get(0) in a test is always that test's first request and
        // isEmpty means the native service was not called in this test.
        received.clear();
        nativeService = quoteService(received);
    }

    @After public void stopNativeService() {
        // A delay of 0 stops the server at once and frees its port before the next test creates a
        // new one.
        nativeService.stop(0);
    }

    /** A native service at /quote that keeps each request's body in received and answers a quote. */
    static HttpServer quoteService(List<String> received) throws Exception {
        // Port 0 lets the operating system choose a free port, which callers read back through
        // getAddress().getPort(); a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/quote", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole request body is read before the reply is sent, so the recorded body is
            // complete.
            ex.getRequestBody().transferTo(body);
            received.add(body.toString("UTF-8"));
            byte[] resp = ("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
                    + "<q:quote xmlns:q='urn:quotes'><q:price>42.5</q:price></q:quote></soapenv:Body></soapenv:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            // The exact byte length makes this a fixed-length response, so the write below must
            // send exactly resp.length bytes.
            ex.sendResponseHeaders(200, resp.length);
            ex.getResponseBody().write(resp);
            // Closing the exchange ends the response; without it the client would keep waiting for
            // the body.
            ex.close();
        });
        server.start();
        return server;
    }

    /** The service's stylesheet toNative (its key is global: the service name goes before it). */
    private static String toNative(String service) {
        // The identity template copies every node and attribute unchanged, except q:symbol, which
        // becomes q:ticker with the same text; for example, <q:symbol>ZAL</q:symbol> becomes
        // <q:ticker>ZAL</q:ticker>. Other elements keep their names.
        return "<xslt id='" + service + ".toNative'>"
            + "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:q='urn:quotes'>"
            + "<xsl:template match='q:symbol'><q:ticker><xsl:value-of select='.'/></q:ticker></xsl:template>"
            + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
            + "</xsl:stylesheet></xslt>";
    }

    /** The definition: its WSDL and stylesheets, an in-sequence, and the native endpoint (none when the in-sequence sends). */
    public static String vsd(String name, int port, String inSequence, boolean endpoint) {
        // name and port are pasted into the XML unescaped, so the name must be a plain identifier.
        // The WSDL's soap:address and the optional endpoint both use the same port, and the
        // outSequence's send returns the native reply to the caller.
        return "<service xmlns='http://ws.apache.org/ns/synapse' name='" + name + "'>"
            + "<resources><wsdl>"
            + "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
            + " xmlns:q='urn:quotes' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:quotes'>"
            + "<wsdl:types><xsd:schema targetNamespace='urn:quotes' elementFormDefault='qualified'>"
            + "<xsd:element name='getQuote'><xsd:complexType><xsd:sequence><xsd:element name='symbol' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
            + "<xsd:element name='quote'><xsd:complexType><xsd:sequence><xsd:element name='price' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
            + "</xsd:schema></wsdl:types>"
            + "<wsdl:message name='getQuoteIn'><wsdl:part name='p' element='q:getQuote'/></wsdl:message>"
            + "<wsdl:message name='getQuoteOut'><wsdl:part name='p' element='q:quote'/></wsdl:message>"
            + "<wsdl:portType name='QuotePT'><wsdl:operation name='getQuote'><wsdl:input message='q:getQuoteIn'/><wsdl:output message='q:getQuoteOut'/></wsdl:operation></wsdl:portType>"
            + "<wsdl:binding name='QuoteB' type='q:QuotePT'><soap:binding transport='http://schemas.xmlsoap.org/soap/http' style='document'/>"
            + "<wsdl:operation name='getQuote'><soap:operation soapAction='urn:getQuote'/><wsdl:input><soap:body use='literal'/></wsdl:input><wsdl:output><soap:body use='literal'/></wsdl:output></wsdl:operation></wsdl:binding>"
            + "<wsdl:service name='QuoteService'><wsdl:port name='QuotePort' binding='q:QuoteB'><soap:address location='http://127.0.0.1:" + port + "/quote'/></wsdl:port></wsdl:service>"
            + "</wsdl:definitions></wsdl>" + toNative(name) + "</resources>"
            + "<definition>"
            + "<inSequence>" + inSequence + "</inSequence>"
            + "<outSequence><send/></outSequence>"
            + (endpoint ? "<endpoint><address uri='http://127.0.0.1:" + port + "/quote'/></endpoint>" : "")
            + "</definition></service>";
    }

    private static String route(String xpath) {
        // The rule's send carries its own endpoint, which is why the routing tests pass port 0 and
        // no endpoint to vsd: only a request that satisfies the condition is sent on.
        return "<rule xpath=\"" + xpath + "\"><namespace prefix='q' uri='urn:quotes'/>"
            + "<send><endpoint><address uri='http://127.0.0.1:" + nativeService.getAddress().getPort() + "/quote'/></endpoint></send></rule>";
    }

    public static OMElement call(String service, String symbol) throws Exception {
        ConfigurationContext cfgCtx = ((IConfigurationContextSupplier) ConfigUtil.getInstance().getBean("configurationcontextsupplier")).getConfigurationContext();
        ServiceClient client = new ServiceClient(cfgCtx, null);
        Options opts = new Options();
        // The address joins the context's service path and the virtual service name, which must
        // match the name in the deployed definition.
        opts.setTo(new EndpointReference("local://" + cfgCtx.getServiceContextPath() + "/" + service));
        opts.setAction("urn:getQuote");
        // Axis2's own local transport (the package's "local" sender is the connection factory's)
        org.apache.axis2.description.TransportOutDescription local = new org.apache.axis2.description.TransportOutDescription("local");
        local.setSender(new org.apache.axis2.transport.local.LocalTransportSender());
        opts.setTransportOut(local);
        client.setOptions(opts);
        // symbol is inserted unescaped into the request XML, so it must not contain markup
        // characters. sendReceive blocks for the reply and throws AxisFault when the gateway
        // answers with a fault.
        return client.sendReceive(AXIOMUtil.stringToOM("<q:getQuote xmlns:q='urn:quotes'><q:symbol>" + symbol + "</q:symbol></q:getQuote>"));
    }

    private static void deploy(String vsd) throws Exception {
        // The factory turns the definition string into a service object, which the gateway
        // configuration then deploys.
        IServiceFactory factory = (IServiceFactory) ConfigUtil.getInstance().getBean("pgServiceFactory");
        PolicyGateway.getPGConfiguration().deployService(factory.createService(vsd), false);
    }

    @Test public void callIsMediatedToTheNativeService() throws Exception {
        // An empty in-sequence with an endpoint forwards the request unchanged, so the native
        // service must still see q:symbol rather than q:ticker.
        deploy(vsd("QuoteVS", nativeService.getAddress().getPort(), "", true));
        OMElement resp = call("QuoteVS", "ZAL");
        // received.toString() is the failure message, so a failed assertion shows everything the
        // native service got.
        assertTrue(received.toString(), received.get(0).contains("<q:symbol>ZAL</q:symbol>"));
        assertTrue(resp.toString(), resp.toString().contains("42.5"));
    }

    @Test public void requestIsTransformedAndRoutedByItsContent() throws Exception {
        // Traced for ZAL: the stylesheet turns q:symbol into q:ticker, then //q:ticker = 'ZAL' is
        // true, so the rule sends the request to the native service.
        deploy(vsd("RoutedQuoteVS", 0, "<xslt key='RoutedQuoteVS.toNative'/>" + route("//q:ticker = 'ZAL'"), false));
        OMElement resp = call("RoutedQuoteVS", "ZAL");
        assertTrue(received.toString(), received.get(0).contains("<q:ticker>ZAL</q:ticker>"));
        assertTrue(resp.toString(), resp.toString().contains("42.5"));
    }

    @Test public void requestNoRuleMatchesIsRejectedWithoutCallingTheNativeService() throws Exception {
        // Same definition as the routed test, but for ABC the rule's condition is false, so
        // nothing sends the request and the call must fail.
        deploy(vsd("GuardedQuoteVS", 0, "<xslt key='GuardedQuoteVS.toNative'/>" + route("//q:ticker = 'ZAL'"), false));
        try {
            call("GuardedQuoteVS", "ABC");
            fail("no rule routes ABC");
        } catch (AxisFault expected) {
        }
        // Checked after the fault, to prove the refusal happened in the gateway and not after a
        // native call.
        assertTrue(received.toString(), received.isEmpty());
    }

    /** The policy engine module collects the call; a log policy of the service stores it in the database. */
    @Test public void callOfAServiceWithALogPolicyIsStoredWithItsTimes() throws Exception {
        // The six-character random suffix gives every run a fresh service name, so a row stored by
        // an earlier run cannot satisfy the lookup below.
        String service = "LoggedQuoteVS" + java.util.UUID.randomUUID().toString().substring(0, 6);
        deploy(vsd(service, nativeService.getAddress().getPort(), "", true));
        com.zallador.pg.pgmen.policy.config.LogPolicyInfo log = new com.zallador.pg.pgmen.policy.config.LogPolicyInfo("LogInvocation", service);
        com.zallador.pg.pgmen.policy.config.JdbcConfig jdbc = new com.zallador.pg.pgmen.policy.config.JdbcConfig();
        log.setDestinationConfig(jdbc);
        // The log policy, with a JDBC destination, is registered after the deploy and before the
        // call, so the call is the one that gets logged.
        com.zallador.pg.pgmen.policy.PgMenPolicyManager.inst().registerPolicy(log);
        call(service, "ZAL");
        // Reads the TOTAL_TIME column of the transaction row stored for this service; null means
        // no row was found.
        String totalTime = storedColumn("PG_EVT_TRANSACTION", "TOTAL_TIME", service);
        assertNotNull("no transaction stored for " + service, totalTime);
        assertTrue(totalTime, Long.parseLong(totalTime) >= 0);
    }

    /** The gateway's deployment service: deploys the definition, or removes the service when it is null. */
    public static void gateway(String name, String vsd) throws Exception {
        // Builds the nested input the deployment controller takes: the top key (med:update or
        // med:remove) holds med:serviceInfos, which holds a one-element array under
        // med:serviceDeployInfo or med:serviceUndeployInfo. The key is always the name plus
        // "-key", so a remove matches the earlier update.
        com.zallador.util.IDataMap info = new com.zallador.util.IDataMap();
        info.put("med:name", name);
        info.put("med:key", name + "-key");
        if (vsd != null) info.put("med:vsdDoc", vsd);
        com.zallador.util.IDataMap infos = new com.zallador.util.IDataMap();
        infos.put(vsd != null ? "med:serviceDeployInfo" : "med:serviceUndeployInfo", new com.wm.data.IData[] {info.getIData()});
        com.zallador.util.IDataMap op = new com.zallador.util.IDataMap();
        op.put("med:serviceInfos", infos.getIData());
        com.zallador.util.IDataMap in = new com.zallador.util.IDataMap();
        in.put(vsd != null ? "med:update" : "med:remove", op.getIData());
        // The controller's reply is ignored here; callers check the outcome through later calls or
        // database rows.
        com.wm.app.b2b.server.Service.doInvoke(com.wm.lang.ns.NSName.create(
                "com.zallador.pg.integration.deployment.DeploymentController:" + (vsd != null ? "update" : "remove")), in.getIData());
    }

    /** A log policy in the definition's policy actions stores each call as a transaction in the database. */
    @Test public void logPolicyOfTheDefinitionStoresTheCall() throws Exception {
        String service = "PolicyQuoteVS" + java.util.UUID.randomUUID().toString().substring(0, 6);
        gateway(service, vsd(service, nativeService.getAddress().getPort(), "", true)
                .replace("</definition>", "<policyActions><logInvocation/></policyActions></definition>"));
        try {
            call(service, "ZAL");
            assertNotNull("no transaction stored for " + service, storedColumn("PG_EVT_TRANSACTION", "TOTAL_TIME", service));
        } finally {
            // Removing the service in finally keeps it out of the repository and configuration,
            // even when the assertion fails.
            gateway(service, null);
        }
    }

    private static int rows(String table, String service) throws Exception {
        // table is joined into the SQL text, so only the fixed table names used by these tests may
        // be passed; the service name is bound as a parameter.
        try (java.sql.Connection c = com.wm.app.b2b.server.JDBCConnectionManager.getConnection("CloudStreams");
             java.sql.PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE SERVICE_NAME = ?")) {
            ps.setString(1, service);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns exactly one row, so next() is not checked.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** A call the service refuses (an unidentified consumer) is one invocation: one violation and one transaction stored. */
    @Test public void refusedCallIsStoredOnce() throws Exception {
        String service = "RefusingQuoteVS" + java.util.UUID.randomUUID().toString().substring(0, 6);
        // The id-consumer step with anonymous access turned off refuses the local call, because
        // the caller cannot be identified by its IP address.
        gateway(service, vsd(service, nativeService.getAddress().getPort(), "<id-consumer allow-anon='false' rule='IP_ADDRESS'/>", true)
                .replace("</definition>", "<policyActions><logInvocation/></policyActions></definition>"));
        try {
            try {
                call(service, "ZAL");
                fail("an unidentified consumer is refused");
            } catch (AxisFault expected) {
            }
            // The rows can appear after the call has returned, so this polls every 100 ms, for at
            // most about 10 seconds, until the first violation row is there.
            for (int i = 0; i < 100 && rows("PG_EVT_POLICY_VIOLATION", service) == 0; i++) Thread.sleep(100);
            // The extra wait gives a second, duplicate row time to arrive, so the counts of
            // exactly 1 below can catch it.
            Thread.sleep(1500);
            assertEquals(1, rows("PG_EVT_POLICY_VIOLATION", service));
            assertEquals(1, rows("PG_EVT_TRANSACTION", service));
            assertTrue(received.isEmpty());
        } finally {
            gateway(service, null);
        }
    }

    /** Standalone: a service kept in the gateway's repository (config/proxies) is deployed again when the server starts. */
    @Test public void serviceInTheRepositoryIsDeployedAtTheStart() throws Exception {
        // Writes the definition to proxies/<name>/<name>.xml under the package config path, the
        // layout the server reads again when it starts.
        java.io.File dir = new java.io.File(ConfigUtil.getInstance().getPackageConfigPath(), "proxies/StartupQuoteVS");
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "StartupQuoteVS.xml").toPath(),
                vsd("StartupQuoteVS", nativeService.getAddress().getPort(), "", true).getBytes(StandardCharsets.UTF_8));
        try {
            Server.stop();
            // The native service is a separate HTTP server, so it keeps running across this
            // restart and the reloaded service can still reach it.
            Server.start(Server.findPackageHome());
            // Deployment at start may finish after start returns, so this polls for at most about
            // 10 seconds before asserting.
            for (int i = 0; i < 100 && PolicyGateway.getPGConfiguration().getPGService("StartupQuoteVS") == null; i++) Thread.sleep(100);
            assertNotNull(PolicyGateway.getPGConfiguration().getPGService("StartupQuoteVS"));
            assertTrue(call("StartupQuoteVS", "ZAL").toString().contains("42.5"));
        } finally {
            // Only the file on disk is removed; the service deployed at start stays deployed until
            // the server stops.
            org.apache.commons.io.FileUtils.deleteDirectory(dir);
        }
    }

    /** A virtual service sent to the gateway's deployment service is deployed, kept in config/proxies, answers
     *  after a restart, and is removed again with its definition. */
    @Test public void serviceDeployedThroughTheDeploymentServiceAnswers() throws Exception {
        String svc = "com.zallador.pg.integration.deployment.DeploymentController:";
        com.zallador.util.IDataMap info = new com.zallador.util.IDataMap();
        info.put("med:name", "DeployedQuoteVS");
        info.put("med:key", "DeployedQuoteVS-key");
        info.put("med:vsdDoc", vsd("DeployedQuoteVS", nativeService.getAddress().getPort(), "", true));
        com.zallador.util.IDataMap infos = new com.zallador.util.IDataMap();
        infos.put("med:serviceDeployInfo", new com.wm.data.IData[] {info.getIData()});
        com.zallador.util.IDataMap update = new com.zallador.util.IDataMap();
        update.put("med:serviceInfos", infos.getIData());
        com.zallador.util.IDataMap in = new com.zallador.util.IDataMap();
        in.put("med:update", update.getIData());
        // Same input shape as gateway, but here the reply is decoded: med:updateResponse, then
        // med:serviceResponses, then the first med:returnInfo entry, whose med:statusCode must be
        // "OK".
        com.zallador.util.IDataMap out = new com.zallador.util.IDataMap(com.wm.app.b2b.server.Service.doInvoke(
                com.wm.lang.ns.NSName.create(svc + "update"), in.getIData()));
        com.zallador.util.IDataMap resp = new com.zallador.util.IDataMap(out.getAsIData("med:updateResponse"));
        com.zallador.util.IDataMap one = new com.zallador.util.IDataMap(new com.zallador.util.IDataMap(
                resp.getAsIData("med:serviceResponses")).getAsIDataArray("med:returnInfo")[0]);
        assertEquals(one.toString(), "OK", one.getAsString("med:statusCode"));
        java.io.File dir = new java.io.File(ConfigUtil.getInstance().getPackageConfigPath(), "proxies/DeployedQuoteVS");
        try {
            // A successful update also stores the definition in the repository; the restart below
            // depends on that file.
            assertTrue(new java.io.File(dir, "DeployedQuoteVS.xml").isFile());
            Server.stop();
            Server.start(Server.findPackageHome());
            // After the loop there is no separate check; the call below fails if the service was
            // not reloaded.
            for (int i = 0; i < 100 && PolicyGateway.getPGConfiguration().getPGService("DeployedQuoteVS") == null; i++) Thread.sleep(100);
            assertTrue(call("DeployedQuoteVS", "ZAL").toString().contains("42.5"));
            com.zallador.util.IDataMap undeploy = new com.zallador.util.IDataMap();
            undeploy.put("med:name", "DeployedQuoteVS");
            undeploy.put("med:key", "DeployedQuoteVS-key");
            infos = new com.zallador.util.IDataMap();
            infos.put("med:serviceUndeployInfo", new com.wm.data.IData[] {undeploy.getIData()});
            com.zallador.util.IDataMap remove = new com.zallador.util.IDataMap();
            remove.put("med:serviceInfos", infos.getIData());
            in = new com.zallador.util.IDataMap();
            in.put("med:remove", remove.getIData());
            // The remove takes the same name and key as the update, and must delete the service
            // from the configuration and its folder under proxies.
            com.wm.app.b2b.server.Service.doInvoke(com.wm.lang.ns.NSName.create(svc + "remove"), in.getIData());
            assertNull(PolicyGateway.getPGConfiguration().getPGService("DeployedQuoteVS"));
            assertFalse(dir.exists());
        } finally {
            // deleteDirectory returns quietly when the folder is already gone, so this cleanup
            // also works after a successful remove.
            org.apache.commons.io.FileUtils.deleteDirectory(dir);
        }
    }

    /** A rule's condition is evaluated on a REST request without a body (a GET), instead of failing the mediation. */
    @Test public void ruleConditionIsEvaluatedOnARestRequestWithoutBody() throws Exception {
        org.apache.axis2.context.MessageContext mc = new org.apache.axis2.context.MessageContext();
        // The default SOAP 1.1 envelope has an empty body, which, together with the REST flag,
        // stands for a GET without a payload.
        mc.setEnvelope(org.apache.axiom.om.OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
        mc.setDoingREST(true);
        com.zallador.pg.mediators.routing.RuleMediator rule = new com.zallador.pg.mediators.routing.RuleMediator();
        // On an empty body count(//q:symbol) is 0, so a rule that evaluates the XPath returns
        // true; a rule that failed would not.
        rule.setXPath("count(//q:symbol) = 0", java.util.Collections.singletonMap("q", "urn:quotes"));
        // The wrapper gets no Synapse configuration or environment, so mediate must work with only
        // the Axis2 context.
        assertTrue(rule.mediate(new org.apache.synapse.core.axis2.Axis2MessageContext(mc, null, null)));
    }

    /** A service's WSDL jar whose schemas sit in a folder is kept and unpacked with the folder. */
    @Test public void wsdlJarWithAFolderIsUnpacked() throws Exception {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(jar)) {
            // The folder entry comes before its file, as in jars that hold folders, and the
            // persister must accept it rather than treat it as a file.
            out.putNextEntry(new java.util.jar.JarEntry("xsd/"));
            out.putNextEntry(new java.util.jar.JarEntry("xsd/quote.xsd"));
            out.write("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'/>".getBytes(StandardCharsets.UTF_8));
        }
        java.io.File dir = java.nio.file.Files.createTempDirectory("JarQuoteVS").toFile();
        try {
            assertTrue(new WSDLAssetPersister("JarQuoteVS", jar.toByteArray()) {
                // Redirecting the storage location to a temporary folder keeps the test from
                // writing into the package's config.
                @Override protected java.io.File getVSDLocation() {
                    return dir;
                }
            }.store());
            assertTrue(new java.io.File(dir, "xsd/quote.xsd").isFile());
        } finally {
            org.apache.commons.io.FileUtils.deleteDirectory(dir);
        }
    }

    /** A response without transport headers is compressed and labelled gzip for a client that accepts gzip. */
    @Test public void responseWithoutHeadersIsCompressedForAGzipClient() throws Exception {
        org.apache.axis2.context.MessageContext request = new org.apache.axis2.context.MessageContext();
        request.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS,
                new java.util.HashMap<>(java.util.Collections.singletonMap("Accept-Encoding", "gzip")));
        org.apache.axis2.context.OperationContext opCtx =
                new org.apache.axis2.context.OperationContext(new org.apache.axis2.description.InOutAxisOperation(), null);
        // The response mediator finds the request, and its Accept-Encoding header, through the
        // operation context under the "In" label.
        opCtx.getMessageContexts().put("In", request);
        org.apache.axis2.context.MessageContext response = new org.apache.axis2.context.MessageContext();
        // The response has no TRANSPORT_HEADERS property, so the check below can only pass if the
        // mediator creates the header map itself.
        response.setOperationContext(opCtx);
        assertTrue(new com.zallador.pg.mediators.ResponseCompressorMediator().mediate(
                new org.apache.synapse.core.axis2.Axis2MessageContext(response, null, null)));
        assertEquals("gzip", ((java.util.Map<?, ?>) response.getProperty(
                org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS)).get("Content-Encoding"));
    }
}
