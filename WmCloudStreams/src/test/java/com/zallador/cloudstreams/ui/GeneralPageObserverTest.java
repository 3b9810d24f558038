/*
 * Saves the general settings page through cloudstreams.UIConfig:saveConfigProps. One test checks
 * that a new target name reaches both the running PolicyGateway and wst-config.properties; the
 * other checks that a non-numeric large-data threshold reports count 1. A save changes both the
 * file and the gateway's in-memory target name, so both are captured before each test and restored
 * after.
 */
package com.zallador.cloudstreams.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import com.zallador.pg.PolicyGateway;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The general settings page's save reaches the page observer and its updaters (target name, large data check). */
public class GeneralPageObserverTest extends StartedPackage {

	private static final File SETTINGS = new File(com.wm.app.b2b.server.Server.findPackageHome(), "config/resources/wst-config.properties");
	private byte[] saved;
	private String targetName;

	@Before
	public void keepSettings() throws Exception {
		saved = Files.readAllBytes(SETTINGS.toPath());
		// Kept separately because restoring the file alone does not reset the name held by the
		// running gateway.
		targetName = PolicyGateway.getInstance().getTargetName();
	}

	@After
	public void restoreSettings() throws Exception {
		Files.write(SETTINGS.toPath(), saved);
		PolicyGateway.getInstance().setTargetName(targetName);
	}

	@Test
	public void targetNameIsAppliedAndSaved() throws Exception {
		IData out = invoke("cloudstreams.UIConfig:saveConfigProps", "form-tag", "general-config-edit", "pg.policygateway.targetName", "EdgeGw",
				"wst.largedata.binaryStreamEnabled", "true", "wst.largedata.threshold", "1024");
		assertEquals(0, IDataUtil.getInt(out.getCursor(), "count", -1));
		// The new name is applied to the running gateway, not only written to the file.
		assertEquals("EdgeGw", PolicyGateway.getInstance().getTargetName());
		assertTrue(new String(Files.readAllBytes(SETTINGS.toPath())).contains("pg.policygateway.targetName=EdgeGw"));
	}

	@Test
	public void largeDataThresholdThatIsNotANumberIsReported() throws Exception {
		IData out = invoke("cloudstreams.UIConfig:saveConfigProps", "form-tag", "general-config-edit",
				"wst.largedata.binaryStreamEnabled", "true", "wst.largedata.threshold", "lots");
		// "lots" is not a number, so the save reports one problem.
		assertEquals(1, IDataUtil.getInt(out.getCursor(), "count", -1));
	}
}
