package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * The injectable configuration manager for providers and subscribers of the
 * streaming API .
 * 
 * @see ProviderConfig
 * @see SubscriberConfig
 * 
 */
public class StreamingConfigManager implements ICloudStreamsLogger {

    /** The bean name of the configuration manager */
    public static final String BEAN_NAME = "streamingConfigManager";
	IStreamingConfigStore store;
	/**
	 * These name-keyed maps hold the same objects as the lists in config. Every change must touch
	 * both, because lookups use the maps and saving writes the lists.
	 */
	Map<String, ProviderConfig> providers = new ConcurrentHashMap<String, ProviderConfig>();
	Map<String, SubscriberConfig> subscribers = new ConcurrentHashMap<String, SubscriberConfig>();

	StreamingConfig config;

	/**
	 * With no store, config stays null and all save methods do nothing. An empty or missing file
	 * gives a fresh, empty StreamingConfig.
	 */
	public void init() {
		// init Configuration from Store
		if (store != null) {
			config = store.getConfig();
			if (config != null) {
				// set providerConfig map
				List<ProviderConfig> provs = config.getProviders();
				if (provs != null) {
					for (ProviderConfig prov : provs) {
						// If the file has duplicate names, the later entry replaces the earlier
						// one in the map, but the list keeps both.
						providers.put(prov.getName(), prov);
					}
				}
				// set SubscriberConfig map
				List<SubscriberConfig> subs = config.getSubscribers();
				if (subs != null) {
					for (SubscriberConfig sub : subs) {
						subscribers.put(sub.getName(), sub);
					}
				}
				streamingLogger.info("0103.0021", new Object[] {
						Integer.valueOf(provs != null ? provs.size() : 0),
						Integer.valueOf(subs != null ? subs.size() : 0) });
			} else {
				config = new StreamingConfig();
			}
		}
	}

	/**
	 * Not synchronized itself; the lookup it delegates to is.
	 */
	public boolean isProviderConfigUsedBySubscriber(String provCfgName) {
		List<SubscriberConfig> subs = getSubscribersUsingProviderConfig(provCfgName);
		return !subs.isEmpty();
	}

	/**
	 * Matches on the referenced ProviderConfig object via equals, not on its name. An empty or
	 * unknown name gives a new, empty list.
	 */
	public synchronized List<SubscriberConfig> getSubscribersUsingProviderConfig(
			String provCfgName) {
		List<SubscriberConfig> subCfgs = new ArrayList<SubscriberConfig>();
		if (StringUtils.isNotEmpty(provCfgName)) {
			ProviderConfig cfg = providers.get(provCfgName);
			if (cfg != null) {
				for (SubscriberConfig subCfg : subscribers.values()) {
					ProviderConfig provCfg = subCfg.getProviderConfig();
					if (cfg.equals(provCfg)) {
						subCfgs.add(subCfg);
					}
				}
			}
		}
		return subCfgs;
	}

	/**
	 * Saves a provider configuration
	 * 
	 * @param name the configuration's target name
	 * @param provConfig the provider configuration to be saved
	 */
    public synchronized void saveProvider(String name,
			ProviderConfig provConfig) {
		if (provConfig != null && store != null) {
			// The lookup uses the passed name, but a new entry is keyed by provConfig.getName().
			// When the names differ, an existing entry is merged and renamed.
			if (providers.containsKey(name)) {
				// Merging in place keeps the object that sits in config's list and that
				// subscribers reference, so the list needs no update.
				mergeProviderConfigs(providers.get(name), provConfig);
			} else {
				// add the new provider config
				providers.put(provConfig.getName(), provConfig);
				config.getProviders().add(provConfig);
			}
			saveConfig();
		}
	}

	/**
	 * Merges the content of the new provider config into the old one. In case
	 * that the old and the new config do not have the same name, the name of
	 * the provider map entry is changed to the new provider config name
	 * 
	 * @param oldCfg the old config holder
	 * @param newCfg the config holding the new configuration
	 * 
	 * Effects: Updates a provider config
	 */
    private void mergeProviderConfigs(ProviderConfig oldCfg,
			ProviderConfig newCfg) {
		if (oldCfg != null && newCfg != null) {
			oldCfg.setApiVersion(newCfg.getApiVersion());
			oldCfg.setEndpoint(newCfg.getEndpoint());
			oldCfg.setConnectionConfig(newCfg.getConnectionConfig());
			oldCfg.setSslConfig(newCfg.getSslConfig());
			oldCfg.setNotifyMetaEvents(newCfg.isNotifyMetaEvents());
			oldCfg.setType(newCfg.getType());

			String oldName = oldCfg.getName();
			String nameName = newCfg.getName();
			// take care of the unique name of the map entry
			if (!oldName.equals(nameName)) {
				oldCfg.setName(nameName);
				providers.remove(oldName);
				providers.put(nameName, oldCfg);
			}
		}
	}

	/**
	 * Removes a provider configuration
	 * 
	 * @param provCfgName the name of the provider
	 */
    public synchronized void removeProvider(String provCfgName) {
		if (StringUtils.isNotEmpty(provCfgName)) {
			ProviderConfig pcfg = null;
			if (providers.containsKey(provCfgName)) {
				pcfg = providers.remove(provCfgName);
			}
			if (pcfg != null) {
				config.getProviders().remove(pcfg);
				saveConfig();
			}
		}
	}

	/**
	 * Saves the subscriber configuration
	 * 
	 * @param name the name of the subscriber
	 * @param subCfg the subscriber configuration
	 */
    public synchronized void saveSubscriber(String name,
			SubscriberConfig subCfg) {
		if (subCfg != null && store != null) {
			// first delete old subscriber (if any)
			if (subscribers.containsKey(name)) {
				// Same lock, so this reentrant call is allowed. It may save on its own, so
				// replacing a non-connector subscriber can write the file twice.
				removeSubscriber(name);
			}
			String newCfgName = subCfg.getName();
			subscribers.put(newCfgName, subCfg);

			// Matching on the new name means a replacement does not leave a second list entry with
			// that name.
			List<SubscriberConfig> subs = config.getSubscribers();
			if (subs != null) {
				SubscriberConfig matchingSub = null;
				for (SubscriberConfig sc : subs) {
					if (sc.getName().equals(newCfgName)) {
						matchingSub = sc;
						break;
					}
				}
				if (matchingSub != null) {
					subs.remove(matchingSub);
				}
				subs.add(subCfg);
			}
			// only explicit configured subscribers should be persisted, not
			// connectors
			if (!subCfg.connectorSubscriber) {
				saveConfig();
			}
		}
	}

	/**
	 * Removes a subscriber configuration
	 * 
	 * @param subName the subscriber configuration's name to be removed
	 */
    public synchronized void removeSubscriber(String subName) {
		if (StringUtils.isNotEmpty(subName)) {
			SubscriberConfig subCfg = null;
			if (subscribers.containsKey(subName)) {
				subCfg = subscribers.remove(subName);
			}
			if (subCfg != null) {
				config.getSubscribers().remove(subCfg);
				// only explicit configured subscribers should be persisted, not connectors
				if (!subCfg.connectorSubscriber) {
					saveConfig();
				}
			}
		}
	}

	/**
	 * Always writes the whole config, not just the changed entry.
	 */
	public void saveConfig() {
		if (config != null && store != null) {
			store.save(config);
		}
	}
	
	/**
	 * Live views of the concurrent maps. Iteration is weakly consistent and does not fail on
	 * concurrent changes.
	 */
	public Iterable<ProviderConfig> getAllProviders() {
		return providers.values();
	}

	public Iterable<SubscriberConfig> getAllSubscribers() {
		return subscribers.values();
	}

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
