/*
 * Runs the connection manager from the clientConnectionFactoryManager bean against an in-process
 * HTTP server. The server's one handler records each request and answers by path: an echo of
 * method and body, 302 redirects, or a Basic-auth check. Each test builds a configuration from the
 * connection and protocol groups plus any scheme groups, binds or registers it, and invokes GET or
 * POST. It then checks the response against what the server stored in last and counted in calls.
 * The auth tests cover Basic, a bearer token from an OAuth details store, AWS V4 and V2 signing,
 * and Azure SAS query tokens.
 */
package com.zallador.cloudstreams.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.Server;
import com.webmethods.sc.WmSecureString;
import com.zallador.cloudstreams.config.oauth.IOauthDetailsStore;
import com.zallador.cloudstreams.config.oauth.OauthAccessDetailsManager;
import com.zallador.cloudstreams.config.oauth.OauthFileDetails;
import com.zallador.cloudstreams.config.oauth.OauthVersion;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IConnectionManagerFactory;
import com.zallador.cloudstreams.conn.api.IRequest;
import com.zallador.cloudstreams.conn.api.IResponse;
import com.zallador.cloudstreams.conn.impl.HCMethod;
import com.zallador.pg.util.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client connection factory as the program creates it (bean clientConnectionFactoryManager),
 * against a local HTTP server: requests, redirects, a 401 and the auth schemes.
 */
public class ConnectionFactoryTest {

	/** What the local server received last. */
	static class Received {
		/**
		 * Raw path and raw query, so any percent-encoding the client sent is kept for comparison.
		 */
		String method, path, query, body;
		/**
		 * Case-insensitive so that lookups such as x-amz-date or Content-Type match however the
		 * server's header map spells the names.
		 */
		Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	private static HttpServer server;
	private static String baseUrl;
	/**
	 * volatile because the server thread writes it and the test reads it after the response.
	 */
	private static volatile Received last;
	/**
	 * Counts every request, redirect hops included, so a test can tell how many requests one
	 * invoke made.
	 */
	private static final AtomicInteger calls = new AtomicInteger();
	/**
	 * Gives each configuration a fresh alias (conn1, conn2 and so on), so registrations never
	 * collide.
	 */
	private static final AtomicInteger aliasCount = new AtomicInteger();

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ConnectionFactoryTest::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		Server.start(Server.findPackageHome());
	}

	@AfterClass
	public static void stop() {
		Server.stop();
		server.stop(0);
	}

	private static void handle(HttpExchange ex) throws java.io.IOException {
		Received r = new Received();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		r.query = ex.getRequestURI().getRawQuery();
		r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		r.headers.putAll(ex.getRequestHeaders());
		last = r;
		calls.incrementAndGet();
		int status = 200;
		// Default answer for any other path; for example, a GET with no body echoes "GET " with a
		// trailing space.
		String out = r.method + " " + r.body;
		// /api/loop redirects to itself forever, while /api/moved redirects once to /api/echo.
		if (r.path.equals("/api/moved") || r.path.equals("/api/loop")) {
			status = 302;
			ex.getResponseHeaders().add("Location", r.path.equals("/api/loop") ? "/api/loop" : "/api/echo");
		} else if (r.path.equals("/api/old/start")) {
			status = 302;
			// First hop of a two-hop chain; the second hop's relative Location "echo" resolves
			// against /api/new/ to /api/new/echo.
			ex.getResponseHeaders().add("Location", "/api/new/next");
		} else if (r.path.equals("/api/new/next")) {
			status = 302;
			ex.getResponseHeaders().add("Location", "echo");
		} else if (r.path.equals("/api/secure")) {
			String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
			// Only the exact header built above passes; a missing or different header gets 401
			// with a Basic challenge.
			if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"local\"");
				out = "denied";
			}
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		// The length is sent up front, so the body goes out with a fixed Content-Length.
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** The "hc-httpClient" manager of the factory bean, fetched the way the program fetches it. */
	private static IConnectionManager manager() throws Exception {
		IConnectionManagerFactory factory = (IConnectionManagerFactory) ConfigUtil.getInstance().getBean("clientConnectionFactoryManager");
		assertNotNull("bean clientConnectionFactoryManager", factory);
		return factory.getConnectionManager("hc-httpClient");
	}

	/** A configuration of the connection, provider and connection groups plus the given ones, with the given field values. */
	private static IConnectionConfiguration configure(IConnectionManager mgr, String path, Map<String, Serializable> values, String... groups) throws Exception {
		// The TreeSet collapses duplicates, and the connection and protocol groups are always
		// added.
		TreeSet<String> aliases = new TreeSet<>(List.of(groups));
		aliases.add("connection");
		aliases.add("protocol");
		// Creates the configuration under a unique alias; it is not yet bound or registered.
		IConnectionConfiguration cfg = mgr.getConfigManager().createConfigurationInstance("conn" + aliasCount.incrementAndGet(), aliases);
		// The provider URL is the server's base, and serviceContext holds the path with any query.
		cfg.getConfigFieldValue("cn.providerUrl").setValue(new URL(baseUrl));
		cfg.getConfigFieldValue("cn.serviceContext").setValue(path);
		for (Map.Entry<String, Serializable> e : values.entrySet()) {
			// Each given field is set by name; a prefix such as cr. or aws. selects a field of the
			// matching group.
			cfg.getConfigFieldValue(e.getKey()).setValue(e.getValue());
		}
		return cfg;
	}

	/** A connection of a bound configuration, as metadata look-ups and tests of a connection make one. */
	private static IClientConnection connect(String path, Map<String, Serializable> values, String... groups) throws Exception {
		IConnectionManager mgr = manager();
		IConnectionConfiguration cfg = configure(mgr, path, values, groups);
		// Bound without registration, so getClientConnection takes the configuration object rather
		// than its alias.
		mgr.getConfigManager().bind(cfg);
		return mgr.getClientConnection(cfg);
	}

	private static IResponse invoke(IClientConnection conn, String method, String body) throws Exception {
		IRequest request = conn.createRequest();
		// Only a request with a body gets the text/plain content type; GETs pass null and send
		// neither.
		if (body != null) {
			request.addProperty("Content-Type", "text/plain");
			request.setRequestStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		}
		return conn.invoke(new HCMethod(method), request);
	}

	private static String text(IResponse response) throws Exception {
		try (InputStream in = response.getResponseStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Map<String, Serializable> values(Object... kv) {
		Map<String, Serializable> m = new LinkedHashMap<>();
		// Reads alternating name and value arguments; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], (Serializable) kv[i + 1]);
		}
		return m;
	}

	@Test
	public void getAndPostGoThroughAConnectionOfTheFactory() throws Exception {
		// registered under its alias, as the connection pool of a connection node does
		IConnectionManager mgr = manager();
		IConnectionConfiguration cfg = configure(mgr, "/api/echo?x=1", values());
		// Registration makes the alias usable with getClientConnection(String).
		mgr.getConfigManager().registerConfigurationInstance(cfg);
		IClientConnection conn = mgr.getClientConnection(cfg.getAlias());
		IResponse get = invoke(conn, "GET", null);
		assertEquals(200, get.getResponseCode());
		assertEquals("GET ", text(get));
		assertEquals("x=1", last.query);
		// Releases the first response's resources before the same connection is used for the POST.
		conn.releaseResourcesFromLastInvocation();

		IResponse post = invoke(conn, "POST", "hello");
		assertEquals(200, post.getResponseCode());
		assertEquals("POST hello", text(post));
		assertEquals("text/plain", last.headers.get("Content-Type").get(0));
		// After unregistering, looking up the alias must throw an exception whose message names
		// it.
		mgr.getConfigManager().unregisterConfigurationInstance(cfg.getAlias());
		try {
			mgr.getClientConnection(cfg.getAlias());
			fail("an unregistered alias has no connection");
		} catch (ConnectionFactoryException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains(cfg.getAlias()));
		}
	}

	@Test
	public void redirectIsFollowed() throws Exception {
		IClientConnection conn = connect("/api/moved", values());
		int before = calls.get();
		IResponse response = invoke(conn, "GET", null);
		assertEquals(200, response.getResponseCode());
		assertEquals("/api/echo", last.path);
		// Two requests: the 302 and the followed GET to /api/echo.
		assertEquals(2, calls.get() - before);
	}

	@Test
	public void postRedirectedTwiceIsFollowedWithGetToTheLastRelativeLocation() throws Exception {
		IClientConnection conn = connect("/api/old/start", values());
		IResponse response = invoke(conn, "POST", "hello");
		assertEquals(200, response.getResponseCode());
		// The echoed "GET " with no body shows that the POST was followed as a GET; the path shows
		// that the relative Location resolved against /api/new/.
		assertEquals("/api/new/echo", last.path);
		assertEquals("GET ", text(response));
	}

	@Test
	public void failedRedirectChainReleasesItsPooledConnection() throws Exception {
		// A pool of one connection and at most one redirect: the self-loop needs more, so each
		// invoke fails after exactly two requests.
		IClientConnection conn = connect("/api/loop", values("cn.maxConnPoolSize", 1, "cn.connectTimeout", 2000, "pr.serverRedirectMax", 1));
		// A second run needs the only pooled connection again, so it works only if the failed
		// chain gave it back.
		for (int i = 0; i < 2; i++) {
			int before = calls.get();
			try {
				invoke(conn, "GET", null);
				fail("expected a ConnectionFactoryException");
			} catch (ConnectionFactoryException expected) {
				assertEquals(2, calls.get() - before);
			}
		}
	}

	@Test
	public void preemptiveBasicAuthSendsTheCredentials() throws Exception {
		IClientConnection conn = connect("/api/secure", values("cr.authSchemeType", "basic", "cr.username", "alice",
				"cr.password", "secret", "cr.preemptiveAuthEnabled", true), "credentials");
		IResponse response = invoke(conn, "GET", null);
		assertEquals(200, response.getResponseCode());
		assertEquals("Basic YWxpY2U6c2VjcmV0", last.headers.get("Authorization").get(0));
	}

	@Test
	public void unauthorizedIsReportedAsTheResponseCode() throws Exception {
		IClientConnection conn = connect("/api/secure", values("cr.authSchemeType", "basic", "cr.username", "alice",
				"cr.password", "wrong", "cr.preemptiveAuthEnabled", false), "credentials");
		IResponse response = invoke(conn, "GET", null);
		// Wrong credentials make the server's 401 come back as a response code rather than as an
		// exception.
		assertEquals(401, response.getResponseCode());
		assertEquals("Unauthorized", response.getResponseCodeReason());
		assertEquals("denied", text(response));
		// challenged first, then answered with the configured (wrong) credentials
		assertEquals("Basic YWxpY2U6d3Jvbmc=", last.headers.get("Authorization").get(0));
	}

	@Test
	public void oauth20SendsTheBearerTokenOfTheConnection() throws Exception {
		IClientConnection conn = connect("/api/echo", values("oauth.consumerId", "client1", "oauth.accessToken", "token.handle"), "oauth_v20");
		// The connection's alias keys the OAuth details store registered below.
		String alias = conn.getConnectionAlias();
		// the connection's OAuth details, kept in a store of their own as a connection node registers them
		OauthAccessDetailsManager details = (OauthAccessDetailsManager) ConfigUtil.getInstance().getBean("oauthDetailsManager");
		// The store's read returns one V20 entry that holds the token; write does nothing, so
		// nothing is persisted.
		details.registerStore(alias, new IOauthDetailsStore() {
			public Collection<OauthFileDetails> read() {
				OauthFileDetails d = new OauthFileDetails(alias, OauthVersion.V20, "local", "client1", "com.zallador.cloudstream.secret.handle",
						"com.zallador.cloudstream.token.handle", false);
				// The secure value sits under the handle token.handle, the value given as
				// oauth.accessToken, so the request must carry its content.
				d.setSecureToken("token.handle", new WmSecureString("token-123"));
				return List.of(d);
			}

			public void write(Collection<OauthFileDetails> inDetails) {
			}
		});
		try {
			IResponse response = invoke(conn, "GET", null);
			assertEquals(200, response.getResponseCode());
			assertEquals("Bearer token-123", last.headers.get("Authorization").get(0));
		} finally {
			// Unregistered in finally so that the store does not outlive the test.
			details.unregisterStore(alias);
		}
	}

	@Test
	public void awsV4SignsTheRequest() throws Exception {
		IClientConnection conn = connect("/api/echo?Action=List&b=2", values("aws.authSchemeType", "aws_v4", "aws.accessKey", "AKIDEXAMPLE",
				"aws.secretKey", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", "aws.region", "eu-west-1"), "aws_v4");
		// The service name that goes into the signing scope, passed as a connection property.
		conn.setProperty("cf.paramsKey", new HashMap<>(Map.of("aws.service", "execute-api")));
		// the query parameters as the connector runtime hands them to the signer
		conn.setProperty("queryStringParameterKey", new TreeMap<>(Map.of("Action", List.of("List"), "b", List.of("2"))));
		IResponse response = invoke(conn, "GET", null);
		assertEquals(200, response.getResponseCode());

		String auth = last.headers.get("Authorization").get(0);
		String amzDate = last.headers.get("x-amz-date").get(0);
		// Credential scope: the date part (the first 8 characters of x-amz-date), then region,
		// service and aws4_request.
		String scope = amzDate.substring(0, 8) + "/eu-west-1/execute-api/aws4_request";
		assertTrue(auth, auth.startsWith("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/" + scope + ", SignedHeaders="));
		// The signature recomputed from what arrived (AWS Signature Version 4).
		String signedHeaders = auth.replaceAll(".*SignedHeaders=([^,]*),.*", "$1");
		// Canonical request starts with the method, the path and the sorted, encoded query, here
		// Action=List&b=2.
		StringBuilder canonical = new StringBuilder("GET\n/api/echo\nAction=List&b=2\n");
		for (String h : signedHeaders.split(";")) {
			// One "name:value" line per signed header with the value trimmed, in the order of the
			// signed list.
			canonical.append(h).append(':').append(last.headers.get(h).get(0).trim()).append('\n');
		}
		// A blank line after the headers, then the header list and the hex SHA-256 of the empty
		// GET body.
		canonical.append('\n').append(signedHeaders).append('\n').append(hex(sha256("")));
		String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonical.toString()));
		// The signing key starts from "AWS4" plus the secret and is then HMACed in turn over the
		// date, region, service and aws4_request parts of the scope.
		byte[] key = ("AWS4wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY").getBytes(StandardCharsets.UTF_8);
		for (String part : scope.split("/")) {
			key = hmac(key, part);
		}
		// The signature is the hex HMAC of the string to sign under the derived key.
		assertTrue(auth, auth.endsWith("Signature=" + hex(hmac(key, toSign))));
	}

	@Test
	public void awsV2SignsAFormBodyWhoseContentTypeNamesACharset() throws Exception {
		IClientConnection conn = connect("/api/echo", values("aws.accessKey", "AKIDEXAMPLE", "aws.secretKey", "secret"), "aws_v2");
		IRequest request = conn.createRequest();
		// The content type carries a charset parameter, and the body must still be signed as a
		// form.
		request.addProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		request.setRequestStream(new ByteArrayInputStream("Action=List".getBytes(StandardCharsets.UTF_8)));
		IResponse response = conn.invoke(new HCMethod("POST"), request);
		assertEquals(200, response.getResponseCode());
		// The signing fields are placed before the original field: the body starts with
		// AWSAccessKeyId and ends with Action=List.
		assertTrue(last.body, last.body.startsWith("AWSAccessKeyId=AKIDEXAMPLE&") && last.body.endsWith("&Action=List"));
	}

	@Test
	public void azureSasTokenOfTheConnectionIsAddedToTheQuery() throws Exception {
		IClientConnection conn = connect("/api/echo?comp=list", values("azure.sasAuthSchemeType", "azure_account_sas",
				"azure.accountName", "acct", "azure.accountKey", "a2V5", "azure.signedExpiry", "2030-01-01T00:00:00Z",
				"azure.signedPermission", "rl", "azure.signedServices", "b", "azure.signedResourceTypes", "sco",
				"azure.sasToken", "?sv=2019-12-12&ss=b&srt=sco&sp=rl&se=2030-01-01T00:00:00Z&sig=abc%2Fdef%3D"), "azure_account_sas");
		IResponse response = invoke(conn, "GET", null);
		assertEquals(200, response.getResponseCode());
		// The token's leading '?' is dropped and its fields are appended to the existing query
		// with '&'; the encoded characters in sig arrive as configured.
		assertEquals("comp=list&sv=2019-12-12&ss=b&srt=sco&sp=rl&se=2030-01-01T00:00:00Z&sig=abc%2Fdef%3D", last.query);
	}

	@Test
	public void azureServiceSasTokenIsGeneratedFromTheSettingsWhenNoneIsConfigured() throws Exception {
		String key = Base64.getEncoder().encodeToString("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		// An empty azure.sasToken makes the connection generate a service SAS from the other
		// settings.
		IClientConnection conn = connect("/api/echo", values("azure.sasAuthSchemeType", "azure_service_sas",
				"azure.accountName", "acct", "azure.accountKey", key, "azure.signedExpiry", "2030-01-01T00:00:00Z",
				"azure.signedPermission", "r", "azure.signedResource", "b", "azure.signedIdentifier", "unused",
				"azure.containerName", "box", "azure.blobName", "a.txt", "azure.queueName", "-", "azure.fileName", "-",
				"azure.shareName", "-", "azure.tableName", "-", "azure.signedProtocol", "https,http", "azure.sasToken", ""),
				"azure_service_sas");
		IResponse response = invoke(conn, "GET", null);
		assertEquals(200, response.getResponseCode());
		Map<String, String> q = new HashMap<>();
		for (String p : last.query.split("&")) {
			// Decodes each value so that se and sig can be compared as plain strings.
			q.put(p.substring(0, p.indexOf('=')), java.net.URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
		}
		assertEquals("b", q.get("sr"));
		assertEquals("r", q.get("sp"));
		assertEquals("2030-01-01T00:00:00Z", q.get("se"));
		// sig = HMAC-SHA256 under the account key of the string to sign of a blob service SAS
		String toSign = String.join("\n", "r", "", "2030-01-01T00:00:00Z", "/blob/acct/box/a.txt", "", "", "https,http",
				q.get("sv"), "b", "", "", "", "", "", "", "");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"));
		// The Base64 HMAC under the decoded account key must equal the decoded sig value.
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))), q.get("sig"));
	}

	@Test
	public void azureSasHelperErrorFailsTheRequest() throws Exception {
		IClientConnection conn = connect("/api/echo", values("azure.sasAuthSchemeType", "azure_account_sas",
				"azure.accountName", "acct", "azure.accountKey", "not base64!", "azure.signedExpiry", "2030-01-01T00:00:00Z",
				"azure.signedPermission", "r", "azure.signedServices", "b", "azure.signedResourceTypes", "o", "azure.sasToken", ""),
				"azure_account_sas");
		int before = calls.get();
		try {
			invoke(conn, "GET", null);
			fail("expected a ConnectionFactoryException");
		} catch (ConnectionFactoryException expected) {
			// An unchanged call count shows that the bad key stopped the request before anything
			// was sent.
			assertEquals(before, calls.get());
		}
	}

	private static byte[] sha256(String s) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * HMAC-SHA256 of UTF-8 text under raw key bytes, used both for the key derivation chain and
	 * for the final signature.
	 */
	private static byte[] hmac(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Two lowercase hex digits per byte, the form in which V4 hashes and signatures are written.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** A secret of ten characters is masked where a connection's OAuth settings are printed. */
	@Test
	public void aShortSecretIsMaskedWhenTheSettingsArePrinted() {
		com.zallador.cloudstreams.conn.impl.oauth.OAuthV20DetailsConfig settings = new com.zallador.cloudstreams.conn.impl.oauth.OAuthV20DetailsConfig();
		settings.setOauthConsumerSecret("0123456789");
		assertTrue(settings.toString(), !settings.toString().contains("0123456789"));
	}
}
