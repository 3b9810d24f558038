package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages consumers based on an implementation of IConsumerStore
 * 
 * The backing store is pluggable. Consumers are kept in a map keyed by
 * consumer name.
 * 
 */
public class ConsumerManager {

	/** Global name for the consumer manager. */
	public static final String DEFAULT_NAME = "consumerManager";

	/** Singleton manager */
	private static ConsumerManager _instance = new ConsumerManager();
	/** Backing consumer store */
	private IConsumerStore store;
	/**
	 * When null, consumer certificates are neither added to nor removed from the keystore; only a
	 * warning is logged.
	 */
	private IKeystoreManager keystoreMgr;

	/** Map of global consumers keyed by consumer name */
	private Map<String, Consumer> globalConsumersList = new ConcurrentHashMap<String, Consumer>();

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConsumerManager.class,
			PGLoggingResources.LoggingFacility.CORE);
	private static WmJournalLogger logger = LOG_RES.logger();

	protected ConsumerManager() {
	}

	/**
	 * Creates a fresh instance if shutdown or setInstance(null) has cleared it.
	 */
	public static ConsumerManager getInstance() {

		if (_instance == null) {
			_instance = new ConsumerManager();
		}

		return _instance;
	}

	private void init() {
		loadConsumers();
	}

	/**
	 * Leaves the map null, so this instance must not be used afterwards. getInstance hands out a
	 * new one.
	 */
	private void shutdown() {
		_instance = null;
		store = null;
		keystoreMgr = null;
		globalConsumersList.clear();
		globalConsumersList = null;
	}

	/**
	 * Loads the configured consumer store and populates the global consumers list
	 * 
	 */
	public synchronized void loadConsumers() {

		// A null store leaves the list unchanged. Existing entries are never cleared here, so
		// loading merges into the list rather than replacing it.
		if (store != null) {
			Collection<Consumer> allConsumers = store.read();

			for (Consumer c : allConsumers) {
				// Entries marked deleted are removed by addConsumer, so the store can carry
				// deletions as well as additions.
				addConsumer(c);
			}
		}

	}

	/**
	 * Persists the existing consumer list to the configured store
	 * 
	 */
	public synchronized void storeConsumers() {
		if (store != null) {
			store.write(globalConsumersList.values());
		}
	}

	/**
	 * @return all global consumers
	 */
	public Collection<Consumer> getAllConsumers() {
		// A read-only live view; it reflects later additions and removals.
		return Collections.unmodifiableCollection(globalConsumersList.values());
	}

	/**
	 * 
	 * @param c
	 *            - the new consumer
	 * @return true if add success (will return false if overwritten)
	 */
	public synchronized boolean addConsumer(Consumer c) {
		boolean isAdded = false;
		if (c != null) {
			// A deleted consumer removes any entry with the same name and its certificate, and the
			// call reports false.
			if (c.isDeleted()) {
				removeConsumer(c);
				return isAdded;
			}

			if (c.getConsumerCert() != null) {

				// global single keystore file
				if (keystoreMgr != null) {
					// Null keystore settings fall back to an empty path, an empty password and
					// type JKS.
					ConsumerUtil.addCertToKeyStore(c.getName(), c.getConsumerCert(),
							keystoreMgr.getKeyStoreFile() != null ? keystoreMgr.getKeyStoreFile().getAbsolutePath()
									: "",
							keystoreMgr.getKeyStorePwd() != null ? keystoreMgr.getKeyStorePwd() : "",
							(keystoreMgr.getKeyStoreType() != null ? keystoreMgr.getKeyStoreType() : "JKS"));
				} else
					logger.warn("0010.0023", c.getName());
			}

			// put replaces an entry with the same name, so true is returned only for a new name.
			// The certificate is still added on a replace.
			isAdded = (globalConsumersList.put(c.getName(), c) == null);
		}

		return isAdded;
	}

	/**
	 * 
	 * @param c
	 *            - the consumer
	 * @return true if remove success
	 */
	public boolean removeConsumer(Consumer c) {

		if (c != null && c.getConsumerCert() != null) {

			// global single keystore file
			if (keystoreMgr != null) {
				ConsumerUtil.removeCertFromKeyStore(c.getName(),
						keystoreMgr.getKeyStoreFile() != null ? keystoreMgr.getKeyStoreFile().getAbsolutePath() : "",
						keystoreMgr.getKeyStorePwd() != null ? keystoreMgr.getKeyStorePwd() : "",
						(keystoreMgr.getKeyStoreType() != null ? keystoreMgr.getKeyStoreType() : "JKS"));
			} else
				logger.warn("0010.0024", c.getName());
		}

		// The map entry is removed by name even when the certificate step was skipped.
		return (c != null && globalConsumersList.remove(c.getName()) != null) ? true : false;
	}

	/**
	 * 
	 * @param consumerName
	 *            - the consumer's name
	 * @return true if remove success
	 */
	public boolean removeConsumer(String consumerName) {
		// An unknown name looks up null, which the overload turns into false.
		return neitherNullNorEmpty(consumerName) ? removeConsumer(globalConsumersList.get(consumerName)) : false;
	}

	/**
	 * Removes all consumers from the global consumer list (does NOT persist)
	 */
	public void removeAllConsumers() {
		// The ConcurrentHashMap values view can be iterated while removeConsumer deletes from it.
		Collection<Consumer> cons = globalConsumersList.values();

		for (Consumer con : cons) {
			removeConsumer(con);
		}
	}

	/**
	 * 
	 * @param consumerName
	 *            - the consumer's name
	 * @return the consumer or null
	 */
	public Consumer getConsumer(String consumerName) {
		// ConcurrentHashMap rejects null keys, so null is answered here instead of passed to get.
		return consumerName != null ? globalConsumersList.get(consumerName) : null;
	}

	/**
	 * Return a list of all consumer names registered for a service
	 * 
	 * @param svcName
	 *            - the service name
	 * @return the registered consumer names, or an empty set
	 */
	public Collection<String> getAllServiceConsumers(String svcName) {
		RegisteredConsumerNames regNames = RegisteredConsumerNamesManager.getInstance().lookupRegisteredNames(svcName);
		// Unregistered services get a new, modifiable empty set.
		return (regNames == null) ? new HashSet<String>() : regNames.getConsumerNames();
	}

	/**
	 * @param store
	 *            the store to set
	 */
	public void setStore(IConsumerStore store) {
		this.store = store;
	}

	/**
	 * @return the keystoreMgr
	 */
	public IKeystoreManager getKeystoreMgr() {
		return keystoreMgr;
	}

	/**
	 * @param keystoreMgr
	 *            the keystoreMgr to set
	 */
	public void setKeystoreMgr(IKeystoreManager keystoreMgr) {
		this.keystoreMgr = keystoreMgr;
	}

	/**
	 * Search for a consumer given a specific key
	 * 
	 * @param key
	 *            the key to look for
	 * @return the consumer for the given key or null
	 */
	public Consumer getConsumerForKey(String key) {
		Consumer cons = null;

		if (neitherNullNorEmpty(key)) {
			Collection<Consumer> allCons = getAllConsumers();
			for (Consumer c : allCons) {
				// Linear scan. If several consumers share a key, the match depends on the map's
				// unspecified iteration order.
				if (key.equals(c.getKey())) {
					cons = c;
					break;
				}
			}
		}
		return cons;

	}

	public Collection<String> getAllConsumerKeys() {
		Collection<String> keys = new HashSet<String>();
		for (Consumer c : getAllConsumers()) {
			// Duplicate keys collapse, and a consumer without a key contributes null.
			keys.add(c.getKey());
		}
		return keys;
	}

	protected static void setInstance(ConsumerManager inMgr) {
		_instance = inMgr;
	}

	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}
}
