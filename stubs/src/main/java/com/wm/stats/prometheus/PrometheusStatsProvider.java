/* Stand-in for the host integration server's API: a source of metric samples. */
package com.wm.stats.prometheus;

import java.util.List;

public abstract class PrometheusStatsProvider {
    public PrometheusStatsProvider() { }

    public abstract List<PrometheusStats> getPrometheusStats();

    /**
     * The host's metrics page: the samples of every provider that the loaded packages register with the host
     * (META-INF/services/com.wm.stats.prometheus.PrometheusStatsProvider), in the Prometheus text format.
     */
    public static String scrapeAll() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        StringBuilder sb = new StringBuilder();
        for (PrometheusStatsProvider p : java.util.ServiceLoader.load(PrometheusStatsProvider.class,
                cl != null ? cl : PrometheusStatsProvider.class.getClassLoader())) sb.append(p.scrape());
        return sb.toString();
    }

    /** All samples in the Prometheus text format. */
    public String scrape() {
        StringBuilder sb = new StringBuilder();
        List<PrometheusStats> stats = getPrometheusStats();
        if (stats != null) for (PrometheusStats s : stats) if (s != null) sb.append(s);
        return sb.toString();
    }
}
