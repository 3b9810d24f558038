/*
 * Builds the shared setup that protocol-specific dispatcher bridges use to run an interaction's
 * handler around a service call. The constructor stores the service node, connection node,
 * mappings and pipeline, and looks up the interaction metadata through a filter keyed on the
 * connection type. It rejects a dynamic interaction that has no business objects or
 * sub-interactions selected, then builds an InteractionContext from a copy of the node's user
 * options and the backend connection's runtime property values. Last, it picks the context's model
 * handler and wraps the context in an InteractionHandlerProxy, which subclasses reach through the
 * protected fields. Any failure during setup is logged and rethrown as a
 * CloudStreamsConnectorException.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.cdk.api.HandlersUserOptions;
import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionModelHandler;
import com.zallador.cloudstreams.client.common.InteractionStyle;
import com.zallador.cloudstreams.client.controller.ServiceManager;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.RelationTypeFilter;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.handlers.InteractionHandlerProxy;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * Helper class to deal with CloudStreams SDK for a service call.
 *
 */
abstract class ServiceDispatcherBridge
{
	/** Metadata of the interaction */
	protected InteractionMetadata interactionMetadata = null;
	/** Context */
	protected InteractionContext iContext = null;
	/** interaction handler proxy */
	protected InteractionHandlerProxy ihProxy = null;
	/** input pipeline that participates in service invocation */
	protected IData inputPipeline = null;
	/** cloudstream service node **/
	protected CloudstreamServiceNode serviceNode = null;
	/**
	 * Supplies the provider name, connection type, group property keys and alias name used while
	 * building the context.
	 */
	protected CloudstreamConnectionDataNode cloudConnectionDataNode = null;
	/**
	 * Stored for subclasses along with the other protected fields.
	 */
	protected MessageMappings messageMappings = null;

	/**
	 * Constructor. It creates IHandler proxy for the service.
	 * @param cloudConnectionDataNode  CloudStreams connection node.
	 * @param backendConnection actual backend connection.
	 * @throws CloudStreamsConnectorException if any exception occurs.
	 */
	public ServiceDispatcherBridge(CloudstreamServiceNode serviceNode,
			CloudstreamConnectionDataNode cloudConnectionDataNode,IClientConnection backendConnection,
			MessageMappings messageMappings, IData pipeline)
					throws CloudStreamsConnectorException
					{
		// The try covers every setup step, so any exception, including the one thrown below for an
		// unconfigured dynamic interaction, reaches the catch and leaves as a 0503.0503 connector
		// exception wrapping the cause.
		try
		{
			this.serviceNode =serviceNode;
			inputPipeline=pipeline;
			this.cloudConnectionDataNode = cloudConnectionDataNode;
			this.messageMappings=messageMappings;

			// These options go into the context only through the copy made further down.
			HandlersUserOptions customUserOptions = initHandlesUserOptions(serviceNode);

			// Filters to retrieve the compatible interaction
			InteractionTypeFilter interactionFilter = new InteractionTypeFilter();
			// Limits the lookup to interactions related to this connection's type; hidden
			// interactions are still found because of the next line.
			interactionFilter.addRelationFilter(RelationTypeFilter.createMapFilter(cloudConnectionDataNode.getConnectionType()));
			interactionFilter.setIncludeHidden(true);

			// The service type's subtype is passed as the connector type argument; if the lookup
			// returns null, the getType call below fails and the catch reports it.
			interactionMetadata = CloudstreamInteractionMetadataService.getInteractionMetadata(
					cloudConnectionDataNode.getProviderName(),
					serviceNode.getServiceNodeModel().getConnectorID(),
					serviceNode.getServiceNodeModel().getServiceName(),
					serviceNode.getServiceNodeModel().getInteractionName(),
					serviceNode.getServiceType().getSubtype(),
					interactionFilter
					);

			//validate if interaction is dynamic then is the BO or Multi-interaction set
			if ("DYNAMIC".equalsIgnoreCase( interactionMetadata.getType() ))
			{
				// A dynamic interaction passes only when its style has a matching non-empty
				// selection: MULTI_BUSINESS_OBJECT needs a multi business object value,
				// MULTI_INTERACTION a multi interaction value; any other style always fails.
				boolean boConfigured = false; 
				if (InteractionStyle.MULTI_BUSINESS_OBJECT == serviceNode.getServiceNodeModel().getInteractionStyle()
						&& serviceNode.getServiceNodeModel().getMultiBusinessObject() != null
						&& !serviceNode.getServiceNodeModel().getMultiBusinessObject().isEmpty()
					) 
				{
					boConfigured = true; 
				}
				else if (InteractionStyle.MULTI_INTERACTION == serviceNode.getServiceNodeModel().getInteractionStyle()
						&& serviceNode.getServiceNodeModel().getMultiInteraction() != null
						&& !serviceNode.getServiceNodeModel().getMultiInteraction().isEmpty()
						)
				{
						boConfigured = true; 	
				}
				
				if( !boConfigured )
				{
					// Message 0503.0520 names the service node and the interaction; because it is
					// thrown inside the try, the caller sees it wrapped in a 0503.0503 exception.
					String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
							"0503.0520", new String[]{serviceNode.getNSName().getNodeName().toString(),
									interactionMetadata.getName()}).getMessage();
					throw new CloudStreamsConnectorException(errMsg);
				}
				
			}
			
			

			// create a copy of customUserOptions.

			HandlersUserOptions clonedCustomUserOptions = new HandlersUserOptions();
			// The new options object is given the original's IData, and only this object is handed
			// to the context and the sub-interaction lookup.
			clonedCustomUserOptions.setIData(customUserOptions.getIData());


			//create a IData of runtime connection properties
			IData runtimeConnectionProperties = IDataFactory.create();
			// Keys come from the connection node's group properties and values from the live
			// backend connection, so with group keys a and b the runtime IData holds exactly a and
			// b, each set to the backend's current value.
			String[] connPropsKeys = ValuesEmulator.getKeys(cloudConnectionDataNode.getConnectionGroupProperties());
			for (String propertyKey: connPropsKeys )
			{
				ValuesEmulator.put(runtimeConnectionProperties, propertyKey, backendConnection.getProperty(propertyKey));
			}


			iContext = new InteractionContext(interactionMetadata, clonedCustomUserOptions,
					serviceNode.getNSName().getFullName(),
					serviceNode.getServiceNodeModel().getConnectorID(),
					runtimeConnectionProperties);
			// Sub-interaction metadata is resolved from the node, the connection and the copied
			// options, and must be set before the multipart check reads the context's options.
			iContext.setSubInteractionMetadata(
					CloudstreamInteractionMetadataService.getSubInteractionMetadata(serviceNode,
							cloudConnectionDataNode,
							clonedCustomUserOptions
							)
					);
			

		
			// The alias is the connection node's own name.
			iContext.setConnectionAliasName(cloudConnectionDataNode.getNodeName());
			
			// The multipart test uses the part container from the context's options; when it
			// holds, the interaction's own model handler is replaced by a fixed Java handler.
			if (ServiceManager.isMultiparts(interactionMetadata, iContext.getOptions().getPartContainer()))
			{
				//custom interaction handler for service multiparts operation
				InteractionModelHandler multiPartHandler = new InteractionModelHandler();

				multiPartHandler.setNSName("com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler"); //$NON-NLS-1$
				multiPartHandler.setType("java"); //$NON-NLS-1$

				iContext.setIntModelHandler(multiPartHandler);
			}
			else
			{
				iContext.setIntModelHandler(interactionMetadata.getInteractionModelHandler());
			}

			// The proxy is created last so that it wraps a fully built context; subclasses call
			// preExecute and postExecute on it.
			ihProxy = new InteractionHandlerProxy<>(iContext);
		}

		catch (Exception e) {
			// Both the message and the log entry carry only the cause's message text, while the
			// cause itself is kept on the thrown exception.
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
					"0503.0503", new String[]{e.getMessage()}).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0503", new String[]{e.getMessage()}, e); //$NON-NLS-1$
			throw new CloudStreamsConnectorException(errMsg, e);
		}
					}

	/**
	 * keeps initializing customUserOptions object with parameters
	 * configured  in cloudstream service node.
	 *
	 * @param serviceNode a cloudstreams service node.
	 */
	protected HandlersUserOptions initHandlesUserOptions(CloudstreamServiceNode serviceNode)
	{
		// Copies each setting from the service node's model onto a fresh options object without
		// checking any of them.
		HandlersUserOptions customUserOptions = new HandlersUserOptions();
		customUserOptions.setBusinessObject(serviceNode.getServiceNodeModel().getBusinessObject());
		customUserOptions.setBusinessObjectNavigation(serviceNode.getServiceNodeModel().getBusinessObjectNavigation());
		customUserOptions.setMultiInteraction(serviceNode.getServiceNodeModel().getMultiInteraction());
		customUserOptions.setMultiBusinessObject(serviceNode.getServiceNodeModel().getMultiBusinessObject());
		customUserOptions.setInteractionStyle(serviceNode.getServiceNodeModel().getInteractionStyle());
		customUserOptions.setInputHeaders(serviceNode.getServiceNodeModel().getCustomInputHeaders());
		customUserOptions.setInputTypes(serviceNode.getServiceNodeModel().getCustomInputDocTypes());
		customUserOptions.setOutputHeaders(serviceNode.getServiceNodeModel().getCustomOutputHeaders());
		customUserOptions.setOutputTypes(serviceNode.getServiceNodeModel().getCustomOutputDocTypes());
		customUserOptions.setParameters(serviceNode.getServiceNodeModel().getCustomParameters());

		return customUserOptions;
	}
}
