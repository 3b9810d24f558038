package com.zallador.pg.pgmen.cache;

/**
 * A cache-implementation listener that passes entry events to a call-out; the handle returned
 * when a call-out is added to a cache, and given back to remove it.
 */
public abstract class GenericEntryListener {
    protected final EntryListenerCallOut listenerCode;

    public GenericEntryListener(EntryListenerCallOut inCode) {
        listenerCode = inCode;
    }

    public EntryListenerCallOut getCallOut() { return listenerCode; }

    /** The listener object registered with the cache implementation. */
    public abstract Object getSpecificListener();
}
