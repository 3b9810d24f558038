/*
 * Creates, reads, updates, checks and deletes one named connection in a connector's metadata
 * model, using the modelReader inherited from AbstractResource. The connection name comes from the
 * resolver's id at construction and picks the entry for every call except create, which uses the
 * name in the supplied data. Each write changes the model and then calls save(). Every
 * MetadataHandlerException or IOException is logged and rethrown as a ResourceException for this
 * CONNECTION resource.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResource;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;

import java.io.IOException;
import java.util.List;

/**
 * This class provides implementation of connection operations 
 * such as create, retrieve, update, exists and delete.
 *
 */
public class Connection extends AbstractResource {

	/**
	 * Resolver id, used as the connection name for lookup, for removal and in error reports.
	 */
	private String name;

	public Connection(ResourceResolver resourceResolver) throws ResourceException {
		super(resourceResolver);
		this.name = resourceResolver.getId();
	}

	@Override
	public String getId() {
		return name;
	}

	public ResourceType getType() {
		return ResourceType.CONNECTION;
	}

	/**
	 * Builds the entry from resourceData, which must be a ConnectionData, then adds it and saves;
	 * the new entry is named by resourceData.getName(), not by this resource's id.
	 */
	public void create(ResourceData resourceData) throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0039", new Object[] {resourceData.getName()});
			modelReader.addConnection(createConnectionType(resourceData));
			modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug("0550.0040", new Object[] {resourceData.getName()});
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0001", resourceData.getName(), e);
			throw ResourceException.createResourceInternalErrorException(this.getType(), getId(), 
					"create");
		}	
	}

	public void delete() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0041", new Object[] {name});
			modelReader.removeConnection(name);
			modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug("0550.0042", new Object[] {name});
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0002", name, e);
			throw ResourceException.createResourceInternalErrorException(this.getType(),getId(),
					"delete");
		}
	}

	/**
	 * Wraps the stored entry in ConnectionData. If no connection has this name, the null from
	 * getConnectionByName is passed to ConnectionData, whose load reads from it, so callers check
	 * exists() first.
	 */
	public ResourceData retrieve() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0043", new Object[] {name});
			ConnectionType connection = modelReader.getConnectionByName(name);
			return new ConnectionData(connection);
		} catch(MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0003", name, e);
			throw ResourceException.createResourceInternalErrorException(this.getType(), getId(), 
					"retrieve");
		}
	}

	/**
	 * A missing connection raises the internal-error exception directly; it is neither a metadata
	 * nor an I/O exception, so the catch below does not log it. The stored entry is replaced by
	 * removing this.name and adding the rebuilt entry, which takes resourceData's name, so an
	 * update can rename the connection. Nothing is persisted until save().
	 */
	public void update(ResourceData resourceData)throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0044", new Object[] {name});
			ConnectionType existingConn = modelReader.getConnectionByName(name);
			if (existingConn == null) {
				throw ResourceException.createResourceInternalErrorException(this.getType(), getId(),
						"update");
			}
			modelReader.removeConnection(name);
			modelReader.addConnection(updateConnectionType(existingConn,resourceData));
			modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug("0550.0045", new Object[] {name});
		} catch (IOException | MetadataHandlerException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0004", name, e);
			throw ResourceException.createResourceInternalErrorException(this.getType(),getId(),
					"update");
		}
	}

	/**
	 * Only a lookup failure raises an exception, reported as a load error rather than an internal
	 * error; a missing connection returns false.
	 */
	public boolean exists()throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0046", new Object[] {name});
			return modelReader.getConnectionByName(name) != null;
		} catch (MetadataHandlerException | IOException  e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0005", name, e);
			throw ResourceException.createResourceLoadErrorException(this.getType(),getId());
		}
	}

	/**
	 * Casts resourceData to ConnectionData, so any other ResourceData type fails with
	 * ClassCastException. When the connector already has connections, the type comes from the
	 * data. An empty display name or description is left unset rather than stored as an empty
	 * string. Groups and properties are passed over unchanged.
	 */
	private ConnectionType createConnectionType(ResourceData resourceData) throws MetadataHandlerException, IOException, ResourceException {

		List<ConnectionType> connections = modelReader.getConnections();
		ConnectionData connectionData = (ConnectionData)resourceData;	
		ConnectionType connectionType = new ConnectionType();
		if(connections != null && !connections.isEmpty()) {
			connectionType.setType(connectionData.getConnectionType());
		}
		else {
			// the first connection of a connector gets the default type
			connectionType.setType("sagcloud");
		}

		connectionType.setName(resourceData.getName());

		String displayName = connectionData.getDisplayName();
		if(displayName != null && !displayName.isEmpty()) {
			connectionType.setDisplayName(displayName);
		}


		String description = connectionData.getDescription();
		if(description != null && !description.isEmpty()) {
			connectionType.setDescription(description);
		}


		connectionType.setGroups(connectionData.getGroups());
		connectionType.setProperties(connectionData.getProperties());

		return connectionType;
	}
	
	/**
	 * Keeps start and stop from the stored entry and always sets the type to sagcloud. Name,
	 * display name, description, groups and properties come from resourceData, and an empty
	 * display name or description is left unset.
	 */
	private ConnectionType updateConnectionType(ConnectionType existingConn,ResourceData resourceData) throws MetadataHandlerException, IOException  {

		ConnectionType connectionType = new ConnectionType();
		connectionType.setType("sagcloud");
		connectionType.setName(resourceData.getName());
		connectionType.setStart(existingConn.getStart());
		connectionType.setStop(existingConn.getStop());
		ConnectionData connectionData = (ConnectionData)resourceData;
		String displayName = connectionData.getDisplayName();
		if(displayName != null && !displayName.isEmpty()) {
			connectionType.setDisplayName(displayName);
		}


		String description = connectionData.getDescription();
		if(description != null && !description.isEmpty()) {
			connectionType.setDescription(description);
		}
			
		connectionType.setGroups(connectionData.getGroups());
		connectionType.setProperties(connectionData.getProperties());

		return connectionType;
	}
	
}
