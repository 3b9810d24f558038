/*
 * Feeds the server's Prometheus scrape with one stats entry per monitor held by the
 * MonitorRegistry singleton, reported under the product name WmCloudStreams.
 */
package com.zallador.cloudstreams.prometheus;

import com.wm.stats.prometheus.PrometheusStats;
import com.wm.stats.prometheus.PrometheusStatsProvider;

import java.util.ArrayList;
import java.util.List;

public class CloudStreamsPrometheusStatsProvider extends PrometheusStatsProvider {

	public static final String PRODUCT_NAME_CLOUDSTREAMS_PROVIDER = "WmCloudStreams";
	public String getProductName() { return PRODUCT_NAME_CLOUDSTREAMS_PROVIDER;};

	@Override
	public List<PrometheusStats> getPrometheusStats() {
		//Return the stats of all currently registered monitors
		List<PrometheusStats> statsList = new ArrayList<>();
		// Reading the registry also purges monitors marked for delayed unregistration, so a marked
		// monitor is reported once more here and then dropped.
		for(IMonitor monitor : MonitorRegistry.getInstance().getRegisteredMonitors())
		{
			statsList.add(monitor.getPrometheusStats());
		}
		return statsList;
	}

}
