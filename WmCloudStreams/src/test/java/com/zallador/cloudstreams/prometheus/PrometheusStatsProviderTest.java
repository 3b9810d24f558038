package com.zallador.cloudstreams.prometheus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.stats.prometheus.PrometheusStatsProvider;
import com.zallador.cloudstreams.CoreStart;
import com.zallador.cloudstreams.prometheus.listener.ListenerRecoveryFailedMonitor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J41: the package's metrics provider is registered with the host and reports the monitors of its registry. */
public class PrometheusStatsProviderTest {

	@BeforeClass
	public static void start() {
		CoreStart.start();
	}

	@AfterClass
	public static void stop() {
		Server.stop();
	}

	@Test
	public void hostMetricsReportARecoveryFailedListenerUntilItIsUnregistered() {
		ListenerRecoveryFailedMonitor monitor = new ListenerRecoveryFailedMonitor("core.test.metrics:listener", "handshake failed",
				System.nanoTime() - 90_500_000_000L);
		MonitorRegistry.getInstance().register(monitor);
		String page = PrometheusStatsProvider.scrapeAll();
		String metric = PrometheusGlobals.LISTENER_METRIC_RECOVERY_FAILED;
		assertTrue(page, page.contains("# TYPE " + metric + " gauge"));
		assertTrue(page, page.contains(metric + "{" + PrometheusGlobals.LISTENER_ASSET_TYPE + "=\"core.test.metrics:listener\"} 90 "));

		// a delayed unregister still reports the monitor once, then it is gone
		MonitorRegistry.getInstance().unregister(monitor);
		assertTrue(PrometheusStatsProvider.scrapeAll().contains("core.test.metrics:listener"));
		assertFalse(PrometheusStatsProvider.scrapeAll().contains("core.test.metrics:listener"));
	}
}
