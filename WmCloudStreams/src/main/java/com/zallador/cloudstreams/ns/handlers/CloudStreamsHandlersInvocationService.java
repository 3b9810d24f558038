/*
 * Resolves a cloud service's interaction metadata from the pipeline, builds an interaction handler
 * proxy for it, and writes that handler's signature handling type, input record or output record
 * back into the pipeline. getInteractionMetadata finds the service node and its connection details
 * and asks the metadata service for the interaction. getIhProxy reads the handler name, type,
 * connector ID and InteractionContext from the pipeline, checks them, and builds a context with a
 * multipart or metadata-defined model handler. getRecord asks the proxy for its input or output
 * record and expands it through createConcreteRecord. Each public entry point recomputes the
 * metadata and the proxy, so nothing carries over between calls.
 */
package com.zallador.cloudstreams.ns.handlers;

import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.cdk.api.Message;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionModelHandler;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.controller.ServiceManager;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.RelationTypeFilter;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

import java.util.HashMap;
import java.util.List;

public class CloudStreamsHandlersInvocationService {

	/**
	 * The finally block writes SignatureHandlingType on every path. On failure the pipeline still
	 * gets the default "Both" while the exception propagates to the caller.
	 */
	public static void getSignatureHandlingType(IData pipeline) throws Exception {
		String signatureHandlingType = "Both";
		try {
			InteractionMetadata interactionMetadata = getInteractionMetadata(pipeline);
			InteractionHandlerProxy<Message<?>, Message<?>> ihProxy = getIhProxy(pipeline,interactionMetadata);
			signatureHandlingType = ihProxy.getSignatureHandlingType();
		} catch (Exception e) {
			throw e;
		} finally {
			ValuesEmulator.put(pipeline, "SignatureHandlingType",
					signatureHandlingType);
		}
	}

	/**
	 * The handler's record must be named "Input", ignoring case: "input" passes and "Request"
	 * fails with message 0503.0504. Every failure, that one included, is logged as 0503.0503 and
	 * rethrown as a CloudStreamsConnectorException with the original as its cause.
	 */
	public static void getInteractionHandlerInput(IData pipeline)
			throws Exception {
		try {
			NSRecord concreteInputRecord = getRecord(pipeline, "IN");
			if (!("Input").equalsIgnoreCase(concreteInputRecord.getName())) {
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0504")
						.getMessage();
				throw new CloudStreamsConnectorException(errMsg);
			}
			ValuesEmulator.put(pipeline, "Input",
					concreteInputRecord.getAsData());

		} catch (Exception e) {
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0503",
							new String[] { e.getMessage() }).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error(
					"0503.0503",
					new String[] { e.getMessage() }, e);
			throw new CloudStreamsConnectorException(errMsg, e);
		}

	}

	/**
	 * Both names are read from the InteractionContext document in the pipeline. A missing service
	 * name fails with a NullPointerException at trim, and a node of another kind fails the
	 * CloudstreamServiceNode cast.
	 */
	private static InteractionMetadata getInteractionMetadata(IData pipeline) throws Exception{
		String cloudServiceName = (String) IDataWmPathProcessor.getNode(
				pipeline, "InteractionContext/serviceNodeName");
		String interactionName = (String) IDataWmPathProcessor.getNode(
				pipeline, "InteractionContext/metadata/name");
		NSNode nsNode = Namespace.current().getNode(cloudServiceName.trim());
		CloudstreamServiceNode serviceNode = (CloudstreamServiceNode) nsNode;		
		
    	String connectionName = serviceNode.getServiceNodeModel().getDefaultConnectionName();
    	String connectorID = null;
    	String providerName = null;
    	String connectionType = null;
    	
    	// With no default connection, or the literal placeholder "$connectionAlias", the connector
    	// ID comes from the pipeline's top-level connectorID. The provider is looked up from that
    	// ID, and the connection type is fixed to sagcloud.
    	if(connectionName==null || connectionName.isEmpty() || connectionName.equals("$connectionAlias")){
    		connectorID = IDataUtil.getString(pipeline.getCursor(), "connectorID");

    	    CloudStreamsProviderManager pManager = CloudStreamsProviderManager.getInstance();
    	    CloudStreamsProvider provider = pManager.getProviderFromConnectorID(connectorID);
    	    providerName = provider.getProviderName();
    	    connectionType = ConnectionType.sagcloud.toString();
    	}
    	else{
    		// Otherwise the named connection node supplies the connection type, the provider and
    		// the connector ID together.
    		NSNode connectionDataNode = Namespace.current().getNode(NSName.create(serviceNode.getServiceNodeModel().getDefaultConnectionName()));
    		CloudstreamConnectionDataNode cloudConnectionDataNode = (CloudstreamConnectionDataNode) connectionDataNode;
    		connectionType = cloudConnectionDataNode.getConnectionType();
    		providerName = cloudConnectionDataNode.getProviderName();
    		connectorID = cloudConnectionDataNode.getConnectorID();
    	}
		
		
		// The lookup is limited to mappings for the resolved connection type and also includes
		// hidden interactions.
		InteractionTypeFilter interactionFilter = new InteractionTypeFilter();
        interactionFilter.addRelationFilter(RelationTypeFilter.createMapFilter(connectionType));
        interactionFilter.setIncludeHidden(true);
        InteractionMetadata interactionMetadata = CloudstreamInteractionMetadataService.getInteractionMetadata(
        													providerName, 
        													connectorID,
                                                            serviceNode.getServiceNodeModel().getServiceName(),
                                                            interactionName,
                                                            serviceNode.getServiceType().getSubtype(),
                                                            interactionFilter);
        
        return interactionMetadata;
	}
	/**
	 * A null or empty name, type or connector ID, or a null context document, fails with message
	 * 0503.0504. An empty context document still passes.
	 */
	private static void validateInputs(String nsName,String type, String connectorID,IData icIdata) throws  Exception{
		if(nsName == null || type == null || connectorID == null || icIdata== null || nsName.isEmpty() || type.isEmpty() || connectorID.isEmpty())
		{
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0504")
					.getMessage();
			throw new CloudStreamsConnectorException(errMsg);			
		}
	}
	
	/**
	 * Returns null only when the context document is null, which getIhProxy rules out by
	 * validating first. Class.newInstance needs a public no-arg constructor, and reflection
	 * failures propagate.
	 */
	private static InteractionContext getInteractionContext(String nsName,String type, String connectorID,IData interactionContextIdata, InteractionMetadata metadata) throws  CloudStreamsConnectorException, Exception{

				InteractionContext iContext = null;
				
			
			  if( interactionContextIdata != null ){
				  iContext =   InteractionContext.class.newInstance();
				  iContext.setIData( interactionContextIdata);
				  
					// A model handler built from the pipeline's nsName and type, plus the resolved
					// metadata, is installed only when the document carries no metadata or
					// handler. Otherwise the document's own values are kept.
					if(iContext.getMetadata() == null || iContext.getMetadata().getInteractionModelHandler() == null){
							    InteractionModelHandler modelHandler = new InteractionModelHandler();
						        modelHandler.setNSName(nsName);
						        modelHandler.setType(type);
						        iContext.setIntModelHandler(modelHandler);
						        iContext.setMetadata(metadata);
					}
				  
				 // Sub-interaction metadata comes from the service node named inside the context
				 // and uses the context's own options.
				 CloudstreamServiceNode cloudServiceNode = (CloudstreamServiceNode) Namespace.current().getNode(iContext.getServiceNodeName());
				 HashMap<String,InteractionMetadata> subInteractionMetadata = CloudstreamInteractionMetadataService.getSubInteractionMetadata(cloudServiceNode, null, iContext.getOptions());
				 iContext.setSubInteractionMetadata(subInteractionMetadata);
			}
			return iContext;
		}
	
	@SuppressWarnings("unchecked")
	private static InteractionHandlerProxy<Message<?>, Message<?>> getIhProxy(
			IData pipeline,InteractionMetadata interactionMetadata) throws Exception {
			
		String nsName = (String) IDataWmPathProcessor.getNode(pipeline,
				"InteractionHandler/nsName");
		String type = (String) IDataWmPathProcessor.getNode(pipeline,
				"InteractionHandler/type");
		String connectorID = (String) IDataWmPathProcessor.getNode(pipeline,
				"connectorID");
		IData icIdata = (IData) IDataWmPathProcessor.getNode(pipeline,
				"InteractionContext");
		
			
		  	validateInputs(nsName,type,connectorID,icIdata);
			InteractionContext interactionContext = getInteractionContext(nsName, type,connectorID, icIdata, interactionMetadata);
			
			// One of the two branches always runs, so the handler set during context building is
			// replaced here. Multipart interactions get the Java MultipartInteractionHandler, and
			// the rest get the handler declared in the metadata.
			if (ServiceManager.isMultiparts(interactionMetadata,interactionContext.getOptions().getPartContainer())) {
				InteractionModelHandler multiPartHandler = new InteractionModelHandler();
				multiPartHandler.setNSName("com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler");
				multiPartHandler.setType("java");
				interactionContext.setIntModelHandler(multiPartHandler);
			}
			else {
				interactionContext.setIntModelHandler(interactionMetadata.getInteractionModelHandler());
			}
			InteractionHandlerProxy<Message<?>, Message<?>> ihProxy = new InteractionHandlerProxy<>(interactionContext);

			return ihProxy;
	
		}
	
	
	/**
	 * The context must be "IN" or "OUT". Any other value leaves an empty record tied to the
	 * current namespace, and that empty record is still passed to createConcreteRecord.
	 */
	private static NSRecord getRecord(IData pipeline,String context)throws Exception
			 {
			NSRecord record = new NSRecord(Namespace.current());


	  try {
		InteractionMetadata interactionMetadata = getInteractionMetadata(pipeline);
		InteractionHandlerProxy<Message<?>, Message<?>> ihProxy = getIhProxy(pipeline,interactionMetadata);
		

		if ("IN".equals(context)) {
			record = ihProxy.getInput();
		} else if ("OUT".equals(context)) {
			record = ihProxy.getOutput();
		}
		NSRecord concreteOutputRecord = createConcreteRecord(interactionMetadata,record);



		return concreteOutputRecord;
	
	  }catch (Exception e) {
		  throw e;
	  }
	}


	
	/**
	 * Mirrors getInteractionHandlerInput with the "Output" name check, the same message codes and
	 * the same wrapping.
	 */
	public static void getInteractionHandlerOutput(IData pipeline)
			throws Exception {
		try {
			NSRecord concreteOutputRecord = getRecord(pipeline, "OUT");
			if (!("Output").equalsIgnoreCase(concreteOutputRecord.getName())) {
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0504")
						.getMessage();
				throw new CloudStreamsConnectorException(errMsg);
			}
			ValuesEmulator.put(pipeline, "Output",
					concreteOutputRecord.getAsData());

		} catch (Exception e) {
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0503",
							new String[] { e.getMessage() }).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error(
					"0503.0503",
					new String[] { e.getMessage() }, e);
			throw new CloudStreamsConnectorException(errMsg, e);
		}

	}


	/**
	 * The nesting depth comes from the interaction's configuration. When namespace references are
	 * allowed in signatures, the XPath mapping models, fetched with both filters null, are passed
	 * along so the expansion can use them.
	 */
	private static NSRecord createConcreteRecord(InteractionMetadata interactionMetadata, NSRecord nsRecord ){
		NSRecord concreteOutputRecord;
		
		int nestedDocumentLevel = interactionMetadata.getConfiguration().getNestedDocumentLevel();
		boolean allowNSReference = interactionMetadata.getConfiguration().isAllowNSReferenceInSignature();
		if (allowNSReference) {
			List<MappingsModel> mappingModels = interactionMetadata.getXPathMappingModels(null,null);
			concreteOutputRecord = ServiceManager.constructConcreteRecord(nsRecord,nestedDocumentLevel,mappingModels,allowNSReference);
		} else {
			concreteOutputRecord = ServiceManager.constructConcreteRecord(nsRecord,nestedDocumentLevel);
		}
		
		return concreteOutputRecord;
		
		
	}
}
