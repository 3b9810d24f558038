package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.config.listener.ListenerNodeSubscriberConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Name-keyed index of provider and subscriber configs. It is kept in step with the lists inside
 * the persisted StreamingConfig, which is written through the store.
 */
public class StreamingConfigManager implements ICloudStreamsLogger {

    public final static String BEAN_NAME = "streamingConfigManager";
    
    IStreamingConfigStore store;
    /**
     * Readers of getAll* may run alongside the mutators, which are synchronized.
     */
    Map<String, ProviderConfig> providers = new ConcurrentHashMap<String, ProviderConfig>();
    Map<String, SubscriberConfig> subscribers = new ConcurrentHashMap<String, SubscriberConfig>();
    StreamingConfig config;
    
    /**
     * Does nothing without a store, so config stays null. If the store has no saved config, an
     * empty StreamingConfig is used.
     */
    public void init() {
        if (store != null) { 
            config = store.getConfig();
            if (config != null) {
                int provsCount;
                int subsCount;
                List<ProviderConfig> provs = config.getProviders();
                if (provs != null) {
                    for (ProviderConfig prov : provs) {
                        // If two providers share a name, the later one wins in the map, but both
                        // stay in the list.
                        providers.put(prov.getName(), prov);
                    }
                    provsCount = provs.size();
                } else {
                    provsCount = 0;
                }
                List<SubscriberConfig> subs = config.getSubscribers(); 
                if (subs != null) {
                    for (SubscriberConfig sub : subs) {
                        subscribers.put(sub.getName(), sub);
                    }
                    subsCount = subs.size();
                } else {
                    subsCount = 0;
                }
                
                // Logs the persisted list sizes, not the map sizes.
                streamingLogger.info("0103.0021", new Object[]{provsCount, subsCount});
                
            } else {
                config = new StreamingConfig();
            }
        }
    }

    public boolean isProviderConfigUsedBySubscriber(String provCfgName) {
        return !getSubscribersUsingProviderConfig(provCfgName).isEmpty();
    }
    
    /**
     * @param provCfgName
     *  name of the provider
     * @return the subscribers referencing the named provider config
     */
    public synchronized List<SubscriberConfig> getSubscribersUsingProviderConfig(String provCfgName) {
        List<SubscriberConfig> subCfgs = new ArrayList<SubscriberConfig>();
        // A null or empty name, or an unknown provider, gives an empty list, never null.
        if (StringUtils.isNotEmpty(provCfgName)) {
            ProviderConfig cfg = providers.get(provCfgName);
            if (cfg != null) {
                for (SubscriberConfig subCfg : subscribers.values()) {
                    // Compare the sub's prov cfg object
                    if (cfg.equals(subCfg.getProviderConfig())) {
                        subCfgs.add(subCfg);
                    }
                }
            }
        }
        
        return subCfgs;
    }
    
    /**
     * @param name
     *  the entity to be saved. This name is the key used to lookup. this lookup is important when edits are happening where the edits make the name different from the oldName
     * @param provConfig
     *  the provider configuration
     */
    public synchronized void saveProvider(String name, ProviderConfig provConfig) {
        // Nothing changes without a store. The name argument is the current key, which differs
        // from provConfig's name during a rename.
        if (provConfig != null && store != null) {
            if (providers.containsKey(name)) {
                // The existing object is already in the persisted list, so only its values need
                // updating.
                ProviderConfig cfg = providers.get(name);
                // copy the new values into the existing config
                mergeProviderConfigs(cfg, provConfig);
            } else {
                // A new provider is keyed by its own name, not by the name argument.
                providers.put(provConfig.getName(), provConfig);
                config.getProviders().add(provConfig);
            }
            saveConfig();
        }
    }

    /**
     * Merge the new provider config into the old.
     * The old object is kept, so objects referencing it (like the subscriber and its config)
     * see the updated values. If the name changed, the map key is updated as well.
     * @param oldCfg
     *  the existing provider config, updated in place
     * @param newCfg
     *  the provider config holding the new values
     */
    private void mergeProviderConfigs(ProviderConfig oldCfg, ProviderConfig newCfg) {
        // Only the fields listed here are copied. The name is handled last so the map key follows
        // it.
        if (oldCfg != null && newCfg != null) {
            oldCfg.setApiVersion(newCfg.getApiVersion());
            oldCfg.setEndpoint(newCfg.getEndpoint());
            oldCfg.setConnectionConfig(newCfg.getConnectionConfig());
            oldCfg.setSslConfig(newCfg.getSslConfig());
            oldCfg.setNotifyMetaEvents(newCfg.isNotifyMetaEvents());
            oldCfg.setType(newCfg.getType());
            // save the old name
            String oldName = oldCfg.getName(); 
            // figure out if the name has changed
            String newName = newCfg.getName();
            // since the map has a key, make sure to remove the old key and put the new "unique" key in
            if  (!oldName.equals(newName)) {
                // oldCfg must have a non-null name at this point.
                oldCfg.setName(newName);
                // we need to remove the key
                providers.remove(oldName);
                // register under the new name
                providers.put(newName, oldCfg);
            }
        }
    }
    
    public synchronized void removeProvider(String provCfgName) {
        if (StringUtils.isNotEmpty(provCfgName)) {
            ProviderConfig pcfg = null;
            // remove from the provider map
            if (providers.containsKey(provCfgName)) {
                pcfg = providers.remove(provCfgName);
            }
            // always ensure to remove it from the persistent object
            if (pcfg != null) { 
                // Subscribers that still reference this provider are left as they are. Callers can
                // check isProviderConfigUsedBySubscriber first.
                config.getProviders().remove(pcfg);
                saveConfig();
            }
        }
    }
    
    /**
     * For a rename, the entry under the old name is removed first, then the config is registered
     * under its own name.
     */
    public synchronized void saveSubscriber(String name, SubscriberConfig subCfg) {
        if (subCfg != null && store != null) {
            
            if (subscribers.containsKey(name)) {
                // This may already save for a non-local config, so an edit can write to the store
                // twice.
                removeSubscriber(name); 
            }
                        
            String newCfgName = subCfg.getName();
            subscribers.put(newCfgName, subCfg);
            
            List<SubscriberConfig> subs = config.getSubscribers();
            if (subs != null) {
                SubscriberConfig matchingSub = null;
                // remove the old one
                for (SubscriberConfig sc : subs) {
                    // Any persisted entry with the new name is dropped, so the list keeps one
                    // subscriber per name.
                    if (sc.getName().equals(newCfgName)) {
                        matchingSub = sc;
                        break;
                    }
                }
                if (matchingSub != null) {
                    subs.remove(matchingSub);
                }
                // always add at the end.
                subs.add(subCfg);
            }
            
            // don't save if its a local one
            if (!(subCfg instanceof ListenerNodeSubscriberConfig)) {
                // Local configs stay in the shared list that later saves pass to the store.
                saveConfig();
            }
        }
    }
    
    public synchronized void removeSubscriber(String subName) {
        if (StringUtils.isNotEmpty(subName)) {
            SubscriberConfig subCfg = null;
            if (subscribers.containsKey(subName)) {
                subCfg = subscribers.remove(subName);
            }
            if (subCfg != null) {
                config.getSubscribers().remove(subCfg);
                // don't save if its a local one
                if (!(subCfg instanceof ListenerNodeSubscriberConfig)) {
                    saveConfig();
                }
            }
        }
    }
    
    /**
     * Does nothing when there is no config or no store.
     */
    public void saveConfig() {
        if (config != null && store != null) {
            store.save(config);
        }
    }
    
    /**
     * Returns live views of the map, which reflect later changes.
     */
    public Iterable<ProviderConfig> getAllProviders() {
        return providers.values();
    }
    
    public Iterable<SubscriberConfig> getAllSubscribers() {
        return subscribers.values();
    }
    
    /**
     * Returns null for a null or empty name.
     */
    public ProviderConfig getProviderConfig(String name) {
        return StringUtils.isNotEmpty(name) ? providers.get(name) : null;
    }
    
    public SubscriberConfig getSubscriberConfig(String name) {
        return StringUtils.isNotEmpty(name) ? subscribers.get(name) : null;
    }
    
    public void setStore(IStreamingConfigStore store) {
        this.store = store;
    }

}
