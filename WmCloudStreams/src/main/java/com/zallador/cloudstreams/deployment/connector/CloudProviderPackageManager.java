/*
 * Creates and loads Integration Server packages for cloud providers. createPackage asks the
 * injected CloudProviderPackageCreator for a zip built from the template package, then installs
 * that zip through PackageReplicator. isCloudProviderPackage checks a name against the providers
 * registered with the cloud services.
 */
package com.zallador.cloudstreams.deployment.connector;

import com.zallador.cloudstreams.deployment.ISPackageManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReplicator;

import java.io.File;
import java.util.Collection;

/**
 * This a utility class which implements the ICloudProviderPackageManager
 * interface allowing operations like, loading the Package, creating a New
 * Package.
 */
public class CloudProviderPackageManager extends ISPackageManager 
                                         implements ICloudProviderPackageManager, ICloudStreamsLogger{
		
	/**
	 * createPackage dereferences this whenever the named package is not already present, so
	 * setCloudProviderPackageCreator must be called first.
	 */
	private CloudProviderPackageCreator cloudProviderPackageCreator;
	
	public CloudProviderPackageManager() {	
	}

	@Override
	public boolean createPackage(String packageName,
			String publisherName, String description) throws Exception {		
		
		boolean isCreated = false;
		// An existing package is never replaced; the method then returns false without touching
		// the creator.
		if(!isPackagePresent(packageName)){
			File zipFile = cloudProviderPackageCreator.getNewPackageZip(packageName, publisherName, description);
			// The creator returns null when the template zip file does not exist, so a missing
			// template also yields false rather than an exception.
			if(zipFile!=null && zipFile.exists()){
				PackageReplicator.installPackage(packageName, zipFile);
				isCreated = true;
			}
		}
		return isCreated;
	}
	
	@Override
	public boolean createPackage(String packageName) throws Exception {
		return createPackage(packageName, null, null);
	}
	
	public void loadPackage(String packageName){
		PackageManager.loadPackage(packageName, true);
	}
	
	public boolean isCloudProviderPackage(String packageName) throws Exception{
		Collection<String> registeredCloudProviders = 
				ISCloudServicesProxy.getRegisteredCloudProviders();
		// Collection.contains on the returned list, so the match is exact and case-sensitive.
		if(registeredCloudProviders.contains(packageName)){
			return true;
		}
		return false;
	}

	public void setCloudProviderPackageCreator(
			CloudProviderPackageCreator cloudProviderPackageCreator) {
		this.cloudProviderPackageCreator = cloudProviderPackageCreator;
	}
	
	
}
