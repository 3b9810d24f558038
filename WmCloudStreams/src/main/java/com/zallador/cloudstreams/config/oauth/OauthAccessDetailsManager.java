package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.ServerAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Provides a manager interface to data maintained within the OauthAccessDetails instances
 */
public class OauthAccessDetailsManager {

    public static final String DEFAULT_NAME = "oauthDetailsManager";

    private IOauthDetailsStore defaultStore = null;

    private Map<String, OauthFileDetails> theDetails = null;

    private Map<String, IOauthDetailsStore> stores = null;


    protected OauthAccessDetailsManager() {
    }

    public void init() {
        // The stores map is null until init runs and again after shutdown. Until init,
        // registerStore, unregisterStore and every read of the details fail with
        // NullPointerException.
        stores = new HashMap<String, IOauthDetailsStore>();
        defaultStore = (IOauthDetailsStore)ConfigUtil.getInstance().getBean("oauthAccessDetailsStore");
        // The default store is registered under its bean name, so it takes part in refreshDetails
        // like any added store.
        stores.put("oauthAccessDetailsStore", defaultStore);
        if (ICloudStreamsLogger.coreLogger.isTraceEnabled())
            ICloudStreamsLogger.coreLogger.traceString(">>>>OAuthAccessDetailsManager init was called");
    }



    protected synchronized void shutdown() {
        if (theDetails != null) {
            theDetails.clear();
            theDetails = null;
        }

        if (stores != null) {
            stores.clear();
            stores = null;
        }
    }

    public synchronized void registerStore(String storeAlias, IOauthDetailsStore store) {
        this.stores.put(storeAlias, store);
        // Registering rebuilds the whole in-memory map from every store, which throws away changes
        // made only by updateDetails.
        refreshDetails();
    }

    public synchronized void unregisterStore(String storeAlias) {
        if (stores.keySet().contains(storeAlias)) {
            this.stores.remove(storeAlias);
            refreshDetails();
        }

    }
    /**
     * obtains the list of existing OAuth alias summaries, sorted by version and alias
     *
     * @return the list of OAuth alias summary objects
     */
    public synchronized List<AliasSummary> listOauthAliases() {
        List<AliasSummary> returnList = new ArrayList<AliasSummary>();

        for (OauthFileDetails nextDetails: getDetails().values()) {
            // Connection (alias node) entries are kept in the map but left out of the listing.
            if (!nextDetails.isConnectionNode()) { // exclude connection (alias node) instances
                returnList.add(new AliasSummary(nextDetails));
                // The list is sorted by version string and then alias name, both as plain string
                // comparisons, so "10" sorts before "9".
                Collections.sort(returnList, new AliasSummaryComparator());
            }
        }

        if (ICloudStreamsLogger.coreLogger.isDebugEnabled()) {
            ICloudStreamsLogger.coreLogger.debug("0101.0066", new Object[] {returnList.size()});
        }

        return returnList;
    }

    /**
     * obtains the items details associated with the specified alias
     *
     * @param inAlias - the alias name to obtain detail for
     *
     * @return the fetched details, or null
     */
    public synchronized BaseOauthAccessDetails lookupDetails(String inAlias) {
        BaseOauthAccessDetails returnDetails = null;

        // A null or empty alias returns null without loading the details map.
        if (CollectionUtils.neitherNullNorEmpty(inAlias)) {
            returnDetails = detailsFromAlias(inAlias);
        }

        return returnDetails;
    }

    /**
     * updates the in-memory details for an alias
     *
     * @param inDetails - the details to update
     */
    public synchronized void updateDetails(BaseOauthAccessDetails inDetails) {
        if (inDetails != null) {
            // This changes the in-memory map only. Nothing is written to a store, and the next
            // refreshDetails replaces it with what the stores hold.
            getDetails().put(inDetails.getKey(), inDetails.toFileDetails());
        }
    }

    /**
     * generates the OauthAccessDetails instance corresponding to the named oauth alias
     *
     * @param inAlias - the alias to obtain the details for
     *
     * @return the generated logical oauth details, or null if it doesn't exist
     */
    private synchronized BaseOauthAccessDetails detailsFromAlias(String inAlias) {
        BaseOauthAccessDetails oauthDetails = null;

        OauthFileDetails fileDetails = getDetails().get(inAlias);
        if (fileDetails != null) {
            // A new access-details instance is built on every lookup, so secure-store values are
            // looked up again each time.
            oauthDetails = OauthAccessDetailsFactory.newInstance(fileDetails);
        }

        if (ICloudStreamsLogger.coreLogger.isDebugEnabled()) {
            Object[] params = { inAlias, fileDetails };
            ICloudStreamsLogger.coreLogger.debug("0101.0067", params);
        }

        return oauthDetails;
    }

    /**
     * adds a new v1.0a entry into the mgr collection
     *
     * @param inKey - the OAuth entry alias name, similar to a connection name
     * @param inProviderId - the OAuth provider id
     * @param inClientId - the user's registered client id
     * @param inClientSecret - the user's registered client secret (pass not encrpted)
     * @param inAccessToken - the OAuth access string from the data provider (pass not encrpted)
     * @param inAccessTokenSecret - OAuth access secret string data provider uses to exec API calls (pass not encrpted)
     *
     * @return the new created Access Details for OAuth V 1.0a
     */
    public BaseOauthAccessDetails newV10aAccessDetails(String inKey, String inProviderId, String inClientId, String inClientSecret,
        String inAccessToken, String inAccessTokenSecret) {
        BaseOauthAccessDetails returnDetails = null;

        returnDetails = new OauthV10aAccessDetails(inKey, inProviderId, inClientId, inClientSecret, inAccessToken, inAccessTokenSecret);
        putAndSave(inKey, returnDetails);
        return returnDetails;
    }

    /**
     * adds a new v2.0 entry into the mgr collection
     *
     * @param inKey           - The alias key to store the data against
     * @param inProviderId    - the OAuth provider id
     * @param inClientId      - the user's registered client id
     * @param inClientSecret  - the user's registered client secret (pass not encrpted)
     * @param inAccessToken   - the OAuth access string from the data provider (pass not encrpted)
     * @param inRefreshToken  - the OAuth refresh token from the data provider (pass not encrpted)
     * @param inRefreshUrl    - the OAuth refresh URL (pass not encrpted)
     * @param inInstanceUrl   - the instance URL of the connection
     *
     * @return the new created Access Details for OAuth V2.0
     */
    public BaseOauthAccessDetails newV20AccessDetails(String inKey, String inProviderId, String inClientId, String inClientSecret,
        String inAccessToken, String inRefreshToken, String inRefreshUrl, String inInstanceUrl) {
        BaseOauthAccessDetails returnDetails = null;

        returnDetails = new OauthV20AccessDetails(inKey, inProviderId, inClientId, inClientSecret, inAccessToken, inRefreshToken,
            inRefreshUrl, inInstanceUrl);
        putAndSave(inKey, returnDetails);
        return returnDetails;
    }

    /**
     * adds a new v2.0 entry into the mgr collection
     *
     * @param inKey           - The alias key to store the data against
     * @param inProviderId    - the OAuth provider id
     * @param inClientId      - the user's registered client id
     * @param inClientSecret  - the user's registered client secret (pass not encrpted)
     * @param inAccessToken   - the OAuth access string from the data provider (pass not encrpted)
     * @param isRefreshAccessToken - is access token for refreshing access token
     * @param inRefreshToken  - the OAuth refresh token from the data provider (pass not encrpted)
     * @param inRefreshUrl    - the OAuth refresh URL (pass not encrpted)
     * @param inRefreshRequestType - the Request Method Type to use when doing the Refresh Access Token Request
     * @param inRefreshAccessCustomService - The custom service to execute if the Refresh Request Type is set to ESB, to be able to execute refresh token
     * @param inInstanceUrl   - the instance URL of the connection
     *
     * @return the new created Access Details for OAuth V2.0
     */
    public BaseOauthAccessDetails newV20AccessDetails(String inKey, String inProviderId, String inClientId, String inClientSecret,
            String inAccessToken, boolean isRefreshAccessToken, String inRefreshToken, String inRefreshUrl, String inRefreshRequestType,
            String inRefreshAccessCustomService, String inInstanceUrl) {
        BaseOauthAccessDetails returnDetails = null;

        returnDetails = new OauthV20AccessDetails(inKey, inProviderId, inClientId, inClientSecret, inAccessToken, isRefreshAccessToken,
            inRefreshToken, inRefreshUrl, inRefreshRequestType, inRefreshAccessCustomService, inInstanceUrl);
        putAndSave(inKey, returnDetails);
        return returnDetails;
    }

    /**
     * adds a new v2.0 entry into the mgr collection
     *
     * @param inKey          - The alias key to store the data against
     * @param inProviderId   - the OAuth provider id
     * @param inClientId     - the user's registered client id
     * @param inClientSecret - the user's registered client secret
     * @param inAccessToken  - the OAuth access string from the data provider
     * @param inInstanceUrl  - the instance URL of the connection
     *
     * @return the new created Access Details for OAuth V2.0
     */
    public BaseOauthAccessDetails newV20AccessDetails(String inKey, String inProviderId, String inClientId, String inClientSecret,
        String inAccessToken, String inInstanceUrl) {
        BaseOauthAccessDetails returnDetails = null;

        returnDetails = new OauthV20AccessDetails(inKey, inProviderId, inClientId, inClientSecret, inAccessToken, inInstanceUrl);
        putAndSave(inKey, returnDetails);
        return returnDetails;
    }

    /**
     * removes a configured oAuth entry from the manager list
     *
     * @param inAlias - the key/alias name of the item to remove
     */
    public synchronized BaseOauthAccessDetails removeDetails(String inAlias) {
        Map<String, OauthFileDetails> currentDetails = getDetails();

        // The in-memory entry is dropped first. The store is then rewritten without it, which
        // relies on the stored copy being equal to the in-memory one.
        OauthFileDetails fileDetails = currentDetails.remove(inAlias);
        BaseOauthAccessDetails returnDetails = null;
        if (fileDetails != null) {
            returnDetails = OauthAccessDetailsFactory.newInstance(fileDetails);
            // cleanUp runs on a freshly built instance before the store is rewritten.
            returnDetails.cleanUp();
            // The store is picked by the alias, falling back to the default store when no store is
            // registered under that name.
            Collection<OauthFileDetails> collectionOfDetails = getStore(inAlias).read();
            collectionOfDetails.remove(fileDetails);
            getStore(inAlias).write(collectionOfDetails);
        } else {
            Object[] params = { inAlias };
            ICloudStreamsLogger.coreLogger.error("0101.0312", params);
        }

        if (ICloudStreamsLogger.coreLogger.isDebugEnabled()) {
            Object[] params = { inAlias, returnDetails, currentDetails.size() };
            ICloudStreamsLogger.coreLogger.debug("0101.0069", params);
        }

        return returnDetails;
    }


    /**
     * obtains the map of current oauth details
     *
     * @return the details referenced by the manager mgr
     */
    private synchronized Map<String, OauthFileDetails> getDetails() {
        if (theDetails == null) {
            // The details are loaded lazily on first use and reloaded only through registerStore
            // and unregisterStore.
            refreshDetails();
        }

        return theDetails;
    }

    /**
     * re-creates the map of details from the details store
     */
    private synchronized void refreshDetails() {
        Collection<OauthFileDetails> detailsFromStore = new LinkedList<OauthFileDetails>();
        Collection<OauthFileDetails> oAuthFileDetails;
        // Stores are read in HashMap order. When two stores hold the same key, whichever comes
        // last wins, and that order is not defined.
        for (String alias : stores.keySet()) {
            IOauthDetailsStore iOauthDetailsStore = stores.get(alias);
            if (iOauthDetailsStore == null)
                ICloudStreamsLogger.coreLogger.trace("0101.0326","No OAuth Store found for " + alias + " alias, so will skip refreshing oauth");
            else {
                try {
                    ICloudStreamsLogger.coreLogger.trace("0101.0326","Going to read oauth details store for " + alias + " alias");
                    oAuthFileDetails = iOauthDetailsStore.read();
                    detailsFromStore.addAll(oAuthFileDetails);
                } catch (Throwable e) {
                    ICloudStreamsLogger.coreLogger.error("0101.0326","Got error " + e.getLocalizedMessage() + " while reading oauth details for alias " + alias);
                    ServerAPI.logError(e);
                }
            }
        }
        // The map is replaced rather than merged, so entries that exist only in memory are lost.
        theDetails = new HashMap<String, OauthFileDetails>();
        if (CollectionUtils.neitherNullNorEmpty(detailsFromStore)) {
            for (OauthFileDetails nextDetails : detailsFromStore) {
                theDetails.put(nextDetails.getKey(), nextDetails);
            }
        }
    }

    /**
     * adds an entry to the detail list and store
     *
     * @param inDetails - the details to add + save
     */
    private synchronized void putAndSave(String inKey, BaseOauthAccessDetails inDetails) {
        OauthFileDetails infileDetails = inDetails.toFileDetails();
        getDetails().put(inKey, infileDetails);
        IOauthDetailsStore detailsStore = getStore(inKey);
        // The entry is persisted only when the key resolves to the default store. Keys that match
        // another registered store's alias stay in memory only.
        if(defaultStore.equals(detailsStore)){
            //ack new oauth details
            Collection<OauthFileDetails> storeValues = detailsStore.read();
            // An earlier record under the same key (equal by key) is removed first.
            storeValues.remove(infileDetails);
            storeValues.add(infileDetails);
            detailsStore.write(storeValues);

            if (ICloudStreamsLogger.coreLogger.isDebugEnabled()) {
                Object[] params = { infileDetails};
                ICloudStreamsLogger.coreLogger.debug("0101.0068", params);
            }
        }
    }


    private synchronized IOauthDetailsStore getStore(String key) {
        // Stores are looked up by the details key, so a key equal to a store alias selects that
        // store. Any other key gets the default store.
        IOauthDetailsStore oauthStore = stores.get(key);
        if (oauthStore == null)
            oauthStore = defaultStore;
        return oauthStore;
    }

    static class AliasSummaryComparator implements Comparator<AliasSummary> {
        @Override
        public int compare(AliasSummary lhs, AliasSummary rhs) {
            // Nulls sort before non-null summaries. Two nulls compare as equal.
            int rc = -1;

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
