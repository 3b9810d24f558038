/*
 * Persists and returns the whole StreamingConfig as one unit.
 */
package com.zallador.cloudstreams.streaming.api.config;

public interface IStreamingConfigStore {
    void save(StreamingConfig config);
    StreamingConfig getConfig();
}
