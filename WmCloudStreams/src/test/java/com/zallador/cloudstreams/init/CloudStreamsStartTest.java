/*
 * Starts the program once for the class and checks that the package loaded. It then runs the
 * invoke command as a command line would and decodes the printed XML to check four settings. A
 * second test restarts the program and scans only the log written during that start.
 */
package com.zallador.cloudstreams.init;

import static com.zallador.cloudstreams.CoreStart.logLength;
import static com.zallador.cloudstreams.CoreStart.logSince;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start as the README runs it: the package loads, and invoke cloudstreams.db:getSettings prints the settings of config/resources/wst-config.properties. */
public class CloudStreamsStartTest {

	@BeforeClass
	public static void start() {
		Server.start(Server.findPackageHome());
	}

	@AfterClass
	public static void stop() {
		Server.stop();
	}

	@Test
	public void startsLoadedAndPrintsTheSettings() throws Exception {
		// The package's error list is the failure message, so a failed load shows its cause.
		assertTrue(PackageManager.getPackage("WmCloudStreams").getState().getErrors().toString(),
				PackageManager.getPackage("WmCloudStreams").getState().isLoaded());

		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		// runCommands writes to the two streams it is given. The test requires return code 0 and
		// shows stderr's text when the code differs.
		int rc = Server.runCommands(new String[] { "invoke", "cloudstreams.db:getSettings" }, new PrintStream(out, true), new PrintStream(err, true));
		assertEquals(err.toString(), 0, rc);

		// The printed output is IData XML, so decoding it gives back the settings as keys.
		IData printed = new IDataXMLCoder().decodeFromBytes(out.toByteArray());
		assertEquals("true", IDataUtil.getString(printed.getCursor(), "pg.jdbc.active"));
		assertEquals("60", IDataUtil.getString(printed.getCursor(), "pg.PgMenConfiguration.reportInterval"));
		assertEquals("false", IDataUtil.getString(printed.getCursor(), "pg.PgMenConfiguration.perfDataEnabled"));
		assertEquals("CloudStreams", IDataUtil.getString(printed.getCursor(), "cloudstreams.jdbc.functional.pool.alias"));
	}

	@Test
	public void startLogsNoErrorOfTheHostsDefaultKeystore() throws Exception {
		Server.stop();
		// The log length before the restart marks where this start's lines begin, so only this
		// start's messages are searched.
		long from = logLength();
		Server.start(Server.findPackageHome());
		assertFalse("the host's default keystore is not found", logSince(from).contains("0010.0065"));
	}
}
