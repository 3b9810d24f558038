/*
 * Builds and writes the manifest.v3 descriptor for a provider package. The version is taken from
 * the installed WmCloudStreams package and shortened to at most three dot-separated parts. Startup
 * service, shutdown service and dependency entries are chosen by the provider type. If
 * WmCloudStreams has no manifest or no version, nothing is written and an exception carrying a
 * localized message is thrown.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.XMLCoder;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Class to create a manifest for the provider package
 * 
 */
public class ManifestHelper implements ICloudStreamsLogger {
	
	/**
	 * Selects how createManifest names the startup and shutdown services and which WmCloudStreams
	 * version the package depends on.
	 */
	public static enum PACKAGE_TYPE { CONNECTOR_PROVIDER, GOVERNANCE_PROVIDER };

    /**
	 * create a manifest and write it to the manifest.v3 file
	 * 
	 * @param srcDir
	 * @param pkgName
	 * @param description
	 * @param publisherName
	 * @param providerType
	 * @throws Exception
	 */
	public static void createManifest(File srcDir, String pkgName,
			String description, String publisherName,
			PACKAGE_TYPE providerType) throws Exception {
		// Starts empty so that a missing WmCloudStreams manifest falls through to the error branch
		// below instead of the write.
		String version = "";
		Manifest cloudstreamsManifest = PackageManager.getManifest("WmCloudStreams");
		if (cloudstreamsManifest != null) {
			version = cloudstreamsManifest.getVersion();
		}
		String chunked_version = "";

		// Only a non-empty version leads to a manifest being written; otherwise the else branch
		// throws.
		if ((version != null) && (StringUtils.isNotEmpty(version))) {
			// split takes a regex, so the dot is escaped. For example, "10.7.0.0.123" becomes
			// "10.7.0" and "10.7" stays "10.7"; a single token such as "10" leaves chunked_version
			// empty.
			String tokens[] = version.split("\\.");
			if (tokens.length >= 3) {
				chunked_version = tokens[0] + "." + tokens[1] + "." + tokens[2];
			} else if (tokens.length >= 2) {
				chunked_version = tokens[0] + "." + tokens[1];

			}

			Manifest mFile = new Manifest();
			mFile.setProperty("name", pkgName);
			mFile.setSystemPkg(true);
			mFile.setVersion(chunked_version);

			if (StringUtils.isNotEmpty(description)) {
				mFile.setProperty("description", description);
			}

			if (StringUtils.isNotEmpty(publisherName)) {
				mFile.setProperty("publisher", publisherName);
			}

			NSName startUp = null;
			NSName shutdown = null;
			// Switching on a null providerType throws NullPointerException before any file is
			// written.
			switch (providerType) {
			case GOVERNANCE_PROVIDER:
				startUp = NSName
						.create(pkgName + ".cloudstreams", "startup");
				mFile.addStartupService(startUp);
				shutdown = NSName.create(pkgName
						+ ".cloudstreams", "shutdown");
				mFile.addShutdownService(shutdown);
				// Governance packages accept any WmCloudStreams version ("*"), while connector
				// packages below are tied to the shortened version.
				mFile.addDependency(pkgName, "WmCloudStreams" + ";"
						+ "*", null);
				break;
			case CONNECTOR_PROVIDER:
				// create the startup and shutdown services
				startUp = NSName.create("wm.cloudstreams." + pkgName,
						"registerProvider");
				mFile.addStartupService(startUp);
				shutdown = NSName.create("wm.cloudstreams." + pkgName,
						"unregisterProvider");
				mFile.addShutdownService(shutdown);
				// add dependency
				mFile.addDependency(pkgName, "WmCloudStreams" + ";"
						+ chunked_version, null);
				break;
			}

			// all of the packages will use web
			mFile.setWebAppLoad(true);
			// write the manifest file
			File file = new File(srcDir, "manifest.v3");
			XMLCoder coder = new XMLCoder(true);
			coder.writeToFile(file, mFile.getValues());
		} else {
			// Reached when the version is null or empty, including when WmCloudStreams has no
			// manifest.
			LocalizedMessage errMsg = CORE_LOG_RES.newMessage(
					"0101.0313", new String[] { "WmCloudStreams" });
			throw new Exception(errMsg.getMessage());
		}
	}

   
}
