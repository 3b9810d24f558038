/*
 * Checks that a virtual service whose definition demands a WS-Security username token lets through
 * only requests carrying a user and password that match the server's password store. The class
 * setup creates an empty JKS keystore, registers it as the server keystore, stores alice's
 * password, and only then starts the server. The native quote service and the definition come from
 * VirtualServiceMediationTest, and one native service, with its received list, is shared by all
 * tests. Each test deploys its own secured service, clears received, and calls it with or without
 * a security header. The last test switches the gateway to a missing keystore and restores it
 * afterwards.
 */
package com.zallador.pg.config;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.Server;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.util.ConfigUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WS-Security: a virtual service whose definition carries a username-token policy gets the gateway's Rampart
 * configuration (bean rampartcreationhandler) and Rampart engaged; the password callback takes the user's password
 * from the server's keystore password store, so only the right user/password reaches the native service.
 */
public class VirtualServiceSecurityTest {
    /**
     * Namespace of the WS-Security header that call adds.
     */
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static HttpServer nativeService;
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass public static void start() throws Exception {
        // the server's keystore DEFAULT_IS_KEYSTORE (settings pg.keystore.keyStoreHandle) and the password kept for alice
        File jks = File.createTempFile("pg-keystore", ".jks");
        // The file only has to exist while the tests run.
        jks.deleteOnExit();
        KeyStore ks = KeyStore.getInstance("JKS");
        // Loading with null creates an empty keystore; no keys are needed, only a keystore the
        // server can open.
        ks.load(null, null);
        try (FileOutputStream out = new FileOutputStream(jks)) { ks.store(out, "changeit".toCharArray()); }
        // Same password as used for storing above, so the server can open the file.
        ISKeyStoreManager.getInstance().defineKeyStore("DEFAULT_IS_KEYSTORE", jks.getPath(), "JKS", "changeit");
        // The entry's name is the keystore prefix plus the user name; mallory has no such entry,
        // which is what unknownUserIsRejected relies on.
        ISKeyStoreAccessorUtil.getKeystorePasswordManager().storePassword("wm.security.keystore.DEFAULT_IS_KEYSTORE.alice",
                new com.webmethods.sc.WmSecureString("wonderland"));
        // Started before the server and shared by the whole class, so each test clears received
        // after deploying its service.
        nativeService = VirtualServiceMediationTest.quoteService(received);
        Server.start(Server.findPackageHome());
    }

    @AfterClass public static void stop() {
        Server.stop();
        nativeService.stop(0);
    }

    /** The definition of VirtualServiceMediationTest with a policy asking for a username token in its resources. */
    private static String securedVsd(String name) {
        String policy = "<policy><wsp:Policy xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy'><wsp:ExactlyOne><wsp:All>"
            + "<sp:SupportingTokens xmlns:sp='http://schemas.xmlsoap.org/ws/2005/07/securitypolicy'><wsp:Policy>"
            + "<sp:UsernameToken sp:IncludeToken='http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/AlwaysToRecipient'/>"
            + "</wsp:Policy></sp:SupportingTokens></wsp:All></wsp:ExactlyOne></wsp:Policy></policy>";
        // The policy is placed inside resources, next to the WSDL and stylesheet.
        return VirtualServiceMediationTest.vsd(name, nativeService.getAddress().getPort(), "", true).replace("</resources>", policy + "</resources>");
    }

    private static void deploy(String vsd) throws Exception {
        IServiceFactory factory = (IServiceFactory) ConfigUtil.getInstance().getBean("pgServiceFactory");
        PolicyGateway.getPGConfiguration().deployService(factory.createService(vsd), false);
    }

    /**
     * Same as VirtualServiceMediationTest.call, but a fixed symbol and an optional security
     * header.
     */
    private static OMElement call(String service, String user, String password) throws Exception {
        ConfigurationContext cfgCtx = ((IConfigurationContextSupplier) ConfigUtil.getInstance().getBean("configurationcontextsupplier")).getConfigurationContext();
        ServiceClient client = new ServiceClient(cfgCtx, null);
        Options opts = new Options();
        opts.setTo(new EndpointReference("local://" + cfgCtx.getServiceContextPath() + "/" + service));
        opts.setAction("urn:getQuote");
        org.apache.axis2.description.TransportOutDescription local = new org.apache.axis2.description.TransportOutDescription("local");
        local.setSender(new org.apache.axis2.transport.local.LocalTransportSender());
        opts.setTransportOut(local);
        client.setOptions(opts);
        // With a null user no Security header is sent at all; the password is then ignored.
        if (user != null)
            client.addHeader(AXIOMUtil.stringToOM("<wsse:Security xmlns:wsse='" + WSSE + "'><wsse:UsernameToken>"
                + "<wsse:Username>" + user + "</wsse:Username>"
                + "<wsse:Password Type='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText'>"
                + password + "</wsse:Password></wsse:UsernameToken></wsse:Security>"));
        return client.sendReceive(AXIOMUtil.stringToOM("<q:getQuote xmlns:q='urn:quotes'><q:symbol>ZAL</q:symbol></q:getQuote>"));
    }

    @Test public void rightUserAndPasswordReachTheNativeService() throws Exception {
        deploy(securedVsd("SecuredQuoteVS"));
        received.clear();
        OMElement resp = call("SecuredQuoteVS", "alice", "wonderland");
        assertTrue(resp.toString(), resp.toString().contains("42.5"));
        // Exactly one request shows that the call was forwarded once and not retried.
        assertEquals(1, received.size());
        assertFalse(received.get(0), received.get(0).contains("wonderland"));   // the token stays at the gateway
    }

    @Test public void wrongPasswordIsRejected() throws Exception {
        deploy(securedVsd("WrongPwQuoteVS"));
        received.clear();
        try {
            // alice exists in the store, so only the password differs.
            call("WrongPwQuoteVS", "alice", "looking-glass");
            fail("wrong password accepted");
        } catch (AxisFault expected) {
        }
        assertTrue(received.toString(), received.isEmpty());
    }

    /** A user the password store has no password for is unknown, even with the key store's own password. */
    @Test public void unknownUserIsRejected() throws Exception {
        deploy(securedVsd("UnknownUserQuoteVS"));
        received.clear();
        try {
            // The keystore's own password must not serve as a user password for a name the store
            // does not hold.
            call("UnknownUserQuoteVS", "mallory", "changeit");
            fail("unknown user accepted");
        } catch (com.zallador.pg.exceptions.PGException expected) {
            // the callback's refusal (0010.0061: no password for the user); the local transport hands it on as it is
            assertTrue(expected.getMessage(), expected.getMessage().contains("0010.0061"));
        }
        assertTrue(received.toString(), received.isEmpty());
    }

    @Test public void requestWithoutTokenIsRejected() throws Exception {
        deploy(securedVsd("NoTokenQuoteVS"));
        received.clear();
        try {
            // No header, so the policy's required token is missing.
            call("NoTokenQuoteVS", null, null);
            fail("request without a username token accepted");
        } catch (AxisFault expected) {
        }
        assertTrue(received.toString(), received.isEmpty());
    }

    /** Without a complete key store (here: an alias the server does not have) a service with a policy is not created. */
    @Test public void serviceWithAPolicyIsRefusedWhileTheKeystoreIsIncomplete() throws Exception {
        // The keystore manager and the Rampart handler are shared beans, so the changes here
        // affect the whole server until the finally block undoes them.
        com.zallador.pg.security.ISPGKeystoreManager keystore = (com.zallador.pg.security.ISPGKeystoreManager) ConfigUtil.getInstance().getBean("keystore");
        com.zallador.pg.axis2.rampart.RampartCreationHandler handler =
                (com.zallador.pg.axis2.rampart.RampartCreationHandler) ConfigUtil.getInstance().getBean("rampartcreationhandler");
        keystore.setKeyStoreHandle("NO_SUCH_KEYSTORE");
        // Reinitialised after the handle changes, and the handler is initialised again after that,
        // so both work from the missing keystore.
        keystore.initKeyStore();
        handler.init();
        try {
            IServiceFactory factory = (IServiceFactory) ConfigUtil.getInstance().getBean("pgServiceFactory");
            try {
                factory.createService(securedVsd("UnkeyedQuoteVS"));
                fail("service with a policy created without a key store");
            } catch (com.zallador.pg.exceptions.PGException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("0050.0007"));   // the Rampart handler's refusal
            }
        } finally {
            // Restored in the same order, so later tests in the class get the working keystore
            // again.
            keystore.setKeyStoreHandle("DEFAULT_IS_KEYSTORE");
            keystore.initKeyStore();
            handler.init();
            // the refused definition is kept aside by the gateway (config/failed-proxies)
            File failed = new File(ConfigUtil.getInstance().getPackageConfigPath(), "failed-proxies");
            org.apache.commons.io.FileUtils.deleteDirectory(new File(failed, "UnkeyedQuoteVS"));
            failed.delete();   // only when nothing else was kept aside
        }
    }
}
