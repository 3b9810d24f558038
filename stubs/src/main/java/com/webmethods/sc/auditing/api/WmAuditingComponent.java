/* Stand-in for the host integration server's API: the auditing component; its loggers write each record's fields to log4j2. */
package com.webmethods.sc.auditing.api;

import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WmAuditingComponent {
    public static class Administrator {
        private volatile boolean started;
        public boolean isAuditingStarted() { return started; }
        public boolean startAuditing() { started = true; return started; }
        public boolean shutdownAuditing() { started = false; return started; }
    }

    public static class LoggerProvider {
        private final Map<String, IWmAuditLogger> loggers = new ConcurrentHashMap<>();
        public IWmAuditLogger getAuditLogger(String name) { return loggers.computeIfAbsent(String.valueOf(name), AuditLogger::new); }
    }

    static class AuditLogger implements IWmAuditLogger {
        private final Logger log;
        private volatile UUID[] contextStack;
        AuditLogger(String name) { log = LogManager.getLogger("audit." + name); }
        public void setContextStack(UUID[] contextStack) { this.contextStack = contextStack; }
        public void logRecord(IWmAuditRecord record) throws WmAuditException {
            if (record == null) throw new WmAuditException("No audit record");
            StringBuilder sb = new StringBuilder(String.valueOf(record.getTypeName()));
            if (contextStack != null) sb.append(' ').append(Arrays.toString(contextStack));
            IWmAuditField[] fields = record.getAuditFields();
            if (fields != null) for (IWmAuditField f : fields) sb.append(' ').append(f.getTypeName()).append('=').append(f.getValue());
            log.info(sb.toString());
        }
    }

    private static final Administrator ADMIN = new Administrator();
    private static final LoggerProvider PROVIDER = new LoggerProvider();

    public static Administrator getAdministrator() { return ADMIN; }
    public static LoggerProvider getLoggerProvider() { return PROVIDER; }
}
