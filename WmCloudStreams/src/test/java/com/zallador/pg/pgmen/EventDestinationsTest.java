/*
 * Runs DataCollectionProcessor directly on synthetic service-invoke events and checks what each
 * event destination received. Database rows are read back with storedColumn, SNMP traps are caught
 * by a local snmp4j receiver, and mail is caught by a GreenMail server. Class setup starts both
 * receivers on free ports and sets the ports as system properties before the server starts, so the
 * gateway's destinations send to them. Each test uses a fresh random service name, so rows, traps
 * and mails left by other tests or earlier runs never match its checks. Policies are registered
 * before the event is collected.
 */
package com.zallador.pg.pgmen;

import static com.zallador.cloudstreams.CoreStart.storedColumn;
import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEventFactory;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;
import com.zallador.pg.pgmen.policy.config.LogPolicyInfo;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.SmtpConfig;
import com.zallador.pg.pgmen.processors.DataCollectionProcessor;
import com.wm.app.b2b.server.Server;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.mail.internet.MimeMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.smi.Address;
import org.snmp4j.Snmp;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A collected service invocation goes through the metrics processors to the event
 * destinations of the gateway's Spring beans: the database (pool "CloudStreams"), an SNMP manager
 * (an snmp4j receiver) and an SMTP server (GreenMail), both on 127.0.0.1.
 */
public class EventDestinationsTest {
    private static GreenMail smtp;
    private static Snmp snmpReceiver;
    /**
     * snmp4j adds traps on its listener thread while test threads scan the list, so a
     * copy-on-write list is used.
     */
    private static final List<PDU> traps = new CopyOnWriteArrayList<>();

    @BeforeClass public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the properties are set.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        snmpReceiver = new Snmp(udp);
        snmpReceiver.addCommandResponder(new CommandResponder() {
            @Override public <A extends Address> void processPdu(CommandResponderEvent<A> e) { traps.add(e.getPDU()); }
        });
        // Listening starts here; the bound port is published as a property below.
        udp.listen();
        // These properties are set before Server.start so the destinations started with the server
        // use the local receivers.
        System.setProperty("pg.email.smtpHost", "127.0.0.1");
        System.setProperty("pg.email.smtpPort", String.valueOf(smtp.getSmtp().getPort()));
        System.setProperty("pg.snmp.3rdParty.host", "127.0.0.1");
        System.setProperty("pg.snmp.3rdParty.port", String.valueOf(udp.getListenAddress().getPort()));
        Server.start(Server.findPackageHome());
    }

    @AfterClass public static void stop() throws Exception {
        // The server is stopped first, so it sends nothing to receivers that are shutting down.
        Server.stop();
        snmpReceiver.close();
        smtp.stop();
    }

    /**
     * "vs" plus the first 8 hex characters of a random UUID, for example "vs1a2b3c4d".
     */
    private static String svc() { return "vs" + UUID.randomUUID().toString().substring(0, 8); }

    /** The value of one column of the row the event destination stored for the service, waiting for its flush. */
    private static String trapText(String service) throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 seconds), for a trap whose variable
        // bindings mention the service, and returns those bindings as text or null when none
        // arrives.
        for (int i = 0; i < 100; i++) {
            for (PDU p : traps) {
                String text = p.getVariableBindings().toString();
                if (text.contains(service)) return text;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Runs the processor on the test thread; the assertion message carries the thrown exception,
     * so a failed collection shows its cause.
     */
    private static void collect(ServiceInvokeEvent sie) {
        DataCollectionProcessor proc = new DataCollectionProcessor(sie);
        proc.run();
        assertTrue(String.valueOf(proc.getThrownException()), proc.isSuccess());
    }

    @Test public void policyViolationIsStoredAndTrapped() throws Exception {
        String service = svc();
        // The second argument true builds a faulted event.
        ServiceInvokeEvent sie = ServiceInvokeEventFactory.createVanillaSIE(service, true);
        // A PolicyViolationException carrying a policy name as fault reason makes the fault a
        // policy violation: stored with the policy name as alert source, and trapped.
        PolicyViolationException pve = new PolicyViolationException(getClass(), "0070.0009");
        pve.setPolicyName("IdentifyConsumer");
        sie.setFaultReason(pve);
        collect(sie);
        assertEquals("IdentifyConsumer", storedColumn("PG_EVT_POLICY_VIOLATION", "ALERT_SOURCE", service));
        String trap = trapText(service);
        assertNotNull("no trap for " + service, trap);
        assertTrue(trap, trap.contains("IdentifyConsumer"));
    }

    @Test public void plainFaultIsStoredAsError() throws Exception {
        String service = svc();
        collect(ServiceInvokeEventFactory.createVanillaSIE(service, true));
        // A fault without a policy violation is stored only as an error, described by the
        // factory's error message.
        assertEquals(ServiceInvokeEventFactory.ERROR_MESSAGE, storedColumn("PG_EVT_ERROR", "ERROR_DESC", service));
        assertNull(storedColumn("PG_EVT_POLICY_VIOLATION", "ALERT_SOURCE", service));
    }

    @Test public void logPolicyStoresTheTransactionWithItsRequest() throws Exception {
        String service = svc();
        // A log policy for this service alone, with a JDBC destination that always includes the
        // request, so even a successful call stores it.
        LogPolicyInfo log = new LogPolicyInfo("LogInvocation", service);
        JdbcConfig jdbc = new JdbcConfig();
        jdbc.setIncludeRequest(PayloadType.ALWAYS);
        log.setDestinationConfig(jdbc);
        PgMenPolicyManager.inst().registerPolicy(log);
        ServiceInvokeEvent sie = ServiceInvokeEventFactory.createVanillaSIE(service, false);
        sie.setRequestPayload("<getQuote symbol='ZAL'/>");
        collect(sie);
        assertEquals("<getQuote symbol='ZAL'/>", storedColumn("PG_EVT_TRANSACTION", "REQUEST", service));
    }

    /** A monitor policy whose rule the collected call breaches raises an alert, mailed to the policy's recipients. */
    @Test public void breachedMonitorPolicyAlertsByMail() throws Exception {
        String service = svc();
        com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo monitor = new com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo("SlowQuotes", service);
        com.zallador.pg.pgmen.policy.config.PolicyRulesConfig rules = new com.zallador.pg.pgmen.policy.config.PolicyRulesConfig();
        // The monitor rule fires when averageResponseTime is above 10; the alert is sent once, by
        // mail.
        rules.setRuleset(Arrays.asList(new com.zallador.pg.pgmen.policy.config.PolicyRuleConfig("averageResponseTime", ">", 10)));
        monitor.setRules(rules);
        com.zallador.pg.pgmen.policy.config.AlertConfig alert = new com.zallador.pg.pgmen.policy.config.AlertConfig();
        alert.setFrequency(com.zallador.pg.pgmen.policy.config.AlertFrequencyType.ONCE);
        monitor.setAlertConfig(alert);
        SmtpConfig mail = new SmtpConfig();
        mail.setToEmailAddresses(Arrays.asList("sla@example.test"));
        monitor.setDestinationConfig(mail);
        IPolicyActionRegistry registry = PgMenFactory.getRegistry();
        // The policy and a Schedule action are both registered before the event is collected.
        registry.registerPolicy(monitor);
        registry.registerPolicyAction(monitor, new com.zallador.pg.pgmen.Schedule());
        // Mails from earlier tests are counted so the wait and the index below consider only the
        // new one.
        int before = smtp.getReceivedMessages().length;
        collect(ServiceInvokeEventFactory.createVanillaSIE(service, false, 60, 50, 15, 10));
        com.zallador.pg.pgmen.policy.IntervalManager.inst().tick();   // the collected calls are applied at the next tick
        assertTrue(smtp.waitForIncomingEmail(5000, before + 1));
        MimeMessage m = smtp.getReceivedMessages()[before];
        assertEquals("sla@example.test", m.getAllRecipients()[0].toString());
        assertTrue(String.valueOf(m.getContent()).contains(service));
    }

    /** A monitor policy in a virtual service's definition: a call that breaches its rule is mailed at the interval's end. */
    @Test public void monitorPolicyOfTheDefinitionMailsABreach() throws Exception {
        // A local HTTP server on a free port stands in as the native service, answering every
        // /quote request with a fixed SOAP envelope.
        com.sun.net.httpserver.HttpServer nativeService = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/quote", ex -> {
            byte[] resp = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body><q:quote xmlns:q='urn:quotes'/></soapenv:Body></soapenv:Envelope>".getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            // The content length is the byte count, sent before the body is written.
            ex.sendResponseHeaders(200, resp.length);
            ex.getResponseBody().write(resp);
            ex.close();
        });
        nativeService.start();
        String service = "Monitored" + svc();
        // The rule averageResponseTime >= 0 holds for any call, so one call breaches it; "&gt;"
        // escapes ">" inside the XML attribute.
        String policy = "<policyActions><monitorAlert name='AnyCall' alertFrequency='ONCE' interval='1' emailAddresses='ops@example.test'>"
                + "<rule attribute='averageResponseTime' operator='&gt;=' value='0'/></monitorAlert></policyActions>";
        // The definition from the shared helper gets the policy spliced in before its closing tag
        // and is deployed under the service name.
        com.zallador.pg.config.VirtualServiceMediationTest.gateway(service, com.zallador.pg.config.VirtualServiceMediationTest
                .vsd(service, nativeService.getAddress().getPort(), "", true).replace("</definition>", policy + "</definition>"));
        try {
            int before = smtp.getReceivedMessages().length;
            com.zallador.pg.config.VirtualServiceMediationTest.call(service, "ZAL");
            // Ticks the interval manager up to 50 times, 100 ms apart, until a mail arrives, since
            // the breach is mailed when an interval ends.
            for (int i = 0; i < 50 && smtp.getReceivedMessages().length == before; i++) {
                com.zallador.pg.pgmen.policy.IntervalManager.inst().tick();   // the interval ends
                Thread.sleep(100);
            }
            assertTrue(smtp.waitForIncomingEmail(5000, before + 1));
            MimeMessage m = smtp.getReceivedMessages()[before];
            assertEquals("ops@example.test", m.getAllRecipients()[0].toString());
            assertTrue(String.valueOf(m.getContent()).contains(service));
        } finally {
            // A null definition undeploys the service; this and stopping the native server run
            // even when an assertion fails.
            com.zallador.pg.config.VirtualServiceMediationTest.gateway(service, null);
            nativeService.stop(0);
        }
    }

    /** UDDI: an interval's performance metrics are saved as the metrics tModel the service's registry entry refers to. */
    @Test public void performanceMetricsAreSavedInTheRegistry() throws Exception {
        String service = svc();
        // The server's configured sender bean supplies the registry client, so the test's entry
        // and the saved tModel live in the same registry.
        com.zallador.pg.pgmen.events.uddi.UddiPerformanceMetricsSender sender = (com.zallador.pg.pgmen.events.uddi.UddiPerformanceMetricsSender)
                com.zallador.pg.util.ConfigUtil.getInstance().getBean("MetricsSender");
        com.centrasite.uddiv3.client.commons.api.RegistryService registry = sender.getUddiClientAdapter().getRegistryService();
        // The entry refers to its metrics tModel by a keyed reference whose value is
        // "uddi:metrics:" plus the service name, the key read back after publishing.
        com.centrasite.uddiv3.client.KeyedReference ref = new com.centrasite.uddiv3.client.KeyedReference();
        ref.setTModelKey(com.zallador.pg.pgmen.events.uddi.KeyedReferenceTypes.METRICS_REF.getKey());
        ref.setKeyValue("uddi:metrics:" + service);
        com.centrasite.uddiv3.client.CategoryBag bag = new com.centrasite.uddiv3.client.CategoryBag();
        bag.setKeyedReference(new com.centrasite.uddiv3.client.KeyedReference[] {ref});
        com.centrasite.uddiv3.client.BusinessService entry = new com.centrasite.uddiv3.client.BusinessService();
        entry.setServiceKey("uddi:" + service);
        entry.setCategoryBag(bag);
        registry.putService(entry);

        // An accumulator of performance data for this service with the metric list "AVS"; the
        // event carries the service key by which the entry was stored.
        com.zallador.pg.pgmen.events.PerfDataEvent metrics = new com.zallador.pg.pgmen.events.PerfDataEvent(new com.zallador.pg.pgmen.collectors.Accumulator(
                new com.zallador.pg.pgmen.util.MacMapHashkey("perf", PolicyType.PerformanceData, service, null, 1, true), Arrays.asList("AVS")));
        metrics.setServiceKey("uddi:" + service);
        com.zallador.pg.pgmen.events.EventPublisher.inst().publish(metrics, new com.zallador.pg.pgmen.policy.config.MetricsConfig());
        // The registry is read right after publish returns, with no polling.
        com.centrasite.uddiv3.client.TModel saved = registry.getTModel("uddi:metrics:" + service);
        assertNotNull(saved);
        assertTrue(saved.getCategoryBag().getKeyedReference().length > 0);
    }
}
