/*
 * Contract for one metric source kept in MonitorRegistry under its unique identifier.
 */
package com.zallador.cloudstreams.prometheus;

import com.wm.stats.prometheus.PrometheusStats;

public interface IMonitor {
    public PrometheusStats getPrometheusStats();
    public String getUniqueIdentifier();
    public boolean isDelayedUnregister();
}
