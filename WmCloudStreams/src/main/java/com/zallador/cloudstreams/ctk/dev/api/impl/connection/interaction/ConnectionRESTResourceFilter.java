/*
 * Lists the REST resources of one connection's START or STOP sequence. The constructor reads the
 * sequence type from a ConnectionRESTResourceResolver, confirms the connection exists and prepares
 * the connector one context level above it. list then reads the connection model, takes the
 * interactions of the chosen sequence and retrieves each one as a ConnectionRESTResource, in model
 * order.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.Connection;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * ConnectionRESTResourceFilter contains the list method
 *
 */
public class ConnectionRESTResourceFilter implements ResourceFilter{
	/**
	 * Connector one level above the connection; supplies the provider name, id and project for the
	 * model reader.
	 */
	private Connector connector;
	private Connection  connection;
	private String sequenceType;
	
	/**
	 * Constructor taking in the context resolver as parameter
	 * @param contextResolver
	 * @throws ResourceException
	 */
	public ConnectionRESTResourceFilter (ResourceResolver contextResolver) throws ResourceException {
		// The resolver must be a ConnectionRESTResourceResolver, and sequenceType is read before
		// contextResolver is replaced by its connection-level context.
		sequenceType = ((ConnectionRESTResourceResolver)contextResolver).getSequenceType();
		contextResolver = contextResolver.getContext();
		connection = new Connection(contextResolver);
		// A connection that does not exist stops construction with a not-found error.
		if( !connection.exists() ){
			throw ResourceException.createResourceNotFoundException(connection.getType(), connection.getId());
		}
		
		this.connector = new Connector (contextResolver.getContext() );
	}
	
	/** 
	 * Returns list of REST start or stop resources corresponding to the connecion
	 */
	@Override
	public List<ResourceData> list() throws ResourceException {
            List<ResourceData> restResourceDataList = new ArrayList<ResourceData>();
            List<JAXBElement<? extends InteractionType>> sequenceResources = null;
	    try {
	         ICloudStreamsLogger.ctkLogger.debug("0550.0122", sequenceType);
		     String providerName = connector.getProviderName();
		     String connectorId = connector.getId();
		     ModelReaderWriter modelReader = new ModelReaderWriter(providerName,connectorId,connector.getProject());
	         String connectionName = connection.getId();
	         // This local ConnectionType shadows the connection field for the rest of the try
	         // block.
	         ConnectionType connection = modelReader.getConnectionByName(connectionName);
	         // A sequence type other than START or STOP, or a missing sequence block, leaves
	         // sequenceResources null and the result empty.
	         if ( ("START".equals(sequenceType))&& (connection.getStart()!= null)) {
	            sequenceResources = connection.getStart().getInteraction();
	         } else if ( ("STOP".equals(sequenceType))&& (connection.getStop() != null)) {
	            sequenceResources = connection.getStop().getInteraction();
	         }
	    
		    if ((sequenceResources!= null) && !sequenceResources.isEmpty()){
		    	for (JAXBElement<? extends InteractionType> interaction : sequenceResources){
		    		InteractionType connResType = interaction.getValue();
		    		// Each interaction name builds a new resolver, so every entry is loaded again
		    		// through retrieve rather than taken from the interaction just read.
		    		ConnectionRESTResource connectionResource = new ConnectionRESTResource(new ConnectionRESTResourceResolver(providerName,connectorId,connectionName,sequenceType,connResType.getName(),connector.getProject()));
		    		restResourceDataList.add(connectionResource.retrieve());
		    		
		    	}
		    }
		       
		} catch (MetadataHandlerException | IOException e) {
		    // Metadata and IO failures are logged with the sequence type and turned into a generic
		    // list error; a ResourceException from retrieve passes through unchanged.
		    ICloudStreamsLogger.ctkLogger.error("0550.0128", sequenceType, e);
		    throw ResourceException.createResourceListInternalErrorException(getResourceType());
		} 
		
		return restResourceDataList;
	}

	/**
	 * Reports CONNECTION_RESOURCE, which also labels the list error above.
	 */
	public ResourceType getResourceType() {
		
		return ResourceType.CONNECTION_RESOURCE;
	}

}
