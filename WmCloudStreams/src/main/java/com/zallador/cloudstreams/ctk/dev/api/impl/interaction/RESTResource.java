/*
 * Manages one REST resource inside a service of a connector model, offering create, retrieve,
 * update, delete and exists through the inherited modelReader. The constructor resolves the parent
 * service from the resolver's context, stops if that service does not exist, and keeps the service
 * and resource names that every later model call is keyed on. Writes build a fresh
 * RESTResourceType from the supplied ResourceData and call save right after each model change, and
 * update is a remove followed by an add. Metadata and I/O failures are logged and rethrown as
 * ResourceException.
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
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;

import java.io.IOException;
import java.util.List;

/*
 * Implementation of a REST resource element
 */
public class RESTResource extends AbstractResource {
	
	/**
	 * Parent service name, the first key of every model call.
	 */
	private String				serviceName;
	/**
	 * Resource name, changed only through initialize.
	 */
	private String				resourceName;
	
	
	/*
	 * Creates a new REST resource instance from the specified context 
	 * 
	 * @param resourceResolver The current resource context, it should be a REST resource resolver
	 * 
	 * @throws ResourceException If there isn't enough information to create the REST resource instance, or the parent resource does not exists
	 * 
	 * @see com.zallador.cloudstreams.ctk.dev.api.impl.interaction.RESTResourceResolver
	 */
	public RESTResource(ResourceResolver resourceResolver) throws ResourceException {
		// The parent service's resolver, not this resource's, goes to the superclass.
		super(resourceResolver.getContext());
		// Check if the parent resource exists
		ResourceResolver serviceResolver = resourceResolver.getContext();
		Service serviceResource = new Service(serviceResolver);
		// A missing parent service stops construction with a not-found error for the service, not
		// the resource.
		if ( !serviceResource.exists() ) {
			 throw ResourceException.createResourceNotFoundException( serviceResource.getType(), serviceResource.getId() );
		}
		this.serviceName = serviceResource.getId();
		this.initialize( resourceResolver.getId() );
	}
	
	/**
	 * update swaps the name here briefly to test a new one.
	 */
	protected void initialize(String resourceName) {
		this.resourceName = resourceName;
	}
	
	public ResourceType getType() {
		return ResourceType.REST_RESOURCE;
	}
	
	@Override
	public String getId() {
		return this.resourceName;
	}

	/**
	 * data must be a RESTResourceData, since createRESTResource casts it; a metadata or I/O
	 * failure is logged and rethrown as an internal error tagged "create".
	 */
	public void create(ResourceData data) throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug( "0550.0057", new Object[]{ data.getName() } );
			this.modelReader.addRESTResource( this.serviceName, createRESTResource( data ) );
			this.modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug( "0550.0058", new Object[]{ data.getName() } );
		}
		catch (MetadataHandlerException | IOException e) 
		{
			ICloudStreamsLogger.ctkLogger.error( "0550.0014", data.getName(), e );
			throw ResourceException.createResourceInternalErrorException( this.getType(), this.getId(), "create" );
		}
		
	}

	/**
	 * Removes the interaction named resourceName and saves; failures become an internal error
	 * tagged "delete".
	 */
	public void delete() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug( "0550.0059", new Object[]{ this.resourceName } );
			this.modelReader.removeRESTResource( this.serviceName, this.resourceName );
			this.modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug( "0550.0060", new Object[]{ this.resourceName } );
		} 
		catch (MetadataHandlerException | IOException e)
		{
			ICloudStreamsLogger.ctkLogger.error( "0550.0015", this.resourceName, e );
			throw ResourceException.createResourceInternalErrorException( this.getType(), this.getId(), "delete" );
		}
	}

	public void update(ResourceData data) throws ResourceException {
		ICloudStreamsLogger.ctkLogger.debug( "0550.0062", new Object[]{ data.getName() } );
		// Check the name (if it's been changed)
		String newName = data.getName();
		// For a rename, exists is evaluated under the new name and the old name is restored before
		// removal; e.g. renaming "getUser" to "listUsers" when "listUsers" exists throws
		// already-exists. An unchanged name simply replaces the entry; data.getName() must be
		// non-null, as equals is called on it.
		if ( !newName.equals( this.resourceName ) ) 
		{
			String oldName = this.resourceName;
			this.initialize( newName );
			if ( this.exists() )
				throw ResourceException.createResourceAlreadyExistsException( this.getType(), this.getId() );
			else
				this.initialize( oldName );
		}
		// Replace the old resource
		try {
			// Removal precedes the add, and save runs only if both calls return.
			this.modelReader.removeRESTResource( this.serviceName, this.resourceName );
			this.modelReader.addRESTResource( this.serviceName, createRESTResource( data ) );
			this.modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug( "0550.0063", new Object[]{ data.getName() } );
		}
		catch (MetadataHandlerException | IOException e) 
		{
			ICloudStreamsLogger.ctkLogger.error( "0550.0016", data.getName(), e );
			throw ResourceException.createResourceInternalErrorException( this.getType(), this.getId(), "update" );
		}
		
	}

	public ResourceData retrieve() throws ResourceException {
		RESTResourceType resource = null;
		RESTResourceData resourceData = null;
		try {
			ICloudStreamsLogger.ctkLogger.debug( "0550.0061", new Object[]{ this.resourceName } );
			if ( !this.exists() )
				throw ResourceException.createResourceNotFoundException( this.getType(), this.getId() );
			// The value is cast to RESTResourceType, so the entry stored under this name must be a
			// REST resource.
			resource = (RESTResourceType) this.modelReader.getInteractionByName(this.serviceName, this.resourceName).getValue();
			resourceData = new RESTResourceData( resource );
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error( "0550.0017", this.resourceName, e );
			throw ResourceException.createResourceInternalErrorException( this.getType(), this.getId(), "retrieve" );
		}
		return resourceData;
	}

	public boolean exists() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug( "0550.0064", new Object[]{ this.resourceName } );
			// True whenever getInteractionByName returns an entry; a lookup failure becomes a load
			// error rather than an internal error.
			return this.modelReader.getInteractionByName(this.serviceName, this.resourceName) != null;
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error( "0550.0018", this.resourceName, e );
			throw ResourceException.createResourceLoadErrorException( this.getType(), this.getId() );
		}
	}

	
	/**
	 * Optional strings (display name, description, auth, type) are set only when non-null and
	 * non-empty, so "" leaves the field unset; properties, mappings, parameters and request are
	 * set only when non-null.
	 */
	private RESTResourceType createRESTResource(ResourceData data) {
		RESTResourceType result = new RESTResourceType();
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
		RESTResourceData restResource = (RESTResourceData) data;
		// Method, path and tag are copied unchecked, null included.
		result.setMethod( restResource.getMethod() );
		result.setPath( restResource.getPath() );
		result.setTag( restResource.getTag() );
		String auth = restResource.getAuth();
		if ( auth != null && !auth.isEmpty() )
			result.setAuth( auth );
		String type = restResource.getType();
		if ( type != null && !type.isEmpty() )
			result.setType( type );
		// The hidden flag is written only when true.
		if( restResource.isHidden() )
			result.setIsHidden( restResource.isHidden() );
		if ( restResource.getMappings() != null )
			result.setMappings( restResource.getMappings() );
		if ( restResource.getParameters() != null )
			result.setParameters( restResource.getParameters() );
		if ( restResource.getRequest() != null )
			result.setRequest( restResource.getRequest() );
		// Responses are always set, even when null.
		result.setResponses( restResource.getResponses() );
		return result;
	}

}
