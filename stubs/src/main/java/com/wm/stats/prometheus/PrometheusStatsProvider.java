/* Stand-in for the host integration server's API: a source of metric samples. */
package com.wm.stats.prometheus;

import java.util.List;

public abstract class PrometheusStatsProvider {
    public PrometheusStatsProvider() { }

    public abstract List<PrometheusStats> getPrometheusStats();

    /** All samples in the Prometheus text format. */
    public String scrape() {
        StringBuilder sb = new StringBuilder();
        List<PrometheusStats> stats = getPrometheusStats();
        if (stats != null) for (PrometheusStats s : stats) if (s != null) sb.append(s);
        return sb.toString();
    }
}
