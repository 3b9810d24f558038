package com.zallador.pg.integration.deployment;

import java.util.Set;

/**
 * The collection keys registered for the virtual services.
 */
public interface ICollectionKeysRegistry {
	/** The number of collection keys over all services. */
	public int collectionKeysCount();

	/** The number of collection keys of one service. */
	public int collectionKeysCount(String serviceName);

	/** The collection keys of one service; empty when it has none. */
	public Set<String> keysForService(String serviceName);

	/** The services that have collection keys. */
	public Set<String> servicesWithKeys();
}
