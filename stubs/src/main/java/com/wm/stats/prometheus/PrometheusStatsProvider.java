/* Stand-in for the host integration server's API: a source of metric samples. */
package com.wm.stats.prometheus;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class PrometheusStatsProvider {
    public PrometheusStatsProvider() { }

    public abstract List<PrometheusStats> getPrometheusStats();

    /**
     * The host's metrics page: the samples of every provider that the loaded packages register with the host
     * (META-INF/services/com.wm.stats.prometheus.PrometheusStatsProvider), in the Prometheus text format.
     */
    public static String scrapeAll() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        List<PrometheusStats> all = new ArrayList<>();
        for (PrometheusStatsProvider p : java.util.ServiceLoader.load(PrometheusStatsProvider.class,
                cl != null ? cl : PrometheusStatsProvider.class.getClassLoader())) {
            List<PrometheusStats> stats = p.getPrometheusStats();
            if (stats != null) all.addAll(stats);
        }
        return format(all);
    }

    /** The host service wm.server.metrics:getMetrics: metrics, the metrics page's text (scrapeAll). */
    public static IData getMetrics(IData pipe) {
        ValuesEmulator.put(pipe, "metrics", scrapeAll());
        return pipe;
    }

    /** All samples in the Prometheus text format. */
    public String scrape() {
        List<PrometheusStats> stats = getPrometheusStats();
        return format(stats != null ? stats : new ArrayList<>());
    }

    /** The samples grouped by metric, each metric's # HELP and # TYPE once before its samples. */
    private static String format(List<PrometheusStats> stats) {
        Map<String, StringBuilder> byName = new LinkedHashMap<>();
        for (PrometheusStats s : stats) {
            if (s == null) continue;
            StringBuilder sb = byName.get(s.getName());
            if (sb == null) byName.put(s.getName(), sb = new StringBuilder(s.header()));
            sb.append(s.sample());
        }
        return String.join("", byName.values());
    }
}
