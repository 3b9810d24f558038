/*
 * Starts the server and a native quote service stub, then deploys a uniquely named virtual service
 * in front of the stub, together with a log policy that has a JDBC destination. It sends a
 * getQuote request through Axis2's local transport while the invoke state carries a session user
 * and an HTTP state with an X-Forwarded-For header. Afterwards it reads the stored transaction row
 * and expects the user's name in EVENT_USERNAME and the header's first address in CONSUMER_IP. The
 * user and protocol info are cleared in finally, so the thread's state does not carry into later
 * calls.
 */
package com.zallador.pg.config;

import static com.zallador.cloudstreams.CoreStart.storedColumn;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.net.HttpHeader;
import java.util.Collections;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.transport.local.LocalTransportSender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The collected call of a virtual service names its caller: the server's session user (bean
 * authorizationManager) and the client address that the reverse gateway forwarded (bean rgHandler).
 */
public class CallerOfVirtualServiceTest {
    private static HttpServer nativeService;

    @BeforeClass public static void start() throws Exception {
        Server.start(Server.findPackageHome());
        // The stub's port is read later to build the service definition.
        nativeService = VirtualServiceMediationTest.quoteService(new java.util.ArrayList<>());
    }

    @AfterClass public static void stop() {
        // The stub is stopped before the server.
        nativeService.stop(0);
        Server.stop();
    }

    @Test public void storedCallNamesTheSessionUserAndTheForwardedClient() throws Exception {
        // A random six-character suffix keeps the service name, and so the rows storedColumn looks
        // up by it, apart from those of earlier runs.
        String service = "CallerQuoteVS" + java.util.UUID.randomUUID().toString().substring(0, 6);
        IServiceFactory factory = (IServiceFactory) ConfigUtil.getInstance().getBean("pgServiceFactory");
        PolicyGateway.getPGConfiguration().deployService(factory.createService(
                VirtualServiceMediationTest.vsd(service, nativeService.getAddress().getPort(), "", true)), false);
        // Logging to a JDBC destination is what writes the PG_EVT_TRANSACTION row read at the end.
        com.zallador.pg.pgmen.policy.config.LogPolicyInfo log = new com.zallador.pg.pgmen.policy.config.LogPolicyInfo("LogInvocation", service);
        log.setDestinationConfig(new com.zallador.pg.pgmen.policy.config.JdbcConfig());
        com.zallador.pg.pgmen.policy.PgMenPolicyManager.inst().registerPolicy(log);

        // the request as the server's HTTP listener hands it on: its user and the header of the reverse gateway
        InvokeState.setCurrentUser(new User("alice"));
        // The header holds two addresses, and the stored consumer is expected to be the leftmost
        // one.
        InvokeState.getCurrentState().setProtocolInfoIf(new HTTPState("http", "127.0.0.1", 5555,
                new HttpHeader(Collections.singletonMap("X-Forwarded-For", "203.0.113.7, 10.0.0.2"))));
        try {
            ConfigurationContext cfgCtx = ((IConfigurationContextSupplier) ConfigUtil.getInstance().getBean("configurationcontextsupplier")).getConfigurationContext();
            ServiceClient client = new ServiceClient(cfgCtx, null);
            Options opts = new Options();
            opts.setTo(new EndpointReference("local://" + cfgCtx.getServiceContextPath() + "/" + service));
            opts.setAction("urn:getQuote");
            TransportOutDescription local = new TransportOutDescription("local");
            // A local sender is set explicitly, so the call does not go through a network
            // transport.
            local.setSender(new LocalTransportSender());
            opts.setTransportOut(local);
            client.setOptions(opts);
            client.sendReceive(AXIOMUtil.stringToOM("<q:getQuote xmlns:q='urn:quotes'><q:symbol>ZAL</q:symbol></q:getQuote>"));
        } finally {
            // Cleared in reverse order of setup, whether or not the call succeeded.
            InvokeState.getCurrentState().setProtocolInfoIf(null);
            InvokeState.setCurrentUser(null);
        }

        // Read only after the call returns, since the row comes from the log policy registered
        // above.
        assertEquals("alice", storedColumn("PG_EVT_TRANSACTION", "EVENT_USERNAME", service));
        assertEquals("203.0.113.7", storedColumn("PG_EVT_TRANSACTION", "CONSUMER_IP", service));
    }
}
