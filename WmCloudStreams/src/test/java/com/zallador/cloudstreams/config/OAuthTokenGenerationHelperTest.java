/*
 * Runs the OAuth token services against an in-process HTTP endpoint that records each form it
 * receives and answers with a fixed JSON token. Setup starts the endpoint and has keytool create
 * an RSA key pair in a temporary PKCS12 file. It registers that file under the alias jwtKeys and
 * also loads the keys locally, so tests can verify signatures on their own. Tests read the
 * recorded form and Authorization header from static fields after each call, so the endpoint must
 * have handled the request before invoke returns.
 */
package com.zallador.cloudstreams.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.zallador.cloudstreams.init.StartedPackage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The token flows against a token endpoint started on this machine; the JWT is signed with a key of a keystore made by keytool. */
public class OAuthTokenGenerationHelperTest extends StartedPackage {

	private static HttpServer server;
	private static String tokenUrl;
	private static PublicKey publicKey;
	private static byte[] keyBytes;
	/**
	 * Holds the decoded fields of the latest request only, because each request clears it first.
	 */
	private static final Map<String, String> lastForm = new HashMap<>();
	/**
	 * volatile because the handler thread writes it and the test thread reads it.
	 */
	private static volatile String lastAuthorization;

	@BeforeClass
	public static void tokenEndpointAndKeystore() throws Exception {
		// Port 0 lets the system choose a free port; the real port is read back below to build
		// tokenUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
			synchronized (lastForm) {
				lastForm.clear();
				for (String kv : body.split("&")) {
					String[] p = kv.split("=", 2);
					// A pair without '=' is stored with an empty value; both sides are
					// URL-decoded, so '+' becomes a space.
					lastForm.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
				}
			}
			// A request without grant_type gets 400 with invalid_request, which shows whether the
			// service sent that field.
			boolean ok = lastForm.containsKey("grant_type");
			byte[] out = (ok ? "{\"access_token\":\"tok-42\",\"token_type\":\"Bearer\"}" : "{\"error\":\"invalid_request\"}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(ok ? 200 : 400, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		tokenUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";

		File ks = File.createTempFile("jwt", ".p12");
		// The empty temp file is deleted so that keytool creates the keystore itself rather than
		// finding an empty existing file.
		ks.delete();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "signer",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// A nonzero keytool exit means no keystore was made, so setup fails here.
		assertEquals(0, p.waitFor());
		ks.deleteOnExit();
		// jwtKeys is the keyStoreAlias that the JWT tests pass to the services.
		ISKeyStoreManager.getInstance().defineKeyStore("jwtKeys", ks.getPath(), "PKCS12", "changeit");
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(Files.newInputStream(ks.toPath()), "changeit".toCharArray());
		publicKey = store.getCertificate("signer").getPublicKey();
		// The encoded private key bytes; the HS256 test uses them as the HMAC key to recompute the
		// expected signature.
		keyBytes = store.getKey("signer", "changeit".toCharArray()).getEncoded();
	}

	@AfterClass
	public static void stopEndpoint() {
		server.stop(0);
	}

	private static IData pair(String name, String value) {
		IData d = IDataFactory.create();
		IDataUtil.put(d.getCursor(), "name", name);
		IDataUtil.put(d.getCursor(), "value", value);
		return d;
	}

	@Test
	public void clientAssertionFlowPostsTheFieldsAndReturnsTheToken() throws Exception {
		IData out = invoke("cloudstreams.oauth:jwtClientAssertionFlow", "authenticationServerUrl", tokenUrl,
				"fields", new IData[] { pair("grant_type", "client_credentials"), pair("client_assertion", "a.b.c") });
		assertEquals("200", str(out, "status"));
		assertTrue(str(out, "JSONResponse"), str(out, "JSONResponse").contains("tok-42"));
		assertEquals("a.b.c", lastForm.get("client_assertion"));
	}

	@Test
	public void jwtBearerFlowSendsAnAssertionSignedWithTheKeystoreKey() throws Exception {
		// Header and claim names carry jwt.header. and jwt.claim. prefixes. The check below
		// expects iss in the claims without its prefix, and for exp it checks only that the claim
		// is present.
		IData out = invoke("cloudstreams.oauth:jsonWebTokenFlow", "authenticationServerUrl", tokenUrl, "keyStoreAlias", "jwtKeys", "keyAlias", "signer",
				"headers", new IData[] { pair("jwt.header.alg", "RS256"), pair("jwt.header.typ", "JWT") },
				"claims", new IData[] { pair("jwt.claim.iss", "client-1"), pair("jwt.claim.aud", tokenUrl), pair("jwt.claim.exp", "5") });
		assertEquals(str(out, "statusMessage") + " " + str(out, "JSONResponse"), "200", str(out, "status"));
		// The bearer flow sets grant_type itself, since none is passed in headers or claims.
		assertEquals("urn:ietf:params:oauth:grant-type:jwt-bearer", lastForm.get("grant_type"));
		String[] jwt = lastForm.get("assertion").split("\\.");
		assertEquals(3, jwt.length);
		// The claims segment is Base64url text; Java's URL decoder also accepts it without
		// padding.
		String claims = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
		assertTrue(claims, claims.contains("\"iss\":\"client-1\"") && claims.contains("\"exp\""));
		// RS256 means SHA256withRSA over the text "header.claims", so the signature is verified
		// with the keystore's public key.
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(publicKey);
		sig.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
		assertTrue(sig.verify(Base64.getUrlDecoder().decode(jwt[2])));
	}

	@Test
	public void hs256TokenIsAnHmacOverHeaderAndClaimsKeyedWithTheKeystoreKeyBytes() throws Exception {
		IData out = invoke("cloudstreams.oauth:getJsonWebToken", "keyStoreAlias", "jwtKeys", "keyAlias", "signer",
				"headers", new IData[] { pair("jwt.header.alg", "HS256") }, "claims", new IData[] { pair("jwt.claim.iss", "client-1") });
		assertEquals(null, str(out, "error"));
		String[] jwt = str(out, "jwt_token").split("\\.");
		assertEquals(3, jwt.length);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
		assertArrayEquals(mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8)), Base64.getUrlDecoder().decode(jwt[2]));
	}

	@Test
	public void missingServerUrlIsAnsweredWith400() throws Exception {
		// Without authenticationServerUrl the service itself answers status 400 with a JSON body
		// instead of throwing.
		IData out = invoke("cloudstreams.oauth:jwtClientAssertionFlow", "fields", new IData[] { pair("grant_type", "client_credentials") });
		assertEquals("400", str(out, "status"));
		assertNotNull(str(out, "JSONResponse"));
	}

	@Test
	public void pubClientHttpSendsTheAuthAsTheAuthorizationHeader() throws Exception {
		IData[] form = { pair("grant_type", "client_credentials") };
		IData basic = IDataFactory.create(new Object[][] { { "type", "Basic" }, { "user", "client-1" }, { "pass", "s3cret" } });
		IData out = invoke("cloudstreams.oauth:invokePubClientHttp", "endpoint", tokenUrl, "httpMethod", "POST", "bodyParams", form, "auth", basic);
		assertEquals("200", str(out, "status"));
		// The expected Basic header is Base64 of "user:pass", built here from the same values.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("client-1:s3cret".getBytes(StandardCharsets.UTF_8)), lastAuthorization);
		IData bearer = IDataFactory.create(new Object[][] { { "type", "Bearer" }, { "token", "tok-1" } });
		invoke("cloudstreams.oauth:invokePubClientHttp", "endpoint", tokenUrl, "httpMethod", "POST", "bodyParams", form, "auth", bearer);
		// The second call overwrites lastAuthorization, so this checks that a Bearer auth record
		// sends "Bearer " followed by the token.
		assertEquals("Bearer tok-1", lastAuthorization);
	}

	@Test
	public void fieldValuesReachTheTokenEndpointAsGiven() throws Exception {
		IData out = invoke("cloudstreams.oauth:jwtClientAssertionFlow", "authenticationServerUrl", tokenUrl,
				"fields", new IData[] { pair("grant_type", "client_credentials"), pair("client_secret", "Zm9v+YmFy/YQ==") });
		assertEquals("200", str(out, "status"));
		assertEquals("Zm9v+YmFy/YQ==", lastForm.get("client_secret"));
	}
}
