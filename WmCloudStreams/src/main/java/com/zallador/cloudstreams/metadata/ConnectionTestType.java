package com.zallador.cloudstreams.metadata;

/**
 * Types of connection test.
 */
public enum ConnectionTestType
{
    /**
     * Ordinals follow declaration order, so inserting a constant shifts later ones.
     */
    Default,
    ISService,
    CloudService
}
