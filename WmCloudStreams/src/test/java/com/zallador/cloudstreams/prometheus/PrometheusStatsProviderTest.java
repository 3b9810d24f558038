/*
 * Starts the host once for the class, registers two listener recovery-failure monitors in the
 * monitor registry and reads the host's metrics page through its metrics service. The test checks
 * the Prometheus text format: both samples share one # HELP and one # TYPE line, and each sample
 * is labelled with its listener name and carries a whole number of seconds. It also checks that
 * after unregistering, a monitor still shows on exactly one more read of the page and is gone on
 * the next.
 */
package com.zallador.cloudstreams.prometheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.zallador.cloudstreams.CoreStart;
import com.zallador.cloudstreams.prometheus.listener.ListenerRecoveryFailedMonitor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The package's metrics provider is registered with the host, whose metrics service shows the monitors of its registry. */
public class PrometheusStatsProviderTest {

	@BeforeClass
	public static void start() {
		CoreStart.start();
	}

	@AfterClass
	public static void stop() {
		Server.stop();
	}

	/**
	 * Invokes the host metrics service with an empty pipeline and returns its "metrics" string,
	 * which holds the whole exposition page.
	 */
	private static String metrics() throws Exception {
		return ValuesEmulator.getString(Server.invoke("wm.server.metrics:getMetrics", IDataFactory.create()), "metrics");
	}

	/**
	 * Counts literal occurrences of text. Quoting keeps characters in metric names from acting as
	 * regex syntax, and the -1 limit keeps trailing empty pieces so a match at the very end still
	 * counts: "a#b#" split on "#" gives 3 pieces, so 2 matches.
	 */
	private static int count(String page, String text) {
		return page.split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void hostMetricsReportARecoveryFailedListenerUntilItIsUnregistered() throws Exception {
		// The failure time is set 90.5 seconds in the past, and the sample is expected to read "90
		// " with the fraction dropped and a space after the value.
		ListenerRecoveryFailedMonitor monitor = new ListenerRecoveryFailedMonitor("core.test.metrics:listener", "handshake failed",
				System.nanoTime() - 90_500_000_000L);
		ListenerRecoveryFailedMonitor other = new ListenerRecoveryFailedMonitor("core.test.metrics:other", "refused", System.nanoTime());
		MonitorRegistry.getInstance().register(monitor);
		MonitorRegistry.getInstance().register(other);
		String page = metrics();
		String metric = PrometheusGlobals.LISTENER_METRIC_RECOVERY_FAILED;
		// two samples of one metric: its # HELP and # TYPE once
		assertEquals(page, 1, count(page, "# TYPE " + metric + " gauge\n"));
		assertEquals(page, 1, count(page, "# HELP " + metric + " "));
		assertTrue(page, page.contains(metric + "{" + PrometheusGlobals.LISTENER_ASSET_TYPE + "=\"core.test.metrics:listener\"} 90 "));
		assertTrue(page, page.contains("core.test.metrics:other"));

		// a delayed unregister still reports the monitor once, then it is gone
		MonitorRegistry.getInstance().unregister(monitor);
		MonitorRegistry.getInstance().unregister(other);
		// These two reads must stay in this order: the first is still expected to show the
		// listener and the second not.
		assertTrue(metrics().contains("core.test.metrics:listener"));
		assertFalse(metrics().contains("core.test.metrics:listener"));
	}
}
