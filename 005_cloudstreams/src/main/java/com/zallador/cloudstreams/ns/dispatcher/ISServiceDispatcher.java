/*
 * Runs a connector service by handing the pipeline to an InteractionHandlerProxy instead of using
 * the base class's mapping and resource setup. prepare() reads the current values of the
 * connection group's properties from the backend connection into an IData. It then builds an
 * InteractionContext from interaction metadata, the service name, connector ID and those
 * properties, and wraps it in the proxy. invoke() uses that proxy and context, so prepare() must
 * run first. invoke() keeps the caller's requestBody unchanged and returns the handler service's
 * declared outputs, also nesting them under responseBody in the pipeline.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.cdk.api.Message;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.migration.CloudStreamsMigrationUtil;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.handlers.InteractionHandlerProxy;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSService;

import java.io.IOException;

public class ISServiceDispatcher extends AbstractServiceDispatcher {

	/**
	 * Both this and ihProxy are set by prepare() and read by invoke(); they stay null until
	 * prepare() succeeds.
	 */
	InteractionContext iContext=null;
	InteractionHandlerProxy<Message, Message> ihProxy=null;
	
	public ISServiceDispatcher(IVirtualServiceRuntime vsRun, CloudstreamServiceNode serviceNode,
			CloudstreamConnectionDataNode cloudConnectionDataNode, CloudstreamManagedConnection managedConnection,
			IData pipeline) throws CloudStreamsConnectorException {
		super(vsRun, serviceNode, cloudConnectionDataNode, managedConnection, pipeline);
	}

	@Override
	public void prepare() throws CloudStreamsConnectorException, ServiceException {
		try {
		IData managedConnectionProperties= IDataFactory.create();
		// Keys come from the connection group's properties, but values come from the live backend
		// connection.
		String[] connPropsKeys=ValuesEmulator.getKeys(connectionDataNode.getConnectionGroupProperties());
		for(String propertyKey : connPropsKeys){
			ValuesEmulator.put(managedConnectionProperties, propertyKey, managedConnection.getBackendConnection().getProperty(propertyKey));
		}
		
		iContext=new InteractionContext(getInteractionMetadata(), null, serviceNode.getNSName().getFullName(), serviceNode.getServiceNodeModel().getConnectorID(), managedConnectionProperties);
		
		ihProxy=new InteractionHandlerProxy<>(iContext);
		}catch(Exception e){
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
					"0503.0500",
					new String[] { serviceNode.getNSName().getFullName(),
							e.getMessage() }).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0500",new String[] { serviceNode.getNSName().getFullName(),
							e.getMessage() },e);
			throw new CloudStreamsConnectorException(errMsg,e);
		}
	}

	@Override
	public IData invoke() throws CloudStreamsConnectorException, ServiceException {
		IDataMap outputMap=new IDataMap();
		try {
			// The service input sits under the node name plus "Input": a node named getAccount
			// reads getAccountInput.
			IData inPipeline = (IData)ValuesEmulator.get(inputPipeline, serviceNode.getNSName().getNodeName().toString()+"Input");
			IData customInputpipeline = null;

			// The deep clone is taken before the handler runs, so the requestBody captured from it
			// reflects the input as received.
			customInputpipeline = IDataUtil.deepClone(inPipeline);

			IData existingRequestBody = IDataFactory.create();
			existingRequestBody=(IData)ValuesEmulator.get(customInputpipeline, "requestBody");

			// The handler receives the original input document, not the clone.
			IData resultIData=ihProxy.execute(inPipeline);
			// Output field names come from the signature of the service node registered as the
			// interaction model handler; only those names are copied from the handler's result.
			NSService anyISServiceNode=(NSService) Namespace.current().getNode(iContext.getMetadata().getInteractionModelHandler().getNSName());
			NSField[] fields= anyISServiceNode.getSignature().getOutput().getFields();
			for(NSField nsField : fields){
				outputMap.put(nsField.getName(), ValuesEmulator.get(resultIData, nsField.getName()));
			}
			
			// Swaps the requestBody in the input document for the copy taken before execution,
			// undoing any change the handler made to it.
			IDataCursor serviceInputCursor = inPipeline.getCursor();
			serviceInputCursor.first("requestBody");
			serviceInputCursor.delete();
			IDataUtil.put(serviceInputCursor, "requestBody",
					existingRequestBody);

			IDataCursor inputPipelineCursor = inputPipeline.getCursor();
			IData responseBody = IDataFactory.create();
			IDataCursor responseBodyCursor = responseBody.getCursor();
			IDataUtil.put(responseBodyCursor, "responseBody", outputMap.getIData());

			// Stores {responseBody: outputs} under the service's output signature name in the
			// caller's pipeline.
			IDataUtil.put(inputPipelineCursor, serviceNode.getOutputSignatureName(), responseBody);

			serviceInputCursor.destroy();
			responseBodyCursor.destroy();
			inputPipelineCursor.destroy();
		} catch (IOException e) {
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
					"0503.0501",
					new String[] { serviceNode.getNSName().getFullName(),
							e.getMessage() }).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0501",new String[] { serviceNode.getNSName().getFullName(),
							e.getMessage() },e);
			throw new ServiceException(errMsg);
		}
		return outputMap.getIData();
	}

	@Override
	public void overridenMapValues(MapValue sourceMapValue, MapValue targetMapValue) {
		// Intentionally left empty
	}
	
	@Override
	protected void initResourceDetails(MessageMappings parametersMappings) throws CloudStreamsConnectorException {
		// No implementation required here
	}
	
	/**
	 * Looks up metadata by provider, connector ID, service name, interaction name and the service
	 * type's subtype; any failure is logged and wrapped.
	 */
	private InteractionMetadata getInteractionMetadata() throws CloudStreamsConnectorException{
		InteractionMetadata interactionMetadata=null;
		try{
		interactionMetadata=CloudStreamsMigrationUtil.getInteractionMetadata(connectionDataNode.getProviderName(), serviceNode.getServiceNodeModel().getConnectorID(), serviceNode.getServiceNodeModel().getServiceName(), serviceNode.getServiceNodeModel().getInteractionName(), serviceNode.getServiceType().getSubtype());
		return interactionMetadata;
		}catch(Exception e){
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
					"0503.0502",
					new String[] { serviceNode.getNSName().getFullName(),
							e.getMessage() }).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0502",new String[] { serviceNode.getNSName().getFullName(),
							e.getMessage() },e);
			throw new CloudStreamsConnectorException(errMsg,e);
		}
	}
	
	/**
	 * Returns null when no resource type is registered for the node's connector ID, otherwise the
	 * type from its connector info.
	 */
	public static String getConnectorType(final CloudstreamServiceNode serviceNode) {
		String connectorID = serviceNode.getServiceNodeModel().getConnectorID();
		ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance()
				.getConnectorResourceType(connectorID);

		if (connectorResourceType == null)
			return null;

		return connectorResourceType.getConnectorInfo().getConnectorType();
	}

}
