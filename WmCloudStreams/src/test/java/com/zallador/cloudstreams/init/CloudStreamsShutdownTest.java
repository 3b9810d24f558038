/*
 * Runs with the program started by StartedPackage and invokes the shutdown service. The
 * filePropertiesManager bean must be present before the call and gone after it.
 */
package com.zallador.cloudstreams.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IDataFactory;
import com.zallador.pg.util.ConfigUtil;
import org.junit.Test;

/** cloudstreams.config:shutdown runs to its end: the package's Spring context is released, and no error is recorded. */
public class CloudStreamsShutdownTest extends StartedPackage {

	@Test
	public void shutdownReleasesTheBeans() throws Exception {
		assertNotNull(ConfigUtil.getInstance().getBean("filePropertiesManager"));
		com.wm.app.b2b.server.Server.invoke("cloudstreams.config:shutdown", IDataFactory.create());
		assertNull(ConfigUtil.getInstance().getBean("filePropertiesManager"));
		// The error list prints as [] only when it is empty, so any recorded error fails the test.
		assertEquals("[]", PackageManager.getPackage("WmCloudStreams").getState().getErrors().toString());
	}
}
