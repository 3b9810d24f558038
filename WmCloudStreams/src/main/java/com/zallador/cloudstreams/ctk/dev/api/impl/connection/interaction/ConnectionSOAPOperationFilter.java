/*
 * Lists the SOAP operations in a connection's start or stop sequence. The constructor reads the
 * sequence type from a ConnectionSOAPOperationResolver, requires the connection to exist, and
 * resolves its connector from the connection's context. list() opens a ModelReaderWriter for that
 * connector and picks the START or STOP interaction list. For each interaction it builds a
 * ConnectionSOAPOperation through a new resolver and adds what retrieve returns, so each entry is
 * looked up again by name.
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

public class ConnectionSOAPOperationFilter implements ResourceFilter {

    private Connector connector;
    private Connection connection;
    private String sequenceType;

    public ConnectionSOAPOperationFilter(ResourceResolver contextResolver) throws ResourceException {
	this.sequenceType = ((ConnectionSOAPOperationResolver) contextResolver).getSequenceType();
	contextResolver = contextResolver.getContext();
	this.connection = new Connection(contextResolver);

	if (!connection.exists()) {
	    throw ResourceException.createResourceNotFoundException(connection.getType(), connection.getId());
	}

	// The connector comes from the context of the connection's resolver, one level above the
	// connection.
	this.connector = new Connector(contextResolver.getContext());
    }

    @Override
    public List<ResourceData> list() throws ResourceException {
	List<ResourceData> operationDataList = new ArrayList<ResourceData>();
	List<JAXBElement<? extends InteractionType>> operations = null;
	try {
	    ICloudStreamsLogger.ctkLogger.debug("0550.0122", sequenceType);
	    String providerName = connector.getProviderName();
	    String connectorId = connector.getId();
	    ModelReaderWriter modelReader = new ModelReaderWriter(providerName, connectorId,
		    connector.getProject());
	    String connectionName = this.connection.getId();
	    ConnectionType connection = modelReader.getConnectionByName(connectionName);

	    // Sequence matching is case-sensitive here, unlike the equalsIgnoreCase checks in
	    // ConnectionSOAPOperation. A missing start or stop block, or any other sequence value,
	    // leaves operations null and gives an empty list.
	    if ("START".equals(sequenceType) && (connection.getStart()) != null) {
		operations = connection.getStart().getInteraction();
	    } else if ("STOP".equals(sequenceType) && (connection.getStop()) != null) {
		operations = connection.getStop().getInteraction();
	    }

	    if (operations != null && !operations.isEmpty()) {
		for (JAXBElement<? extends InteractionType> interaction : operations) {
		    InteractionType connOprnType = interaction.getValue();
		    ConnectionSOAPOperation connectionOperation = new ConnectionSOAPOperation(
			    new ConnectionSOAPOperationResolver(providerName, connectorId, connectionName, sequenceType, connOprnType.getName(), connector.getProject()));
		    // A ResourceException from building or retrieving an entry propagates as is. Only
		    // metadata and IO failures are turned into a list internal error.
		    operationDataList.add(connectionOperation.retrieve());
		}
	    }
	} catch (MetadataHandlerException | IOException e) {
	    ICloudStreamsLogger.ctkLogger.error("0550.0128", sequenceType, e);
	    throw ResourceException.createResourceListInternalErrorException(getResourceType());
	}

	return operationDataList;
    }

    public ResourceType getResourceType() {
	return ResourceType.CONNECTION_OPERATION;
    }
}
