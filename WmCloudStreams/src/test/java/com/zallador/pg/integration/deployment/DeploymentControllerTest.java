/*
 * Tests the deployment controller services by invoking them by operation name on a started server,
 * with inputs built as nested IData maps under "med:" keys. The update, replace and remove
 * operations change the consumers held by ConsumerManager and the consumer names registered per
 * service. After an update, an IDConsumerMediator set to identify callers by IP address names the
 * caller from the request's remote address. Each test creates consumers under its own names and
 * removes them at the end, because one server, started once for the class, is shared by every
 * test.
 */
package com.zallador.pg.integration.deployment;

import static com.zallador.cloudstreams.CoreStart.map;
import static org.junit.Assert.*;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerIDType;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.mediators.IDConsumerMediator;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import org.apache.axis2.context.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Gateway deployment by service name, and consumer identification of the consumers it deploys. */
public class DeploymentControllerTest {
    /**
     * The operation name is appended after the colon, so "update" becomes the service
     * "...DeploymentController:update".
     */
    private static final String SVC = "com.zallador.pg.integration.deployment.DeploymentController:";

    /**
     * The server must be up before any helper below invokes a service; it is started once and
     * stopped after the last test.
     */
    @BeforeClass public static void start() { Server.start(Server.findPackageHome()); }

    @AfterClass public static void stop() { Server.stop(); }

    /**
     * Wraps the service output so the tests can read nested keys through IDataMap getters.
     */
    private static IDataMap invoke(String op, IDataMap in) throws Exception {
        return new IDataMap(Service.doInvoke(NSName.create(SVC + op), in.getIData()));
    }

    /**
     * Walks from the operation's response document through "med:consumerResponses" to the first
     * "med:returnInfo" entry; the tests send one consumer per call, so that entry is its result.
     */
    private static IDataMap consumerResponse(IDataMap out, String respKey) {
        IDataMap resp = new IDataMap(out.getAsIData(respKey));
        IDataMap cons = new IDataMap(resp.getAsIData("med:consumerResponses"));
        return new IDataMap(cons.getAsIDataArray("med:returnInfo")[0]);
    }

    private static IDataMap update(String name, String... ips) {
        IData ca = map("med:name", name, "med:key", name + "-key", "med:ipAddresses", ips).getIData();
        return map("med:update", map("med:consumerApplications",
                map("med:consumerUpdateInfo", new IData[] {ca}).getIData()).getIData());
    }

    /**
     * Removal sends the same name and derived key that update stored.
     */
    private static void remove(String name) throws Exception {
        invoke("remove", map("med:remove", map("med:consumerApplications", map("med:consumerRemoveInfo",
                new IData[] {map("med:name", name, "med:key", name + "-key").getIData()}).getIData()).getIData()));
    }

    /**
     * The mediator reads the caller from the Axis2 REMOTE_ADDR property; the other two constructor
     * arguments are passed as null.
     */
    private static Axis2MessageContext requestFrom(String addr) throws Exception {
        MessageContext axis2 = new MessageContext();
        axis2.setProperty(MessageContext.REMOTE_ADDR, addr);
        return new Axis2MessageContext(axis2, null, null);
    }

    /** Ping reads the version of the host's mediator package; without it the answer is FAIL, never an exception. */
    @Test public void pingWithoutTheHostMediatorPackageAnswersFail() throws Exception {
        IDataMap out = invoke("ping", map("med:ping", map("med:pingInput", map("med:type", "full").getIData()).getIData()));
        IDataMap ping = new IDataMap(new IDataMap(out.getAsIData("med:pingResponse")).getAsIData("med:pingOutput"));
        assertEquals("FAIL", ping.getAsString("med:statusCode"));
    }

    @Test public void updatedConsumerIsIdentifiedByItsAddressRange() throws Exception {
        IDataMap out = invoke("update", update("partnerApp", "127.0.0.1-127.0.0.9"));
        assertEquals("OK", consumerResponse(out, "med:updateResponse").getAsString("med:statusCode"));
        assertEquals("partnerApp", consumerResponse(out, "med:updateResponse").getAsString("med:name"));
        Consumer c = ConsumerManager.getInstance().getConsumer("partnerApp");
        assertNotNull(c);

        IDConsumerMediator mediator = new IDConsumerMediator();
        mediator.setRuleType(ConsumerIDType.IP_ADDRESS);
        Axis2MessageContext inRange = requestFrom("127.0.0.5");
        // A true result means the call may proceed, and the identified name is left in the message
        // property "pg.service.consumer.name".
        assertTrue(mediator.mediate(inRange));
        assertEquals("partnerApp", inRange.getProperty("pg.service.consumer.name"));

        // Removing the consumer keeps later tests and reruns from finding it.
        remove("partnerApp");
        assertNull(ConsumerManager.getInstance().getConsumer("partnerApp"));
    }

    @Test public void unknownCallerIsAnonymousOrRejected() throws Exception {
        invoke("update", update("partnerApp2", "10.0.0.1-10.0.0.3"));
        IDConsumerMediator mediator = new IDConsumerMediator();
        mediator.setRuleType(ConsumerIDType.IP_ADDRESS);
        mediator.setAnonAllowed(true);
        Axis2MessageContext outside = requestFrom("10.0.0.4");
        // With anonymous callers allowed, an unmatched caller is accepted under the name
        // "anonymous".
        assertTrue(mediator.mediate(outside));
        assertEquals("anonymous", outside.getProperty("pg.service.consumer.name"));
        mediator.setAnonAllowed(false);
        // With anonymous callers disallowed, the same unmatched address must raise
        // PolicyViolationException instead of returning false.
        try {
            mediator.mediate(requestFrom("10.0.0.4"));
            fail("an unidentified consumer is a policy violation");
        } catch (PolicyViolationException expected) {
        }
        remove("partnerApp2");
    }

    /**
     * Builds a request registering the given consumer names for one service under infoKey, which
     * selects the kind of operation.
     */
    private static IData names(String infoKey, String svc, String... names) {
        return map("med:registeredConsumerNames", map(infoKey, new IData[] {map("med:serviceName", svc,
                "med:consumerNames", map("med:name", names).getIData()).getIData()}).getIData()).getIData();
    }

    /** A replace keeps the consumer applications it lists and removes the others, whose names are unregistered from the services. */
    @Test public void replaceUnregistersTheConsumersItRemoves() throws Exception {
        invoke("update", update("partnerA", "10.1.0.1"));
        invoke("update", update("partnerC", "10.1.0.2"));
        // Both names are registered for QuoteSvc, so the replace below has a name to unregister.
        invoke("update", map("med:update", names("med:registerUpdateInfo", "QuoteSvc", "partnerA", "partnerC")));
        IData keep = map("med:name", "partnerA", "med:key", "partnerA-key", "med:ipAddresses", new String[] {"10.1.0.1"}).getIData();
        // The replace lists only partnerA, so partnerC is removed and the registered names for
        // QuoteSvc shrink from {partnerA, partnerC} to {partnerA}.
        IDataMap out = invoke("replace", map("med:replace", map("med:consumerApplications",
                map("med:consumerReplaceInfo", new IData[] {keep}).getIData()).getIData()));
        assertNull(ConsumerManager.getInstance().getConsumer("partnerC"));
        assertEquals(java.util.Set.of("partnerA"),
                RegisteredConsumerNamesManager.getInstance().lookupRegisteredNames("QuoteSvc").getConsumerNames());
        assertEquals("partnerA", consumerResponse(out, "med:replaceResponse").getAsString("med:name"));
        remove("partnerA");
        // Once its last registered consumer is removed, the service has no entry at all: lookup
        // gives null, not an empty set.
        assertNull(RegisteredConsumerNamesManager.getInstance().lookupRegisteredNames("QuoteSvc"));
    }

    @Test public void updateWithoutKeyFails() throws Exception {
        // Only a name is given; the update must fail with a ServiceException and leave no consumer
        // stored.
        IData ca = map("med:name", "noKey").getIData();
        try {
            invoke("update", map("med:update", map("med:consumerApplications",
                    map("med:consumerUpdateInfo", new IData[] {ca}).getIData()).getIData()));
            fail("name and key are required");
        } catch (com.wm.app.b2b.server.ServiceException expected) {
        }
        assertNull(ConsumerManager.getInstance().getConsumer("noKey"));
    }
}
