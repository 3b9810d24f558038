package com.zallador.cloudstreams.ctk.dev.api.impl;

/**
 * This enumeration contains the list of operations supported by the server.
 * 
 *
 */
public enum OperationsType {

    /**
     * Constant order fixes ordinal(); inserting a constant shifts the ordinals of those after it.
     */
    CREATE,
    RETRIEVE,
    UPDATE, 
    DELETE, 
    LIST,
    DESCRIBE;
}
