/*
 * Keeps one package's CollectionKeys groups in memory, keyed by service name, and persists them
 * through a JaxbCollectionKeysStore under the package's config/connectors directory. init must run
 * first, because it creates both the store and the map. loadCollectionKeys then fills the map from
 * the file, and storeCollectionKeys writes the whole map back. shutdown releases the store and
 * empties and drops the map.
 */
package com.zallador.cloudstreams.deployment.collectionkeys;

import com.zallador.cloudstreams.deployment.IPackageManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionKeysManager {

	final static String KEYS_FILE_DIR = "config/connectors";
	
	private Map<String, CollectionKeys> serviceNamesMap;
	private JaxbCollectionKeysStore store;

	private String packageName;
	
	private IPackageManager packageMgr; 
	
	/**
	 * Rejects a null or empty package name with a logged, localized IllegalArgumentException,
	 * since the directory path and every new detail depend on it.
	 */
	protected CollectionKeysManager(String inPackageName) {
		if(CollectionUtils.eitherNullOrEmpty(inPackageName)) {
			ICloudStreamsLogger.deployLogger.error("0102.0048");
			LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0048");
			throw new IllegalArgumentException(msg.getMessage());
		}
		packageName = inPackageName;
	}
	
	public void init() {
		String targetDir = getPackageDir() + "/" + KEYS_FILE_DIR;
		store = new JaxbCollectionKeysStore(targetDir);
		serviceNamesMap = new ConcurrentHashMap<String, CollectionKeys>();
	}
	
	public void shutdown() {
		store.shutdown();
		store = null;
		serviceNamesMap.clear();
		serviceNamesMap = null;
	}

	/**
	 * Each loaded group is moved onto this package and then put into the map. A group whose
	 * service name is already present replaces the earlier one, so the last one read wins.
	 */
	public synchronized void loadCollectionKeys() {
		if(store != null) {
			Collection<CollectionKeys> allKeys = store.read();
			for (CollectionKeys nextKeys : allKeys) {
				fixPackageNames(nextKeys);
				addCollectionKeys(nextKeys);
			}
		}
	}

	private void fixPackageNames(CollectionKeys inKeys) {
		// point every loaded detail at this manager's package
		if(inKeys != null) {
			for (CollectionKeyDetails nextDetails : inKeys.collectionKeys)
				nextDetails.setConnectorServicePackageName(packageName);
		}
	}
	
	public synchronized void storeCollectionKeys() {
		if(store != null) {
			store.write(serviceNamesMap.values());
		}
	}
	
	public Set<String> listServiceNames() {
		return Collections.unmodifiableSet(serviceNamesMap.keySet());
	}
	
	public Collection<CollectionKeys> getAllCollectionKeys() {
		return Collections.unmodifiableCollection(serviceNamesMap.values());
	}
	
	public CollectionKeys lookupCollectionKeys(String inSvcName) {
		return serviceNamesMap.get(inSvcName);
	}

	/**
	 * Returns true only for a new service name; putting a second group named "svc" replaces the
	 * first and returns false.
	 */
	public synchronized boolean addCollectionKeys(CollectionKeys inKeys) {
		boolean isAdded = false;
		if (inKeys != null) {
			Object putResult = serviceNamesMap.put(inKeys.getServiceName(), inKeys);
			isAdded = putResult == null;
		}
		return isAdded;
	}
	
	public boolean removeCollectionKeys(CollectionKeys inNames) {
		boolean isRemoved = false;
		if (inNames != null) {
			isRemoved = removeCollectionKeys(inNames.getServiceName());
		}
		return isRemoved;
	}
	
	public boolean removeCollectionKeys(String inSvcName) {
		boolean isRemoved = false;
		if (CollectionUtils.neitherNullNorEmpty(inSvcName)) {
			Object removeResult = serviceNamesMap.remove(inSvcName);
			isRemoved = removeResult != null;
		}
		return isRemoved;
	}
	
	/**
	 * Copies the key set to an array first, then removes each name in that snapshot; names added
	 * in the meantime are not removed.
	 */
	public void removeAllCollectionKeys() {
		String[] svcNames = serviceNamesMap.keySet().toArray(new String[serviceNamesMap.size()]);
		for (String nextSvcName : svcNames) {
			removeCollectionKeys(nextSvcName);
		}
	}
	
	/**
	 * Looks up the package manager bean lazily on first use. With a packages location of
	 * /x/packages and package "P", the result is /x/packages/P.
	 */
	public String getPackageDir() {

		if (packageMgr == null) {
			this.initPackageMgr();
		}

		File packagesDir = packageMgr.getPackagesLocation();
		
		return packagesDir.getAbsolutePath() + "/" + packageName;		
	}
    
	/**
	 * Stamps the new detail with this manager's package name.
	 */
	public CollectionKeyDetails newDetails(String inCollKey, String inConnSvcName) {
		return new CollectionKeyDetails(inCollKey, inConnSvcName, packageName);
	}
	
	private void initPackageMgr() {

		ConfigUtil configUtil = ConfigUtil.getInstance();

		packageMgr = (IPackageManager) configUtil.getBean(IPackageManager.BEAN_NAME);
	}
}
