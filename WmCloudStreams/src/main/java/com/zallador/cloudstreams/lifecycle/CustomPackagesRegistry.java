/*
 * Keeps the names of packages that have started, adding a name on startup and removing it on
 * shutdown. Callers get a read-only view for listing and membership checks.
 */
package com.zallador.cloudstreams.lifecycle;

import com.zallador.cloudstreams.deployment.lifecycle.ICustomPackagesRegistry;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class CustomPackagesRegistry implements ICustomPackagesRegistry, IPackageStartupListener,
		IPackageShutdownListener, ICloudStreamsLogger {

	public static final String BEAN_NAME = "customPackagesRegistry";

	/**
	 * Plain ArrayList with no synchronization. Duplicates are kept out only by the contains check
	 * in startup.
	 */
	Collection<String> packages = new ArrayList<String>();

	public Collection<String> getPackages() {

		return Collections.unmodifiableCollection(packages);
	}

	public Iterable<String> getCustomPackages() {
		return getPackages();
	}

	public boolean isPackagePresent(String pkgName) {
		return getPackages().contains(pkgName);
	}

	@Override
	public void shutdown(File packageDir) {
		// The name is the last path segment of the directory; an empty name is ignored.
		final String pkgName = packageDir.getName();
		if (StringUtils.isNotEmpty(pkgName)) {
			coreLogger.info("0101.0061", pkgName);
			packages.remove(pkgName);
		}
	}

	@Override
	public void startup(File packageDir) {
		final String pkgName = packageDir.getName();
		if (StringUtils.isNotEmpty(pkgName)) {
			// A package started twice is logged and added only once.
			if (!packages.contains(pkgName)) {
				coreLogger.info("0101.0060", pkgName);
				packages.add(pkgName);
			}
		}
	}
}
