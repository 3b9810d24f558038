package com.zallador.cloudstreams.ctk.dev.api;

import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;

/**
 * The entity responsible for creating, retrieving and deleting individual resources specified by the ResourceType
 */
public interface ResourceResolver
{
    /**
     * The type of the single resource this resolver creates, retrieves and deletes.
     */
    ResourceType getResourceType();

    /**
     * A resolver is instantiated within a context, which may be another resolver. This allows a resolver to communicate the
     * identity of its ancestors
     */
    ResourceResolver getContext();

    /**
     * An identifier for the resource unique to its resource type and context
     */
    String getId();

    /**
     * Get a preference within a particular category
     * 
     * @param category
     * @param preferenceName
     */
    Object getPreference(String category, String preferenceName);
}
