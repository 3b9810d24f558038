package com.zallador.cloudstreams.ns.handlers;

import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.cdk.api.Message;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionModelHandler;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.controller.ServiceManager;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

import java.util.HashMap;
import java.util.List;

/**
 * This class acts as an invoker listener for getting the values of Interaction Handler Metadata 
 * from Cloudservice node. 
 */
public class CloudStreamsHandlersInvocationService {
	
		
	
	/**
	 * Method to return the input record for cloudservice node. 
	 * 
	 * @param pipeline - Pipeline containing the inputs to be passed to ICDK APIs. 
	 * @throws Exception - Throws exception in case of any error.
	 * 
	 */
	public static void getInteractionHandlerInput(IData pipeline) throws Exception {
		try {
			// Resolves the interaction metadata, builds the handler proxy and makes its input
			// record concrete.
			NSRecord concreteInputRecord = getRecord(pipeline, "IN");
			// The concrete record must be named "Input". The 0503.0504 thrown here is caught below
			// and rethrown as 0503.0503.
			if (!"Input".equalsIgnoreCase(concreteInputRecord.getName())) {
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0504").getMessage();
				throw new CloudStreamsConnectorException(errMsg);
			}
			ValuesEmulator.put(pipeline, "Input", concreteInputRecord.getAsData());
		} catch (Exception e) {
			// Every failure, including the name check above, is logged and rethrown wrapped as
			// 0503.0503, carrying the original message.
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0503", new String[] { e.getMessage() }).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0503", new String[] { e.getMessage() }, e);
			throw new CloudStreamsConnectorException(errMsg, e);
		}
	}

	
		
	/**
	 * Method to determine the signature handling tyoe of against the input parameter supplied
	 * 
	 * @param pipeline - Pipeline containing the inputs to be passed to ICDK APIs. 
	 * @throws Exception - Throws exception in case of any error.
	 * */
	public static void getSignatureHandlingType(IData pipeline) throws Exception {
		// Default value. The finally block writes the value to the pipeline even when the lookup
		// throws, so on failure the pipeline holds "Both" while the exception still propagates.
		String signatureHandlingType = "Both";
		try {
			InteractionMetadata interactionMetadata = getInteractionMetadata(pipeline);
			InteractionHandlerProxy<Message<?>, Message<?>> ihProxy = getIhProxy(pipeline, interactionMetadata);
			signatureHandlingType = ihProxy.getSignatureHandlingType();
		} catch (Exception e) {
			throw e;
		} finally {
			ValuesEmulator.put(pipeline, "SignatureHandlingType", signatureHandlingType);
		}
	}
	
	/**
	 *  Looks up the interaction metadata of the interaction named in the pipeline's interaction context,
	 *  using the cloudservice node and its default connection.
	 */
	private static InteractionMetadata getInteractionMetadata(IData pipeline) throws Exception {
		// The pipeline must hold InteractionContext/serviceNodeName and
		// InteractionContext/metadata/name. A null service node name fails with
		// NullPointerException at the trim below.
		String cloudServiceName = (String) IDataWmPathProcessor.getNode(pipeline, "InteractionContext/serviceNodeName");
		String interactionName = (String) IDataWmPathProcessor.getNode(pipeline, "InteractionContext/metadata/name");
		NSNode nsNode = Namespace.current().getNode(cloudServiceName.trim());
		// The named node must be a CloudstreamServiceNode, otherwise the cast throws
		// ClassCastException.
		CloudstreamServiceNode serviceNode = (CloudstreamServiceNode) nsNode;
		// The connection is the service node's default connection. Its provider name selects the
		// metadata, together with the connector ID, service name, interaction name and service
		// subtype.
		NSNode connectionDataNode = Namespace.current().getNode(NSName.create(serviceNode.getServiceNodeModel().getDefaultConnectionName()));
		CloudstreamConnectionDataNode cloudConnectionDataNode = (CloudstreamConnectionDataNode) connectionDataNode;
		InteractionMetadata interactionMetadata = UpdateUtil.getInteractionMetadata(cloudConnectionDataNode.getProviderName()
				, serviceNode.getServiceNodeModel().getConnectorID(), serviceNode.getServiceNodeModel().getServiceName(), interactionName, serviceNode.getServiceType().getSubtype());
		return interactionMetadata;
	}

	/**
	 * Validates that all the inputs are present and not empty.
	 * 
	 * @param nsName - Interaction Handler class qualified name or IS service name.
	 * @param type - Interaction Handler model type.
	 * @param connectorID - Connector ID of cloudservice to which interaction belogns.
	 * @param icIdata - IData containing interaction context to be passed to execute cloudservice.
	 */
	private static void validateInputs(String nsName, String type, String connectorID, IData icIdata)
			throws Exception {
		// Null or empty strings are rejected with 0503.0504. icIdata is only checked for null.
		if (nsName == null || type == null || connectorID == null || icIdata == null || nsName.isEmpty()
				|| type.isEmpty() || connectorID.isEmpty()) {
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0504").getMessage();
			throw new CloudStreamsConnectorException(errMsg);
		}
	}

	/**
	 * Builds the interaction context from the supplied IData. If it carries no interaction model handler,
	 * one is created from nsName and type, and the supplied metadata is set.
	 * 
	 * @param nsName - Interaction Handler class qualified name or IS service name.
	 * @param type - Interaction Handler model type.
	 * @param connectorID - Connector ID of cloudservice to which interaction belogns.
	 * @param icIdata - IData containing interaction context to be passed to execute cloudservice.
	 * @param metadata - Interaction meta data from which interaction context will be constructed as defined
	 * @return InteractionContext generated from icIdata and parameters provided as input
	 */
	private static InteractionContext getInteractionContext(String nsName, String type, String connectorID, IData icIdata,
			InteractionMetadata metadata) throws CloudStreamsConnectorException, Exception {
		InteractionContext iContext = null;
		if (icIdata != null) {
			// Created reflectively, so InteractionContext needs an accessible no-argument
			// constructor.
			iContext = (InteractionContext) InteractionContext.class.newInstance();
			iContext.setIData(icIdata);
			//updating IntModelHandler, InteractionMetadata in interactionContext
			if (iContext.getMetadata() == null || iContext.getMetadata().getInteractionModelHandler() == null) {
				InteractionModelHandler modelHandler = new InteractionModelHandler();
				modelHandler.setNSName(nsName);
				modelHandler.setType(type);
				iContext.setIntModelHandler(modelHandler);
				iContext.setMetadata(metadata);
			}
			// Sub-interaction metadata is always recomputed from the service node named in the
			// context.
			CloudstreamServiceNode cloudServiceNode = (CloudstreamServiceNode) Namespace.current().getNode(
					iContext.getServiceNodeName());
			//updating SubInteractionMetadata in interactionContext
			HashMap<String, InteractionMetadata> subInteractionMetadata = UpdateUtil.getSubInteractionMetadata(
					cloudServiceNode, null, iContext.getOptions());
			iContext.setSubInteractionMetadata(subInteractionMetadata);
		}
		return iContext;
	}

	/**
	 * Returns the interaction handler object based on supplied parameters
	 * 
	 * @param pipeline
	 * @param interactionMetadata
	 * @return InteractionHandlerProxy generated from interactionHandler classname , type and interaction invocation context supplied.
	 * @throws Exception = exception in case there was any error during instance creation of interactionHandler i.e ICDK or IS Interaction Handler Implementation
	 */
	private static InteractionHandlerProxy<Message<?>, Message<?>> getIhProxy(IData pipeline, InteractionMetadata interactionMetadata)
			throws Exception {
		String nsName = (String) IDataWmPathProcessor.getNode(pipeline, "InteractionHandler/nsName");
		String type = (String) IDataWmPathProcessor.getNode(pipeline, "InteractionHandler/type");
		String connectorID = (String) IDataWmPathProcessor.getNode(pipeline, "connectorID");
		IData icIdata = (IData) IDataWmPathProcessor.getNode(pipeline, "InteractionContext");

		validateInputs(nsName, type, connectorID, icIdata);
		InteractionContext interactionContext = getInteractionContext(nsName, type, connectorID, icIdata,
				interactionMetadata);
		
		//for multipart interactions the multipart interaction handler is used
		if (ServiceManager.isMultiparts(interactionMetadata, interactionContext.getOptions().getPartContainer())) {
			InteractionModelHandler multiPartHandler = new InteractionModelHandler();
			multiPartHandler.setNSName("com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler");
			// With type "java", the proxy loads this as a JavaInteractionHandler, or as the
			// dynamic variant when the metadata type is DYNAMIC.
			multiPartHandler.setType("java");
			interactionContext.setIntModelHandler(multiPartHandler);
		} else {
			interactionContext.setIntModelHandler(interactionMetadata.getInteractionModelHandler());
		}
		
		return new InteractionHandlerProxy<Message<?>, Message<?>>(interactionContext);
	}

	/**
	 * Method to return the concrete record of the interaction handler for cloudservice node, as an input
	 * in case @param context is IN and as an output in case @param context is OUT. 
	 * 
	 * @param pipeline - Pipeline containing the inputs to be passed to ICDK APIs.
	 * @param context - Determines whether the concrete record to be returned is input or output.
	 * @return NSRecord concrete input or output record
	 */
	private static NSRecord getRecord(IData pipeline, String context) throws Exception {
		// If context is neither "IN" nor "OUT", this empty record is the one made concrete.
		NSRecord record = new NSRecord(Namespace.current());
		InteractionMetadata interactionMetadata = getInteractionMetadata(pipeline);
		InteractionHandlerProxy<Message<?>, Message<?>> ihProxy = getIhProxy(pipeline, interactionMetadata);
		if ("IN".equals(context)) {
			record = ihProxy.getInput();
		} else if ("OUT".equals(context)) {
			record = ihProxy.getOutput();
		}
		NSRecord concreteOutputRecord = createConcreteRecord(interactionMetadata, record);
		return concreteOutputRecord;
	}

	/**
	 * Method to return the output record for cloudservice node. 
	 * 
	 * @param pipeline - Pipeline containing the inputs to be passed to ICDK APIs. 
	 * @throws Exception - Throws exception in case of any error.
	 * */
	public static void getInteractionHandlerOutput(IData pipeline) throws Exception {
		try {
			NSRecord concreteOutputRecord = getRecord(pipeline, "OUT");
			// The concrete record must be named "Output". The 0503.0504 thrown here is caught
			// below and rethrown as 0503.0503.
			if (!"Output".equalsIgnoreCase(concreteOutputRecord.getName())) {
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0504").getMessage();
				throw new CloudStreamsConnectorException(errMsg);
			}
			ValuesEmulator.put(pipeline, "Output", concreteOutputRecord.getAsData());
		} catch (Exception e) {
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0503", new String[] { e.getMessage() }).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0503", new String[] { e.getMessage() }, e);
			throw new CloudStreamsConnectorException(errMsg, e);
		}
	}

	/**
	 * Creates a concrete record from the given record, using the nested document level and
	 * namespace reference settings of the interaction configuration. 
	 * 
	 * @param interactionMetadata - Interaction metadata from which the concreteness is to be checked 
	 * @param nsRecord - NSRecord which is selected for processing
	 * @return NSRecord value to which concreteness will be applied
	 */
	private static NSRecord createConcreteRecord(InteractionMetadata interactionMetadata, NSRecord nsRecord) {
		int nestedDocumentLevel = interactionMetadata.getConfiguration().getNestedDocumentLevel();
		boolean allowNSReference = interactionMetadata.getConfiguration().isAllowNSReferenceInSignature();
		NSRecord concreteOutputRecord;
		// XPath mapping models are fetched and passed only when namespace references are allowed
		// in the signature.
		if (allowNSReference) {
			List<MappingsModel> mappingModels = interactionMetadata.getXPathMappingModels(null, null);
			concreteOutputRecord = ServiceManager.constructConcreteRecord(nsRecord, nestedDocumentLevel, mappingModels,
					allowNSReference);
		} else {
			concreteOutputRecord = ServiceManager.constructConcreteRecord(nsRecord, nestedDocumentLevel);
		}
		return concreteOutputRecord;
	}

}
