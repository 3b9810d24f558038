/*
 * Lists the REST resources of one service. The constructor takes a service-level resolver, checks
 * that the service exists and builds the parent Connector from that resolver's context. list opens
 * a ModelReaderWriter for the connector's provider, id and project, reads the service's
 * interactions and turns each into RESTResourceData by building a RESTResource through a fresh
 * RESTResourceResolver and calling retrieve.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.Service;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * This class provides the implementation of the ResourceFilter, to list all of the REST resources 
 */
public class RESTResourceFilter implements ResourceFilter {
	private Service service;
	private Connector connector;
	
	public RESTResourceFilter(ResourceResolver contextResolver) throws ResourceException {
	     service = new Service( contextResolver );
		 // A missing service stops construction with a not-found error for the service.
		 if ( !service.exists() ) {
			 throw ResourceException.createResourceNotFoundException( service.getType(), service.getId() );
		 }
		 connector = new Connector( contextResolver.getContext() );
	}
	
	@Override
	public List<ResourceData> list() throws ResourceException {
		List<ResourceData> result = new ArrayList<ResourceData>();
		try {
			ICloudStreamsLogger.ctkLogger.debug( "0550.0065" );
			String providerName = this.connector.getProviderName();
			String connectorName = this.connector.getId();
			// A reader is created per call rather than kept in a field.
			ModelReaderWriter modelReader = new ModelReaderWriter( providerName , connectorName, this.connector.getProject() );
			String serviceName = this.service.getId();
			ServiceType serviceData = modelReader.getServiceByName( serviceName );
			Collection<CloudstreamsInteraction> resourceCollection = serviceData.getServiceInteractions();
			// A null or empty interaction collection yields an empty list rather than an error.
			if ( resourceCollection != null && !resourceCollection.isEmpty() ) 
			{
				for ( CloudstreamsInteraction interaction : resourceCollection ) {
					// Each RESTResource re-checks that the service exists, and retrieve reads the
					// interaction again by name.
					RESTResource restResource = new RESTResource( 
							new RESTResourceResolver( providerName, connectorName, serviceName, 
									interaction.getName(), this.connector.getProject() ) );
					result.add( restResource.retrieve() );
				}
			}
		} 
		catch (MetadataHandlerException | IOException e) {
			// A metadata or I/O failure aborts the whole listing and the partial result is
			// dropped.
			ICloudStreamsLogger.ctkLogger.error( "0550.0019", e );
			throw ResourceException.createResourceListInternalErrorException( this.getResourceType() );
		} 
		return result;
	}

	public ResourceType getResourceType() {
		return ResourceType.REST_RESOURCE;
	}

}
