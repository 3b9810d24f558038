/*
 * Checks cloudstreams.server:getServerAttributes against the WmCloudStreams manifest. By default
 * the version matches the manifest and there is no patches key. With a five-part version, a build
 * property and a patch history set, the version is cut to four dot-separated parts, the build is
 * returned, and only patch entries that have a name are listed. The manifest is changed in place
 * and put back in finally.
 */
package com.zallador.cloudstreams.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import org.junit.Test;

/** Version, build and patches of the package, from its manifest. */
public class ServerConfigTest extends StartedPackage {

	@Test
	public void versionComesFromTheManifest() throws Exception {
		IData out = invoke("cloudstreams.server:getServerAttributes");
		assertEquals(PackageManager.getManifest("WmCloudStreams").getVersion(), str(out, "version"));
		// No patches key appears while the manifest lists no named patch.
		assertNull(IDataUtil.get(out.getCursor(), "patches"));
	}

	@Test
	public void longVersionIsCutToFourPartsAndPatchNamesAreListed() throws Exception {
		com.wm.app.b2b.server.Manifest m = PackageManager.getManifest("WmCloudStreams");
		String version = m.getVersion();
		Object history = m.getProperty("patch_history");
		try {
			m.setVersion("10.15.0.3.77");
			m.setProperty("build", "412");
			// unnamed gets no "name" key, so of the two entries only "Fix7" is expected in the
			// output.
			IData fix = IDataFactory.create(), unnamed = IDataFactory.create();
			IDataUtil.put(fix.getCursor(), "name", "Fix7");
			m.setProperty("patch_history", new IData[] { fix, unnamed });
			IData out = invoke("cloudstreams.server:getServerAttributes");
			assertEquals("10.15.0.3", str(out, "version"));
			assertEquals("412", str(out, "build"));
			String[] patches = IDataUtil.getStringArray(out.getCursor(), "patches");
			assertEquals(1, patches.length);
			assertEquals("Fix7", patches[0]);
		} finally {
			m.setVersion(version);
			// Drops the build property set above; version and patch_history get their earlier
			// values back.
			m.getValues().remove("build");
			m.setProperty("patch_history", history);
		}
	}
}
