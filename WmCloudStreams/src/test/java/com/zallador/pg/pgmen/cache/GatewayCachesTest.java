/*
 * Starts the server from the package home as a cluster member, with a local HTTP server as the
 * native endpoint of the test virtual services. The tests then look straight into the ehcache
 * manager named MANAGER, after deploys and removes that go through the DeploymentController
 * services via returnInfo. The static HTTP server and the cluster-aware system property are shared
 * by all tests: one test turns the property off and sets it back, and stop clears it.
 */
package com.zallador.pg.pgmen.cache;

import static com.zallador.cloudstreams.CoreStart.map;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.DuplicateEventChecker;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.integration.deployment.DeployedVsInfo;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The caches of the gateway, in the cache manager that the package's ehcache file describes, on a cluster-aware server. */
public class GatewayCachesTest {
    /**
     * Name the ehcache CacheManager is registered under; getCacheManager looks it up by this name
     * and gives null if no manager has it.
     */
    private static final String MANAGER = "ZallaDor.IS.CloudStreams";
    /**
     * Bound to a port the system picks; vsd reads that port back so the addresses in a service
     * definition point here.
     */
    private static HttpServer nativeService;

    /**
     * The cluster-aware property is set before Server.start, so anything that reads it while the
     * server starts sees true.
     */
    @BeforeClass public static void start() throws Exception {
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.start();
        System.setProperty("watt.server.cluster.aware", "true");
        Server.start(Server.findPackageHome());
    }

    @AfterClass public static void stop() {
        // The finally clears the property and stops the HTTP server even when Server.stop throws;
        // stop(0) closes at once, without waiting for open exchanges.
        try {
            Server.stop();
        } finally {
            System.clearProperty("watt.server.cluster.aware");
            nativeService.stop(0);
        }
    }

    /**
     * Wraps one info as {med:<op>: {med:serviceInfos: {infoKey: [info]}}}, calls
     * DeploymentController:<op>, then unwraps med:<op>Response, med:serviceResponses and element 0
     * of med:returnInfo. For op "update" the response key is med:updateResponse.
     */
    private static IDataMap returnInfo(String op, String infoKey, IData info) throws Exception {
        IData in = map("med:" + op, map("med:serviceInfos", map(infoKey, new IData[] {info}).getIData()).getIData()).getIData();
        IDataMap out = new IDataMap(Service.doInvoke(NSName.create("com.zallador.pg.integration.deployment.DeploymentController:" + op), in));
        IDataMap resp = new IDataMap(out.getAsIData("med:" + op + "Response"));
        return new IDataMap(new IDataMap(resp.getAsIData("med:serviceResponses")).getAsIDataArray("med:returnInfo")[0]);
    }

    /** A virtual service of one operation whose native service is the local HTTP server. */
    private static String vsd(String name) {
        String address = "http://127.0.0.1:" + nativeService.getAddress().getPort() + "/quote";
        return "<service xmlns='http://ws.apache.org/ns/synapse' name='" + name + "'><resources><wsdl>"
            + "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
            + " xmlns:q='urn:quotes' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:quotes'>"
            + "<wsdl:types><xsd:schema targetNamespace='urn:quotes'><xsd:element name='getQuote' type='xsd:string'/></xsd:schema></wsdl:types>"
            + "<wsdl:message name='in'><wsdl:part name='p' element='q:getQuote'/></wsdl:message>"
            + "<wsdl:portType name='PT'><wsdl:operation name='getQuote'><wsdl:input message='q:in'/><wsdl:output message='q:in'/></wsdl:operation></wsdl:portType>"
            + "<wsdl:binding name='B' type='q:PT'><soap:binding transport='http://schemas.xmlsoap.org/soap/http' style='document'/>"
            + "<wsdl:operation name='getQuote'><soap:operation soapAction='urn:getQuote'/><wsdl:input><soap:body use='literal'/></wsdl:input>"
            + "<wsdl:output><soap:body use='literal'/></wsdl:output></wsdl:operation></wsdl:binding>"
            + "<wsdl:service name='S'><wsdl:port name='P' binding='q:B'><soap:address location='" + address + "'/></wsdl:port></wsdl:service>"
            + "</wsdl:definitions></wsdl></resources><definition><inSequence/><outSequence><send/></outSequence>"
            + "<endpoint><address uri='" + address + "'/></endpoint></definition></service>";
    }

    @Test public void startOpensTheConfiguredCachesAndTheDeployedServiceIsSharedThroughThem() throws Exception {
        net.sf.ehcache.CacheManager ehcache = net.sf.ehcache.CacheManager.getCacheManager(MANAGER);
        assertNotNull("the package's cache manager runs", ehcache);
        assertTrue(new java.io.File(Server.getResources().getCachingDir(), "ZallaDor-IS-CloudStreams.xml").isFile());
        assertTrue(CacheManager.isClusterMember());
        // the caches the gateway uses are the ones its file configures, in that manager
        assertSame(ehcache.getEhcache("RuntimePolicyCache"), ((com.zallador.pg.pgmen.cache.ehcache.EhcacheCacheImplementationBase) CacheManager.inst().getControlCache()).getCache());
        VirtualServicesCache vsCache = CacheManager.inst().getVirtualServicesCache();
        // assertSame checks identity: the gateway's cache object must wrap the very Ehcache
        // instance of the manager. The cast fails with ClassCastException if another
        // implementation is in use.
        assertSame(ehcache.getEhcache("VirtualServicesCache"), ((com.zallador.pg.pgmen.cache.ehcache.EhcacheCacheImplementationBase) vsCache).getCache());
        // In ehcache a time to live of 0 means entries never expire, so a positive value shows
        // listener events are dropped after a while.
        assertTrue(ehcache.getEhcache("ListenerEventsCache").getCacheConfiguration().getTimeToLiveSeconds() > 0);
        assertEquals(CacheState.RUNNING, CacheManager.inst().getClusterStatusCache().getCacheState());

        String name = "CachedQuoteVS";
        // The key is derived from the name, here "CachedQuoteVS-key"; the remove below sends the
        // same name and key without the definition.
        IData info = map("med:name", name, "med:key", name + "-key",
                "med:vsdDoc", vsd(name)).getIData();
        IDataMap deployed = returnInfo("update", "med:serviceDeployInfo", info);
        assertEquals(deployed.toString(), "OK", deployed.getAsString("med:statusCode"));
        assertNotNull(PolicyGateway.getPGConfiguration().getPGService(name));
        // The cache is keyed by the service name; a missing entry makes get return null and ends
        // the test with a NullPointerException rather than a failed assert.
        DeployedVsInfo cached = (DeployedVsInfo) ehcache.getEhcache("VirtualServicesCache").get(name).getObjectValue();
        assertEquals(name, cached.getServiceName());
        // The entry names this node as its last writer, so the deploy on this server is what
        // filled the cache.
        assertEquals(CacheManager.inst().getLocalMemberUid(), cached.getLastUpdatingMemberId());

        IDataMap removed = returnInfo("remove", "med:serviceUndeployInfo", map("med:name", name, "med:key", name + "-key").getIData());
        assertEquals(removed.toString(), "OK", removed.getAsString("med:statusCode"));
        assertNull(PolicyGateway.getPGConfiguration().getPGService(name));
        assertNull(ehcache.getEhcache("VirtualServicesCache").get(name));
    }

    /** A server that is not (or no longer) in a cluster deploys locally and leaves the shared cache alone. */
    @Test public void serverOutsideAClusterDeploysWithoutTheSharedCache() throws Exception {
        // Changed at run time without a restart; the next assert shows isClusterMember follows the
        // property when it is called.
        System.setProperty("watt.server.cluster.aware", "false");
        try {
            assertFalse(CacheManager.isClusterMember());
            String name = "LocalQuoteVS";
            IDataMap deployed = returnInfo("update", "med:serviceDeployInfo", map("med:name", name, "med:key", name + "-key", "med:vsdDoc", vsd(name)).getIData());
            assertEquals(deployed.toString(), "OK", deployed.getAsString("med:statusCode"));
            assertNotNull(PolicyGateway.getPGConfiguration().getPGService(name));
            assertNull(net.sf.ehcache.CacheManager.getCacheManager(MANAGER).getEhcache("VirtualServicesCache").get(name));
            returnInfo("remove", "med:serviceUndeployInfo", map("med:name", name, "med:key", name + "-key").getIData());
            assertNull(PolicyGateway.getPGConfiguration().getPGService(name));
        } finally {
            // Set back to true, not cleared, because the class setup made the server a cluster
            // member for the other tests; stop clears it at the end.
            System.setProperty("watt.server.cluster.aware", "true");
        }
    }

    /** With the listener events kept in the cache (not the database), a repeated event is seen in the cache and dropped. */
    @Test public void repeatedListenerEventIsFoundInTheCache() {
        Properties settings = PGPropertyPlaceholderConfigurer.getAllProperties();
        String useDB = settings.getProperty("wst.listener.events.useDB");
        settings.setProperty("wst.listener.events.useDB", "false");
        try {
            DuplicateEventChecker checker = new DuplicateEventChecker("cache.test:orders");
            Map<String, Attribute> event = Collections.singletonMap("id", new Attribute("id", "/data/id", true));
            // A nanoTime id keeps the first process call from meeting an entry left by an earlier
            // event with the same id.
            event.get("id").setValue("e" + System.nanoTime());
            assertTrue("a new event is processed", checker.process(event));
            // The cache key is the checker's name, a dot and the id value, e.g.
            // "cache.test:orders.e12345".
            String key = "cache.test:orders." + event.get("id").getValue();
            assertEquals("RECEIVED", net.sf.ehcache.CacheManager.getCacheManager(MANAGER).getEhcache("ListenerEventsCache").get(key).getObjectValue());
            assertFalse("the repeat is a duplicate", checker.process(event));
        } finally {
            if (useDB == null) settings.remove("wst.listener.events.useDB"); else settings.setProperty("wst.listener.events.useDB", useDB);
        }
    }
}
