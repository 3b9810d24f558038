/*
 * Builds the two value mapper kinds through static methods: a ConnectionValueMapper over a
 * connection's configuration, client, message and metadata service, and a ServiceValueMapper over
 * a service node, context string and pipeline.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.connection.handlers.CloudStreamsMessage;
import com.zallador.cloudstreams.mapper.ValueMapper;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.wm.data.IData;

/**
 * Factory class to create concrete instance of value mappers for different cases
 *
 */
public class ValueMapperFactory {
	
	public static ValueMapper createConnectionValueMapper(String type, IConnectionConfiguration connConfig, IClientConnection connection, 
						 CloudStreamsMessage message, CloudStreamsConnectionMetadataService metadataService) {
		return new ConnectionValueMapper(connConfig, connection, message, metadataService);
	}
	
	/**
	 * Each call builds a fresh ServiceValueMapper, which in turn builds its own parameter, XPath,
	 * connection and service handlers from the pipeline as it stands at that moment.
	 */
	public static ValueMapper createServiceValueMapper(IClientConnection connection, CloudstreamServiceNode serviceNode, String context, IData pipeline, CloudStreamsConnectionMetadataService metadataService) {
		return new ServiceValueMapper(connection,serviceNode, context, pipeline, metadataService);
	}
}
