/*
 * Builds the interaction context and handler proxy that concrete dispatcher bridges use to run
 * their pre- and post-execute hooks. The constructor stores the service node, pipeline, connection
 * node and mappings, then resolves interaction metadata, rejects dynamic interactions that have no
 * business objects or interactions configured, and copies runtime connection properties from the
 * backend connection. It then builds the InteractionContext, picks the model handler and wraps the
 * context in an InteractionHandlerProxy. Any failure during construction surfaces as a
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
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.handlers.InteractionHandlerProxy;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * Subclasses read the protected fields directly; ihProxy is assigned as the last constructor step,
 * so a constructed instance always has it.
 */
abstract class ServiceDispatcherBridge 
{
	protected InteractionMetadata interactionMetadata = null;
	protected InteractionContext iContext = null;
	protected InteractionHandlerProxy ihProxy = null;
	protected CloudstreamServiceNode serviceNode = null;
	protected IData inputPipeline = null;
	protected CloudstreamConnectionDataNode cloudConnectionDataNode = null;
	protected MessageMappings messageMappings = null;

	public ServiceDispatcherBridge(CloudstreamServiceNode serviceNode, CloudstreamConnectionDataNode cloudConnectionDataNode, IClientConnection backendConnection, MessageMappings messageMappings, IData pipeline) throws CloudStreamsConnectorException 
	{
		try
		{
			this.serviceNode = serviceNode;
			this.inputPipeline = pipeline;
			this.cloudConnectionDataNode = cloudConnectionDataNode;
			this.messageMappings = messageMappings;
			HandlersUserOptions customUserOptions = initHandlesUserOptions(serviceNode);

			interactionMetadata = UpdateUtil.getInteractionMetadata(cloudConnectionDataNode.getProviderName(),
					serviceNode.getServiceNodeModel().getConnectorID(), serviceNode.getServiceNodeModel().getServiceName(),
					serviceNode.getServiceNodeModel().getInteractionName(),
					serviceNode.getServiceType().getSubtype());

			// A DYNAMIC interaction needs either the multi-business-object style with a non-empty
			// business object list, or the multi-interaction style with a non-empty interaction
			// list; any other style leaves boConfigured false and throws.
			if("DYNAMIC".equalsIgnoreCase(interactionMetadata.getType())){
				boolean boConfigured = false;
				if(InteractionStyle.MULTI_BUSINESS_OBJECT == serviceNode.getServiceNodeModel().getInteractionStyle() && 
						(serviceNode.getServiceNodeModel().getMultiBusinessObject() != null && 
						!serviceNode.getServiceNodeModel().getMultiBusinessObject().isEmpty())){
					boConfigured = true;
				}else if(InteractionStyle.MULTI_INTERACTION == serviceNode.getServiceNodeModel().getInteractionStyle() && 
						(serviceNode.getServiceNodeModel().getMultiInteraction() != null && 
						!serviceNode.getServiceNodeModel().getMultiInteraction().isEmpty())){
					boConfigured = true;
				}

				if(!boConfigured){
					String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0520", new String[]{serviceNode.getNSName().getNodeName().toString(), 
							interactionMetadata.getName()}).getMessage();
					// Thrown inside the try, so the catch below logs it and wraps it again under
					// code 0503.0503, with this message as the argument.
					throw new CloudStreamsConnectorException(errMsg); 
				}
			}

			// The context gets a new HandlersUserOptions set from the IData of the options built
			// above, not that options object itself.
			HandlersUserOptions clonedCustomUserOptions = new HandlersUserOptions();
			clonedCustomUserOptions.setIData(customUserOptions.getIData());

			// populate required connection group properties
			IData runtimeConnectionProperties = IDataFactory.create();
			// Keys come from the connection node's group properties and values from the live
			// backend connection, so a key with no value on the connection is still put, with
			// whatever getProperty returns; a group with no keys leaves the map empty.
			String [] connPropsKeys = ValuesEmulator.getKeys(cloudConnectionDataNode.getConnectionGroupProperties());
			for (String propertyKey: connPropsKeys){
				ValuesEmulator.put(runtimeConnectionProperties, propertyKey, backendConnection.getProperty(propertyKey));
			}
			iContext = new InteractionContext(interactionMetadata, clonedCustomUserOptions, serviceNode.getNSName().getFullName(), serviceNode.getServiceNodeModel().getConnectorID(), runtimeConnectionProperties);

			// Sub-interaction metadata is resolved with the same options object the context holds,
			// and must be set before the proxy is built.
			iContext.setSubInteractionMetadata(UpdateUtil.getSubInteractionMetadata(serviceNode, cloudConnectionDataNode, clonedCustomUserOptions));
			iContext.setConnectionAliasName(cloudConnectionDataNode.getNodeName());

			// The multipart check reads the part container from the context's options; when it
			// passes, a fixed java multipart handler replaces the handler named in the interaction
			// metadata.
			if(ServiceManager.isMultiparts(interactionMetadata, iContext.getOptions().getPartContainer())){
				InteractionModelHandler multiPartHandler = new InteractionModelHandler();
				multiPartHandler.setNSName("com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler");
				multiPartHandler.setType("java");
				iContext.setIntModelHandler(multiPartHandler);
			}else{
				iContext.setIntModelHandler(interactionMetadata.getInteractionModelHandler());
			}

			ihProxy = new InteractionHandlerProxy(iContext);

		}
		catch(Exception e)
		{
			// Every exception, including the configuration error above, is logged and rethrown
			// with the original as its cause.
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0503", 
					new String[]{e.getMessage()}).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0503", new String[]{e.getMessage()}, e);
			throw new CloudStreamsConnectorException(errMsg, e);
		}
	}

	/**
	 * Copies business-object, interaction-style, custom header, document type and parameter
	 * settings from the service node model into a fresh options object without checking them.
	 */
	protected HandlersUserOptions initHandlesUserOptions(CloudstreamServiceNode serviceNode) {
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
