package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads the OAuth details from the store. Updates the store whenever
 * a record for an alias is added or removed. Writes any changes to the given
 * store.
 */
public class OauthAccessDetailsManager {
    /**
     * the name to use when registering with the spring bean manager
     */
    public static final String DEFAULT_NAME = "oauthDetailsManager";

    // The store to read the records from
    private IOauthDetailsStore defaultStore = null;
    /**
     * These are keyed by store alias. The default store is always present under
     * "oauthAccessDetailsStore" after init.
     */
    private Map<String, IOauthDetailsStore> stores;

    // Each detail is keyed by the alias
    private Map<String, OauthFileDetails> theDetails;

    /**
     * The C'tor. Instantiated by spring.
     */
    protected OauthAccessDetailsManager() {

    }

    // This will be called by the Spring container
    public void init() {
        // init must run before any call that reaches refreshDetails, since the stores map is
        // created only here.
        stores = new HashMap<String, IOauthDetailsStore>();
        defaultStore = (IOauthDetailsStore) ConfigUtil.getInstance().getBean("oauthAccessDetailsStore");
        stores.put("oauthAccessDetailsStore", defaultStore);
        if (ICloudStreamsLogger.coreLogger.isTraceEnabled())
	        ICloudStreamsLogger.coreLogger.traceString(">>>>OAuthAccessDetailsManager init was called");
    }

    /**
     * Get rid of the instances.
     */
    protected void shutdown() {
        if (theDetails != null) {
            theDetails.clear();
            // After shutdown, stores is null, so any later lookup needs init to run again first.
            theDetails = null;
        }
        if (stores != null) {
            stores.clear();
            stores = null;
        }
    }

    /**
     * Registers an additional store for Oauth data on top of the default store.
     * 
     * @param storeAlias the alias to register the store
     * @param store the instance that will register, get stored as its read.
     */
    public void registerStore(String storeAlias, IOauthDetailsStore store) {
        stores.put(storeAlias, store);
        // Every store is reread into a new map. Entries held only in memory, such as those from
        // updateDetails, are dropped.
        refreshDetails();
    }

    /**
     * Removes the store from the list after the alias is found.
     *
     * @param storeAlias starts it. 
     */
    public void unregisterStore(String storeAlias) {
        // An alias that is not registered is a no-op and causes no reload.
        if (stores.keySet().contains(storeAlias)) {
            stores.remove(storeAlias);
            refreshDetails();
        }
    }
    
    /**
     * @return A list of the alias names and their versions.
     */
    public List<AliasSummary> listOauthAliases() {
        ArrayList<AliasSummary> returnList = new ArrayList<AliasSummary>();
        
        // for each name
        for (OauthFileDetails nextDetails : getDetails().values()) {
            // Connection nodes are never listed.
            if (!nextDetails.isConnectionNode()){
                returnList.add(new AliasSummary(nextDetails));
             // sort them by version, then alias
                Collections.sort(returnList, new AliasSummaryComparator());
            }
        }

        if (ICloudStreamsLogger.coreLogger.isDebugEnabled()) {
            Object[] params = new Object[] {returnList.size()};
            ICloudStreamsLogger.coreLogger.debug("0101.0066", params);
        }

        return returnList;
    }
    
    /**
     * The access details indexed under the given alias.
     * @param inAlias Name under which the details are registered.
     * @return Object with the version specific details.
     */
    public BaseOauthAccessDetails lookupDetails(String inAlias) {
        BaseOauthAccessDetails returnDetails = null;
        
        // Aliases that fail this check return null without touching the map.
        if (CollectionUtils.neitherNullNorEmpty(inAlias)) {
            returnDetails = detailsFromAlias(inAlias);
        }
        
        return returnDetails;        
    }

    /**
     * called to replace existing details with new details, the alias remains
     * the same. The instance is simply replaced.
     *
     * @param inDetails The new details.
     */
    public void updateDetails(BaseOauthAccessDetails inDetails) {
        if ( inDetails != null){
            // Only the in-memory map changes here. Nothing is written to a store.
            getDetails().put(inDetails.getKey(), inDetails.toFileDetails());
        }
    }
    
    /**
     * Read the details for the given alias name, converting on-disk object to
     * instance object.
     * @param inAlias The alias to look up.
     * @return The details, or null if none are registered under the alias.
     */
    private BaseOauthAccessDetails detailsFromAlias(String inAlias) {
        BaseOauthAccessDetails oauthDetails = null;
        OauthFileDetails fileDetails = getDetails().get(inAlias);
        if (fileDetails != null) {
            // Each lookup builds a new instance, so secured values are retrieved from the store
            // again on every call.
            oauthDetails = OauthAccessDetailsFactory.newInstance(fileDetails);
        }

        if (ICloudStreamsLogger.coreLogger.isDebugEnabled()) {
            Object[] params = new Object[] {inAlias, fileDetails};
            ICloudStreamsLogger.coreLogger.debug("0101.0067", params);
        }

        return oauthDetails;
    }

    /**
     * Creates a new set of v1.0 details. Adds the details to this instance and
     * the store.
     * 
     * @param inKey
     *            Alias to use to lookup the details.
     * @param inProviderId
     * @param inClientId
     * @param inClientSecret
     * @param inAccessToken
     * @param inAccessTokenSecret
     * @return The details instance that was stored.
     */
    public BaseOauthAccessDetails newV10aAccessDetails(String inKey,
        String inProviderId,
        String inClientId,
        String inClientSecret,
        String inAccessToken,
        String inAccessTokenSecret) {
        
        BaseOauthAccessDetails returnDetails = new OauthV10aAccessDetails(inKey,
            inProviderId,
            inClientId,
            inClientSecret,
            inAccessToken,
            inAccessTokenSecret);
        
        putAndSave(inKey, returnDetails);
        
        return returnDetails;
    }

    /**
     * Creates a new set of V2.0 details.
     * 
     * @param inProviderId 
     * @param inClientId
     * @param inClientSecret
     * @param inAccessToken
     * @param inRefreshToken
     * @param inRefreshUrl 
     * @param inInstanceUrl 
     * @return The details.
     */
    public BaseOauthAccessDetails newV20AccessDetails(String inKey,
        String inProviderId,
        String inClientId,
        String inClientSecret,
        String inAccessToken,
        String inRefreshToken,
        String inRefreshUrl,
        String inInstanceUrl) {
        
        BaseOauthAccessDetails returnDetails = new OauthV20AccessDetails(inKey,
            inProviderId,
            inClientId,
            inClientSecret,
            inAccessToken,
            inRefreshToken,
            inRefreshUrl,
            inInstanceUrl);
        
        putAndSave(inKey,returnDetails);
        
        return returnDetails;
    }
        
    /**
     * Creates a new set of V2.0 details.
     * 
     * @param inProviderId 
     * @param inClientId
     * @param inClientSecret
     * @param inAccessToken
     * @param isRefreshAccessToken
     * @param inRefreshToken
     * @param inRefreshUrl 
     * @param inRefreshRequestType
     * @param inRefreshAccessCustomService
     * @param inInstanceUrl 
     * @return The details.
     */
    public BaseOauthAccessDetails newV20AccessDetails(String inKey, String inProviderId,
        String inClientId,
        String inClientSecret,
        String inAccessToken,
        boolean isRefreshAccessToken,
        String inRefreshToken,
        String inRefreshUrl,
        String inRefreshRequestType,
        String inRefreshAccessCustomService,
        String inInstanceUrl) {
        
        BaseOauthAccessDetails returnDetails = new OauthV20AccessDetails(inKey,
            inProviderId,
            inClientId,
            inClientSecret,
            inAccessToken,
            isRefreshAccessToken,
            inRefreshToken,
            inRefreshUrl,
            inRefreshRequestType,
            inRefreshAccessCustomService,
            inInstanceUrl);
        
        putAndSave(inKey,returnDetails);
        
        return returnDetails;
    }

    /**
     * Creates a new set of V2.0 details.
     * 
     * @param inKey Alias to use to reference the details.
     * @param inProviderId 
     * @param inClientId
     * @param inClientSecret
     * @param inAccessToken
     * @param inInstanceUrl
     * 
     * @return The details.
     */
    public BaseOauthAccessDetails newV20AccessDetails(String inKey, 
        String inProviderId,
        String inClientId,
        String inClientSecret,
        String inAccessToken,
        String inInstanceUrl) {
        
        BaseOauthAccessDetails returnDetails = new OauthV20AccessDetails(inKey,
            inProviderId,
            inClientId,
            inClientSecret,
            inAccessToken,
            inInstanceUrl);

        putAndSave(inKey, returnDetails);
        
        return returnDetails;
    }

    /**
     * Removes the entry from the map, getting the most recent from
     * the file store and writing some back.
     * 
     * @param inAlias Used to find the record.
     * @return The details that were removed, converted to object representation
     *  for convenient immediate cleaning up.
     */
    public BaseOauthAccessDetails removeDetails(String inAlias) {
        
        Map<String, OauthFileDetails> currentDetails = getDetails();

        // The entry leaves the map before the store is read and written back.
        OauthFileDetails fileDetails = currentDetails.remove(inAlias);
        
        // Remove by alias from the store base on version
        BaseOauthAccessDetails returnDetails = null;
        if(fileDetails != null) {
        	returnDetails = OauthAccessDetailsFactory.newInstance(fileDetails);
        	returnDetails.cleanUp();  // Clean up any stored tokens etc
        	
	        // The store is found by the details alias. Unless that alias equals a registered store
	        // alias, the default store is used.
	        Collection<OauthFileDetails> collectionOfDetails = getStore(inAlias).read();
	        // Whether the record is dropped depends on OauthFileDetails equality with the instance
	        // the store returns.
	        collectionOfDetails.remove(fileDetails);
	        
	        //update the store with the remaining details (without the detail that we just removed)
	        getStore(inAlias).write(collectionOfDetails);
        
        } else {
        	ICloudStreamsLogger.coreLogger.error("0101.0312", new Object[]{inAlias});
        }

        if (ICloudStreamsLogger.coreLogger.isDebugEnabled()) {
            Object[] params = new Object[] {inAlias, returnDetails, currentDetails.size()};
            ICloudStreamsLogger.coreLogger.debug("0101.0069", params);
        }

        return returnDetails;
    }

    /**
     * Returns the details, loading them from the stores on first use.
     */
    private synchronized Map<String, OauthFileDetails> getDetails() {

        // The map is loaded on first use only. An empty result still gives a non-null map, so the
        // stores are not read again.
        if (theDetails == null) {
            refreshDetails();
        }

        return theDetails;
    }

    /**
     * Converts the <code>OAuthFileDetails</code> read from the file to
     * the details map indexed by alias.
     */
    private void refreshDetails() {
        Collection<OauthFileDetails> detailsFromStore = new LinkedList<OauthFileDetails>();
        // When two stores hold the same key, the one read last wins. HashMap iteration does not
        // fix which store that is.
        for(String alias: stores.keySet()) {
            detailsFromStore.addAll(stores.get(alias).read());
        }

        theDetails = new HashMap<String, OauthFileDetails>();
        
        if (CollectionUtils.neitherNullNorEmpty(detailsFromStore)) {
            for (OauthFileDetails nextDetails : detailsFromStore) {
            	theDetails.put(nextDetails.getKey(), nextDetails);
            }
        }
  
    }
    
    /**
     * Adds the details to the map and to the store and writes both in memory and to the store.
     * @param inDetails
     */
    private void putAndSave(String inKey, BaseOauthAccessDetails inDetails) {
        
        OauthFileDetails infileDetails = inDetails.toFileDetails();

        // The map is always updated. The store is written only when the key resolves to the
        // default store.
        getDetails().put(inKey, infileDetails);
        IOauthDetailsStore detailsStore = getStore(inKey);
        if(defaultStore.equals(detailsStore)) {
        	//  only register accounts in the default store
            Collection<OauthFileDetails> storeValues = detailsStore.read();
            // The record is appended to what the store returned. An earlier record under the same
            // key is removed first.
            Iterator<OauthFileDetails> it = storeValues.iterator();
            while (it.hasNext()) {
                OauthFileDetails existing = it.next();
                if (existing != null && inKey.equals(existing.getKey())) {
                    it.remove();
                }
            }
            storeValues.add (infileDetails);
            detailsStore.write(storeValues);

            if (ICloudStreamsLogger.coreLogger.isDebugEnabled()) {
                Object[] params = new Object[] {infileDetails};
                ICloudStreamsLogger.coreLogger.debug("0101.0068", params);
            }
        }
    }

    private IOauthDetailsStore getStore(String key) {
        // This is looked up by the key passed in, and falls back to the default store when no
        // store is registered under it.
        IOauthDetailsStore oauthStore = stores.get(key);
        if(oauthStore == null) {
            oauthStore = defaultStore;
        }
        return oauthStore;
    }

    /**
     * Compares by version then alias.
     *
     */
    static class AliasSummaryComparator implements Comparator<AliasSummary> {
        @Override
        public int compare(AliasSummary lhs, AliasSummary rhs) {
            // A null summary sorts before a non-null one, and two nulls compare equal.
            int rc = -1;
            
            // Compare either being null
            if (lhs == null) {
                if (rhs == null) {
                    rc = 0;
                } else {
                    rc = -1;
                }
            } else {
                if (rhs == null) {
                    rc = 1;
                } else {
                    // This is neither null
                    rc = lhs.getVersionString().compareTo(rhs.getVersionString());
                    if (rc == 0) {
                        rc = lhs.getAliasName().compareTo(rhs.getAliasName());
                    }
                }
            }
            
            return rc;
        }
        
    }

}
