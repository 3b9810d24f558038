package com.zallador.pg.pgmen.cache;

/** Called when an entry of a cache is inserted, updated or deleted. */
public interface EntryListenerCallOut {
    void elementInserted(Object inKey, Object inNewValue);
    void elementUpdated(Object inKey, Object inNewValue);
    void elementDeleted(Object inKey, Object inOldValue);
}
