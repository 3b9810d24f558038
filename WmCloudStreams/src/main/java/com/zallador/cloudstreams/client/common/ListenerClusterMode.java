/*
 * Names the two listener cluster modes; toString gives each its camel-case text, so SINGLENODE
 * prints as singleNode.
 */
package com.zallador.cloudstreams.client.common;

/**
 * Enum type for cluster mode of listener.
 * 
 *
 */
public enum ListenerClusterMode {
    MULTINODE, SINGLENODE;

    @Override
    public String toString() {
        switch (this) {
        case MULTINODE:
            return "multiNode";
        case SINGLENODE:
            return "singleNode";
        default:
            return null;
        }
    }
}
