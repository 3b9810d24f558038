/*
 * Keeps an in-memory registry of consumer names keyed by service name, loaded from and saved to
 * the IRegisteredNamesStore given to setStore. Without a store, loadRegisteredNames and
 * storeRegisteredNames do nothing. Loading merges into the map rather than replacing it, and
 * saving writes the map's current values. getInstance hands out one shared instance, which
 * setInstance can swap.
 */
package com.zallador.pg.consumers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegisteredConsumerNamesManager {

    public static final String DEFAULT_NAME = "registeredNamesManager";
    
    private static RegisteredConsumerNamesManager _instance = new RegisteredConsumerNamesManager();
    /**
     * The key is the entry's getServiceName(). ConcurrentHashMap lets lookups and removals run
     * without the instance lock but rejects a null key, so adding an entry with a null service
     * name throws NullPointerException.
     */
    private Map<String, RegisteredConsumerNames> serviceNamesMap  = new ConcurrentHashMap<String, RegisteredConsumerNames>();
    private IRegisteredNamesStore store;

    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(RegisteredConsumerNamesManager.class,
            PGLoggingResources.LoggingFacility.CORE);
    
    private static WmJournalLogger logger = LOG_RES.logger();
    
    protected RegisteredConsumerNamesManager() {
    }

    public static RegisteredConsumerNamesManager getInstance() {
        // Creates a fresh manager, with an empty map and no store, when the shared instance has
        // been set to null.
        if (_instance == null) {
            _instance = new RegisteredConsumerNamesManager();
        }
        return _instance;
    }
    
    private void init() {
        loadRegisteredNames();
    }

    
    private void shutdown() { 
        _instance = null;
        store = null;        
        serviceNamesMap.clear();
        serviceNamesMap = null;
    }
    
    /**
     * Entries already in the map stay, and a stored entry with the same service name replaces the
     * in-memory one.
     */
    public synchronized void loadRegisteredNames() {
        if (store != null) {
            Collection<RegisteredConsumerNames> allNames = store.read();
            for (RegisteredConsumerNames nextName : allNames) {
                addRegisteredConsumerNames(nextName);
            }
        }
    }

    public synchronized void storeRegisteredNames() {
        if (store != null) {
            // Passes the map's live values view, not a copy.
            store.write(serviceNamesMap.values());
        }
    }

    public Collection<RegisteredConsumerNames> getAllRegisteredNames() {
        // Read-only view that still reflects later additions and removals.
        return Collections.unmodifiableCollection(serviceNamesMap.values());
    }

    public RegisteredConsumerNames lookupRegisteredNames(String inSvcName) {
        return serviceNamesMap.get(inSvcName);
    }

    public synchronized boolean addRegisteredConsumerNames(RegisteredConsumerNames inNames) {
        boolean isAdded = false;
        if (inNames != null) {
            Object putResult = serviceNamesMap.put(inNames.getServiceName(), inNames);
            // True only for a new service name; a duplicate name replaces the old entry and
            // returns false.
            isAdded = (putResult == null);
        }
        return isAdded;
    }

    public boolean removeRegisteredConsumerNames(RegisteredConsumerNames inNames) {
        boolean isRemoved = false;
        if (inNames != null) {
            isRemoved = removeRegisteredConsumerNames(inNames.getServiceName());
        }
        return isRemoved;
    }
    
    public boolean removeRegisteredConsumerNames(String inSvcName) {
        boolean isRemoved = false;
        // Null or empty names are rejected before the map is touched.
        if (neitherNullNorEmpty(inSvcName)) {
            Object removeResult = serviceNamesMap.remove(inSvcName);
            isRemoved = (removeResult != null);
        }
        return isRemoved;
    }

    
    public void removeAllRegisteredConsumerNames() {
        // Keys are copied first so removal does not iterate the live key set; entries added after
        // the copy are kept.
        String[] svcNames = serviceNamesMap.keySet().toArray(new String[serviceNamesMap.size()]);
        for (String nextSvcName : svcNames) {
            removeRegisteredConsumerNames(nextSvcName);
        }
    }


    public void setStore(IRegisteredNamesStore store) {
        this.store = store;
    }

    
    
    /**
     * Replaces the shared instance; passing null makes the next getInstance create a fresh one.
     */
    protected static void setInstance(RegisteredConsumerNamesManager inMgr) {
        _instance = inMgr;
    }
    
    private static boolean neitherNullNorEmpty(String inString) {
        return CollectionUtils.neitherNullNorEmpty(inString);
    }

}
