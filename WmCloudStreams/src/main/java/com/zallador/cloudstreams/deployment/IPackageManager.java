/*
 * Declares the package operations that deployment code relies on: locating the packages root,
 * checking packages, and creating, stopping and deleting them.
 */
package com.zallador.cloudstreams.deployment;

import java.io.File;

public interface IPackageManager {
	String BEAN_NAME = "packageManager";
	File getPackagesLocation();
	boolean isPackageActive(String p);
	boolean isPackagePresent(String p);
	boolean createPackage(String p) throws Exception;
	boolean createPackage(String parent, String childp, String homePageTitle) throws Exception;
	boolean stopPackage(String p) throws Exception;
	boolean deletePackage(String p) throws Exception;

}
