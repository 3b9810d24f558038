package com.zallador.pg.pgmen.policy.config;

/**
 * When a destination includes a request or response payload.
 */
public enum PayloadType {
    NONE, ALWAYS, ONSUCCESS, ONERROR
}
