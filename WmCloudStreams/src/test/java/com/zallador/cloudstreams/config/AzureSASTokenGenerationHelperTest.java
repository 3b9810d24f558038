/*
 * Calls the Azure SAS generation services of the started package with a fixed account key and
 * checks the output pipeline. Each call returns either a token that carries the requested fields
 * and a sig value, or a null token with an error message. Inputs are passed to invoke as
 * alternating name and value arguments, and outputs are read by name with str; both are inherited
 * from StartedPackage.
 */
package com.zallador.cloudstreams.config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.zallador.cloudstreams.init.StartedPackage;
import java.util.Base64;
import java.util.TimeZone;
import org.junit.Test;

/** SAS tokens through cloudstreams.azure.sas:*. */
public class AzureSASTokenGenerationHelperTest extends StartedPackage {

	/**
	 * Base64 text of a 32-character ASCII string, so the services can decode it into key bytes.
	 * The tests only need it to be valid Base64.
	 */
	private static final String KEY = Base64.getEncoder().encodeToString("0123456789abcdef0123456789abcdef".getBytes());

	@Test
	public void accountTokenIsSignedWithTheGivenPermissionsAndExpiry() throws Exception {
		IData out = invoke("cloudstreams.azure.sas:generateAccountSASToken", "azure.accountName", "acct", "azure.accountKey", KEY,
				"azure.signedPermission", "rl", "azure.signedResourceTypes", "sco", "azure.signedServices", "b",
				"azure.signedExpiry", "2030-01-01T00:00:00Z");
		String token = str(out, "sasToken");
		// The error output is used as the assertion message, so a failed run shows why no token
		// came back.
		assertNotNull(str(out, "error"), token);
		// The expiry is matched in percent-encoded form, with each colon written as %3A, because
		// the token's query values are URL-encoded.
		assertTrue(token, token.contains("sp=rl") && token.contains("se=2030-01-01T00%3A00%3A00Z") && token.contains("sig="));
	}

	@Test
	public void blobServiceTokenNamesTheResourceAndIsSigned() throws Exception {
		IData out = invoke("cloudstreams.azure.sas:generateServiceSASToken", "azure.accountName", "acct", "azure.accountKey", KEY,
				"azure.signedResource", "b", "azure.signedProtocol", "https", "azure.containerName", "c1", "azure.blobName", "b1.txt", "azure.signedPermission", "r",
				"azure.signedExpiry", "2030-01-01T00:00:00Z");
		String token = str(out, "sasToken");
		assertNotNull(str(out, "error"), token);
		assertTrue(token, token.contains("sr=b") && token.contains("sp=r") && token.contains("sig="));
	}

	@Test
	public void keyThatIsNotBase64IsRefused() throws Exception {
		IData out = invoke("cloudstreams.azure.sas:generateAccountSASToken", "azure.accountName", "acct", "azure.accountKey", "not base64!",
				"azure.signedPermission", "r", "azure.signedResourceTypes", "o", "azure.signedServices", "b");
		// An undecodable key must produce no token at all, not a token with a wrong signature.
		assertNull(str(out, "sasToken"));
		assertNotNull(str(out, "error"));
	}

	@Test
	public void badExpiryDateIsReported() throws Exception {
		IData out = invoke("cloudstreams.azure.sas:generateAccountSASToken", "azure.accountName", "acct", "azure.accountKey", KEY,
				"azure.signedPermission", "r", "azure.signedResourceTypes", "o", "azure.signedServices", "b", "azure.signedExpiry", "tomorrow");
		assertNull(str(out, "sasToken"));
		assertNotNull(str(out, "error"));
	}

	@Test
	public void serviceTokenWithoutProtocolIsForHttpsOnly() throws Exception {
		IData out = invoke("cloudstreams.azure.sas:generateServiceSASToken", "azure.accountName", "acct", "azure.accountKey", KEY,
				"azure.signedResource", "b", "azure.containerName", "c1", "azure.blobName", "b1.txt", "azure.signedPermission", "r",
				"azure.signedExpiry", "2030-01-01T00:00:00Z");
		String token = str(out, "sasToken");
		assertNotNull(str(out, "error"), token);
		// No azure.signedProtocol input is given, yet spr=https is expected, so the service must
		// fill in https when the protocol is absent.
		assertTrue(token, token.contains("spr=https") && token.contains("sig="));
	}

	@Test
	public void accountTokenExpiryIsTheGivenUtcTimeInAnyServerZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Berlin is never at UTC+0, so converting the expiry through the JVM default zone would
		// shift the hour and fail the check below.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			IData out = invoke("cloudstreams.azure.sas:generateAccountSASToken", "azure.accountName", "acct", "azure.accountKey", KEY,
					"azure.signedPermission", "r", "azure.signedResourceTypes", "o", "azure.signedServices", "b",
					"azure.signedExpiry", "2030-01-01T00:00:00Z");
			String token = str(out, "sasToken");
			assertNotNull(str(out, "error"), token);
			assertTrue(token, token.contains("se=2030-01-01T00%3A00%3A00Z"));
		} finally {
			// Restored in finally because the default zone is JVM-wide and would otherwise leak
			// into later tests.
			TimeZone.setDefault(zone);
		}
	}
}
