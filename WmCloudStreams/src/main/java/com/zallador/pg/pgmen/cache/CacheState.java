package com.zallador.pg.pgmen.cache;

/** State of the shared caches of the cluster. */
public enum CacheState {
    INITIALIZING, UPDATING, RUNNING
}
