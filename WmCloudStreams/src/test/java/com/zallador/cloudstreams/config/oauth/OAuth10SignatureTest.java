/*
 * Checks OAuth10SignatureUtil.createSignature against a fixed request: the method, URL, parameters
 * and key give one known Base64 HMAC-SHA1 value, and changing a single character in one parameter
 * gives a different value.
 */
package com.zallador.cloudstreams.config.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.TreeSet;

import org.junit.Test;

/** OAuth 1.0a request signing (HMAC-SHA1 over the RFC 5849 signature base string; expected value computed independently). */
public class OAuth10SignatureTest {

	/**
	 * The TreeSet holds the parameters in EncodedParam's sort order, the order the signature base
	 * string lists them in.
	 */
	static TreeSet<EncodedParam> params(String status) {
		TreeSet<EncodedParam> p = new TreeSet<>();
		p.add(new EncodedParam("status", status));
		p.add(new EncodedParam("include_entities", "true"));
		p.add(new EncodedParam("oauth_consumer_key", "xvz1evFS4wEEPTGEFPHBog"));
		p.add(new EncodedParam("oauth_nonce", "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg"));
		p.add(new EncodedParam("oauth_signature_method", "HMAC-SHA1"));
		p.add(new EncodedParam("oauth_timestamp", "1318622958"));
		p.add(new EncodedParam("oauth_token", "379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd"));
		p.add(new EncodedParam("oauth_version", "1.0"));
		p.add(new EncodedParam("realm", "ignored"));
		return p;
	}

	/**
	 * Consumer secret and token secret joined by '&', the HMAC key form that OAuth 1.0a signing
	 * uses.
	 */
	static final String KEY = "kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw&LswwdoUaIvS8ltyTt5jkRh4J50vUPVVHtR2YPi5kE";
	static final String URL = "https://api.twitter.com/1.1/statuses/update.json";

	@Test
	public void signatureOfTheExampleRequest() throws Exception {
		assertEquals("hCtSmYh+iHYCEqBWrE7C7hYmtUk=", OAuth10SignatureUtil.createSignature("post", URL,
				params("Hello Ladies + Gentlemen, a signed OAuth request!"), KEY, "HMAC-SHA1"));
	}

	@Test
	public void anyChangedParameterChangesTheSignature() throws Exception {
		// Only the final '!' becomes '?', so any difference in the signature comes from the status
		// parameter alone.
		assertNotEquals("hCtSmYh+iHYCEqBWrE7C7hYmtUk=", OAuth10SignatureUtil.createSignature("POST", URL,
				params("Hello Ladies + Gentlemen, a signed OAuth request?"), KEY, "HMAC-SHA1"));
	}
}
