/*
 * Exercises provider handling through the cloudstreams.streaming services: saving, listing and
 * deleting a provider, refusing a missing or invalid name, and keeping a basic-auth password
 * across a restart. config.xml is kept once before the class and written back after it, so
 * providers the tests save do not stay behind. The restart test points a provider at a local stub
 * that records every Authorization header and answers 500. It then stops the server and restarts
 * it while saving an enabled subscriber of that provider, and requires every recorded header to
 * carry the saved credentials.
 */
package com.zallador.cloudstreams.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Streaming providers through cloudstreams.streaming:*, kept in config/resources/streaming/config.xml. */
public class StreamingConfigTest extends StartedPackage {

	private static final File CONFIG = new File(com.wm.app.b2b.server.Server.findPackageHome(), "config/resources/streaming/config.xml");
	private static byte[] saved;

	@BeforeClass
	public static void keepConfig() throws Exception {
		saved = Files.readAllBytes(CONFIG.toPath());
	}

	@AfterClass
	public static void restoreConfig() throws Exception {
		Files.write(CONFIG.toPath(), saved);
	}

	/**
	 * Counts listed providers whose name matches under StreamingConfig.PROV_NAME or under "name";
	 * a missing providers array counts as 0.
	 */
	private static int providers(String name) throws Exception {
		IData[] all = IDataUtil.getIDataArray(invoke("cloudstreams.streaming:getAllProviders").getCursor(), "providers");
		int n = 0;
		if (all != null) for (IData p : all) if (name.equals(str(p, StreamingConfig.PROV_NAME)) || name.equals(str(p, "name"))) n++;
		return n;
	}

	@Test
	public void providerIsSavedListedAndDeleted() throws Exception {
		IData out = invoke("cloudstreams.streaming:saveProvider", "name", "crmStream", "streaming.prov.name", "crmStream", "streaming.prov.endpoint", "http://127.0.0.1:1/cometd",
				"streaming.prov.client.type", "COMET", "streaming.prov.api.version", "1.0");
		// The service's err output is used as the assertion message when the status is not
		// "saved".
		assertEquals(str(out, "err"), "saved", str(out, "status"));
		assertEquals(1, providers("crmStream"));
		// Checked in the file as well as the listing, so the save is known to reach config.xml.
		assertTrue(new String(Files.readAllBytes(CONFIG.toPath())).contains("crmStream"));

		IData del = invoke("cloudstreams.streaming:deleteProvider", "name", "crmStream");
		// Deletion is reported through config.deleted, and the listing count then drops back to 0.
		assertEquals(Boolean.TRUE, IDataUtil.get(del.getCursor(), "config.deleted"));
		assertEquals(0, providers("crmStream"));
	}

	/** The password of a provider with basic authentication is in the password store after a stop and a second start. */
	@Test
	public void basicPasswordOfAProviderOutlastsARestart() throws Exception {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		// A concurrent list, because the stub's handler adds to it from its own thread while the
		// test reads it.
		java.util.List<String> auth = new java.util.concurrent.CopyOnWriteArrayList<>();
		server.createContext("/", ex -> {
			// String.valueOf turns a missing header into "null", which then fails the match below.
			auth.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
			// Answers 500 with no body; only the request headers matter here.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		try {
			IData out = invoke("cloudstreams.streaming:saveProvider", "name", "keptStream", "streaming.prov.name", "keptStream", "streaming.prov.client.type", "COMET",
					"streaming.prov.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/cometd", "streaming.prov.authn.type", "BASIC",
					"streaming.prov.authn.basic.username", "bob", "streaming.prov.authn.basic.pwd", "s3cret");
			assertEquals(str(out, "err"), "saved", str(out, "status"));
			// Stops the running server so that restart starts it from the package home again.
			com.wm.app.b2b.server.Server.stop();
			try {
				// Restarts while saving an enabled subscriber of keptStream; the assertion below
				// needs the stub to have been contacted after this.
				com.zallador.cloudstreams.CoreStart.restart(com.wm.app.b2b.server.Server.findPackageHome(), "cloudstreams.streaming:saveSubscriber",
						com.zallador.cloudstreams.CoreStart.map("streaming.sub.name", "keptSub", "streaming.sub.isenabled", "true", "streaming.sub.prov.name", "keptStream",
								"streaming.sub.channel.endpoint", "/topic/a", "streaming.sub.channel.method", "GET").getIData());
			} finally {
				// Starts the server in finally, so later tests still find it running if the
				// restart fails.
				com.wm.app.b2b.server.Server.start(com.wm.app.b2b.server.Server.findPackageHome());
			}
			// Expected header: the standard Basic scheme over the same username and password the
			// provider was saved with.
			String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("bob:s3cret".getBytes());
			// The isEmpty check is needed because allMatch on an empty list is true.
			assertTrue(auth.toString(), !auth.isEmpty() && auth.stream().allMatch(basic::equals));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void providerWithoutANameIsRefused() throws Exception {
		// Neither "name" nor streaming.prov.name is given, so err must be set and no status
		// returned.
		IData out = invoke("cloudstreams.streaming:saveProvider", "streaming.prov.endpoint", "http://127.0.0.1:1/cometd", "streaming.prov.client.type", "COMET");
		assertNotNull(str(out, "err"));
		assertEquals(null, str(out, "status"));
	}

	@Test
	public void providerNameWithInvalidCharactersIsRefused() throws Exception {
		// The space makes the name invalid; the listing must not show it.
		IData out = invoke("cloudstreams.streaming:saveProvider", "streaming.prov.name", "crm stream", "streaming.prov.client.type", "COMET");
		assertNotNull(str(out, "err"));
		assertEquals(0, providers("crm stream"));
	}
}
