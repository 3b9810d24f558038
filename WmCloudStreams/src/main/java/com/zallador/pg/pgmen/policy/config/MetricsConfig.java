/*
 * Destination config fixed to the METRICS type; its payload and log-level settings keep the
 * inherited defaults.
 */
package com.zallador.pg.pgmen.policy.config;

/** A performance-metrics (registry) destination. */
public class MetricsConfig extends DestinationConfig {
    private static final long serialVersionUID = 1L;
    public MetricsConfig() { super(DestinationConfigType.METRICS); }
}
