/*
 * Static factory methods that hide the package-private constructors of the value mappers: one
 * builds a ConnectionValueMapper for connection-level mapping, the other a ServiceValueMapper for
 * service invocation.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.connection.handlers.CloudStreamsMessage;
import com.zallador.cloudstreams.mapper.ValueMapper;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.wm.data.IData;

public class ValueMapperFactory {	
    /**
     * {@link ValueMapper} factory method for CloudStreams connections
     */
    public static ValueMapper createConnectionValueMapper(String type, IConnectionConfiguration connConfig, 
            IClientConnection connection, CloudStreamsMessage message, ConnectionMetadataService metadataService) {
        
        // Each call builds a new mapper, so header state set on one mapper is never seen by
        // another.
        return new ConnectionValueMapper(connConfig, connection, message, metadataService);
    }
    
    /**
     * {@link ValueMapper} factory method for CloudStreams service invocation
     */
    public static ValueMapper createServiceValueMapper(IClientConnection connection, CloudstreamServiceNode serviceNode,
            String context, IData pipeline, CloudStreamsConnectionMetadataService metadataService) {
        // Also returns a new instance per call, bound to the given context and pipeline.
        return new ServiceValueMapper(connection, serviceNode, context, pipeline, metadataService);
    }
}
