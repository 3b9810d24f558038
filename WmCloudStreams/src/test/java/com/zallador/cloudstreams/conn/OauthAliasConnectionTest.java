/*
 * Starts a loopback HTTP server on a free port, whose handler records the Authorization header and
 * body of the request it gets, and then starts the integration server. Each test adds an OAuth
 * alias through the cloudstreams.oauth services, binds an hc-httpClient connection of the
 * connection, protocol and oauth groups that names it, sends one request and checks what the
 * handler captured. The alias file is read before the class runs and written back after it, or
 * deleted if it did not exist, and each test deletes its own alias in a finally block.
 */
package com.zallador.cloudstreams.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IConnectionManagerFactory;
import com.zallador.cloudstreams.conn.api.IRequest;
import com.zallador.cloudstreams.conn.api.IResponse;
import com.zallador.cloudstreams.conn.impl.HCMethod;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An OAuth alias made through cloudstreams.oauth:* is what a connection of the oauth group sends. */
public class OauthAliasConnectionTest {

	/**
	 * start and stop keep this file's content as they found it, because the tests write aliases
	 * into it.
	 */
	private static final File ALIASES = new File(Server.findPackageHome(), "config/auth/cls-oauthDetails.xml");
	/**
	 * Stays null when the file did not exist at start, which makes stop delete the file instead of
	 * writing bytes back.
	 */
	private static byte[] saved;
	private static HttpServer server;
	private static String baseUrl;
	/**
	 * Written by the HttpServer handler thread and read by the test thread, hence volatile; it
	 * holds only the most recent request's header, so each test reads it right after its own call.
	 */
	private static volatile String authorization;
	private static volatile String body;
	/**
	 * Gives each configuration a distinct name (oauthAliasConn1, oauthAliasConn2, ...) because all
	 * of them are created in one shared manager; it is not reset between tests.
	 */
	private static int count;

	@BeforeClass
	public static void start() throws Exception {
		// The bytes are read before the server starts, so they are the file as it was before any
		// test ran.
		saved = ALIASES.isFile() ? Files.readAllBytes(ALIASES.toPath()) : null;
		// Port 0 lets the system choose a free port, and the chosen port is read back into
		// baseUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			authorization = ex.getRequestHeaders().getFirst("Authorization");
			body = new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			// A length of -1 sends the 200 status with no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		// The integration server is started only after the loopback server is listening, so any
		// connection it makes has somewhere to go.
		Server.start(Server.findPackageHome());
	}

	@AfterClass
	public static void stop() throws Exception {
		// The integration server stops before the loopback server, and the alias file is restored
		// last.
		Server.stop();
		server.stop(0);
		if (saved != null) Files.write(ALIASES.toPath(), saved);
		else Files.deleteIfExists(ALIASES.toPath());
	}

	/**
	 * kv holds alternating names and values, for example ("aliasName", "crmBearer") puts one
	 * entry; an odd count fails on kv[i + 1].
	 */
	private static IData invoke(String service, String... kv) throws Exception {
		IData in = IDataFactory.create();
		for (int i = 0; i < kv.length; i += 2) IDataUtil.put(in.getCursor(), kv[i], kv[i + 1]);
		return Server.invoke(service, in);
	}

	/** A bound connection of the oauth group naming the given alias, with the given further field values. */
	private static IClientConnection connect(String alias, Object... kv) throws Exception {
		// The factory bean from the package configuration supplies the manager named
		// hc-httpClient, which creates, binds and hands out the connections.
		IConnectionManager mgr = ((IConnectionManagerFactory) ConfigUtil.getInstance().getBean("clientConnectionFactoryManager"))
				.getConnectionManager("hc-httpClient");
		IConnectionConfiguration cfg = mgr.getConfigManager().createConfigurationInstance("oauthAliasConn" + (++count),
				new TreeSet<>(java.util.List.of("connection", "protocol", "oauth")));
		// providerUrl points at the loopback server, so every request from this connection reaches
		// the recording handler under /api/data.
		cfg.getConfigFieldValue("cn.providerUrl").setValue(new URL(baseUrl));
		cfg.getConfigFieldValue("cn.serviceContext").setValue("/api/data");
		cfg.getConfigFieldValue("oa.alias_key").setValue(alias);
		// The extra pairs are set as Serializable values, so ("pr.useChunking", true) stores a
		// Boolean.
		for (int i = 0; i < kv.length; i += 2) cfg.getConfigFieldValue((String) kv[i]).setValue((java.io.Serializable) kv[i + 1]);
		// The configuration is bound before a client connection is asked for; with an alias that
		// does not exist, connect is expected to throw ConnectionFactoryException.
		mgr.getConfigManager().bind(cfg);
		return mgr.getClientConnection(cfg);
	}

	@Test
	public void aliasAddedByTheServiceGivesTheConnectionItsToken() throws Exception {
		IData add = invoke("cloudstreams.oauth:addAlias", "aliasName", "crmBearer", "oauthVersion", "V20", "providerId", "crm",
				"clientId", "client-1", "clientSecret", "s3cret", "accessToken", "tok-live-42");
		// addAlias reports failure through its status output rather than by throwing, so its
		// errorMessage becomes the assertion message.
		assertTrue(IDataUtil.getString(add.getCursor(), "errorMessage"), IDataUtil.getBoolean(add.getCursor(), "status"));
		try {
			IClientConnection conn = connect("crmBearer");
			IResponse response = conn.invoke(new HCMethod("GET"), conn.createRequest());
			assertEquals(200, response.getResponseCode());
			// The header must be "Bearer " followed by the alias's accessToken exactly.
			assertEquals("Bearer tok-live-42", authorization);
		} finally {
			// Deleting in finally keeps a failed assertion from leaving the alias in the shared
			// file for the other tests.
			invoke("cloudstreams.oauth:deleteAlias", "aliasName", "crmBearer");
		}
	}

	@Test
	public void oauth10aChunkedPostKeepsItsBodyAfterSigning() throws Exception {
		// A V10a alias also carries accessTokenSecret, which V20 does not need.
		IData add = invoke("cloudstreams.oauth:addAlias", "aliasName", "crmV1", "oauthVersion", "V10a", "providerId", "crm",
				"clientId", "client-1", "clientSecret", "s3cret", "accessToken", "tok-1", "accessTokenSecret", "tok-s3cret");
		assertTrue(IDataUtil.getString(add.getCursor(), "errorMessage"), IDataUtil.getBoolean(add.getCursor(), "status"));
		try {
			// With chunking on, the body goes out as a stream, so this checks that computing the
			// signature does not use up the stream.
			IClientConnection conn = connect("crmV1", "pr.useChunking", true);
			IRequest request = conn.createRequest();
			request.addProperty("Content-Type", "text/plain");
			request.setRequestStream(new java.io.ByteArrayInputStream("hello".getBytes()));
			IResponse response = conn.invoke(new HCMethod("POST"), request);
			assertEquals(200, response.getResponseCode());
			// Only the "OAuth " prefix is checked, because the nonce and timestamp in an OAuth
			// 1.0a header change on every request.
			assertTrue(authorization, authorization.startsWith("OAuth "));
			assertEquals("hello", body);
		} finally {
			invoke("cloudstreams.oauth:deleteAlias", "aliasName", "crmV1");
		}
	}

	@Test
	public void unknownAliasIsRefusedWhenTheConnectionIsBound() throws Exception {
		try {
			connect("no-such-alias");
			fail("a connection naming an unknown OAuth alias is refused");
		} catch (ConnectionFactoryException expected) {
			// String.valueOf turns a null message into "null", so the check fails as an assertion
			// rather than with a NullPointerException.
			assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("no-such-alias"));
		}
	}
}
