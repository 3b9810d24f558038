package com.zallador.cloudstreams.ctk.dev.api.impl.service;

import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a filter used to filter or list multiple connector service resources. This implementation
 * can be used to list all connector services or instantiate only a subset of them. Currently, this plugin does not support
 * filtering and thus the list() action will return all services of a given connector.
 * 
 */
public class ServiceFilter implements ResourceFilter {
  /**
   * Resolved and checked for existence once, when the filter is built.
   */
  Connector connector;
  
  /**
   * Constructor for the ServiceFilter.
   * 
   * @param contextResolver is a resolver that provides the necessary
   * connector information, using which, the connector services will be filtered
   * @throws ResourceException is thrown if the connector does not exist.
   */
  public ServiceFilter(ResourceResolver contextResolver) throws ResourceException {
    // This is a connector resolver
    this.connector = new Connector(contextResolver);
    // Failing here lets list assume the connector exists.
    if (!connector.exists()) {
      throw ResourceException.createResourceNotFoundException(
          connector.getType(), connector.getId());
    }  
  }  
  
  /*
   * Lists all services of the connector; no filtering is applied.
   */
  public List<ResourceData> list() throws ResourceException {
    // Returns an empty list when the connector has no services.
    List<ResourceData> serviceDataList = new ArrayList<ResourceData>();
    try {
      
      ICloudStreamsLogger.ctkLogger.debug("0550.0083");
      ModelReaderWriter modelReader = new ModelReaderWriter(connector.getProviderName(), connector.getId(), connector.getProject());
      List<ServiceType> services = modelReader.getServices();
      
      if (services != null && !services.isEmpty()) {
        for (ServiceType serviceType : services) {
          // Retrieve each service to fill its data
            ServiceResolver serviceId = new ServiceResolver(connector.getProviderName(), connector.getId(),serviceType.getName(), connector.getProject());
            // Each entry is retrieved again by name through its own resolver, rather than built
            // from the listed ServiceType.
            serviceDataList.add(new Service(serviceId).retrieve());
          }
      }
    } catch (MetadataHandlerException | IOException e) {
      ICloudStreamsLogger.ctkLogger.error("0550.0030", e);
      // Only metadata and IO errors are wrapped. A ResourceException from retrieve reaches the
      // caller as it is.
      throw ResourceException.createResourceListInternalErrorException(this.getResourceType());
    }
    return serviceDataList;
  }

  public ResourceType getResourceType() {
    return ResourceType.SERVICE;
  }
}
