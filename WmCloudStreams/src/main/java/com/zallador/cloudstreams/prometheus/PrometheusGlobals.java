/*
 * Constants naming the listener recovery-failure metric, its help text, its Prometheus type and
 * the label key that carries the listener name.
 */
package com.zallador.cloudstreams.prometheus;

public class PrometheusGlobals {
    public static final String LISTENER_METRIC_RECOVERY_FAILED = "sag_wst_listener_recovery_failed";
    public static final String HELP_LABEL_LISTENER_METRIC_RECOVERY_FAILED = "The downtime in seconds for the listener for which error recovery has failed";
    public static final String PROMETHEUS_GAUGE_STAT_TYPE = "gauge";
    public static final String LISTENER_ASSET_TYPE = "LISTENER";

}
