package com.zallador.cloudstreams.ctk.dev.api.impl;

import com.zallador.cloudstreams.ctk.dev.api.Resource;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationException;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationInfo;

import java.util.List;

/**
 * Handles the CRUD operations on various types of {@link Resource}.
 */
public class ResourceOperationHandler {
    /**
     * Creates the {@link Resource} based on the given pipeline data.
     * 
     * @param resourceResolver {@link ResourceResolver}.
     * @param resourceData pipeline data.
     *  
     * @throws ResourceException
     */
    public static void createResource(ResourceResolver resourceResolver, ResourceData resourceData) throws ResourceException {
        // Existence is checked before validation, so an existing resource is rejected as already
        // existing even when its data is also invalid.
        Resource resource = ResourceProvider.getResource(resourceResolver);
        if (resource.exists()) {
            throw ResourceException.createResourceAlreadyExistsException(resource.getType(), resource.getId());
        }

        ValidationInfo validationInfo = resourceData.validate();
        // Only entries in the error list stop the create. An empty list lets it reach
        // resource.create().
        if(!validationInfo.getErrorList().isEmpty()) 
            // There are some errors in validation of the resource data. 
            // Just bail out.
            throw ValidationException.createException(validationInfo);
        
        resource.create(resourceData);
    }
    
    /**
     * Retrieves and returns the {@link Resource} based on the given pipeline data.
     * 
     * @param resourceResolver {@link ResourceResolver}.
     *  
     * @return retrieved resource data.
     * 
     * @throws ResourceException
     */
    public static ResourceData retrieveResource(ResourceResolver resourceResolver) throws ResourceException {
        Resource resource = ResourceProvider.getResource(resourceResolver);
        if (!resource.exists()) {
            throw ResourceException.createResourceNotFoundException(resource.getType(), resource.getId());
        }
        return resource.retrieve();
    }

    /**
     * Updates the {@link Resource} based on the given pipeline data.
     * 
     * @param resourceResolver {@link ResourceResolver}.
     * @param resourceData pipeline data.
     *  
     * @throws ResourceException
     */
    public static void updateResource(ResourceResolver resourceResolver, ResourceData resourceData) throws ResourceException {
        Resource resource = ResourceProvider.getResource(resourceResolver);
        // Not-found is reported before validation, so invalid data for a missing resource yields
        // ResourceNotFound.
        if (!resource.exists()) {
            throw ResourceException.createResourceNotFoundException(resource.getType(), resource.getId());
        }    
        
        ValidationInfo validationInfo = resourceData.validate();
        // As in createResource, only entries in the error list block the update.
        if(!validationInfo.getErrorList().isEmpty()) 
            // There are some errors in validation of the resource data. 
            // Just bail out.
            throw ValidationException.createException(validationInfo);
        
        resource.update(resourceData);
    }
    
    /**
     * Deletes the {@link Resource} based on the given pipeline data.
     * 
     * @param resourceResolver {@link ResourceResolver}.
     *  
     * @return deleted resource.
     * 
     * @throws ResourceException
     */
    public static Resource deleteResource(ResourceResolver resourceResolver) throws ResourceException {
        Resource resource = ResourceProvider.getResource(resourceResolver);
        if (!resource.exists()) {
            throw ResourceException.createResourceNotFoundException(resource.getType(), resource.getId());
        }
        
        // The resource object is returned after delete(), so the caller still holds its type and
        // id.
        resource.delete();
        
        return resource;
    }
    
    /**
     * Gets the {@link Resource} based on the given pipeline data.
     * 
     * @param resourceResolver {@link ResourceResolver}.
     *  
     * @return resource fetched.
     * 
     * @throws ResourceException
     */
    public static Resource getResource(ResourceResolver resourceResolver) throws ResourceException {
        // Same existence rule as retrieveResource, but the caller gets the Resource itself instead
        // of its data.
        Resource resource = ResourceProvider.getResource(resourceResolver);
        if (!resource.exists()) {
            throw ResourceException.createResourceNotFoundException(resource.getType(), resource.getId());
        }
        return resource;
    }

    
    /**
     * Lists the resources of the given type based on the given pipeline data.
     * 
     * @param contextResolver {@link ResourceResolver}.
     * @param resourceType resource type to be listed.
     *  
     * @return list of the retrieved resources.
     *
     * @throws ResourceException
     */
    public static List<ResourceData> listResources(ResourceResolver contextResolver, ResourceType resourceType)
            throws ResourceException {
        // Listing does no existence check on the context resource. Everything depends on the
        // filter for this type.
        ResourceFilter resourceFilter = ResourceFilterProvider.getResourceFilter(contextResolver, resourceType);
		return resourceFilter.list();
    }
}
