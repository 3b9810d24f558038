package com.zallador.cloudstreams.deployment.connector;

import com.zallador.cloudstreams.deployment.IPackageManager;

/**
 * Interface to abstract Cloud Provider Package operations on the server.
 * Implementation class should implement below methods to load and check packages in the server.
 */

public interface ICloudProviderPackageManager extends IPackageManager {

	 /**
     * Method to load the provider package.
     * Implementation should have code to load the Package in the server.
     * 
     *@param packageName The name of package to be loaded
     *
     */
	 public void loadPackage(String packageName);
	 
	 /**
	     * Method to check if the package is a provider package.
	     * 
	     *@param packageName The name of package to be checked
	     *
	     */
	 
	 public boolean isCloudProviderPackage(String packageName) throws Exception;
	
}
