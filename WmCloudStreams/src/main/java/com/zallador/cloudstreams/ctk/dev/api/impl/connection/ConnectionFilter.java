/*
 * Lists every connection of one connector as ConnectionData. The constructor resolves the
 * connector from the context resolver and fails with a not-found error when it does not exist, so
 * list can assume the connector is there. list then reads the connections from the connector's
 * model and retrieves each one through its own Connection.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection;

import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides implementation of list connections of a connector.
 *
 */
public class ConnectionFilter implements ResourceFilter {

	Connector connector;

	public ConnectionFilter(ResourceResolver contextResolver) throws ResourceException {
		connector = new Connector(contextResolver);
		if(!connector.exists()) {
			throw ResourceException.createResourceNotFoundException(connector.getType(),connector.getId());
		}
	}

	@Override
	public List<ResourceData> list() throws ResourceException {

		// Stays null when the connector has no connections, so callers get null rather than an
		// empty list.
		List<ResourceData> connectionDataList = null;
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0047");
			ModelReaderWriter modelReader = new ModelReaderWriter(connector.getProviderName(), connector.getId(), connector.getProject());
			List<ConnectionType> connections = modelReader.getConnections();


			if(connections != null && !connections.isEmpty()) {

				connectionDataList = new ArrayList<> ();
				for(ConnectionType connection : connections) {
					// Each resolver carries the connector's provider, id and project plus the
					// connection name, so each entry is reloaded by name through its own
					// Connection rather than built from the listed ConnectionType.
					ConnectionResolver connectionResolver = new ConnectionResolver(connector.getProviderName(), connector.getId(), connection.getName(), connector.getProject());
					connectionDataList.add(new Connection(connectionResolver).retrieve());
				}
			}

		} catch (MetadataHandlerException | IOException e) {
			// A ResourceException from retrieve is not caught here and reaches the caller
			// unchanged; only metadata and I/O failures become a list error.
			ICloudStreamsLogger.ctkLogger.error("0550.0006", e);
			throw ResourceException.createResourceListInternalErrorException(getResourceType());
		}

		return connectionDataList;
	}

	public ResourceType getResourceType() {
		return ResourceType.CONNECTION;
	}

}
