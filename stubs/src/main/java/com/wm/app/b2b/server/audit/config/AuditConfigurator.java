/* Stand-in for the host integration server's API: the settings of the server's audit loggers (all enabled unless disabled). */
package com.wm.app.b2b.server.audit.config;

import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuditConfigurator {
    private static final AuditConfigurator INSTANCE = new AuditConfigurator();
    private final Map<String, AuditLoggerDefaultConfig> loggers = new ConcurrentHashMap<>();

    public static AuditConfigurator instance() { return INSTANCE; }

    /** The settings of the named logger (made, enabled, on first use); null for a null name. */
    public AuditLoggerDefaultConfig getAuditLogger(String name) {
        return name == null ? null : loggers.computeIfAbsent(name, n -> new AuditLoggerDefaultConfig(n, true));
    }
}
