/*
 * Registers a log policy naming the local audit and local log destinations for a fresh service,
 * collects a synthetic event through DataCollectionProcessor, and looks for the result in two
 * places. The first is the records of the log4j logger "audit.PGTransaction", captured by an
 * appender added at class setup. The second is files in the "pg-events" folder of the server's log
 * directory. Each destination's request-payload option decides whether the request text appears in
 * the local-log message. One test switches the audit logger off through AuditConfigurator and
 * switches it back on in finally, so the shared server keeps auditing for the other tests.
 */
package com.zallador.pg.pgmen;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEventFactory;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.LogPolicyInfo;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.processors.DataCollectionProcessor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Audit and local log: a transaction collected for a service whose log policy names the local audit and the
 * local log destinations becomes an audit record of the server's audit logger "PGTransaction" and a local-log
 * message written under the server's logs (pg-events).
 */
public class LocalDestinationsTest {
    /**
     * The appender runs on logging threads while tests scan the list, hence a copy-on-write list.
     */
    private static final List<String> auditLines = new CopyOnWriteArrayList<>();
    private static AbstractAppender capture;

    @BeforeClass public static void start() {
        Server.start(Server.findPackageHome());
        // No filter and no layout are needed, since only each event's formatted message is kept.
        capture = new AbstractAppender("auditCapture", null, null, true, Property.EMPTY_ARRAY) {
            @Override public void append(LogEvent e) { auditLines.add(e.getMessage().getFormattedMessage()); }
        };
        capture.start();
        // The cast to the core Logger allows adding an appender in code; level INFO lets the
        // transaction records through.
        org.apache.logging.log4j.core.Logger audit = (org.apache.logging.log4j.core.Logger) LogManager.getLogger("audit.PGTransaction");
        audit.setLevel(Level.INFO);
        audit.addAppender(capture);
    }

    @AfterClass public static void stop() {
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger("audit.PGTransaction")).removeAppender(capture);
        Server.stop();
    }

    private static String collectLogged(PayloadType request, boolean fault) {
        String service = "vs" + UUID.randomUUID().toString().substring(0, 8);
        LogPolicyInfo log = new LogPolicyInfo("LogLocally", service);
        // Both destinations get the same request option and are each set on the policy in turn.
        for (DestinationConfigType type : new DestinationConfigType[] {DestinationConfigType.LOCALAUDIT, DestinationConfigType.LOCALLOG}) {
            DestinationConfig cfg = new DestinationConfig(type);
            cfg.setIncludeRequest(request);
            log.setDestinationConfig(cfg);
        }
        PgMenPolicyManager.inst().registerPolicy(log);
        // The fault flag chooses a faulted or a successful event; the request payload is set
        // either way.
        ServiceInvokeEvent sie = ServiceInvokeEventFactory.createVanillaSIE(service, fault);
        sie.setRequestPayload("<getQuote symbol='ZAL'/>");
        DataCollectionProcessor proc = new DataCollectionProcessor(sie);
        proc.run();
        assertTrue(String.valueOf(proc.getThrownException()), proc.isSuccess());
        return service;
    }

    /**
     * Polls up to 50 times, 100 ms apart (about 5 seconds), for a record containing "serviceName="
     * and the service; null after that.
     */
    private static String auditLine(String service) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (String l : auditLines) if (l.contains("serviceName=" + service)) return l;
            Thread.sleep(100);
        }
        return null;
    }

    private static String localLog(String service) throws Exception {
        File dir = new File(Server.getResources().getLogDir(), "pg-events");
        for (int i = 0; i < 50; i++) {
            // listFiles gives null while the folder does not exist yet, so the loop keeps waiting;
            // the first file whose name starts with the service and "-LocalLogMessage" is read.
            File[] files = dir.listFiles((d, n) -> n.startsWith(service + "-LocalLogMessage"));
            if (files != null && files.length > 0) return new String(Files.readAllBytes(files[0].toPath()));
            Thread.sleep(100);
        }
        return null;
    }

    @Test public void transactionReachesAuditLoggerAndLocalLog() throws Exception {
        String service = collectLogged(PayloadType.ALWAYS, false);
        String line = auditLine(service);
        assertNotNull("no audit record for " + service, line);
        assertTrue(line, line.startsWith("PGTransaction"));
        String text = localLog(service);
        assertNotNull("no local-log message for " + service, text);
        assertTrue(text, text.contains("0001.0003"));          // the message with the request
        assertTrue(text, text.contains("<getQuote symbol='ZAL'/>"));
    }

    @Test public void requestOnErrorOnlyIsLeftOutOfASuccessfulCall() throws Exception {
        // ONERROR on a successful call leaves the request out, and the message without it is
        // written instead.
        String service = collectLogged(PayloadType.ONERROR, false);
        String text = localLog(service);
        assertNotNull("no local-log message for " + service, text);
        assertTrue(text, text.contains("0001.0002"));
        assertFalse(text, text.contains("getQuote"));
    }

    @Test public void disabledAuditLoggerDropsTheRecord() throws Exception {
        // With the audit logger off, the record is dropped; auditLine then waits its full 5
        // seconds before returning null.
        AuditConfigurator.instance().getAuditLogger("PGTransaction").setEnabled(false);
        try {
            String service = collectLogged(PayloadType.NONE, true);
            assertNotNull(localLog(service));                   // the local log still gets it
            assertNull(auditLine(service));
        } finally {
            AuditConfigurator.instance().getAuditLogger("PGTransaction").setEnabled(true);
        }
    }
}
