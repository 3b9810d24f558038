/*
 * Manages one SOAP operation inside a service of a connector model, in the same way as
 * RESTResource. The constructor verifies the parent service and stores the service and operation
 * names; create, update, delete, retrieve and exists work through the inherited modelReader,
 * saving right after each change. Update checks a new name for clashes, then removes the old
 * operation and adds one rebuilt from the data. Metadata and I/O failures are logged and rethrown
 * as ResourceException.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResource;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.Service;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;

import java.io.IOException;
import java.util.List;

public class SOAPOperation extends AbstractResource {

	private String	serviceName;
	private String	operationName;
	
	public SOAPOperation(ResourceResolver resourceResolver)
			throws ResourceException {
		// The superclass gets the parent service's resolver.
		super( resourceResolver.getContext() );
		ResourceResolver serviceResolver = resourceResolver.getContext();
		Service serviceResource = new Service( serviceResolver );
		// Construction fails with a not-found error for the service when it is absent.
		if ( !serviceResource.exists() ) {
			 throw ResourceException.createResourceNotFoundException( serviceResource.getType(), serviceResource.getId() );
		}
		this.serviceName = serviceResource.getId();
		this.initialize( resourceResolver.getId() );
	}
	
	/**
	 * Sets the name every lookup uses; update changes it briefly to test a new name.
	 */
	protected void initialize(String resourceName) {
		this.operationName = resourceName;
	}

	public ResourceType getType() {
		return ResourceType.SOAP_OPERATION;
	}

	@Override
	public String getId() {
		return this.operationName;
	}

	/**
	 * data must be a SOAPOperationData, since createOperationType casts it; failures become an
	 * internal error tagged "create".
	 */
	public void create(ResourceData data) throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug( "0550.0193", new Object[]{ data.getName() } );
			this.modelReader.addSOAPOperation( this.serviceName, createOperationType( data ) );
			this.modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug( "0550.0194", new Object[]{ data.getName() } );
		}
		catch (MetadataHandlerException | IOException e) 
		{
			ICloudStreamsLogger.ctkLogger.error( "0550.0195", data.getName(), e );
			throw ResourceException.createResourceInternalErrorException( this.getType(), this.getId(), "create" );
		}
	}

	public void update(ResourceData data) throws ResourceException {
		ICloudStreamsLogger.ctkLogger.debug( "0550.0196", new Object[]{ data.getName() } );
		// Check the name (if it's been changed)
		String newName = data.getName();
		// For a rename, exists is evaluated under the new name and the old name is restored before
		// removal; e.g. renaming "Login" to "Logout" when "Logout" exists throws already-exists.
		// An unchanged name simply replaces the entry.
		if ( !newName.equals( this.operationName ) ) 
		{
			String oldName = this.operationName;
			this.initialize( newName );
			if ( this.exists() )
				throw ResourceException.createResourceAlreadyExistsException( this.getType(), this.getId() );
			else
				this.initialize( oldName );
		}
		// Replace the old operation
		try {
			// Removal precedes the add, and save runs only if both calls return.
			this.modelReader.removeSOAPOperation( this.serviceName, this.operationName );
			this.modelReader.addSOAPOperation( this.serviceName, createOperationType( data ) );
			this.modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug( "0550.0197", new Object[]{ data.getName() } );
		}
		catch (MetadataHandlerException | IOException e) 
		{
			ICloudStreamsLogger.ctkLogger.error( "0550.0198", data.getName(), e );
			throw ResourceException.createResourceInternalErrorException( this.getType(), this.getId(), "update" );
		}
	}

	/**
	 * Removes the operation by name and saves; failures become an internal error tagged "delete".
	 */
	public void delete() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug( "0550.0199", new Object[]{ this.operationName } );
			this.modelReader.removeSOAPOperation( this.serviceName, this.operationName );
			this.modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug( "0550.0200", new Object[]{ this.operationName } );
		} 
		catch (MetadataHandlerException | IOException e)
		{
			ICloudStreamsLogger.ctkLogger.error( "0550.0201", this.operationName, e );
			throw ResourceException.createResourceInternalErrorException( this.getType(), this.getId(), "delete" );
		}
	}

	public ResourceData retrieve() throws ResourceException {
		SOAPOperationType operation = null;
		SOAPOperationData operationData = null;
		try {
			ICloudStreamsLogger.ctkLogger.debug( "0550.0202", new Object[]{ this.operationName } );
			// A missing operation gives not-found before the typed lookup runs.
			if ( !this.exists() )
				throw ResourceException.createResourceNotFoundException( this.getType(), this.getId() );
			// The lookup here is typed, so no cast of the result is needed.
			operation = this.modelReader.getSOAPOperationByName(this.serviceName, this.operationName);
			operationData = new SOAPOperationData( operation );
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error( "0550.0203", this.operationName, e );
			throw ResourceException.createResourceInternalErrorException( this.getType(), this.getId(), "retrieve" );
		}
		return operationData;
	}

	public boolean exists() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug( "0550.0204", new Object[]{ this.operationName } );
			// True whenever getInteractionByName returns an entry for this name; a lookup failure
			// becomes a load error.
			return this.modelReader.getInteractionByName(this.serviceName, this.operationName) != null;
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error( "0550.0205", this.operationName, e );
			throw ResourceException.createResourceLoadErrorException( this.getType(), this.getId() );
		}
	}
	
	/**
	 * Builds the model element from data, which must be a SOAPOperationData. Display name,
	 * description, SOAP action and type are set only when non-null and non-empty; properties,
	 * mappings and parameters only when non-null.
	 */
	private SOAPOperationType createOperationType(ResourceData data) {
		SOAPOperationType result = new SOAPOperationType();
		result.setName( data.getName() );
		String displayName = data.getDisplayName();
		if ( displayName != null && !displayName.isEmpty() )
			result.setDisplayName( displayName );
		String description = data.getDescription();
		if ( description != null && !description.isEmpty() ) 
			result.setDescription( description );
		List<PropertyType> properties = data.getProperties();
		if ( properties != null ) {
			result.setProperties( properties );
		}
		SOAPOperationData operationData = (SOAPOperationData) data;
		String action = operationData.getSoapAction();
		if ( action != null && !action.isEmpty() )
			result.setSoapAction( operationData.getSoapAction() );
		String type = operationData.getType();
		if ( type != null && !type.isEmpty() )
			result.setType( type );
		// The hidden flag is written only when true.
		if( operationData.isHidden() )
			result.setIsHidden( operationData.isHidden() );
		if ( operationData.getMappings() != null )
			result.setMappings( operationData.getMappings() );
		if ( operationData.getParameters() != null )
			result.setParameters( operationData.getParameters() );
		// Input and output signatures are always set, null included.
		result.setInputSignature( operationData.getInputSignature() );
		result.setOutputSignature( operationData.getOutputSignature() );
		return result;
	}

}
