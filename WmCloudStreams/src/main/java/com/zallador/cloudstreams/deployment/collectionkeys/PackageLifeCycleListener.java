/*
 * Keeps one CollectionKeysManager per package in the shared CollectionKeysRegistry. On package
 * startup it builds and loads a manager and registers it under the package directory's name. On
 * shutdown it removes the manager stored under that same name. Failures are logged with the phase
 * and directory and are never rethrown to the caller.
 */
package com.zallador.cloudstreams.deployment.collectionkeys;

import com.zallador.cloudstreams.lifecycle.IPackageShutdownListener;
import com.zallador.cloudstreams.lifecycle.IPackageStartupListener;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;

/**
 * Implementation of IPackageStartupListener to be notified upon startup of all installed packages.
 */
public class PackageLifeCycleListener implements IPackageStartupListener, IPackageShutdownListener {

	/**
	 * The manager is fully built and loaded before it is added, so the registry never holds a
	 * half-initialised manager; any Throwable, including a null directory, is logged under message
	 * 0102.0054.
	 */
	@Override
	public void startup(File inPkgDir) {
		try {
			CollectionKeysManager newMgr = createManager(inPkgDir);
			String pkgName = extractPackageName(inPkgDir);
			CollectionKeysRegistry reg = getRegistry();
			reg.addManager(pkgName, newMgr);
		} catch (Throwable t) {
			String pkgDir = (inPkgDir == null ? "null" : inPkgDir.getAbsolutePath());
			Object[] params = new Object[] { "startup", pkgDir, t.getClass().getName(), t.getLocalizedMessage() };
			ICloudStreamsLogger.deployLogger.error("0102.0054", params, t);
		}
	}

	/**
	 * Calls init before loadCollectionKeys, keeping the order the manager is set up in.
	 */
	private CollectionKeysManager createManager(File inPkgDir) {
		CollectionKeysManager returnMgr = new CollectionKeysManager(extractPackageName(inPkgDir));
		returnMgr.init();
		returnMgr.loadCollectionKeys();
		return returnMgr;
	}

	/**
	 * Uses only the last path segment of the directory, so startup and shutdown must receive the
	 * same directory to hit the same registry key.
	 */
	private String extractPackageName(File inPkgDir) {
		return inPkgDir.getName();
	}

	/**
	 * Removes by the same key that startup used; no manager is built or loaded here.
	 */
	@Override
	public void shutdown(File inPkgDir) {
		try {
			String pkgName = extractPackageName(inPkgDir);
			CollectionKeysRegistry reg = getRegistry();
			reg.removeManager(pkgName);
		} catch (Throwable t) {
			String pkgDir = (inPkgDir == null ? "null" : inPkgDir.getAbsolutePath());
			Object[] params = new Object[] { "shutdown", pkgDir, t.getClass().getName(), t.getLocalizedMessage() };
			ICloudStreamsLogger.deployLogger.error("0102.0054", params, t);
		}
	}

	/**
	 * Looks the registry up each time from the bean named "collectionKeysRegistry", the same bean
	 * RegistryFacade uses.
	 */
	private CollectionKeysRegistry getRegistry() {
		return (CollectionKeysRegistry) ConfigUtil.getInstance().getBean("collectionKeysRegistry");
	}

}
