package com.zallador.pg.pgmen.cache;

/** Opening and closing of a cache. */
public interface CacheOperations {
    void open();
    void close();
}
