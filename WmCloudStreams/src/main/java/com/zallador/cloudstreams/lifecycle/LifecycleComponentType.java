package com.zallador.cloudstreams.lifecycle;

/**
 * Enumeration for the type of artifact.
 */
public enum LifecycleComponentType {
    /**
     * These are the two kinds a LifecycleComponent reports through getLifecycleComponentType.
     */
    CONNECTOR, SERVICE
}
