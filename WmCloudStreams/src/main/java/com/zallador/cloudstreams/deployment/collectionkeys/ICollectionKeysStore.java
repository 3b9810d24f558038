/*
 * Reads and writes the whole collection of CollectionKeys groups in one call each.
 */
package com.zallador.cloudstreams.deployment.collectionkeys;

import java.util.Collection;

/**
 * Storage mechanism for collection keys.
 */
public interface ICollectionKeysStore {

	public Collection<CollectionKeys> read();
	
	public void write(Collection<CollectionKeys> names);
	
}
