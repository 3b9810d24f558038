/*
 * Prepares what a virtual-service dispatch needs for a cloud connector service and hands it to the
 * runtime. The constructor only stores its inputs. prepare must then run to validate them, load
 * the connector model, build client details, apply mappings through a MappingManager that uses
 * this object as its interceptor, and fill the IData details, with resource details left to the
 * subclass. getServiceDispatch reads the fields that prepare fills, so calling it before prepare
 * passes nulls to the runtime. Helpers build request and response body metadata and a deep copy of
 * the request body from the service signature.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.MappingInterceptor;
import com.zallador.cloudstreams.mapper.MappingManager;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.IServiceDispatcher;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;

import java.io.IOException;
import java.util.Properties;

/**
 * Fields are filled in stages: the constructor sets the runtime, nodes, connection and pipeline,
 * and prepare sets the model, client, mappings and details. None of this is synchronized.
 */
public abstract class AbstractServiceDispatcher implements ICloudStreamsServiceDispatcher, MappingInterceptor {
	/**
	 * Passed as the operation name to createServiceDispatcher.
	 */
	public static final String OP_NAME = "invoke";

	protected CloudstreamServiceNode serviceNode = null;
	protected CloudstreamConnectionDataNode connectionDataNode = null;
	protected CloudstreamManagedConnection managedConnection = null;
	protected IVirtualServiceRuntime vsRun = null;
	protected IData inputPipeline = null;
	protected ClientDetails client = null;
	protected CloudStreamsConnectorType connectorModel = null;
	protected MessageMappings messageMappings = null;
	protected MessageMappings parametersMappings = null;

	/**
	 * Guards handleMapping so the mapping work runs at most once per instance, and later calls
	 * reuse the stored mappings.
	 */
	protected boolean isMappingHandled = false;
	protected ResourceDetails resourceDetails = null;
	protected IDataDetails idataDetails = null;


	public AbstractServiceDispatcher(IVirtualServiceRuntime vsRun,
			CloudstreamServiceNode serviceNode,
			CloudstreamConnectionDataNode cloudConnectionDataNode,
			CloudstreamManagedConnection managedConnection, IData pipeline) throws CloudStreamsConnectorException {
		this.vsRun = vsRun;
		this.connectionDataNode = cloudConnectionDataNode;
		this.serviceNode = serviceNode;
		this.managedConnection = managedConnection;
		this.inputPipeline = pipeline;
		// Tells the service model which connection it runs against. serviceNode and
		// cloudConnectionDataNode are dereferenced here, so a null for either fails before
		// validateInput can report it.
		this.serviceNode.getServiceNodeModel().setRuntimeConnectionName(cloudConnectionDataNode.getNodeName());
	}

	@Override
	public void prepare() throws CloudStreamsConnectorException, ServiceException {
		if(!validateInput()) {
			String msg = 
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
							"0503.0213").getMessage();	
			throw new CloudStreamsConnectorException(msg);
		}

		// Any failure in the provider lookup is wrapped, so callers only see
		// CloudStreamsConnectorException.
		try {
			connectorModel = getConnectorModel();
		} catch (Exception e) {
			throw new CloudStreamsConnectorException(e);
		}
		if(connectorModel==null) {
			String msg = 
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
							"0503.0211").getMessage();	
			throw new CloudStreamsConnectorException(msg);
		}
		// Order matters: handleMapping fills parametersMappings before initResourceDetails reads
		// it, and the pipeline returned by updatePipeline is the one handed to initIDataDetails.
		initClientDetails();
		IData inPipeline = getInputPipeline();
		handleMapping();
		inPipeline = updatePipeline(inPipeline);
		initResourceDetails(parametersMappings);
		initIDataDetails(inPipeline);
	}
	
	/**
	 * The model is looked up by provider name, connector ID and the string under "project" in the
	 * input pipeline.
	 */
	protected CloudStreamsConnectorType getConnectorModel()
			throws com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException {
		  return CloudStreamsProviderManager.getInstance().getConnectorModel(
		    connectionDataNode.getProviderName(), connectionDataNode.getConnectorID(),
		    ValuesEmulator.getString(inputPipeline,"project"));
	}
	
	/**
	 * Hook for subclasses; the base version returns the pipeline unchanged.
	 */
	protected IData updatePipeline(IData inPipeline) throws CloudStreamsConnectorException {
		return inPipeline;
	}

	protected void handleMapping() throws CloudStreamsConnectorException {
		if(isMappingHandled) {
			return;
		}
		MappingManager mappingManager = new MappingManager(this.serviceNode, this.connectionDataNode, managedConnection,
				this.inputPipeline);
		// Lets the manager call back through MappingInterceptor methods such as
		// overridenMapValues.
		mappingManager.setMappingInterceptor(this);

		mappingManager.isValidMappings();

		mappingManager.applyHighLevelMapping();

		this.messageMappings = mappingManager.getMessageMappings();

		this.parametersMappings = mappingManager.getParameterMappings();
		// The flag is set only after every step succeeds, so if a step throws, a later call reruns
		// the whole mapping.
		isMappingHandled = true;
	}

	protected void initClientDetails() {
		// The full namespace name is passed as both the first and third arguments, with the
		// provider name between them.
		client = new ClientDetails(serviceNode.getNSName().getFullName(), connectionDataNode.getProviderName(),
				serviceNode.getNSName().getFullName());
	}

	protected abstract void initResourceDetails(MessageMappings mappings) throws CloudStreamsConnectorException;

	/**
	 * Validation is disabled only when the property equals "false" in any case. "FALSE" disables
	 * it, while "no" or a missing property enables it. If no properties are available at all,
	 * setValidate is never called and IDataDetails keeps its own default.
	 */
	protected void initIDataDetails(IData pipeline) throws CloudStreamsConnectorException {
		idataDetails = new IDataDetails();
		// set Validate Input and Output property.
		Properties cfgProps = PGPropertyPlaceholderConfigurer
				.getAllProperties();

		if (cfgProps != null) {
			String validate = cfgProps.getProperty("wst.cloudConnectorService.validation");
			if (validate != null) {
				// enable schema validation
				if (validate.equalsIgnoreCase("false")) {
					idataDetails.setValidate(false);
				} else {
					idataDetails.setValidate(true);
				}
			} else {
				// enable schema validation
				idataDetails.setValidate(true);

			}

		}

	}

	protected boolean validateInput() {
		boolean status = true;
		// A null in any one of the five constructor inputs fails validation.
		if (this.vsRun == null || this.serviceNode == null || this.connectionDataNode == null || this.managedConnection == null || this.inputPipeline == null) {
			status = false;
		}
		return status;
	}

	/**
	 * Overridable hook; the base version returns the pipeline given to the constructor.
	 */
	protected IData getInputPipeline() throws ServiceException {

		return inputPipeline;
	}

	

	@Override
	public IServiceDispatcher getServiceDispatch(IVirtualServiceRuntime vsRun) {
		// The fifth argument is always null. resourceDetails is whatever the subclass's
		// initResourceDetails set, possibly null.
		IServiceDispatcher i_dispatcher = vsRun.createServiceDispatcher(
				serviceNode.getVirtualServiceName(), OP_NAME, client,
				managedConnection.getBackendConnection(), null, resourceDetails, idataDetails, messageMappings);
		return i_dispatcher;

	}
	
	/**
	 * When a native input signature exists, the body record is read from it at the path "<input
	 * signature name>/requestBody", for example "fooInput/requestBody". Otherwise it is the
	 * requestBody field of the service's input record. A missing or field-less record in that
	 * branch yields null.
	 */
	protected NSField[] createRequestMetadata() {
		NSRecord inputBodyMetadata = null;
		if(serviceNode.getServiceNodeModel().getNativeInputSignature() != null) {
			
			if (inputBodyMetadata == null	|| inputBodyMetadata.getFieldCount() == 0) {
				inputBodyMetadata = handleNativeSignature(inputBodyMetadata,
						"requestBody");
			}
		}else {

			// getInputNSRecord must find the input record here, or this call throws.
			inputBodyMetadata = (NSRecord) getInputNSRecord().getFieldByName("requestBody");

			if(inputBodyMetadata == null || inputBodyMetadata.getFieldCount() == 0){
				return null;	
			}
		}
		if (inputBodyMetadata != null) {
			return inputBodyMetadata.getFields();
		}
		return null;
	}
	
	/**
	 * Casts the field named by getInputSignatureName; a field of another type causes a
	 * ClassCastException.
	 */
	protected NSRecord getInputNSRecord(){

		String serviceOutputName = serviceNode.getInputSignatureName();

		NSField parentField = (NSRecord) serviceNode.getSignature().getInput()
				.getFieldByName(serviceOutputName);
		return (NSRecord) parentField;

	}
	
	protected NSRecord getOutputNSRecord(){

		String serviceOutputName = serviceNode.getOutputSignatureName();

		NSField parentField = (NSRecord) serviceNode.getSignature().getOutput()
				.getFieldByName(serviceOutputName);
		return (NSRecord) parentField;

	}

	/**
	 * Mirrors createRequestMetadata, using the native output signature and the path "<output
	 * signature name>/responseBody".
	 */
	protected NSField[] createResponseBodyMetadata() {
		NSRecord outputBodyMetadata = null;
		if(serviceNode.getServiceNodeModel().getNativeOutputSignature() != null) {
			
			if (outputBodyMetadata == null	|| outputBodyMetadata.getFieldCount() == 0) {
				outputBodyMetadata = handleNativeSignature(outputBodyMetadata,
						"responseBody");
			}
		} else {
			outputBodyMetadata = (NSRecord) getOutputNSRecord().getFieldByName("responseBody");
			if(outputBodyMetadata == null || outputBodyMetadata.getFieldCount() == 0){
				return null;	
			} 
		}
		if (outputBodyMetadata != null) {
			return outputBodyMetadata.getFields();
		}
		return null;
	}
	
	/**
	 * sigContext is compared ignoring case; any value other than the two body names leaves
	 * nativeSig null, and the method returns null. The incoming bodyMetadata is replaced, not
	 * read.
	 */
	private NSRecord handleNativeSignature(
			NSRecord bodyMetadata, String sigContext) {
		IData nativeSig = null;
		String path = null;
		if (sigContext.equalsIgnoreCase("requestBody")) {
			nativeSig = serviceNode.getServiceNodeModel()
					.getNativeInputSignature();
			path = serviceNode.getInputSignatureName() + "/requestBody";
		} else if (sigContext.equalsIgnoreCase("responseBody")) {
			nativeSig = serviceNode.getServiceNodeModel()
					.getNativeOutputSignature();
			path = serviceNode.getOutputSignatureName() + "/responseBody";
		}
		if (nativeSig != null) {
			// A fresh record in the current namespace is built from the native IData, so the path
			// can be resolved against it.
			NSRecord metadataNSRecord = new NSRecord(Namespace
					.current());
			metadataNSRecord.setFromData(nativeSig);

			bodyMetadata = (NSRecord) NSRecordWmPathProcessor.get(
					metadataNSRecord, path);
			return bodyMetadata;
		} else {

			return null;
		}
	}
	
	/**
	 * Returns a deep copy of "<input signature name>/requestBody" from the pipeline, or null when
	 * that node is absent. Later changes to the pipeline's body therefore leave the copy
	 * untouched. An IOException from the copy becomes a ServiceException.
	 */
	protected IData cloneOriginalRequestBody() throws ServiceException{
		IData existingRequestBody = IDataFactory.create();
		try {
			IData requestBody = (IData) IDataWmPathProcessor.getNode(
					inputPipeline, (serviceNode
							.getInputSignatureName()
							+ "/requestBody"));
			existingRequestBody = requestBody!=null?IDataUtil.deepClone(requestBody):null;
		} catch (IOException e) {
			String errMsg = 
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
							"0503.0213").getMessage();	
			throw new ServiceException(errMsg);
		}
		return existingRequestBody;

	}

}
