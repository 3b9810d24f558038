/*
 * Picks the resolver each operation type needs. CREATE reads the connection from the context's
 * connectionInfo IData, while DELETE, RETRIEVE and UPDATE read the context's name property. LIST
 * resolves only the connector, with no connection name.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.wm.data.IData;

public class ConnectionResolverFactory implements ResolverFactory {
    @Override
    public ResourceResolver getResolver(ResourceContext context, OperationsType type) throws ResourceException {
        IData connectionIData = null;
        switch (type) {
            case CREATE:
                // If connectionInfo is absent, null reaches the constructor, which throws a
                // missing-input error; a value of another type fails this cast instead.
                connectionIData = (IData) context.getProperty("connectionInfo");
                return new ConnectionResolver(context, connectionIData);
            case LIST:
                final String providerName = context.getProviderName();
                final String connectorId = context.getConnectorId();
                return new ConnectorResolver(providerName, connectorId, context.getProject());
            case DELETE:
                return new ConnectionResolver(context);
            case RETRIEVE:
                return new ConnectionResolver(context);
            case UPDATE:
                return new ConnectionResolver(context);
            // Any other operation type yields null rather than an exception.
            default:
                return null;
        }
    }
}
