/*
 * Exercises refresh of OAuth 2.0 aliases created through the oauthDetailsManager bean, both
 * against an in-process token endpoint and through custom refresh services registered from this
 * class. The endpoint accepts only refresh_token=r1, answering with a new token and refresh token
 * r2; it rejects anything else with invalid_grant and records every body. Tests check that a
 * successful refresh replaces the token and that a failed one keeps the old token and sets an
 * error message. Teardown removes the three test aliases and deletes the alias file only if it did
 * not exist before.
 */
package com.zallador.cloudstreams.config.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.Server;
import com.zallador.cloudstreams.CoreStart;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OAuth 2.0 token refresh of an alias against a token endpoint on this machine, and through a custom refresh service. */
public class OauthTokenRefreshTest {
	static HttpServer tokenEndpoint;
	static String url;
	/**
	 * CopyOnWriteArrayList because the handler thread appends while the test thread reads the last
	 * entry.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static File aliasFile;
	static boolean aliasFileExisted;

	@BeforeClass
	public static void start() throws Exception {
		tokenEndpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tokenEndpoint.createContext("/token", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(body);
			boolean known = body.contains("refresh_token=r1");
			byte[] out = (known ? "{\"access_token\":\"new-token\",\"refresh_token\":\"r2\",\"expires_in\":3600,\"token_type\":\"Bearer\"}"
					: "{\"error\":\"invalid_grant\",\"error_description\":\"unknown refresh token\"}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(known ? 200 : 400, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		tokenEndpoint.start();
		url = "http://127.0.0.1:" + tokenEndpoint.getAddress().getPort() + "/token";
		CoreStart.start();
		aliasFile = new File(ConfigUtil.getInstance().getPackageConfigPath(), "auth/cls-oauthDetails.xml");
		// Recorded so that teardown deletes only a file this class created.
		aliasFileExisted = aliasFile.exists();
	}

	@AfterClass
	public static void stop() {
		OauthAccessDetailsManager mgr = manager();
		mgr.removeDetails("core_test_oauth_ok");
		mgr.removeDetails("core_test_oauth_bad");
		mgr.removeDetails("core_test_oauth_esb");
		Server.stop();
		tokenEndpoint.stop(0);
		if (!aliasFileExisted) {
			aliasFile.delete();
			// Also removes the auth directory; File.delete on a directory succeeds only when it is
			// empty, so a directory holding other files stays.
			aliasFile.getParentFile().delete();
		}
	}

	/** A custom refresh service: answers the token endpoint's JSON for the refresh token it is given. */
	public static com.wm.data.IData refreshByService(com.wm.data.IData pipe) {
		com.wm.data.IData out = com.wm.data.IDataFactory.create();
		// The same JSON shape the token endpoint returns, passed as a string in jsonResponse
		// together with status and statusMessage.
		com.wm.data.IDataUtil.put(out.getCursor(), "jsonResponse", "{\"access_token\":\"esb-token\",\"refresh_token\":\"r3\",\"expires_in\":60}");
		com.wm.data.IDataUtil.put(out.getCursor(), "status", "200");
		com.wm.data.IDataUtil.put(out.getCursor(), "statusMessage", "OK");
		return out;
	}

	/** A custom refresh service whose answer holds no access token. */
	public static com.wm.data.IData refreshWithoutToken(com.wm.data.IData pipe) {
		// Reuses the valid answer and replaces only jsonResponse, so the test isolates a missing
		// access_token.
		com.wm.data.IData out = refreshByService(pipe);
		com.wm.data.IDataUtil.put(out.getCursor(), "jsonResponse", "{\"token_type\":\"Bearer\"}");
		return out;
	}

	static OauthAccessDetailsManager manager() {
		// The bean instance the package itself uses, so aliases created here are visible to
		// lookupDetails.
		return (OauthAccessDetailsManager) ConfigUtil.getInstance().getBean("oauthDetailsManager");
	}

	@Test
	public void refreshGetsANewAccessTokenFromTheTokenEndpoint() throws Exception {
		// POSTBODY with no service name makes refresh post to url, and r1 is the refresh token the
		// endpoint accepts.
		BaseOauthAccessDetails details = manager().newV20AccessDetails("core_test_oauth_ok", "test", "cid", "secret", "old-token",
				false, "r1", url, OAuthTokenRefreshRequestTypes.POSTBODY.name(), null, "http://127.0.0.1");
		details.refresh();
		OauthV20AccessDetails v20 = (OauthV20AccessDetails) manager().lookupDetails("core_test_oauth_ok");
		assertNotNull(v20);
		assertEquals("new-token", details.getAccessToken());
		assertEquals("r2", ((OauthV20AccessDetails) details).getRefreshToken());
		assertEquals(Long.valueOf(3600), ((OauthV20AccessDetails) details).getExpiresInTime());
		// The last recorded body is the request this refresh sent; it must be a refresh_token
		// grant that carries client id cid.
		String sent = requests.get(requests.size() - 1);
		assertTrue(sent, sent.contains("grant_type=refresh_token") && sent.contains("client_id=cid"));
	}

	@Test
	public void refreshThroughACustomServiceOfTheRefreshSpecification() throws Exception {
		// Registers refreshByService as core.test.oauth:refresh without the refresh specification,
		// which the first refresh then meets.
		com.wm.app.b2b.server.JavaService svc = CoreStart.service("core.test.oauth:refresh", OauthTokenRefreshTest.class, "refreshByService");
		OauthV20AccessDetails details = (OauthV20AccessDetails) manager().newV20AccessDetails("core_test_oauth_esb", "test", "cid",
				"secret", "old-token", false, "r1", url, OAuthTokenRefreshRequestTypes.ESB.name(), "core.test.oauth:refresh", "http://127.0.0.1");
		// a service that does not implement the refresh specification is refused
		details.refresh();
		assertEquals("old-token", details.getAccessToken());
		assertNotNull(details.getErrorMessage());

		// After the specification is attached, the alias is created again with the same settings
		// and refreshed through the now-acceptable service.
		svc.setSpecification(com.wm.lang.ns.NSName.create(OauthV20AccessDetails.LOOKUP_SPEC_OAUTH_REFRESH_EXT));
		details = (OauthV20AccessDetails) manager().newV20AccessDetails("core_test_oauth_esb", "test", "cid",
				"secret", "old-token", false, "r1", url, OAuthTokenRefreshRequestTypes.ESB.name(), "core.test.oauth:refresh", "http://127.0.0.1");
		details.refresh();
		assertEquals("esb-token", details.getAccessToken());
		// r3 from the service's JSON replaces refresh token r1.
		assertEquals("r3", details.getRefreshToken());
	}

	@Test
	public void aCustomServiceAnsweringNoTokenKeepsTheTokenAndReportsIt() throws Exception {
		com.wm.app.b2b.server.JavaService svc = CoreStart.service("core.test.oauth:refreshEmpty", OauthTokenRefreshTest.class, "refreshWithoutToken");
		svc.setSpecification(com.wm.lang.ns.NSName.create(OauthV20AccessDetails.LOOKUP_SPEC_OAUTH_REFRESH_EXT));
		OauthV20AccessDetails details = (OauthV20AccessDetails) manager().newV20AccessDetails("core_test_oauth_esb", "test", "cid",
				"secret", "old-token", false, "r1", url, OAuthTokenRefreshRequestTypes.ESB.name(), "core.test.oauth:refreshEmpty", "http://127.0.0.1");
		details.refresh();
		assertEquals("old-token", details.getAccessToken());
		// The exact message text is compared, so changing its wording breaks this test.
		assertEquals("Either null value or empty access_token found while refreshing the token.", details.getErrorMessage());
	}

	@Test
	public void aRejectedRefreshKeepsTheTokenAndReportsTheError() throws Exception {
		OauthV20AccessDetails details = (OauthV20AccessDetails) manager().newV20AccessDetails("core_test_oauth_bad", "test", "cid",
				"secret", "old-token", false, "stale", url, OAuthTokenRefreshRequestTypes.POSTBODY.name(), null, "http://127.0.0.1");
		details.refresh();
		assertEquals("old-token", details.getAccessToken());
		// String.valueOf turns a null message into "null", so the assertion fails instead of
		// throwing.
		assertTrue(String.valueOf(details.getErrorMessage()), String.valueOf(details.getErrorMessage()).contains("invalid_grant"));
	}

	@Test
	public void aRefreshAfterARejectedOneStoresTheNewToken() throws Exception {
		OauthV20AccessDetails details = (OauthV20AccessDetails) manager().newV20AccessDetails("core_test_oauth_bad", "test", "cid",
				"secret", "old-token", false, "stale", url, OAuthTokenRefreshRequestTypes.POSTBODY.name(), null, "http://127.0.0.1");
		details.refresh();
		assertNotNull(details.getErrorMessage());
		// Same details object: after the rejected call, switching to r1 must both succeed and
		// clear the earlier error message.
		details.setRefreshToken("r1");
		details.refresh();
		assertNull(details.getErrorMessage());
		assertEquals("new-token", details.getAccessToken());
	}

	@Test
	public void aRefreshAnsweredWithPlainTextReportsThatText() throws Exception {
		// Added to the running endpoint; it answers 503 with a plain-text body and no JSON content
		// type.
		tokenEndpoint.createContext("/down", ex -> {
			byte[] out = "down for maintenance".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(503, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		OauthV20AccessDetails details = (OauthV20AccessDetails) manager().newV20AccessDetails("core_test_oauth_bad", "test", "cid",
				"secret", "old-token", false, "r1", url.replace("/token", "/down"), OAuthTokenRefreshRequestTypes.POSTBODY.name(), null,
				"http://127.0.0.1");
		details.refresh();
		assertEquals("old-token", details.getAccessToken());
		// The plain text must appear in the message as the value of an "error" field in JSON form.
		assertTrue(details.getErrorMessage(), details.getErrorMessage().contains("\"error\":\"down for maintenance\""));
	}
}
