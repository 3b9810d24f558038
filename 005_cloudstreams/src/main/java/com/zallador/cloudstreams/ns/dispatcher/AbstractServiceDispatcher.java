/*
 * Provides the shared setup for a dispatcher that runs a cloud connector service. The constructor
 * stores the runtime, service node, connection node, managed connection and pipeline. prepare()
 * then validates them, looks up the connector model, builds client details, applies message
 * mappings and derives resource and IData details, in that fixed order. getServiceDispatch() hands
 * the values prepare() left in the fields to the virtual service runtime, so it must run after
 * prepare(). Subclasses supply initResourceDetails() and the invoke step, and can reuse helpers
 * that read body metadata from a stored native signature or from the node's declared signature.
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
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;

import java.io.IOException;
import java.util.Properties;

public abstract class AbstractServiceDispatcher implements ICloudStreamsServiceDispatcher, MappingInterceptor {

	/**
	 * Operation name passed to the runtime for every dispatcher built by getServiceDispatch().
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
	 * Set once handleMapping() has run, so later calls reuse messageMappings and
	 * parametersMappings instead of rebuilding them.
	 */
	protected boolean isMappingHandled = false;
	protected ResourceDetails resourceDetails = null;
	protected IDataDetails idataDetails = null;

	public AbstractServiceDispatcher(IVirtualServiceRuntime vsRun, CloudstreamServiceNode serviceNode,
			CloudstreamConnectionDataNode cloudConnectionDataNode, CloudstreamManagedConnection managedConnection,
			IData pipeline) throws CloudStreamsConnectorException {
		this.vsRun = vsRun;
		this.connectionDataNode = cloudConnectionDataNode;
		this.serviceNode = serviceNode;
		this.managedConnection = managedConnection;
		this.inputPipeline = pipeline;
		// Both serviceNode and cloudConnectionDataNode are dereferenced here, so they must be
		// non-null before validateInput() ever checks them; the connection node's name becomes the
		// runtime connection name on the service model.
		this.serviceNode.getServiceNodeModel().setRuntimeConnectionName(cloudConnectionDataNode.getNodeName());
	}

	@Override
	public void prepare() throws CloudStreamsConnectorException, ServiceException {
		// Service dispatcher initialization

		if (!validateInput()) {
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0213").getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

		// Any exception from the lookup is wrapped here, while a lookup that returns null is
		// reported separately below.
		try {
			this.connectorModel = CloudStreamsProviderManager.getInstance()
					.getConnectorModel(this.connectionDataNode.getProviderName(), connectionDataNode.getConnectorID());
		} catch (Exception e) {
			throw new CloudStreamsConnectorException(e);
		}

		if (this.connectorModel == null) {
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0211").getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

		initClientDetails();
		IData inPipeline = getInputPipeline();
		handleMapping();
		// Must follow handleMapping(), because that call is what fills parametersMappings; before
		// it the field is still null.
		initResourceDetails(parametersMappings);
		initIDataDetails(inPipeline);

	}

	protected void handleMapping() throws CloudStreamsConnectorException {
		if (isMappingHandled)
			return;

		// Applying the mapping
		MappingManager mappingManager = new MappingManager(this.serviceNode, this.connectionDataNode,
				this.managedConnection, this.inputPipeline);
		// Passes this object as the MappingInterceptor so the manager can call back into it while
		// mapping.
		mappingManager.setMappingInterceptor(this);
		mappingManager.isValidMappings();
		mappingManager.applyHighLevelMapping();
		messageMappings = mappingManager.getMessageMappings();
		parametersMappings = mappingManager.getParameterMappings();

		isMappingHandled = true;
	}

	protected void initClientDetails() {
		client = new ClientDetails(serviceNode.getNSName().getFullName(), this.connectionDataNode.getProviderName(),
				serviceNode.getNSName().getFullName());
	}

	/**
	 * Subclasses build resourceDetails from the parameter mappings; prepare() calls this only
	 * after mapping is applied.
	 */
	protected abstract void initResourceDetails(MessageMappings parametersMappings)
			throws CloudStreamsConnectorException;

	protected void initIDataDetails(IData pipeline) throws CloudStreamsConnectorException {
		idataDetails = new IDataDetails();

		Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
		// With no configuration properties, setValidate is never called and IDataDetails keeps its
		// own default. Otherwise validation is on unless the property equals false ignoring case:
		// "FALSE" turns it off, while "no" or an absent property leaves it on.
		if (cfgProps != null) {
			String validate = cfgProps.getProperty("wst.cloudConnectorService.validation");
			if (validate != null && validate.equalsIgnoreCase("false"))
				idataDetails.setValidate(false);
			else
				idataDetails.setValidate(true);
		}

	}

	protected boolean validateInput() {

		boolean status = true;

		// Valid only when all five constructor inputs are non-null.
		if (vsRun == null || serviceNode == null || connectionDataNode == null || managedConnection == null
				|| inputPipeline == null)
			status = false;

		return status;
	}

	protected IData getInputPipeline() throws ServiceException {
		return this.inputPipeline;
	}

	@Override
	public IServiceDispatcher getServiceDispatch(IVirtualServiceRuntime vsRun) {
		// Reads client, resourceDetails, idataDetails and messageMappings as prepare() left them;
		// if called before prepare(), these are passed as null.
		IServiceDispatcher i_dispatcher = vsRun.createServiceDispatcher(this.serviceNode.getVirtualServiceName(),
				OP_NAME, client, managedConnection.getBackendConnection(), null, resourceDetails, idataDetails,
				messageMappings);
		return i_dispatcher;
	}

	protected NSField[] createRequestMetadata() {
		// End metadata is a combination of input to input body
		NSRecord inputBodyMetadata = null;

		// A stored native input signature takes priority over the declared one; otherwise the
		// requestBody field of the input record is used, and an absent or field-less record yields
		// null.
		if (this.serviceNode.getServiceNodeModel().getNativeInputSignature() != null) {
			if (inputBodyMetadata == null || inputBodyMetadata.getFieldCount() == 0) {
				inputBodyMetadata = handleNativeSignature(inputBodyMetadata, "requestBody");
			}
		} else {

			inputBodyMetadata = (NSRecord) getInputNSRecord()
					.getFieldByName("requestBody");
			if (inputBodyMetadata == null || inputBodyMetadata.getFieldCount() == 0) {
				return null;
			}

		}

		// Also null when the native signature has no record at the requestBody path.
		if(inputBodyMetadata != null){
		return inputBodyMetadata.getFields();
		}else
			return null;
	}

	protected NSRecord getInputNSRecord() {
		String serviceOutputName = this.serviceNode.getInputSignatureName();
		NSField parentField = serviceNode.getSignature().getInput().getFieldByName(serviceOutputName);
		return (NSRecord) parentField;
	}

	protected NSRecord getOutputNSRecord() {
		String serviceOutputName = this.serviceNode.getOutputSignatureName();
		NSField parentField = serviceNode.getSignature().getOutput().getFieldByName(serviceOutputName);
		return (NSRecord) parentField;
	}

	/**
	 * Mirrors createRequestMetadata() for the output side, reading responseBody from the native
	 * output signature or from the declared output record.
	 */
	protected NSField[] createResponseBodyMetadata() {

		NSRecord outputBodyMetadata = null;

		if (this.serviceNode.getServiceNodeModel().getNativeOutputSignature() != null) {
			if (outputBodyMetadata == null || outputBodyMetadata.getFieldCount() == 0) {
				outputBodyMetadata = handleNativeSignature(outputBodyMetadata, "responseBody");
			}
		} else {

			outputBodyMetadata = (NSRecord) getOutputNSRecord()
					.getFieldByName("responseBody");
			if (outputBodyMetadata == null || outputBodyMetadata.getFieldCount() == 0) {
				return null;
			}

		}
		if(outputBodyMetadata != null){
		return outputBodyMetadata.getFields();
		}else
			return null;
	}

	/**
	 * Builds a record from the native signature IData and resolves a path of the form <signature
	 * name>/<context>; for an input signature named "in" the request path is "in/requestBody". A
	 * sigContext other than the two known ones leaves nativeSig null and returns null. The
	 * incoming bodyMetadata value is replaced, not read.
	 */
	private NSRecord handleNativeSignature(NSRecord bodyMetadata, String sigContext) {
		IData nativeSig = null;
		String path = null;
		if (sigContext.equalsIgnoreCase("requestBody")) {
			nativeSig = this.serviceNode.getServiceNodeModel().getNativeInputSignature();
			path = this.serviceNode.getInputSignatureName() + "/"
					+ "requestBody";
		} else if (sigContext.equalsIgnoreCase("responseBody")) {
			nativeSig = this.serviceNode.getServiceNodeModel().getNativeOutputSignature();
			path = this.serviceNode.getOutputSignatureName() + "/"
					+ "responseBody";
		}

		if (nativeSig != null) {
			NSRecord metadataNSRecord = new NSRecord(Namespace.current());
			metadataNSRecord.setFromData(nativeSig);
			bodyMetadata = (NSRecord) NSRecordWmPathProcessor.get(metadataNSRecord, path);
			return bodyMetadata;
		}

		return null;

	}

	/**
	 * Returns a deep copy of the pipeline's <input signature name>/requestBody document, or null
	 * when that node is absent, so callers can keep an unmodified copy while the original changes.
	 * An IOException from the lookup or clone becomes a ServiceException.
	 */
	protected IData cloneOriginalRequestBody() throws ServiceException {

		IData existingRequestBody = IDataFactory.create();
		try {
			IData requestBody = (IData) IDataWmPathProcessor.getNode(inputPipeline,
					this.serviceNode.getInputSignatureName() + "/" + "requestBody");
			existingRequestBody = requestBody != null ? IDataUtil.deepClone(requestBody) : null;
			return existingRequestBody;
		} catch (IOException e) {
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0213").getMessage();
			throw new ServiceException(errMsg);
		}
	}
}
