/*
 * Saves settings pages by invoking cloudstreams.UIConfig:saveConfigProps with flat key/value
 * input, where "form-tag" names the page. It checks the effect on the beans fetched through
 * ConfigUtil: the e-mail sender, the SNMP community target, the UDDI publisher and the password
 * manager. The output "count" is 0 when the page is accepted and 1 when one non-numeric port is
 * given. Saving rewrites the settings file, so each test keeps its bytes before and writes them
 * back after. Two tests restart the server with CoreStart.restart and watch the restarted server's
 * traps arrive at a local snmp4j receiver.
 */
package com.zallador.pg.pgmen;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEventFactory;
import com.zallador.pg.pgmen.events.smtp.EmailMessage;
import com.zallador.pg.pgmen.events.smtp.EmailSender;
import com.zallador.pg.pgmen.events.snmp.AbstractSnmpTarget;
import com.zallador.pg.pgmen.events.uddi.UddiPublisher;
import com.zallador.pg.pgmen.processors.DataCollectionProcessor;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Saving the SMTP, SNMP and UDDI settings pages through cloudstreams.UIConfig:saveConfigProps reaches their
 * observers (filePropertiesManager), which move the e-mail sender, the SNMP trap target and the UDDI publisher to
 * the saved destination, and the next start takes up what was saved.
 */
public class SettingsPageObserversTest {
    /**
     * The settings file the saves rewrite; one test reads saved values back from it.
     */
    private static final File SETTINGS = new File(Server.findPackageHome(), "config/resources/wst-config.properties");
    private byte[] saved;

    @BeforeClass public static void start() { Server.start(Server.findPackageHome()); }
    @AfterClass public static void stop() { Server.stop(); }
    /**
     * Runs before each test, so every test's saves are undone after it.
     */
    @Before public void keepSettings() throws Exception { saved = Files.readAllBytes(SETTINGS.toPath()); }
    @After public void restoreSettings() throws Exception { Files.write(SETTINGS.toPath(), saved); }

    private static IData save(String... keyValues) throws Exception {
        IData in = IDataFactory.create();
        // Arguments alternate key, value: even indexes are keys, each followed by its value.
        for (int i = 0; i < keyValues.length; i += 2) IDataUtil.put(in.getCursor(), keyValues[i], keyValues[i + 1]);
        return Server.invoke("cloudstreams.UIConfig:saveConfigProps", in);
    }

    /**
     * -1 when the output has no count, which fails every equality check against 0 or 1.
     */
    private static int count(IData out) { return IDataUtil.getInt(out.getCursor(), "count", -1); }

    private static <T> T bean(String name, Class<T> type) { return type.cast(ConfigUtil.getInstance().getBean(name)); }

    @Test public void savedMailServerReceivesTheAlerts() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            String port = String.valueOf(smtp.getSmtp().getPort());
            // Host and port come from the page; the sender is then active on GreenMail's port and
            // the alert reaches it.
            assertEquals(0, count(save("form-tag", "email-config-edit", "pg.email.smtpHost", "127.0.0.1", "pg.email.smtpPort", port)));
            EmailSender sender = bean("EmailSender", EmailSender.class);
            assertTrue(sender.isActive());
            assertEquals(Integer.parseInt(port), sender.getSmtpPort());
            EmailMessage alert = new EmailMessage();
            alert.setSubject("SLA breached");
            alert.setRecipients(Arrays.asList("ops@example.test"));
            sender.send(alert);
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            assertEquals("SLA breached", smtp.getReceivedMessages()[0].getSubject());
        } finally {
            smtp.stop();
        }
    }

    @Test public void emptyMailHostSwitchesTheSenderOff() throws Exception {
        assertEquals(0, count(save("form-tag", "email-config-edit", "pg.email.smtpHost", "127.0.0.1")));
        // Saving an empty host after a non-empty one switches the sender off.
        assertEquals(0, count(save("form-tag", "email-config-edit", "pg.email.smtpHost", "")));
        assertFalse(bean("EmailSender", EmailSender.class).isActive());
    }

    /** An SNMP manager on 127.0.0.1 that keeps the traps it receives. */
    private static Snmp trapReceiver(List<CommandResponderEvent<?>> traps) throws Exception {
        Snmp receiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
        receiver.addCommandResponder(new CommandResponder() {
            @Override public <A extends Address> void processPdu(CommandResponderEvent<A> e) { traps.add(e); }
        });
        receiver.listen();
        return receiver;
    }

    private static int port(Snmp receiver) {
        // The first transport mapping is the single UDP mapping the receiver was built with.
        return ((UdpAddress) receiver.getMessageDispatcher().getTransportMappings().iterator().next().getListenAddress()).getPort();
    }

    @Test public void savedSnmpTargetReceivesTheTraps() throws Exception {
        List<CommandResponderEvent<?>> traps = new CopyOnWriteArrayList<>();
        Snmp receiver = trapReceiver(traps);
        try {
            // Selects the community target, turns traps on and points it at the receiver with
            // community "ops"; a trap's security name then carries that community.
            assertEquals(0, count(save("form-tag", "snmp-config-edit", "pg.snmp.customTarget", "communityTarget",
                    "pg.snmp.customTarget.sendTraps", "true", "pg.snmp.communityTarget.hostName", "127.0.0.1",
                    "pg.snmp.communityTarget.port", String.valueOf(port(receiver)),
                    "pg.snmp.communityTarget.community", "ops")));
            String service = "vs" + UUID.randomUUID().toString().substring(0, 8);
            ServiceInvokeEvent sie = ServiceInvokeEventFactory.createVanillaSIE(service, true);
            PolicyViolationException pve = new PolicyViolationException(getClass(), "0070.0009");
            pve.setPolicyName("IdentifyConsumer");
            sie.setFaultReason(pve);
            DataCollectionProcessor proc = new DataCollectionProcessor(sie);
            proc.run();
            CommandResponderEvent<?> trap = null;
            // Polls up to 50 times, 100 ms apart, for a trap whose bindings mention the service.
            for (int i = 0; i < 50 && trap == null; i++) {
                for (CommandResponderEvent<?> e : traps)
                    if (e.getPDU().getVariableBindings().toString().contains(service)) trap = e;
                Thread.sleep(100);
            }
            assertNotNull("no trap for " + service, trap);
            assertEquals("ops", new String(trap.getSecurityName()));
        } finally {
            receiver.close();
        }
    }

    /** The saved pages are kept in the settings file, and the next start (Server.main in a JVM of its own) takes them up:
     *  its start-up trap goes to the saved SNMP manager with the saved community. */
    @Test public void savedSettingsAreTakenUpByTheNextStart() throws Exception {
        List<CommandResponderEvent<?>> traps = new CopyOnWriteArrayList<>();
        Snmp receiver = trapReceiver(traps);
        try {
            assertEquals(0, count(save("form-tag", "snmp-config-edit", "pg.snmp.customTarget", "communityTarget",
                    "pg.snmp.customTarget.sendTraps", "true", "pg.snmp.communityTarget.hostName", "127.0.0.1",
                    "pg.snmp.communityTarget.port", String.valueOf(port(receiver)), "pg.snmp.communityTarget.community", "next")));
            assertEquals(0, count(save("form-tag", "email-config-edit", "pg.email.smtpHost", "127.0.0.1", "pg.email.smtpPort", "2526")));
            assertEquals(0, count(save("form-tag", "uddi-config-edit", "pg.uddiClient.hostName", "registry.test", "pg.uddiClient.uddiPort", "8443")));
            // Traps sent before the restart are dropped, so only the restarted server's traps
            // count.
            traps.clear();
            com.zallador.cloudstreams.CoreStart.restart(Server.findPackageHome());
            CommandResponderEvent<?> started = null;
            for (int i = 0; i < 50 && started == null; i++) {
                for (CommandResponderEvent<?> e : traps)
                    if (e.getPDU().getVariableBindings().toString().contains("STARTING_UP")) started = e;
                Thread.sleep(100);
            }
            assertNotNull("no start-up trap: " + traps, started);
            // The start-up trap carries the community saved before the restart.
            assertEquals("next", new String(started.getSecurityName()));
            String settings = new String(Files.readAllBytes(SETTINGS.toPath()));
            // The e-mail and registry pages were persisted to the settings file along with the
            // SNMP page.
            assertTrue(settings, settings.contains("pg.email.smtpPort=2526") && settings.contains("pg.uddiClient.hostName=registry.test"));
        } finally {
            receiver.close();
        }
    }

    /** The events the DB page turned off stay off at the next start (no start-up trap), until the page turns them on (shut-down trap). */
    @Test public void savedEventPublishingIsTakenUpByTheNextStart() throws Exception {
        List<CommandResponderEvent<?>> traps = new CopyOnWriteArrayList<>();
        Snmp receiver = trapReceiver(traps);
        // The DB page with event publishing off; index 5 holds that value and is switched to
        // "true" before the restart.
        String[] dbPage = {"form-tag", "db-config-edit", "pg.jdbc.active", "true", "pg.publish.events", "false",
                "pg.PgMenConfiguration.reportInterval", "60", "pg.PgMenConfiguration.perfDataEnabled", "false"};
        try {
            assertEquals(0, count(save("form-tag", "snmp-config-edit", "pg.snmp.customTarget", "communityTarget", "pg.snmp.customTarget.sendTraps", "true",
                    "pg.snmp.communityTarget.hostName", "127.0.0.1", "pg.snmp.communityTarget.port", String.valueOf(port(receiver)))));
            assertEquals(0, count(Server.invoke("cloudstreams.db:updateSettings", com.zallador.cloudstreams.CoreStart.map((Object[]) dbPage).getIData())));
            traps.clear();
            dbPage[5] = "true";
            // The restart runs updateSettings with publishing on, so no start-up trap is sent but
            // the shut-down trap is.
            com.zallador.cloudstreams.CoreStart.restart(Server.findPackageHome(), "cloudstreams.db:updateSettings", com.zallador.cloudstreams.CoreStart.map((Object[]) dbPage).getIData());
            String received = "";
            // Each round increments, sleeps 100 ms and rebuilds the text from all traps so far, up
            // to 50 rounds or until a shut-down trap appears.
            for (int i = 0; i < 50 && !received.contains("SHUTTING_DOWN"); i++, Thread.sleep(100))
                received = traps.stream().map(e -> e.getPDU().getVariableBindings().toString()).toList().toString();
            assertTrue(received, received.contains("SHUTTING_DOWN") && !received.contains("STARTING_UP"));
        } finally {
            // Saves the DB page again with the value dbPage holds at this point, "true" once the
            // switch above has run.
            Server.invoke("cloudstreams.db:updateSettings", com.zallador.cloudstreams.CoreStart.map((Object[]) dbPage).getIData());
            receiver.close();
        }
    }

    @Test public void snmpPortThatIsNotANumberIsReportedAndKept() throws Exception {
        AbstractSnmpTarget target = bean("communityTarget", AbstractSnmpTarget.class);
        int port = target.getPort();
        IData out = save("form-tag", "snmp-config-edit", "pg.snmp.customTarget", "communityTarget",
                "pg.snmp.customTarget.sendTraps", "true", "pg.snmp.communityTarget.port", "trap-port");
        assertEquals(1, count(out));
        assertEquals(port, target.getPort());
    }

    @Test public void savedRegistryIsUsedByThePublisherAndItsPasswordStored() throws Exception {
        assertEquals(0, count(save("form-tag", "uddi-config-edit", "pg.uddiClient.hostName", "registry.test",
                "pg.uddiClient.uddiPort", "8443", "pg.uddiClient.userName", "publisher",
                "pg.uddiClient.password", "s3cret", "pg.uddiClient.password.changed", "true")));
        UddiPublisher publisher = bean("uddiPublisher", UddiPublisher.class);
        assertEquals("registry.test", publisher.getHostName());
        assertEquals(8443, publisher.getUddiPort());
        assertEquals("publisher", publisher.getUsername());
        assertEquals("s3cret", bean("passman", IPasswordManager.class).retrievePassword("pg.uddiClient.password"));
        assertFalse(new String(Files.readAllBytes(SETTINGS.toPath())).contains("s3cret"));
    }

    @Test public void mailTlsSwitchedOffOnThePage() throws Exception {
        // TLS is switched on by one save and off by the next, and the sender follows each.
        assertEquals(0, count(save("form-tag", "email-config-edit", "pg.email.smtpHost", "127.0.0.1", "pg.email.TLSEnabled", "true")));
        assertTrue(bean("EmailSender", EmailSender.class).isTLSEnabled());
        assertEquals(0, count(save("form-tag", "email-config-edit", "pg.email.smtpHost", "127.0.0.1", "pg.email.TLSEnabled", "false")));
        assertFalse(bean("EmailSender", EmailSender.class).isTLSEnabled());
    }

    /** A registry page saved without a port or the performance data flag keeps both as they are. */
    @Test public void registrySavedWithoutPortKeepsPortAndPerformanceData() throws Exception {
        PgMenConfiguration pgmen = PgMenConfiguration.inst();
        boolean pdEnabled = pgmen.isPdCollectionEnabled();
        UddiPublisher publisher = bean("uddiPublisher", UddiPublisher.class);
        int port = publisher.getUddiPort();
        // Performance data is turned on first, so a save that switched it off would show as false;
        // the original value is restored in finally.
        pgmen.setPdCollectionEnabled(true);
        try {
            // The page carries only a host name, so the port and the performance data flag must
            // stay as they were.
            assertEquals(0, count(save("form-tag", "uddi-config-edit", "pg.uddiClient.hostName", "registry2.test")));
            assertEquals("registry2.test", publisher.getHostName());
            assertEquals(port, publisher.getUddiPort());
            assertTrue(pgmen.isPdCollectionEnabled());
        } finally {
            pgmen.setPdCollectionEnabled(pdEnabled);
        }
    }

    @Test public void changedSenderAddressIsTheEnvelopeSenderOfTheNextMail() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            String port = String.valueOf(smtp.getSmtp().getPort());
            EmailSender sender = bean("EmailSender", EmailSender.class);
            EmailMessage alert = new EmailMessage();
            alert.setSubject("SLA breached");
            alert.setRecipients(Arrays.asList("ops@example.test"));
            // Each address is saved and then a mail sent; the second mail's Return-Path shows the
            // sender took up the change between the two sends.
            for (String from : new String[] {"first@example.test", "second@example.test"}) {
                assertEquals(0, count(save("form-tag", "email-config-edit", "pg.email.smtpHost", "127.0.0.1", "pg.email.smtpPort", port, "pg.email.from", from)));
                sender.send(alert);
            }
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            assertEquals("<second@example.test>", smtp.getReceivedMessages()[1].getHeader("Return-Path", null));
        } finally {
            smtp.stop();
        }
    }
}
