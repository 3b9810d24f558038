/*
 * Entry point of the migration service. It reads the pipeline into MigrateInput and resolves the
 * package list, either all CloudStreams-dependent packages or the named ones. It then requires the
 * CloudStreams package to be installed and migrates each trimmed, non-blank package name in turn.
 * A package that fails MigrateInputSanitizer records its message; otherwise a fresh
 * CloudStreamsMigrator runs prepare, migrate and finish. The per-package results go into the
 * pipeline as "Result".
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.LinkedList;
import java.util.List;

public final class Migrate {
	public static void migrate(IData pipeline) throws ServiceException {
		String message = "";

		IData[] result = null;
		try {
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0253");

			String[] packages = null;

			MigrateInput input = new MigrateInput(pipeline);

			boolean allPackages = input.getAllPackages();

			if (allPackages) {
				packages = CloudStreamsMigrationUtil
						.getAllCloudStreamsDependentPackages();

				if ((packages == null) || (packages.length == 0)) {
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0252",
									new Object[] { Constants.IS_PACKAGE_NAME })
							.getMessage();

					throw new Exception(message);
				}
			} else {
				packages = input.getPackages();
				if ((packages == null) || (packages.length == 0)) {
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0234",
									new Object[] { "packages" }).getMessage();

					throw new Exception(message);
				}

			}

			com.wm.app.b2b.server.Package csPkg = PackageManager.getPackage(Constants.IS_PACKAGE_NAME);

			if (csPkg == null) {
				message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0237",
								new Object[] { Constants.IS_PACKAGE_NAME }).getMessage();

				throw new Exception(message);
			}

			// The qualified version only feeds the log line below, but an unparsable version still
			// aborts the whole run.
			String csQualifiedVersion = getProductQualifiedVersion(csPkg
					.getVersion());

			ICloudStreamsLogger.cloudServiceLogger.info(
					"0503.0260",
					new String[] { "For migrating, CloudStreams qualified version is "
							+ csQualifiedVersion });

			List<String> filteredPkgList = new LinkedList<String>();

			filteredPkgList = filterPackageList(packages, filteredPkgList);

			if (filteredPkgList.isEmpty()) {
				message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0238").getMessage();

				throw new Exception(message);
			}

			ICloudStreamsLogger.cloudServiceLogger.info("0503.0255",
					new Object[] { filteredPkgList });

			result = new IData[filteredPkgList.size()];

			int i = 0;

			for (String pkgName : filteredPkgList) {
				ICloudStreamsLogger.cloudServiceLogger.info("0503.0256",
						new Object[] { pkgName });

				boolean sanityFail = false;

				// The failure text is read afterwards from the static
				// MigrateInputSanitizer.message.
				sanityFail = MigrateInputSanitizer.sanitize(pkgName, sanityFail);

				if (sanityFail) {
					MigrationResult mr = new MigrationResult(pkgName, false,
							MigrateInputSanitizer.message, null, null, null);

					result[(i++)] = mr.getMigrationResultAsIData();
				} else {
					Migrator migrator = new CloudStreamsMigrator();
					migrator.prepare();

					MigrationResult mr = migrator.migrate(pkgName);
					migrator.finish();
					result[(i++)] = mr.getMigrationResultAsIData();
				}
			}
		} catch (Exception e) {
			// Any failure stops the remaining packages and is rethrown as ServiceException.
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0257", e);
			throw new ServiceException(e.getMessage());
		} finally {
			// Runs on success and failure alike, so Result may be null when the failure came
			// before the array was created, or hold null entries for packages not reached.
			ValuesEmulator.put(pipeline, "Result", result);

			ICloudStreamsLogger.cloudServiceLogger.info("0503.0254");
		}
	}

	/**
	 * Normalizes a version to three numeric parts: "10.5" becomes "10.5.0", "10" becomes "10.0.0",
	 * and four or five parts drop the last part and recurse, so "10.5.0.1.2" ends as "10.5.0".
	 * Null, blank or a single non-positive number such as "0" returns null. Negative or
	 * non-numeric dotted parts, six or more parts, or "10." (split drops the trailing empty token,
	 * leaving one part) throw with message 0503.0242.
	 */
	private static String getProductQualifiedVersion(String version)
			throws Exception {
		String message = "";
		String qv = null;
		if ((version != null) && (!version.trim().isEmpty())) {
			if (version.indexOf(".") != -1) {
				String[] tokens = version.split("\\.");
				for (String t : tokens) {
					try {
						int v = Integer.parseInt(t);
						if (v < 0) {
							message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
									.newMessage("0503.0242",
											new Object[] { version })
									.getMessage();
							throw new Exception(message);
						}
					} catch (NumberFormatException e) {
						message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
								.newMessage("0503.0242",
										new Object[] { version }).getMessage();
						throw new Exception(message);
					}
				}

				if (tokens.length == 2) {
					qv = version + ".0";
				} else if (tokens.length == 3) {
					qv = version;
				} else if (tokens.length == 4) {
					return getProductQualifiedVersion(tokens[0] + "."
							+ tokens[1] + "." + tokens[2]);
				} else if (tokens.length == 5) {
					return getProductQualifiedVersion(tokens[0] + "."
							+ tokens[1] + "." + tokens[2] + "." + tokens[3]);
				} else {
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0242", new Object[] { version })
							.getMessage();
					throw new Exception(message);
				}
			} else {
				try {
					int v = Integer.parseInt(version);
					if (v > 0) {
						qv = version + ".0.0";
					}
				} catch (NumberFormatException nfe) {
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0242", new Object[] { version })
							.getMessage();
					throw new Exception(message);
				}
			}
		}
		return qv;
	}

	/**
	 * Appends each non-blank name, trimmed, to pkgList and returns that same list; migrate has
	 * already rejected a null or empty array.
	 */
	private static List<String> filterPackageList(String[] packages,
			List<String> pkgList) {
		for (int i = 0; i < packages.length; ++i) {
			String pkgName = packages[i];

			if ((pkgName != null) && (!pkgName.trim().isEmpty())) {
				pkgList.add(pkgName.trim());
			}
		}

		return pkgList;
	}
}
