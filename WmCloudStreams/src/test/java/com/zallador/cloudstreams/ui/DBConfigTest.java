/*
 * Drives the database settings page through cloudstreams.db:updateSettings and reads the result
 * back with cloudstreams.db:getSettings. Saves rewrite wst-config.properties, so each test keeps
 * its bytes before running and writes them back afterwards. The tests check three things: a valid
 * save reports count 0 and its values read back; an empty report interval reports count 1 and
 * leaves 60 stored; and turning performance data on and off adds and removes the performance-data
 * action for a virtual service deployed in between.
 */
package com.zallador.cloudstreams.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The database page, cloudstreams.db:updateSettings saved through the settings manager and its page observer. */
public class DBConfigTest extends StartedPackage {

	/**
	 * Resolved once against the package home when the class loads.
	 */
	private static final File SETTINGS = new File(com.wm.app.b2b.server.Server.findPackageHome(), "config/resources/wst-config.properties");
	private byte[] saved;

	@Before
	public void keepSettings() throws Exception {
		saved = Files.readAllBytes(SETTINGS.toPath());
	}

	@After
	public void restoreSettings() throws Exception {
		Files.write(SETTINGS.toPath(), saved);
	}

	@Test
	public void savedSettingsAreReadBack() throws Exception {
		IData out = invoke("cloudstreams.db:updateSettings", "form-tag", "db-config-edit", "pg.jdbc.active", "true",
				"pg.publish.events", "true", "pg.PgMenConfiguration.reportInterval", "30", "pg.PgMenConfiguration.perfDataEnabled", "false");
		// Count is 0 after this valid save; the empty-interval test below expects 1.
		assertEquals(0, IDataUtil.getInt(out.getCursor(), "count", -1));

		IData settings = invoke("cloudstreams.db:getSettings");
		assertEquals("true", str(settings, "pg.jdbc.active"));
		assertEquals("30", str(settings, "pg.PgMenConfiguration.reportInterval"));
		// pg.publish.events comes back as a Boolean, unlike the string-valued fields above.
		assertEquals(Boolean.TRUE, IDataUtil.get(settings.getCursor(), "pg.publish.events"));
	}

	@Test
	public void saveWithAnEmptyReportIntervalIsRefusedWithAMessage() throws Exception {
		IData out = invoke("cloudstreams.db:updateSettings", "form-tag", "db-config-edit", "pg.jdbc.active", "true",
				"pg.publish.events", "false", "pg.PgMenConfiguration.reportInterval", "", "pg.PgMenConfiguration.perfDataEnabled", "false");
		assertEquals(1, IDataUtil.getInt(out.getCursor(), "count", -1));
		// The stored interval stays 60, both in the file and in what getSettings returns.
		assertTrue(new String(Files.readAllBytes(SETTINGS.toPath())).contains("pg.PgMenConfiguration.reportInterval=60"));
		assertEquals("60", str(invoke("cloudstreams.db:getSettings"), "pg.PgMenConfiguration.reportInterval"));
	}

	/**
	 * Once the page turns performance data on, a service deployed gets the performance-data policy; turned off
	 * again, the service's reports stop.
	 */
	@Test
	public void serviceDeployedWithPerformanceDataOnGetsItsPolicy() throws Exception {
		String service = "PerfQuoteVS";
		// Turned on before deployment, so the service is deployed while performance data is
		// enabled.
		performanceData("true");
		try {
			com.zallador.pg.config.VirtualServiceMediationTest.gateway(service, com.zallador.pg.config.VirtualServiceMediationTest.vsd(service, 9, "", true));
			assertTrue(com.zallador.pg.PolicyGateway.getPGConfiguration().getServices().containsKey(service));
			assertTrue(com.zallador.pg.pgmen.policy.PgMenPolicyManager.inst().getPolicyInfo("_PerfDataPolicy_",
					com.zallador.pg.pgmen.PolicyType.PerformanceData, service) != null);
			// One action exists for the service after deployment with performance data on.
			assertEquals(1, perfDataActions(service));
			performanceData("false");
			// Turning the setting off removes that action, so the count drops from 1 to 0.
			assertEquals(0, perfDataActions(service));
		} finally {
			// Runs even on failure: passing null to gateway is used to remove the service again,
			// and performance data is turned off so later tests start from off.
			com.zallador.pg.config.VirtualServiceMediationTest.gateway(service, null);
			performanceData("false");
		}
	}

	/**
	 * Saves a valid form with interval 30 in which only perfDataEnabled varies, so each call
	 * changes just that setting.
	 */
	private static void performanceData(String enabled) throws Exception {
		invoke("cloudstreams.db:updateSettings", "form-tag", "db-config-edit", "pg.jdbc.active", "true",
				"pg.publish.events", "true", "pg.PgMenConfiguration.reportInterval", "30", "pg.PgMenConfiguration.perfDataEnabled", enabled);
	}

	/**
	 * Counts the PerformanceData actions for the named service in the interval-notification cache;
	 * actions of other types or services are ignored.
	 */
	private static int perfDataActions(String service) {
		int count = 0;
		for (com.zallador.pg.pgmen.policy.PolicyAction action : com.zallador.pg.pgmen.cache.CacheManager.inst().getIntervalNotificationCache().getPolicyActions())
			if (action.getPolicyType() == com.zallador.pg.pgmen.PolicyType.PerformanceData && service.equals(action.getServiceName()))
				count++;
		return count;
	}
}
