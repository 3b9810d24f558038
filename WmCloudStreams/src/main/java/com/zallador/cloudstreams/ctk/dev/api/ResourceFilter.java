package com.zallador.cloudstreams.ctk.dev.api;

import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;

import java.util.List;

/**
 * A filter represents an entity that can do a collective operation (eg.List) on a set of resources specified by the ResourceType
 */
public interface ResourceFilter
{
    /**
     * The type of every resource that list() returns.
     */
    ResourceType getResourceType();

    /**
     * Lists the resources of this filter's resource type
     * 
     * @throws ResourceException
     */
    public List<ResourceData> list() throws ResourceException;
}
