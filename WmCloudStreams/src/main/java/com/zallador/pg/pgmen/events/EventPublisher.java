/*
 * Publishing runs synchronously: publish formats and sends on the calling thread, one destination
 * at a time. A failing formatter or sender is logged and skipped, so the others still run. The
 * singleton, its formatter and sender lists, and its thread pool are all created on first use.
 * shutdown stops the pool and drops the singleton, so the next inst call builds it again.
 * publishAsync only runs whatever task it is given on the pool.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.PolicyInfo;
import com.zallador.pg.util.ConfigUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes events to destinations: for each destination config, the formatters of that destination
 * type and event type format the event and every active sender of that type sends the result.
 * Formatters and senders are set on the bean "EventPublisher"; without that bean they are looked
 * up by their bean names. publishAsync runs a task on the publisher's threads.
 */
public class EventPublisher {
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(EventPublisher.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
    public static final String BEAN_NAME = "EventPublisher";
    /**
     * These bean names are tried when no sender list was set; a name with no bean, or whose bean
     * is not an IEventSender, is skipped.
     */
    static final String[] DEFAULT_SENDERS = {"JdbcEventSender", "SnmpCentraSiteSender", "Snmp3rdPartySender",
        "EmailSender", "UddiMetricsSender", "AuditRecordSender", "LoggerDestination"};
    static final String[] DEFAULT_FORMATTERS = {"JdbcErrorFormatter", "JdbcMonitorFormatter", "JdbcPVFormatter",
        "JdbcPerfMetricsFormatter", "JdbcTransactionFormatter", "EmailMonitorFormatter", "MetricsFormatter",
        "Pdu3PErrorFormatter", "Pdu3PLifeCycleFormatter", "Pdu3PMonitorFormatter", "Pdu3PPolViolationFormatter",
        "Pdu3PTransactionFormatter", "PduCsErrorFormatter", "PduCsLifeCycleFormatter", "PduCsMonitorFormatter",
        "PduCsPolViolationFormatter", "PduCsTransactionFormatter", "LocalLogMonitorFormatter",
        "LocalLogTransactionFormatter", "AuditTransactionFormatter"};

    private static EventPublisher _me = null;
    protected List<IEventSender> _senders = null;
    protected List<IEventFormatter> _formatters = null;
    protected ExecutorService _pool = null;
    /**
     * Read only when the pool is first created, so a later change does not resize a pool that
     * already exists.
     */
    protected int _poolSize = 4;

    public static synchronized EventPublisher inst() {
        if (_me == null) {
            // The bean is checked only while no singleton exists; a bean of another type is
            // ignored and a plain instance is used.
            Object bean = ConfigUtil.getInstance().containsBean(BEAN_NAME) ? ConfigUtil.getInstance().getBean(BEAN_NAME) : null;
            _me = (bean instanceof EventPublisher) ? (EventPublisher) bean : new EventPublisher();
        }
        return _me;
    }

    public static synchronized void shutdown() {
        if (_me != null && _me._pool != null)
            _me._pool.shutdown();
        // Clearing the singleton makes the next inst call repeat the bean lookup.
        _me = null;
    }

    public void setSenders(List<IEventSender> inSenders) { _senders = inSenders; }
    public void setFormatters(List<IEventFormatter> inFormatters) { _formatters = inFormatters; }
    public void setPoolSize(int inSize) { _poolSize = inSize; }

    /** Publishes the event to every destination its policy configures. */
    public void publish(DCEvent inEvent, IPolicyInfo inInfo) {
        // Only PolicyInfo carries destination configs; any other IPolicyInfo, or null, publishes
        // nothing.
        if (inInfo instanceof PolicyInfo) {
            for (DestinationConfig cfg : ((PolicyInfo) inInfo).getDestinationConfigs().values())
                publish(inEvent, cfg);
        }
    }

    /** Formats the event for one destination and sends it to that destination's active senders. */
    public void publish(DCEvent inEvent, DestinationConfig inCfg) {
        for (IEventFormatter fmt : formatters()) {
            // A formatter runs only when both its destination type and its event type match; if
            // several formatters match, each one's result is sent separately.
            if (fmt.getDestinationConfigType() != inCfg.getDestinationType() || fmt.getEventType() != inEvent.getEventType())
                continue;
            try {
                Serializable content = fmt.format(inEvent, inCfg);
                for (IEventSender sender : senders()) {
                    // Senders are chosen by destination type alone, so with two active senders of
                    // the destination's type, both get the same formatted content.
                    if (sender.getDestinationConfigType() == inCfg.getDestinationType() && sender.isActive()) {
                        try {
                            sender.send(content);
                        } catch (Exception e) {
                            LOG_RES.logger().error("0205.0020", new Object[]{e.getMessage()}, e);
                        }
                    }
                }
            } catch (Exception e) {
                // A formatter failure stops sending for that formatter only; the next matching
                // formatter still runs.
                LOG_RES.logger().error("0205.0020", new Object[]{e.getMessage()}, e);
            }
        }
    }

    public synchronized void publishAsync(Runnable inTask) {
        // The pool is built on the first asynchronous call with _poolSize daemon threads, so its
        // threads do not keep the JVM running at exit.
        if (_pool == null)
            _pool = Executors.newFixedThreadPool(_poolSize, r -> {
                Thread t = new Thread(r, "PgMenEventPublisher");
                t.setDaemon(true);
                return t;
            });
        _pool.submit(inTask);
    }

    protected List<IEventSender> senders() {
        // The looked-up list is cached even when empty, so beans defined later are not seen unless
        // setSenders is called.
        if (_senders == null)
            _senders = lookup(DEFAULT_SENDERS, IEventSender.class);
        return _senders;
    }

    protected List<IEventFormatter> formatters() {
        if (_formatters == null)
            _formatters = lookup(DEFAULT_FORMATTERS, IEventFormatter.class);
        return _formatters;
    }

    private static <T> List<T> lookup(String[] inNames, Class<T> inType) {
        List<T> found = new ArrayList<T>();
        ConfigUtil cu = ConfigUtil.getInstance();
        for (String name : inNames) {
            Object bean = cu.containsBean(name) ? cu.getBean(name) : null;
            // isInstance is false for null, so a missing bean and a bean of the wrong type are
            // both left out.
            if (inType.isInstance(bean))
                found.add(inType.cast(bean));
        }
        return found;
    }
}
