/*
 * Enumerates the exported metrics. Each constant bundles a metric name, help text, Prometheus type
 * and asset type drawn from PrometheusGlobals. LISTENER_RECOVERY_FAILED is the only one, and it is
 * a gauge, so its value may rise or fall between scrapes.
 */
package com.zallador.cloudstreams.prometheus;

public enum PrometheusMetricType {
    LISTENER_RECOVERY_FAILED(
            PrometheusGlobals.LISTENER_METRIC_RECOVERY_FAILED,
            PrometheusGlobals.HELP_LABEL_LISTENER_METRIC_RECOVERY_FAILED,
            PrometheusGlobals.PROMETHEUS_GAUGE_STAT_TYPE,
            PrometheusGlobals.LISTENER_ASSET_TYPE
    );

    /**
     * Arguments follow the constant's order: metric name, help text, stat type, asset type.
     * Swapping them would mislabel the exported metric.
     */
    PrometheusMetricType(String metricLabel, String helpLabel, String prometheusStatType,String assetType) {
        this.metricLabel = metricLabel;
        this.helpLabel = helpLabel;
        this.prometheusStatType = prometheusStatType;
        this.assetType = assetType;
    }

    private final String metricLabel;
    private final String helpLabel;
    private final String prometheusStatType;
    private final String assetType;

    public String getMetricLabel() {
        return metricLabel;
    }

    public String getHelpLabel() {
        return helpLabel;
    }

    public String getPrometheusStatType() {
        return prometheusStatType;
    }
    public String getAssetType(){
        return assetType;
    }

}
