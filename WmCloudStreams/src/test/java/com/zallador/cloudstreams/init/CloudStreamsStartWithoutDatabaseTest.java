/*
 * Points the CloudStreams pool at a port nothing listens on, then checks that the package still
 * loads and that getSettings still answers.
 */
package com.zallador.cloudstreams.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.net.ServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start swallows a failed database check: with the pool "CloudStreams" pointed at a closed port the package still loads. */
public class CloudStreamsStartWithoutDatabaseTest {

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Port 0 takes a free port from the system. Closing the socket at once leaves that port
		// with no listener, so connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The property is set before Server.start so the start reads it. connectTimeout 2000
		// bounds the wait on the closed port.
		System.setProperty("jdbc.CloudStreams.url", "jdbc:mariadb://127.0.0.1:" + port + "/cloudstreams?connectTimeout=2000");
		Server.start(Server.findPackageHome());
	}

	@AfterClass
	public static void stop() {
		try {
			Server.stop();
		} finally {
			// Cleared in finally, so later test classes in the same JVM get the normal pool URL
			// even if stop throws.
			System.clearProperty("jdbc.CloudStreams.url");
		}
	}

	@Test
	public void packageLoadsWhenTheDatabaseIsDown() throws Exception {
		assertTrue(PackageManager.getPackage("WmCloudStreams").getState().getErrors().toString(),
				PackageManager.getPackage("WmCloudStreams").getState().isLoaded());
		IData out = Server.invoke("cloudstreams.db:getSettings", IDataFactory.create());
		assertEquals("60", IDataUtil.getString(out.getCursor(), "pg.PgMenConfiguration.reportInterval"));
	}
}
