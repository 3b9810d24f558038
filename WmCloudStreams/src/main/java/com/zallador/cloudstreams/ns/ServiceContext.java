package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;

/**
 * Says whether a service element belongs to the request or response, and whether to its headers or
 * body. namespaceContainer gives the matching container name.
 */
public enum ServiceContext
{
    REQUEST_HEADERS("requestHeaders"),
    
    REQUEST_BODY("requestBody"),
    
    RESPONSE_HEADERS("responseHeaders"),
    
    RESPONSE_BODY("responseBody");
    
    private String container;
    
    private ServiceContext(String container)
    {
        this.container = container;
    }
    
    public String namespaceContainer()
    {
        return container;
    }
    
    /**
     * Returns the context in which an element resides within the service model.
     * @param nodeModel The service node model
     * @param nsName The nsName of the service element
     * @param direction The IN/OUT that specifies whether it's request/response
     * @return The context which the object belongs to
     */
    public static ServiceContext getContext(ServiceNodeModel nodeModel, String nsName, String direction)
    {
        ServiceContext context = null;
        CustomHeader[] customHeaders = null;
        // Only exactly "IN" selects the request side. Any other direction, including null, is
        // treated as the response.
        if("IN".equals(direction))
        {
            // Default context
            context = REQUEST_BODY;
            customHeaders = nodeModel.getCustomInputHeaders();
            // custom headers 
            if(customHeaders != null)
            {
                for(CustomHeader customHeader : customHeaders)
                {
                    // An element is a header only when its nsName equals a custom header's nsName;
                    // otherwise it stays in the body. nsName must be non-null when custom headers
                    // exist.
                    if(nsName.equals(customHeader.getNsName()))
                    {
                        context = REQUEST_HEADERS;
                        break;
                    }
                }
            }
        }
        else
        {
            // Default context
            context = RESPONSE_BODY;
            customHeaders = nodeModel.getCustomOutputHeaders();
            // custom headers 
            if(customHeaders != null)
            {
                for(CustomHeader customHeader : customHeaders)
                {
                    if(nsName.equals(customHeader.getNsName()))
                    {
                        context = RESPONSE_HEADERS;
                        break;
                    }
                }
            }
        }
        return context;
    }
}
