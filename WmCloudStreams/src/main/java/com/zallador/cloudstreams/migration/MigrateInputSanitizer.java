/*
 * Checks whether a named package may be migrated, returning true when any check fails and storing
 * the text of the last failed check in the shared static message.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.PackageManager;

/**
 * Utility class to sanitize the inputs provided for migrate service
 * 
 *
 */
public final class MigrateInputSanitizer {

	/**
	 * Set only on failure; when several checks fail, each later one overwrites the earlier text.
	 */
	static String message = null;

	private MigrateInputSanitizer() {
	}

	public static final boolean sanitize(String packageName,
			boolean sanityFail) throws Exception {

		// check if package exists
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
		if (pkg == null) {
			sanityFail = true;
			message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0239").getMessage();

		} else {

			// The three checks below all run, so a package failing more than one reaches the later
			// checks.
			if (packageName.startsWith("Wm")) {
				sanityFail = true;
				message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0262").getMessage();
			}

			// check if package is enabled
			if (!pkg.isEnabled()) {
				sanityFail = true;
				message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0240").getMessage();
			}

			// check if package is dependent on WmCloudStreams
			if (!CloudStreamsMigrationUtil
					.isCloudStreamsDependent(packageName)) {
				sanityFail = true;
				message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0241",
								new Object[] { Constants.IS_PACKAGE_NAME })
						.getMessage();
			}

		}
		// Returns the caller's flag unchanged when every check passes, so a true input stays true.
		return sanityFail;

	}
}
