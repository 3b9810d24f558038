/*
 * Picks the resolver for a SOAP operation request based on the kind of operation being performed.
 * Delete, update and retrieve act on one existing operation and read its name from the context's
 * "name" property. Create reads an operationInfo IData instead. List returns a resolver for the
 * parent service, since no single operation is named, and any other operation type yields null.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceResolver;
import com.wm.data.IData;

public class SOAPOperationResolverFactory implements ResolverFactory {

	@Override
	public ResourceResolver getResolver(ResourceContext context, OperationsType operationsType) throws ResourceException {
		switch(operationsType)
		{
			case DELETE:
			{
				// The cast throws ClassCastException if the property holds something other than a
				// String; a missing property becomes null, which the constructor rejects.
				String name = (String)context.getProperty("name");
				return new SOAPOperationResolver(context, name);
			}
			case UPDATE:
			{
				String name = (String)context.getProperty("name");
				return new SOAPOperationResolver(context, name);
			}
			case CREATE:
			{
				IData operationInfoIData = (IData)context.getProperty("operationInfo");
				return new SOAPOperationResolver(context, operationInfoIData);
			}
			case LIST:
			{
				// Repeats the checks of SOAPOperationResolver's context constructor, because LIST
				// builds the ServiceResolver directly instead of going through that constructor.
				String providerName = context.getProviderName();
				if(providerName == null || providerName.isEmpty()) throw ResourceException.createMissingRequiredInputException(ResourceType.SOAP_OPERATION, context.getProviderNamePath());
				String connectorId = context.getConnectorId();
				if(connectorId == null || connectorId.isEmpty()) throw ResourceException.createMissingRequiredInputException(ResourceType.SOAP_OPERATION, context.getConnectorIdPath());
				String serviceName = context.getServiceName();
				if(serviceName == null || serviceName.isEmpty()) throw ResourceException.createMissingRequiredInputException(ResourceType.SOAP_OPERATION, context.getServiceNamePath());
				return new ServiceResolver(providerName, connectorId, serviceName, context.getProject()); 
			}
			case RETRIEVE:
			{
				String name = (String)context.getProperty("name");
				return new SOAPOperationResolver(context, name);
			} 
			default:
				// Callers get null, not an exception, for operation types this factory does not
				// handle.
				return null;
		}
	}

}
