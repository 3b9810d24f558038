package com.zallador.pg.pgmen.cache.ehcache;

/**
 * An operation on one cache entry, run while the entry's key is locked.
 */
public abstract class KeyedOperation<T> implements Runnable {
    protected final T key;

    public KeyedOperation(T inKey) {
        key = inKey;
    }

    public T getKey() { return key; }
}
