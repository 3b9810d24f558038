/*
 * Implements IPackageManager on top of IS PackageManager and PackageReplicator. Creating a package
 * builds a zip through the injected ISCustomPackageCreator, then installs and loads it. Deleting
 * runs shutdown services, flushes the package, and removes its directory. setPackageCreator must
 * be called before createPackage.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReplicator;

import java.io.File;
import java.io.IOException;

/**
 * Provides access to package specific operations on IS
 * @see IPackageManager
 *
 */
public class ISPackageManager implements IPackageManager, ICloudStreamsLogger {

	ISCustomPackageCreator pkgCreator;
	
	@Override
	public File getPackagesLocation() {
		return PackageManager.getPackageDir();
	}

	/**
	 * Gives back true if the package being looked for is in active state
	 */
	@Override
	public boolean isPackageActive(String packageName) {
		return PackageManager.isEnabled(packageName);
	}

	/**
	 * Gives back true if the package being looked for is present on the server
	 */
	@Override
	public boolean isPackagePresent(String packageName) {
		return (PackageManager.getPackage(packageName) != null);
	}

	@Override
	public boolean createPackage(String packageName) throws Exception {
		return createPackage(packageName, null, null);
	}

	@Override
	public boolean createPackage(String packageName, String publisherName, String description) throws Exception {
		boolean isCreated = false;
		
		// Returns false without building anything when a package of that name is already loaded.
		if (!isPackagePresent(packageName)) {
			File zipFile = pkgCreator.getNewPackageZip(packageName, publisherName, description);
			
			// A null zip means the template was missing, so nothing is installed and the method
			// returns false.
			if ((zipFile != null) && (zipFile.exists())) {
				PackageReplicator.installPackage(packageName, zipFile);
				PackageManager.loadPackage(packageName, true);
				isCreated = true;
			}
			
		}
		return isCreated;
	}

	@Override
	public boolean stopPackage(String packageName) throws Exception {
		// Short-circuits, so an inactive package returns false without calling disablePackage.
		return (isPackageActive(packageName) && PackageManager.disablePackage(packageName));
	}

	@Override
	public boolean deletePackage(String packageName) throws Exception {
		boolean isDeleted = false;
		if (isPackagePresent(packageName)) {
			com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
			if (pkg != null) {
				File pkgsDir = getPackagesLocation();
				File pkgDir = new File(pkgsDir, packageName);
				// Rejects names that do not resolve to a direct child of the packages directory,
				// such as "../x".
				if (!pkgsDir.getCanonicalFile().equals(pkgDir.getCanonicalFile().getParentFile())) {
					throw new IOException("Invalid package name: " + packageName);
				}
				// Shutdown services run and the package is flushed before its directory is
				// deleted.
				PackageManager.runShutdownServices(pkg);
				PackageManager.flushPackage(pkg, true);
				//delete the package directory
				PackageReplicator.deleteDirectory(pkgDir);
				isDeleted = true;
			}
		}
		
		return isDeleted;
	}
	
	public void setPackageCreator(ISCustomPackageCreator pkgCreator) {
		this.pkgCreator = pkgCreator;
	}

}
