/*
 * Chooses the resolver for each resource operation: a ConnectorResolver for single-connector
 * operations, and for LIST a ProviderResolver carrying the provider name and project, which
 * ConnectorFilter reads to narrow its listing.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolver;
import com.wm.data.IData;

public class ConnectorResolverFactory implements ResolverFactory {

  @Override
  public ResourceResolver getResolver(ResourceContext context, OperationsType operationsType) throws ResourceException {
    switch (operationsType) {
      case CREATE:
        // CREATE reads the connector ID from the "connectorInfo" property; a missing property ends
        // in the resolver's missing-input error.
        IData connectorInfoIData = (IData) context.getProperty("connectorInfo");
        return new ConnectorResolver(context, connectorInfoIData);
      case DESCRIBE:
        return new ConnectorResolver(context);
      case LIST:
          String providerName = context.getProviderName();
          String project  = context.getProject();
          // Only null is checked here; an empty provider name is passed on.
          if (providerName == null)
              throw ResourceException.createMissingRequiredInputException(ResourceType.CONNECTOR,
                      context.getProviderNamePath());
          return new ProviderResolver(providerName, project);
      case DELETE:
        return new ConnectorResolver(context);
      case RETRIEVE:
        return new ConnectorResolver(context);
      case UPDATE:
          return new ConnectorResolver(context);
      // Operations not listed return null rather than throwing.
      default:
        return null;
    }
  }

}
