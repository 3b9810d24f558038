/*
 * Reports, for one listener whose error recovery failed, how many whole seconds have passed since
 * a stored System.nanoTime reading, as a gauge labelled with the listener name. Each instance is
 * keyed by the listener name plus a fixed suffix and asks for delayed unregistration. After
 * unregister it is therefore reported in one further scrape before the registry drops it.
 */
package com.zallador.cloudstreams.prometheus.listener;

import com.zallador.cloudstreams.prometheus.IMonitor;
import com.zallador.cloudstreams.prometheus.PrometheusGlobals;
import com.zallador.cloudstreams.prometheus.PrometheusMetricType;
import com.wm.stats.prometheus.PrometheusStats;

import java.util.concurrent.TimeUnit;

/**
 * The downtime in seconds for the listener for which error recovery has failed.
 */
public class ListenerRecoveryFailedMonitor implements IMonitor {


    private final String listenerName;
    private final String errorDetails;
    /**
     * A System.nanoTime reading, not a wall-clock time. It only means something against another
     * nanoTime reading in the same JVM, and 0 makes the gauge report 0.
     */
    private long timeStamp;
    private static final String RECOVERY_FAILED = "RECOVERY_FAILED";


    public ListenerRecoveryFailedMonitor(String listenerName, String errorDetails, long nanoTime) {
        this.listenerName = listenerName;
        this.errorDetails = errorDetails;
        this.timeStamp = nanoTime;
    }

    @Override
    public PrometheusStats getPrometheusStats() {
        // The sample's timestamp is wall-clock milliseconds, while the duration below comes from
        // nanoTime.
        String current_timestamp = Long.toString(System.currentTimeMillis());
        Long currentTimeInNanos = System.nanoTime();

        //Return time duration in Seconds
        Long durationInSeconds=0L;
        if(this.timeStamp != Long.valueOf(0)) {
            // Conversion truncates, so a start 90.7 seconds ago yields 90.
            durationInSeconds = TimeUnit.SECONDS.convert((currentTimeInNanos - this.timeStamp), TimeUnit.NANOSECONDS);
        }

        PrometheusStats listenerStat = new PrometheusStats(
                                                    PrometheusMetricType.LISTENER_RECOVERY_FAILED.getMetricLabel(),
                                                    String.valueOf(durationInSeconds),
                                                    current_timestamp,
                                                    PrometheusMetricType.LISTENER_RECOVERY_FAILED.getHelpLabel(),
                                                    PrometheusMetricType.LISTENER_RECOVERY_FAILED.getPrometheusStatType());

        listenerStat.addLabels(PrometheusGlobals.LISTENER_ASSET_TYPE, this.listenerName);

        return listenerStat;
    }

    @Override
    public String getUniqueIdentifier() {
        // For listener "orders" this gives "orders_RECOVERY_FAILED". A second monitor for the same
        // listener therefore replaces the first in the registry.
        return listenerName.concat("_").concat(RECOVERY_FAILED);
    }

    @Override
    public boolean isDelayedUnregister() {
        return true;
    }

    public String getListenerName() {
        return listenerName;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Setting a fresh System.nanoTime restarts the count from 0 seconds.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
