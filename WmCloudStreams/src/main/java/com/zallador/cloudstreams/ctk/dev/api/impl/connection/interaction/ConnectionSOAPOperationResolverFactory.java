/*
 * Picks the ConnectionSOAPOperationResolver constructor that fits the requested operation type. It
 * reads the operation name or the operationInfo IData from the context as each constructor needs.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.wm.data.IData;

public class ConnectionSOAPOperationResolverFactory implements ResolverFactory {

  @Override
  public ResourceResolver getResolver(
    ResourceContext context,
    OperationsType operationsType
  ) throws ResourceException {
    switch (operationsType) {
      case RETRIEVE:
        {
          // RETRIEVE, UPDATE and DELETE all resolve by the context's "name" value. A missing name
          // surfaces as a missing-input exception from the constructor.
          String name = context.getAsString("name");
          return new ConnectionSOAPOperationResolver(context, name);
        }
      case LIST:
        {
          // Listing needs no operation name, so the resolver's id stays null.
          return new ConnectionSOAPOperationResolver(context);
        }
      case CREATE:
        {
          // The operationInfo property must be an IData; the constructor reads the new operation's
          // name from it.
          IData operationInfoIData = (IData) context.getProperty("operationInfo");
          return new ConnectionSOAPOperationResolver(context,operationInfoIData);
        }
      case UPDATE:
        {
          String name = context.getAsString("name");
          return new ConnectionSOAPOperationResolver(context, name);
        }
      case DELETE:
        {
          String name = context.getAsString("name");
          return new ConnectionSOAPOperationResolver(context, name);
        }
      default:
        // Any other operation type yields no resolver, so callers must handle null.
        return null;
    }
  }
}
