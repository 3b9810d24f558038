/*
 * Drives the OAuth alias services (add, update, list, look up and delete) through the started
 * package and checks the alias file under the package's config/auth directory. The file's bytes
 * are saved before the class runs and then written back, or the file is removed if it did not
 * exist, so a run leaves it as it was found. Tests read status from the boolean output and find
 * aliases by name in the list output with indexOf rather than assuming a position.
 */
package com.zallador.cloudstreams.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OAuth aliases through cloudstreams.oauth:*, kept in config/auth/cls-oauthDetails.xml with the secrets in the password store. */
public class OauthAliasFacadeTest extends StartedPackage {

	/**
	 * The file the alias services persist to; tests read it directly to check what is and is not
	 * written.
	 */
	private static final File ALIASES = new File(com.wm.app.b2b.server.Server.findPackageHome(), "config/auth/cls-oauthDetails.xml");
	private static byte[] saved;

	@BeforeClass
	public static void keepAliases() throws Exception {
		// null records that no file existed, so restore deletes the file rather than rewriting it.
		saved = ALIASES.isFile() ? Files.readAllBytes(ALIASES.toPath()) : null;
	}

	@AfterClass
	public static void restoreAliases() throws Exception {
		if (saved != null) Files.write(ALIASES.toPath(), saved);
		else Files.deleteIfExists(ALIASES.toPath());
	}

	private static boolean status(IData out) {
		return IDataUtil.getBoolean(out.getCursor(), "status");
	}

	private static IData[] aliases() throws Exception {
		return IDataUtil.getIDataArray(invoke("cloudstreams.oauth:listTokenAliases").getCursor(), "aliases");
	}

	private static int indexOf(String alias) throws Exception {
		IData[] all = aliases();
		// Scans a freshly fetched list on each call and returns -1 when the name is absent.
		for (int i = 0; i < all.length; i++) if (alias.equals(str(all[i], "aliasName"))) return i;
		return -1;
	}

	@Test
	public void v20AliasIsAddedListedLookedUpAndDeleted() throws Exception {
		IData add = invoke("cloudstreams.oauth:addAlias", "aliasName", "crm20", "oauthVersion", "V20", "providerId", "crm",
				"clientId", "client-1", "clientSecret", "s3cret", "accessToken", "tok-1", "instanceUrl", "https://crm.invalid");
		assertTrue(str(add, "errorMessage"), status(add));
		assertTrue(ALIASES.isFile());
		String file = new String(Files.readAllBytes(ALIASES.toPath()));
		// Plain-text search of the file: the alias name must appear, but the client secret and
		// access token must not.
		assertTrue(file, file.contains("crm20") && !file.contains("s3cret") && !file.contains("tok-1"));

		int i = indexOf("crm20");
		assertTrue(i >= 0);
		IData listed = aliases()[i];
		assertEquals("client-1", str(listed, "clientId"));
		// The listing returns clientSecret as an empty string instead of the stored secret.
		assertEquals("", str(listed, "clientSecret"));

		IData looked = invoke("cloudstreams.oauth:lookupDetails", "aliasName", "crm20");
		assertTrue(status(looked));

		IData del = invoke("cloudstreams.oauth:deleteAlias", "aliasName", "crm20");
		assertTrue(status(del));
		assertEquals(-1, indexOf("crm20"));
	}

	/** The alias's secrets are in the password store after a stop and a second start: it is listed and can be deleted. */
	@Test
	public void aliasIsListedAndDeletedAfterARestart() throws Exception {
		IData add = invoke("cloudstreams.oauth:addAlias", "aliasName", "kept20", "oauthVersion", "V20", "providerId", "crm",
				"clientId", "client-2", "clientSecret", "s3cret2", "accessToken", "tok-2");
		assertTrue(str(add, "errorMessage"), status(add));
		// Stops the running server so that restart boots a fresh instance from the same package
		// home, where only persisted state survives.
		com.wm.app.b2b.server.Server.stop();
		IData[] out;
		try {
			// The outputs come back in call order: out[0] from listTokenAliases with no input and
			// out[1] from deleteAlias of kept20.
			out = com.zallador.cloudstreams.CoreStart.restart(com.wm.app.b2b.server.Server.findPackageHome(), "cloudstreams.oauth:listTokenAliases", null,
					"cloudstreams.oauth:deleteAlias", com.zallador.cloudstreams.CoreStart.map("aliasName", "kept20").getIData());
		} finally {
			// Started again in finally so that later tests find a running server even if restart
			// threw.
			com.wm.app.b2b.server.Server.start(com.wm.app.b2b.server.Server.findPackageHome());
		}
		assertTrue(str(out[0], "errorMessage"), status(out[0]));
		IData[] listed = IDataUtil.getIDataArray(out[0].getCursor(), "aliases");
		assertTrue(java.util.Arrays.stream(listed).anyMatch(a -> "kept20".equals(str(a, "aliasName")) && "client-2".equals(str(a, "clientId"))));
		assertTrue(str(out[1], "errorMessage"), status(out[1]));
	}

	@Test
	public void v10aAliasKeepsItsVersion() throws Exception {
		IData add = invoke("cloudstreams.oauth:addAlias", "aliasName", "tw10", "oauthVersion", "V10a", "providerId", "tw",
				"clientId", "ck", "clientSecret", "cs", "accessToken", "at", "accessTokenSecret", "ats");
		assertTrue(str(add, "errorMessage"), status(add));
		// V10a must come back unchanged in the listing, not turned into another version.
		assertEquals("V10a", str(aliases()[indexOf("tw10")], "oauthVersion"));
		assertTrue(status(invoke("cloudstreams.oauth:deleteAlias", "aliasName", "tw10")));
	}

	@Test
	public void unknownAliasIsReported() throws Exception {
		assertFalse(status(invoke("cloudstreams.oauth:lookupDetails", "aliasName", "no-such-alias")));
		assertFalse(status(invoke("cloudstreams.oauth:deleteAlias", "aliasName", "no-such-alias")));
	}

	@Test
	public void aliasNameWithInvalidCharactersIsRefused() throws Exception {
		// A space in the name is enough to refuse it, and the list then confirms that nothing was
		// stored.
		IData add = invoke("cloudstreams.oauth:addAlias", "aliasName", "bad name", "oauthVersion", "V20", "providerId", "crm",
				"clientId", "c", "accessToken", "t");
		assertFalse(status(add));
		assertEquals(-1, indexOf("bad name"));
	}

	@Test
	public void aRefusedAddOrUpdateKeepsTheStoredAlias() throws Exception {
		IData add = invoke("cloudstreams.oauth:addAlias", "aliasName", "keep20", "oauthVersion", "V20", "providerId", "crm",
				"clientId", "client-3", "accessToken", "tok-3");
		assertTrue(str(add, "errorMessage"), status(add));
		// the access token is missing
		assertFalse(status(invoke("cloudstreams.oauth:addAlias", "aliasName", "keep20", "oauthVersion", "V20", "providerId", "crm",
				"clientId", "client-4")));
		// The refused re-add left the existing alias in place.
		assertTrue(indexOf("keep20") >= 0);
		// the refresh URL and request type are missing
		assertFalse(status(invoke("cloudstreams.oauth:updateAlias", "aliasName", "keep20", "oauthVersion", "V20", "providerId", "crm",
				"clientId", "client-4", "refreshTokenCheck", "true", "passwordChange", "refreshToken", "refreshToken", "r1")));
		// clientId is still client-3, so the refused update changed nothing.
		assertEquals("client-3", str(aliases()[indexOf("keep20")], "clientId"));
		assertTrue(status(invoke("cloudstreams.oauth:deleteAlias", "aliasName", "keep20")));
	}

	@Test
	public void anAliasAddedAgainIsSavedWithItsNewSettings() throws Exception {
		// Adding an existing name again is accepted and replaces it: the file then holds the new
		// client id and none of the old one.
		assertTrue(status(invoke("cloudstreams.oauth:addV20Alias", "aliasName", "again20", "providerId", "crm", "clientId", "client-5", "accessToken", "tok-5")));
		assertTrue(status(invoke("cloudstreams.oauth:addV20Alias", "aliasName", "again20", "providerId", "crm", "clientId", "client-6", "accessToken", "tok-6")));
		String file = new String(Files.readAllBytes(ALIASES.toPath()));
		assertTrue(file, file.contains("client-6") && !file.contains("client-5"));
		assertTrue(status(invoke("cloudstreams.oauth:deleteAlias", "aliasName", "again20")));
	}
}
