/*
 * Manages one SOAP interaction in a connection's start or stop sequence within the connector
 * model. The constructor reads the sequence type from a ConnectionSOAPOperationResolver, requires
 * the parent connection to exist, and takes the operation name from the resolver id. create,
 * update and delete add or remove the interaction in the START or STOP list through modelReader
 * and then save. retrieve and exists look it up by connection name, sequence type and operation
 * name, and createOperationType turns ConnectionSOAPOperationData into the stored
 * SOAPOperationType.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResource;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.Connection;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;

import java.io.IOException;

public class ConnectionSOAPOperation extends AbstractResource {

	private String operationName;
	private String connectionName;
	private String sequenceType;
	boolean serviceExists;
	boolean operationExists;

	/**
	 * The resolver must be a ConnectionSOAPOperationResolver, or the cast throws
	 * ClassCastException. Its context resolves the parent connection, which is also what the base
	 * class is given. If that connection is missing, a not-found exception names the connection
	 * rather than the operation.
	 */
	public ConnectionSOAPOperation(ResourceResolver resourceResolver) throws ResourceException {
		super(resourceResolver.getContext());
		ResourceResolver connectionResolver = resourceResolver.getContext();
		Connection connection = new Connection(connectionResolver);
		this.sequenceType = ((ConnectionSOAPOperationResolver) resourceResolver).getSequenceType();
		if (!connection.exists()) {
			throw ResourceException.createResourceNotFoundException(connection.getType(), connection.getId());
		}
		this.connectionName = connection.getId();
		initialize(resourceResolver.getId());
	}

	/**
	 * Sets the name that getId returns and that exists, retrieve, delete and update use for
	 * lookups. update also calls it to probe a new name for a moment.
	 */
	protected void initialize(String operationName) {
		this.operationName = operationName;
	}

	public ResourceType getType() {
		return ResourceType.CONNECTION_OPERATION;
	}

	@Override
	public String getId() {
		return operationName;
	}

	/**
	 * The START or STOP branch is chosen case-insensitively, so "start" behaves like "START". save
	 * still runs when the sequence type matches neither branch. Metadata or IO failures are logged
	 * and rethrown as an internal error tagged "create".
	 */
	public void create(ResourceData resourceData) throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0114", new Object[] { resourceData.getName(), sequenceType });
			if ("START".equalsIgnoreCase(sequenceType)) {
				modelReader.addConnectionStartOperation(connectionName, createOperationType(resourceData));
			} else if ("STOP".equalsIgnoreCase(sequenceType)) {
				modelReader.addConnectionStopOperation(connectionName, createOperationType(resourceData));
			}
			modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug("0550.0115", new Object[] { resourceData.getName(), sequenceType });
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0123", new Object[] { resourceData.getName(), sequenceType }, e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "create");
		}
	}

	/**
	 * Removes by the current operationName from the list picked by sequence type, then saves. A
	 * failure is logged and rethrown as an internal error tagged "delete".
	 */
	public void delete() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0116", new Object[] { operationName, sequenceType });
			if ("START".equalsIgnoreCase(sequenceType)) {
				modelReader.removeConnectionStartInteraction(connectionName, operationName);
			} else if ("STOP".equalsIgnoreCase(sequenceType)) {
				modelReader.removeConnectionStopInteraction(connectionName, operationName);
			}
			modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug("0550.0117", new Object[] { operationName, sequenceType });
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0124", new Object[] { operationName, sequenceType }, e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "delete");
		}
	}

	/**
	 * On a rename, the id is switched to the new name, exists() probes for a clash, and the old
	 * name is restored so the removal below targets the stored entry. For example, renaming
	 * "svc:opA" to "svc:opB" throws already-exists if "svc:opB" is in the same sequence. If
	 * exists() itself throws, its load error propagates before the old name is restored.
	 */
	public void update(ResourceData resourceData) throws ResourceException {
		ICloudStreamsLogger.ctkLogger.debug("0550.0119", new Object[] { resourceData.getName(), sequenceType });
		String resourceDataName = resourceData.getName();

		if (!resourceDataName.equals(operationName)) {
			String oldOperationName = operationName;
			initialize(resourceDataName);
			if (exists()) {
				throw ResourceException.createResourceAlreadyExistsException(getType(), getId());
			}
			initialize(oldOperationName);
		}
		// The change is applied as a removal of the old name followed by an add of the rebuilt
		// entry, which carries the new name, and one save.
		try {
			if ("START".equalsIgnoreCase(sequenceType)) {
				modelReader.removeConnectionStartInteraction(connectionName, operationName);
				modelReader.addConnectionStartOperation(connectionName, createOperationType(resourceData));
			} else if ("STOP".equalsIgnoreCase(sequenceType)) {
				modelReader.removeConnectionStopInteraction(connectionName, operationName);
				modelReader.addConnectionStopOperation(connectionName, createOperationType(resourceData));
			}
			modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug("0550.0120", new Object[] { resourceData.getName(), sequenceType });
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0125", new Object[] { resourceData.getName(), sequenceType }, e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "update");
		}
	}

	/**
	 * The existence check comes first, so a missing operation reports not-found instead of calling
	 * getValue on a null lookup result. The stored interaction is cast to SOAPOperationType.
	 */
	public ResourceData retrieve() throws ResourceException {
		if (!exists()) {
			throw ResourceException.createResourceNotFoundException(getType(), getId());
		}
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0118", new Object[] { operationName, sequenceType });
			SOAPOperationType operationType = (SOAPOperationType) modelReader
					.getConnectionInteractionByName(connectionName, sequenceType, operationName).getValue();
			return new ConnectionSOAPOperationData(operationType);
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0126", new Object[] { operationName, sequenceType }, e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "retrieve");
		}
	}

	/**
	 * Lookup failures become a load-error exception rather than a false result.
	 */
	public boolean exists() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0121", new Object[] { operationName, sequenceType });
			return (modelReader.getConnectionInteractionByName(connectionName, sequenceType, operationName) != null);
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0127", new Object[] { operationName, sequenceType }, e);
			throw ResourceException.createResourceLoadErrorException(getType(), getId());
		}
	}

	/**
	 * The name is always copied. Display name, description and type are copied only when
	 * non-empty, so empty strings stay unset in the model. resourceData must be a
	 * ConnectionSOAPOperationData, or the cast throws ClassCastException.
	 */
	private SOAPOperationType createOperationType(ResourceData resourceData) {
		SOAPOperationType operationType = new SOAPOperationType();
		operationType.setName(resourceData.getName());
		String displayName = resourceData.getDisplayName();
		if (displayName != null && !displayName.isEmpty()) {
			operationType.setDisplayName(displayName);
		}
		String description = resourceData.getDescription();
		if (description != null && !description.isEmpty()) {
			operationType.setDescription(description);
		}

		ConnectionSOAPOperationData soapOperationData = (ConnectionSOAPOperationData) resourceData;
		String type = soapOperationData.getType();
		if (type != null && !type.isEmpty()) {
			operationType.setType(type);
		}

		if (soapOperationData.getMappings() != null) {
			operationType.setMappings(soapOperationData.getMappings());
		}

		return operationType;
	}

}
