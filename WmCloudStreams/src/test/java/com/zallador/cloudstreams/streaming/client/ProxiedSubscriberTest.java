/*
 * Starts a local HTTP stub that counts requests to /stream, then starts the core and keeps the
 * bytes of the package's streaming config.xml. The single test builds a subscriber whose
 * connection names a proxy alias, expects initSubscriber to throw, and then requires that the stub
 * received no request. The refused subscriber is written into config.xml, so the kept bytes are
 * written back after the server stops.
 */
package com.zallador.cloudstreams.streaming.client;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.Server;
import com.zallador.cloudstreams.CoreStart;
import com.zallador.cloudstreams.streaming.HttpStreamingTest;
import com.zallador.cloudstreams.streaming.api.config.ConnectionConfig;
import com.zallador.cloudstreams.streaming.api.config.ProxyConfig;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.impl.SubscriberManager;
import com.zallador.pg.util.ConfigUtil;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A streaming subscriber goes through the server's proxy alias that its provider names (bean proxyConfigurer). */
public class ProxiedSubscriberTest {
	/**
	 * Bound to port 0 so the system picks a free port; the test reads the chosen port back through
	 * getAddress().
	 */
	static HttpServer stream;
	/**
	 * Static because the stub's handler increments it and the test reads it.
	 */
	static final AtomicInteger requests = new AtomicInteger();
	static Path configFile;
	static byte[] config;

	@BeforeClass
	public static void start() throws Exception {
		stream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A length of -1 sends the 204 with no body, and close ends the exchange so the client is
		// not left waiting.
		stream.createContext("/stream", ex -> { requests.incrementAndGet(); ex.sendResponseHeaders(204, -1); ex.close(); });
		stream.start();
		CoreStart.start();
		// the refused subscriber is saved disabled into the package's streaming configuration: kept as shipped
		configFile = Paths.get(ConfigUtil.getInstance().getPackageConfigPath(), "resources", "streaming", "config.xml");
		// Read after CoreStart.start so the kept copy is the file as the started package has it.
		config = Files.readAllBytes(configFile);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server stops before the file is restored, so the kept bytes are the last thing
		// written to it.
		Server.stop();
		stream.stop(0);
		Files.write(configFile, config);
	}

	@Test
	public void subscriberNamingAProxyAliasTheServerLacksIsRefusedWithoutCallingTheProvider() throws Exception {
		ConnectionConfig conn = new ConnectionConfig();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		ProxyConfig proxy = new ProxyConfig();
		proxy.setProxyAlias("noSuchProxy");
		conn.setProxyConfig(proxy);
		// The subscriber points at the stub's port, so any request that gets past the proxy check
		// would show up in the counter.
		SubscriberConfig cfg = HttpStreamingTest.subscriber("core.test.proxied", stream.getAddress().getPort(), conn, "core.test.streaming:none");
		try {
			((SubscriberManager) ConfigUtil.getInstance().getBean(SubscriberManager.BEAN_NAME)).initSubscriber(cfg);
			// fail throws an AssertionError, which is not a RuntimeException, so a subscriber that
			// is accepted is not swallowed by the catch below.
			fail("the proxy alias noSuchProxy does not exist");
		} catch (RuntimeException expected) {
		}
		// A count of zero shows the refusal happens before any connection to the provider.
		assertEquals("requests sent to the provider", 0, requests.get());
	}
}
