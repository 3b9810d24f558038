/*
 * Creates, reads, updates, deletes and checks the REST interactions held in a connection's start
 * or stop sequence, working through modelReader and saving after each change. The constructor
 * takes a ConnectionRESTResourceResolver whose context is the connection's resolver, confirms the
 * connection exists, and fixes the connection name, interaction name and sequence type. Every
 * model call is keyed by that triple. Metadata and I/O errors are logged and rethrown as
 * ResourceException. createRESTResource turns incoming ConnectionRESTResourceData into the
 * RESTResourceType stored in the model.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResource;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.Connection;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;

import java.io.IOException;
import java.util.List;

/**
 * CRUD for {@link ConnectionRESTResource}.
 *
 */
public class ConnectionRESTResource extends AbstractResource {
    /**
     * Interaction name used as the lookup key. It is set only through initialize, which update
     * also uses to test a new name for a moment.
     */
    private String resourceName;

    /**
     * Id of the owning connection, captured after the constructor has confirmed that the
     * connection exists.
     */
    private String connectionName;

    /**
     * Selects the start or stop list. create, delete and update compare it ignoring case.
     * Any other value makes create, delete and update only save the model.
     */
    private String sequenceType;

    /**
     * Creates a REST resource of the start or stop sequence of an existing connection.
     *
     * @param resourceResolver resolver of the connection REST resource.
     * @throws ResourceException if the connection does not exist.
     */
    public ConnectionRESTResource(final ResourceResolver resourceResolver) throws ResourceException {
        super(resourceResolver.getContext());
        final ResourceResolver connectionResolver = resourceResolver.getContext();
        final Connection connection = new Connection(connectionResolver);
        // The cast requires a ConnectionRESTResourceResolver; any other resolver type throws
        // ClassCastException before the existence check.
        this.sequenceType = ((ConnectionRESTResourceResolver)resourceResolver).getSequenceType();
        // Fails early if the parent connection is missing, so later operations work against a
        // connection that existed at construction.
        if (!connection.exists()) {
            throw ResourceException.createResourceNotFoundException(connection.getType(), connection.getId());
        }
        this.connectionName = connection.getId();
        this.name = resourceResolver.getId();
        initialize(resourceResolver.getId());
    }

    @Override
    protected void initialize(final String id) {
        this.resourceName = id;
    }

    @Override
    public ResourceType getType() {
        return ResourceType.CONNECTION_RESOURCE;
    }

    @Override
    public void create(ResourceData data) throws ResourceException {
        try {
            ICloudStreamsLogger.ctkLogger.debug("0550.0114", new Object[]{data.getName(), sequenceType});
            // Only START or STOP, in any letter case, adds the interaction; the model is saved in
            // every case.
            if ("START".equalsIgnoreCase(sequenceType))
                modelReader.addConnectionStartResource(connectionName, createRESTResource(data));
            else if ("STOP".equalsIgnoreCase(sequenceType))
                modelReader.addConnectionStopResource(connectionName, createRESTResource(data));
            modelReader.save();
            ICloudStreamsLogger.ctkLogger.debug("0550.0115", new Object[]{data.getName(), sequenceType});
        } catch (MetadataHandlerException | IOException e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0123", new Object[]{data.getName(), sequenceType}, e);
            // The cause is logged just above; the caller receives an internal-error
            // ResourceException tagged with "create".
            throw ResourceException.createResourceInternalErrorException(getType(), getId(), "create");
        }
    }

    @Override
    public void delete() throws ResourceException {
        try {
            ICloudStreamsLogger.ctkLogger.debug("0550.0116", new Object[]{resourceName, sequenceType});
            if("START".equalsIgnoreCase(this.sequenceType))
                modelReader.removeConnectionStartInteraction(connectionName, this.resourceName);
            else if ("STOP".equalsIgnoreCase(this.sequenceType))
                modelReader.removeConnectionStopInteraction(connectionName, this.resourceName);
            modelReader.save();
            ICloudStreamsLogger.ctkLogger.debug("0550.0117", new Object[]{resourceName, sequenceType});
        } catch (MetadataHandlerException | IOException e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0124", new Object[]{resourceName, sequenceType}, e);
            throw ResourceException.createResourceInternalErrorException(getType(), getId(), "delete");
        }
    }

    @Override
    public void update(ResourceData data) throws ResourceException {
        ICloudStreamsLogger.ctkLogger.debug("0550.0119", new Object[]{data.getName(), sequenceType});
        String newResourceName = data.getName();
        // A rename is checked by pointing resourceName at the new name, testing exists, then
        // restoring the old name, so the removal below still targets the current entry. For
        // example, renaming "a" to "b" when "b" already exists throws already-exists.
        if ( !newResourceName.equals(this.resourceName) ) {
            String oldResourceName = this.resourceName;
            initialize(newResourceName);
            if (exists())
                throw ResourceException.createResourceAlreadyExistsException(getType(), getId());
            initialize(oldResourceName);
        }
        try {
            // An update removes the old entry and adds the rebuilt one, so a rename and a plain
            // edit take the same path.
            if("START".equalsIgnoreCase(this.sequenceType)){
                modelReader.removeConnectionStartInteraction(connectionName, this.resourceName);
                modelReader.addConnectionStartResource(connectionName, createRESTResource(data));
            }
            else if ("STOP".equalsIgnoreCase(this.sequenceType)){
                modelReader.removeConnectionStopInteraction(connectionName, this.resourceName);
                modelReader.addConnectionStopResource(connectionName, createRESTResource(data));
            }
            modelReader.save();
            ICloudStreamsLogger.ctkLogger.debug("0550.0120", new Object[]{data.getName(), sequenceType});
        } catch (MetadataHandlerException | IOException e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0125", new Object[]{data.getName(), sequenceType}, e);
            throw ResourceException.createResourceInternalErrorException(getType(), getId(), "update");
        }
    }

    @Override
    public ResourceData retrieve() throws ResourceException {
        // Checking existence first turns a missing interaction into a not-found error before the
        // lookup result is dereferenced below.
        if (!exists()) {
            throw ResourceException.createResourceNotFoundException(getType(), getId());
        }
        try{
            ICloudStreamsLogger.ctkLogger.debug("0550.0118", new Object[]{resourceName, sequenceType});
            // Same lookup as exists, keyed by connection, sequence type and interaction name; its
            // value is cast to RESTResourceType and wrapped for the caller.
            RESTResourceType resourceType = (RESTResourceType) modelReader.getConnectionInteractionByName(connectionName,
                    this.sequenceType, this.resourceName).getValue();
            return new ConnectionRESTResourceData(resourceType);
        } catch (MetadataHandlerException | IOException e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0126", new Object[]{resourceName, sequenceType}, e);
            throw ResourceException.createResourceInternalErrorException(getType(), getId(), "retrieve");
        }
    }

    @Override
    public boolean exists() throws ResourceException {
        try{
            ICloudStreamsLogger.ctkLogger.debug("0550.0121", new Object[]{resourceName, sequenceType});
            // A null lookup means this sequence holds no such interaction. Read failures become a
            // load error here rather than an internal error.
            return (modelReader.getConnectionInteractionByName(connectionName, this.sequenceType, this.resourceName) != null);
        } catch (MetadataHandlerException | IOException e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0127", new Object[]{resourceName, sequenceType}, e);
            throw ResourceException.createResourceLoadErrorException(getType(), getId());
        }
    }
    
    /**
     * Requires data to be a ConnectionRESTResourceData, or the cast throws. Display name and
     * description are copied only when non-empty, and mappings, properties and request only when
     * non-null. Method, path and responses are always copied, even when null.
     */
    private RESTResourceType createRESTResource(ResourceData data){
        ConnectionRESTResourceData connectionRESTResourceData = (ConnectionRESTResourceData) data;
        RESTResourceType restResourceType = new RESTResourceType();
        restResourceType.setName(data.getName());
        String displayName = data.getDisplayName();
        if(displayName!=null && !displayName.isEmpty()){
            restResourceType.setDisplayName(displayName);
        }
        String description = data.getDescription();
        if(description != null && !description.isEmpty()){
            restResourceType.setDescription(description);
        }
        if(connectionRESTResourceData.getMappings() != null){
            restResourceType.setMappings(connectionRESTResourceData.getMappings());
        }
        List<PropertyType> properties = data.getProperties();
        if(properties != null) {
            restResourceType.setProperties(properties);
        }
        ConnectionRESTResourceData connRESTData = (ConnectionRESTResourceData) data;
        restResourceType.setMethod(connRESTData.getMethod());
        restResourceType.setPath(connRESTData.getPath());
        if(connRESTData.getRequest() != null){
            restResourceType.setRequest(connRESTData.getRequest());
        }
        restResourceType.setResponses(connRESTData.getResponses());

        return restResourceType;
    }
}
