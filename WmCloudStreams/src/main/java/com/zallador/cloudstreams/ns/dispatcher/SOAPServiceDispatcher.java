/*
 * Prepares and runs a SOAP connector operation through a virtual-service dispatcher, then writes
 * the result back into the caller's pipeline. prepare finds the interaction in the connector model
 * and, when that interaction has a handler, builds a bridge whose metadata later supplies the SOAP
 * action and post-processes the response. initIDataDetails and initResourceDetails gather the
 * request headers and body from the service input document, fill in defaults and doctypes, and
 * record the SOAP version, action and MTOM flag. invoke runs the dispatcher and places
 * responseHeaders plus either responseBody or fault under the output signature name. The
 * dispatcherMetadata and dispatcherBridge fields carry state from prepare into getSoapAction and
 * invoke.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.soap.SOAPDispatcherMetadata;
import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.metadata.handler.config.InteractionConfiguration;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.metadata.handler.wsdl11.SOAPConnectorConfiguration;
import com.zallador.cloudstreams.metadata.handler.wsdl11.SOAPInteractionConfiguration;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.ServiceContext;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.IServiceDispatcher;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.SoapResourceDetails;
import com.zallador.cloudstreams.vs.api.XPathMapValue;
import com.zallador.cloudstreams.vs.impl.VirtualServiceDispatcher;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;

import java.util.List;

/**
 * Implementation of Dispatcher for dispatching invoke on SOAP connector
 * operations.
 * 
 */
public class SOAPServiceDispatcher extends AbstractServiceDispatcher {

	/**
	 * Constructs a new instance of {@link SOAPServiceDispatcher}
	 */
	public SOAPServiceDispatcher(IVirtualServiceRuntime vsRun,
			CloudstreamServiceNode serviceNode,
			CloudstreamConnectionDataNode cloudConnectionDataNode,
			CloudstreamManagedConnection managedConnection, IData pipeline)
			throws CloudStreamsConnectorException {
		super(vsRun, serviceNode, cloudConnectionDataNode, managedConnection,
				pipeline);
	}

	/**
	 * Comes from the bridge in prepare or from setCustomMetadata; when it is set and has a SOAP
	 * action, that action wins over the design-time one, and invoke hands it the response for
	 * post-processing.
	 */
	SOAPDispatcherMetadata dispatcherMetadata = null;
	/**
	 * Non-null only when the matched interaction declares a handler; invoke uses this as its
	 * signal to let the handler set the response body.
	 */
	SOAPServiceDispatcherBridge dispatcherBridge = null;

	/**
	 * Reads client, resourceDetails, idataDetails and messageMappings as they stand at call time,
	 * so they must already be initialised or the dispatcher is built with whatever values they
	 * hold.
	 */
	protected IServiceDispatcher getServiceDispatch() {
		IServiceDispatcher dispatcher = vsRun.createServiceDispatcher(
				serviceNode.getVirtualServiceName(), "invoke",
				client, managedConnection.getBackendConnection(), null,
				resourceDetails, idataDetails, messageMappings);
		return dispatcher;
	}

	/**
	 * Looked up again on every call through the provider manager by connector ID; the cast
	 * requires the connector's configuration to be SOAP-specific, otherwise a ClassCastException
	 * is raised.
	 */
	protected SOAPConnectorConfiguration configuration() {
		ConnectorResourceType connectorResourceType = CloudStreamsProviderManager
				.getInstance().getConnectorResourceType(
						connectionDataNode.getConnectorID());
		ConfigurationManager configurationManager = connectorResourceType
				.getConfigurationManager();
		return (SOAPConnectorConfiguration) configurationManager
				.getConnectorConfiguration();
	}

	@Override
	public void prepare() throws CloudStreamsConnectorException,
			ServiceException {
		try {
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",
					"Cloning of the request body has been completed.");
			// The base preparation runs before the bridge is built, so the bridge receives
			// parametersMappings, inputPipeline and idataDetails as they stand after it.
			super.prepare();

			// set the connector model that has been selected by the user

			connectorModel = CloudStreamsProviderManager
					.getInstance()
					.getConnectorModel(connectionDataNode.getProviderName(),
							connectionDataNode.getConnectorID());
			// Interaction names are compared ignoring case and the loop does not stop at the first
			// match, so if several entries match, each one with a handler builds a fresh bridge
			// and the last one wins.
			List<InteractionType> serviceOperations = CloudstreamModelAccessor
					.getServiceOperations(connectorModel,
							serviceNode.getServiceName());
			for (InteractionType interactionType : serviceOperations) {
				if (serviceNode.getInteractionName().equalsIgnoreCase(
						interactionType.getName())) {
					if (interactionType.getHandler() != null) { // it is a
																// custom
																// invocation
						dispatcherBridge = new SOAPServiceDispatcherBridge(
								serviceNode, connectionDataNode,
								managedConnection.getBackendConnection(),
								parametersMappings, inputPipeline, idataDetails);
						// The clone is taken before prepareInteractionHandlerRequestBody strips
						// the input document, so the handler sees the original body rather than an
						// empty one.
						prepareInteractionHandlerRequestBody(cloneOriginalRequestBody());
						// When the bridge returns null metadata, idataDetails is left as the base
						// set it and getSoapAction falls back to the design-time model.
						dispatcherMetadata = dispatcherBridge.prepare();
						if (dispatcherMetadata != null
								&& dispatcherBridge != null)
							dispatcherBridge.populateIDataDetails(idataDetails);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a ServiceException from the base, is logged with its cause
			// and rethrown as CloudStreamsConnectorException carrying the same message text.
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0503",
							new String[] { e.getMessage() }).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0503",
					new String[] { e.getMessage() }, e);
			throw new CloudStreamsConnectorException(errMsg, e);
		}
	}

	/**
	 * Add the existing request body to the request document in the pipeline in
	 * order for the old request body to be processed by the customized
	 * interaction.
	 * 
	 * @param existingRequestBody
	 */
	private void prepareInteractionHandlerRequestBody(
			IData existingRequestBody) {
		// Requires a document under the input signature name; without one, getCursor on the null
		// result throws.
		IDataCursor cursor = inputPipeline.getCursor();
		IData serviceInput = (IData) IDataUtil.get(cursor,
				serviceNode.getInputSignatureName());
		IDataCursor cursorInput = serviceInput.getCursor();
		// remove request headers and request body from the input document as
		// it is a custom interaction.
		cursorInput.first("requestHeaders");
		cursorInput.delete();
		cursorInput.first("requestBody");
		cursorInput.delete();
		// A null clone leaves the input document with no requestBody entry at all.
		if (existingRequestBody != null) {
			ValuesEmulator.put(serviceInput, "requestBody",
					existingRequestBody);
		}
		cursorInput.destroy();
		cursor.destroy();
	}

	@Override
	protected void initResourceDetails(MessageMappings parameterMappings) {
		SoapResourceDetails tmpResourceDetails = new SoapResourceDetails();
		String soapVersion = configuration().getSoapVersion();
		// Only the text "1.2", in any case, switches to SOAP 1.2; any other value, such as "1.1",
		// keeps the default of SoapResourceDetails.
		if (soapVersion.equalsIgnoreCase("1.2")) {
			tmpResourceDetails.setSoap12(true);
		}
		// Prefers the action from the handler metadata, so the result depends on whether prepare
		// has already run.
		String soapAction = getSoapAction();
		if (soapAction != null) {
			tmpResourceDetails
					.setSoapAction(soapAction);
		}

		String serviceName = serviceNode.getServiceName();
		String interactionName = serviceNode.getInteractionName();
		// MTOM is set only when the interaction's configuration is SOAP-specific; otherwise the
		// default of SoapResourceDetails stays.
		InteractionConfiguration interactionConfiguration = configuration()
				.getServiceConfiguration(serviceName).getInteractionConfiguration(
						interactionName);
		if (interactionConfiguration instanceof SOAPInteractionConfiguration) {
			SOAPInteractionConfiguration soapOprnConfig = (SOAPInteractionConfiguration) interactionConfiguration;
			tmpResourceDetails.setMtom(soapOprnConfig
					.isEnableMtom());
		}

		// Assigned only once fully built, so getXPathMapValue never sees a half-filled object.
		this.resourceDetails = tmpResourceDetails;
	}

	/**
	 * Roots an XPath in the SOAP envelope by the container of its document: for example "ns:Auth"
	 * in requestHeaders becomes "/env:Envelope/env:Header/ns:Auth". Paths in any other container
	 * are returned unchanged with no env prefix bound.
	 */
	protected XPathMapValue getXPathMapValue(ValueType valueType,
			String mapContext) {
		String xpathValue = valueType.contentValue();
		XPathMapValue xpathMapValue = null;

		ServiceContext serviceContext = ServiceContext.getContext(
				serviceNode.getServiceNodeModel(),
				valueType.getDocumentRef(), mapContext);

		if ("requestHeaders".equals(serviceContext.namespaceContainer())) {
			xpathMapValue = new XPathMapValue("/env:Envelope/env:Header/"
					+ xpathValue);
		} else if ("requestBody".equals(serviceContext.namespaceContainer())) {
			xpathMapValue = new XPathMapValue("/env:Envelope/env:Body/"
					+ xpathValue);
		} else {
			return new XPathMapValue(xpathValue);
		}

		// The env prefix is bound to the SOAP 1.1 envelope namespace only when resourceDetails is
		// a SoapResourceDetails without SOAP 1.2; a null or different resourceDetails gets the
		// SOAP 1.2 namespace.
		if (resourceDetails instanceof SoapResourceDetails
				&& !((SoapResourceDetails) resourceDetails).isSoap12()) {
			xpathMapValue.addNamespace("env",
					"http://schemas.xmlsoap.org/soap/envelope/");
		} else {
			xpathMapValue.addNamespace("env",
					"http://www.w3.org/2003/05/soap-envelope");
		}

		return xpathMapValue;
	}

	@Override
	protected void initIDataDetails(IData pipeline)
			throws CloudStreamsConnectorException {
		// The base fills the generic details first; the SOAP-specific parts below overwrite or add
		// to them.
		super.initIDataDetails(pipeline);

		// A fresh empty document, so no transport headers from the pipeline are carried over here.
		idataDetails.setRequestTransportHeaders(IDataFactory.create());

		String serviceInputName = serviceNode.getInputSignatureName();

		// get the individual input parts from the pipeline,

		// request headers
		IData inputHeadersIData = (IData) IDataWmPathProcessor.getNode(
				pipeline, serviceInputName + "/" + "requestHeaders");
		// The headers may be absent; populateRequestHeaders creates a document only when custom
		// headers are configured, otherwise null is stored.
		inputHeadersIData = populateRequestHeaders(inputHeadersIData);
		idataDetails.setRequestSoapHeadersMetadata(createRequestHeaderMetadata());
		idataDetails.setRequestSoapHeaders(inputHeadersIData);

		// request body
		IData inputBodyIData = (IData) IDataWmPathProcessor.getNode(pipeline,
				serviceInputName + "/" + "requestBody");
		// Must precede populateRequestBody, because setDefaultValueFromBOPath reads
		// getRequestBodyMetadata and returns the body untouched when it is null.
		idataDetails.setRequestBodyMetadata(createRequestMetadata());
		inputBodyIData = populateRequestBody(inputBodyIData);
		idataDetails.setRequestBody(inputBodyIData);
		idataDetails.setIncludeXsiNillAttr(true);
		// additional metadata if present
		idataDetails.setResponseBodyMetadata(createResponseBodyMetadata());
		idataDetails.setResponseSoapHeadersMetadata(createResponseHeaderMetadata());

		idataDetails.setFaultResponseDetailMetadata(createFaultResponseDocType());

	}

	/**
	 * Stamps the business object type as the doctype of the body node found at the business object
	 * path. The first path segment is stripped for the metadata lookup, e.g. "body/Account"
	 * becomes "Account"; a path with no slash is used whole. The data lookup uses the full path,
	 * so the same node is stamped once per top-level field, and the first field lacking the path
	 * ends the loop.
	 */
	private IData setDefaultValueFromBOPath(IData inputBodyIData) {
		NSField[] fields = this.idataDetails.getRequestBodyMetadata();
		if (fields == null
				|| getServiceNodeModel().getBusinessObject() == null)
			return inputBodyIData;

		String pathToGet = getServiceNodeModel().getBusinessObject()
				.getBusinessObjectPath();
		if (pathToGet == null)
			return inputBodyIData;

		pathToGet = pathToGet.substring(pathToGet.indexOf("/") + 1,
				pathToGet.length());
		for (int i = 0; i < fields.length; i++) {
			NSField recordField = NSRecordWmPathProcessor.get(
					(NSRecord) fields[i], pathToGet);
			if (recordField == null)
				return inputBodyIData;
			Object o = IDataWmPathProcessor.getNode(inputBodyIData,
					getServiceNodeModel().getBusinessObject()
							.getBusinessObjectPath());
			if(o != null){
			String defaultValue = getServiceNodeModel().getBusinessObject()
					.getBusinessObjectType();
			if(o instanceof IData)
			setValue(defaultValue, new IData[]{(IData)o});
			else if(o instanceof IData[])
				setValue(defaultValue, (IData[])o);
			}
		}
		return inputBodyIData;
	}

	/**
	 * Assumes the node model is SOAP-specific; any other model type makes the cast throw.
	 */
	private SOAPServiceNodeModel getServiceNodeModel() {
		return (SOAPServiceNodeModel) serviceNode.getServiceNodeModel();
	}

	/**
	 * Method populates custom user data if provided for the input headers
	 * 
	 * @param inputHeadersIData
	 */
	protected IData populateRequestHeaders(IData inputHeadersIData) {
		// Each active custom header is keyed by the name of the first field of the record it names
		// in the namespace; records that are missing or empty are skipped. A non-null value
		// already in the pipeline is kept, otherwise the header's default is copied in.
		CustomHeader[] inputHeaders = getServiceNodeModel()
				.getCustomInputHeaders();
		if (inputHeaders == null || inputHeaders.length == 0)
			return inputHeadersIData;
		if (inputHeadersIData == null)
			inputHeadersIData = IDataFactory.create();
		IDataCursor inputHeadersCursor = inputHeadersIData.getCursor();

		for (CustomHeader customHeader : inputHeaders) {
			// iterate over each custom input SOAP Headers generated from WSDL
			// headers namespace
			if (customHeader.isActive()) {
				NSNode nsNode = Namespace.current().getNode(
						customHeader.getNsName());
				if (nsNode instanceof NSRecord
						&& ((NSRecord) nsNode).getFieldCount() > 0) {
					String headerName = ((NSRecord) nsNode).getField(0)
							.getName();
					Object value = null;
					if (inputHeadersCursor.first(headerName)) {
						value = inputHeadersCursor.getValue();
					}
					if (value == null) {
						value = customHeader.getDefaultValue();
						populateDefaultValue(inputHeadersCursor, headerName,
								value);
					}
				}
			}
		}
		inputHeadersCursor.destroy();
		return inputHeadersIData;
	}

	/**
	 * Method populates custom user data if provided for the custom SOAP Body in
	 * document mode
	 * 
	 * @param inputBodyIData
	 */
	protected IData populateRequestBody(IData inputBodyIData) {

		// With no custom doc types, a non-null body goes through the business object default
		// instead and a null body stays null. With doc types, a null body becomes an empty
		// document, so each path lookup finds nothing and nothing is stamped.
		CustomDocType[] inputDocTypes = getServiceNodeModel()
				.getCustomInputDocTypes();
		if (inputDocTypes == null || inputDocTypes.length == 0)
			if(inputBodyIData != null)
				return setDefaultValueFromBOPath(inputBodyIData);
			else
				return inputBodyIData;
		if (inputBodyIData == null)
			inputBodyIData = IDataFactory.create();

		for (CustomDocType customDocType : inputDocTypes) {
			// iterate over each custom SOAP Body doc type and set its doctype
			Object o = IDataWmPathProcessor.getNode(inputBodyIData, customDocType.getPath());
			if(o != null){
			if(o instanceof IData)
			setValue(customDocType.getUserType(), new IData[]{(IData)o});
			else if(o instanceof IData[])
				setValue(customDocType.getUserType(), (IData[])o);
			}
		}
		return inputBodyIData;
	}
	
	/**
	 * Writes the "*doctype" key in each document, replacing an existing one; a null or empty type,
	 * or an empty array, is a no-op.
	 */
	private void setValue(String value, IData[] documents){
		if(documents == null || documents.length == 0)
			return;
		// if the value is null or empty, no need to do anything
		if(value == null || value.isEmpty())
			return;
		
		for (IData docType : documents) {
			IDataCursor cursor = docType.getCursor();
			if (cursor.first("*doctype")) {
				// a doctype is already present, replace it
				cursor.setValue(value);
			} else {
				// no doctype present, add one
				cursor.insertAfter("*doctype", value);
			}
			cursor.destroy();
		}
	}

	/**
	 * Only a default that is a document is used, and only its entry with the header's own name is
	 * copied: a default holding AuthHeader inserts that inner value as AuthHeader. Any other
	 * default type is ignored.
	 */
	private void populateDefaultValue(IDataCursor inputHeadersCursor,
			String headerName, Object value) {
		if (value == null)
			return;
		if (value instanceof IData) {
			IData idata = (IData) value;
			IDataCursor cursor = idata.getCursor();
			if (cursor.first(headerName)) {
				inputHeadersCursor.insertAfter(headerName, cursor.getValue());
			}
			cursor.destroy();
		}
	}

	/**
	 * Method returns the response headers metadata
	 * 
	 * @return the response header blocks, or null if there is no
	 *         responseHeaders section
	 */
	protected NSRecord createResponseHeaderMetadata() {
		// Copies the fields of the output responseHeaders section into a new unnamed record; null
		// when the output signature has no such section.
		NSRecord outputHeadersMetadata = (NSRecord) getOutputNSRecord().getFieldByName(
				"responseHeaders");

		// no responseHeaders section
		if (outputHeadersMetadata == null)
			return null;

		NSField[] headerFields = outputHeadersMetadata.getFields();
		NSRecord headerBlocks = new NSRecord(null);
		for (int i = 0; i < headerFields.length; i++) {
			headerBlocks.addField(headerFields[i]);
		}
		return headerBlocks;
	}

	/**
	 * Method returns the input headers metadata; if the input signature has no
	 * request headers, the metadata is taken from the native input signature
	 * 
	 * @return the request header blocks, or null if none are available
	 */
	protected NSRecord createRequestHeaderMetadata() {
		// Falls back to the native input signature, rebuilt into a record in the current namespace
		// and searched at "<input signature>/requestHeaders"; null when neither source yields a
		// section.
		NSRecord inputHeadersMetadata = (NSRecord) getInputNSRecord()
				.getFieldByName("requestHeaders");
		// no header section
		if (inputHeadersMetadata == null) {
			IData inputNativeSig = serviceNode.getServiceNodeModel()
					.getNativeInputSignature();
			if (inputNativeSig == null) {
				return null;
			}
			NSRecord inputHeadersMetadataNSRecord = new NSRecord(
					Namespace.current());
			inputHeadersMetadataNSRecord.setFromData(inputNativeSig);
			inputHeadersMetadata = (NSRecord) NSRecordWmPathProcessor
					.get(inputHeadersMetadataNSRecord,
							serviceNode.getInputSignatureName()
									+ "/"
									+ "requestHeaders");
		}

		if (inputHeadersMetadata == null) {
			return null;
		}

		NSField[] headerFields = inputHeadersMetadata.getFields();
		NSRecord headerBlocks = new NSRecord(null);
		for (int i = 0; i < headerFields.length; i++) {
			headerBlocks.addField(headerFields[i]);
		}
		return headerBlocks;
	}

	/**
	 * Each field of fault/detail gets its own single-field record, so a detail with two fields
	 * gives an array of two records.
	 */
	protected NSRecord[] createFaultResponseDocType() {
		NSRecord inputHeadersMetadata = (NSRecord) getOutputNSRecord()
				.getFieldByName("fault");

		NSField[] faultFields = ((NSRecord) inputHeadersMetadata
				.getFieldByName("detail"))
				.getFields();

		NSRecord[] faultBlocks = new NSRecord[faultFields.length];
		for (int i = 0; i < faultFields.length; i++) {
			faultBlocks[i] = new NSRecord(null);
			faultBlocks[i].addField(faultFields[i]);
		}
		return faultBlocks;
	}

	@Override
	public IData invoke() throws ServiceException {

		// Runs the virtual service, then builds a new output document: responseHeaders if any,
		// then either the handler's result or the raw response as fault or responseBody.
		IServiceDispatcher dispatcher = getServiceDispatch(vsRun);
		VirtualServiceDispatcher vsDispatch = (VirtualServiceDispatcher) dispatcher;
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0115", serviceNode
				.getNSName().getFullName());
		vsDispatch.invokeVS();
		IData serviceOutputNameIData = IDataFactory.create();
		IDataCursor cursor = serviceOutputNameIData.getCursor();

		// fill up headers if provided
		IData responseHeaders = populateResponseHeaders(vsDispatch
				.getSoapResponseHeaders());
		// Omitted when populateResponseHeaders returns null because no custom output headers
		// exist, or when none of them produced a value.
		if (responseHeaders != null && ValuesEmulator.size(responseHeaders) > 0) {
			IDataUtil.put(cursor, "responseHeaders", responseHeaders);
		}

		IData invokedResponse = vsDispatch.getResponse();

		boolean responseSet = false;
		try {
			// The handler's result takes precedence over the fault/body split below; its exception
			// becomes a ServiceException with only the localised message.
			responseSet = populateInteractionHandlerResponse(vsDispatch,
					cursor, invokedResponse);
		} catch (InteractionException e) {
			throw new ServiceException(e.getLocalizedMessage());
		}
		// Without a handler a fault response goes under "fault" and a normal one under
		// "responseBody".
		if (!responseSet) {
			if (vsDispatch.isServiceFault())
				IDataUtil.put(cursor, "fault", invokedResponse);
			else
				IDataUtil.put(cursor, "responseBody",
						getResponseBody(vsDispatch));
		}
		cursor.destroy();

		// The output lands in inputPipeline under the output signature name and the method returns
		// null, so callers read the result from the pipeline.
		ValuesEmulator.put(inputPipeline, serviceNode.getOutputSignatureName(),
				serviceOutputNameIData);

		return null;
	}

	/**
	 * Lets the interaction handler post-process the response, if there is one.
	 * 
	 * @return true if the response body was set by the interaction handler
	 * @throws InteractionException
	 */
	private boolean populateInteractionHandlerResponse(
			VirtualServiceDispatcher vsDispatch, IDataCursor cursor,
			IData invokedResponse) throws InteractionException {
		// The response goes to the handler even on a fault, flagged as such, and whatever the
		// handler leaves is stored under responseBody, so this path never fills "fault". It relies
		// on prepare having set dispatcherMetadata whenever the bridge exists.
		boolean responseSet = false;
		if (dispatcherBridge != null) {
			dispatcherMetadata.setResponseBody(invokedResponse);
			if (vsDispatch.isServiceFault()) {
				dispatcherMetadata.setServiceFault(true);
			}
			dispatcherBridge.postExecute(dispatcherMetadata);
			IDataUtil.put(cursor, "responseBody",
					dispatcherMetadata.getResponseBody());
			responseSet = true;
		}
		return responseSet;
	}

	protected IData getResponseBody(VirtualServiceDispatcher vsDispatch)
			throws ServiceException {
		return vsDispatch.getResponse();
	}

	protected IData populateResponseHeaders(IData soapResponseHeaders) {
		// Unlike the request side, every header's value is looked up but only active headers are
		// written; a found value is copied as is, a missing one is filled from the default. No
		// configured headers returns null; headers with no value and no usable default give an
		// empty document.
		CustomHeader[] outputHeaders = getServiceNodeModel()
				.getCustomOutputHeaders();
		if (outputHeaders == null || outputHeaders.length == 0)
			return null;
		IData responseHeaders = IDataFactory.create();
		IDataCursor responseHeadersCursor = responseHeaders.getCursor();
		if (soapResponseHeaders == null) {
			soapResponseHeaders = IDataFactory.create();
		}
		IDataCursor soapResponseCursor = soapResponseHeaders.getCursor();
		// iterate over each custom SOAP Header generated from WSDL headers
		// namespace
		for (CustomHeader customHeader : outputHeaders) {
			NSNode nsNode = Namespace.current().getNode(
					customHeader.getNsName());
			if (nsNode instanceof NSRecord
					&& ((NSRecord) nsNode).getFieldCount() > 0) {
				String headerName = ((NSRecord) nsNode).getField(0).getName();
				Object value = null;

				if (soapResponseCursor.first(headerName)) {
					value = soapResponseCursor.getValue();
				}

				if (customHeader.isActive()) {
					if (value == null) {
						value = customHeader.getDefaultValue();
						populateDefaultValue(responseHeadersCursor, headerName,
								value);
					} else {
						responseHeadersCursor.insertAfter(headerName, value);
					}
				}

			}
		}
		responseHeadersCursor.destroy();
		soapResponseCursor.destroy();

		return responseHeaders;

	}

	@Override
	public void overridenMapValues(MapValue sourceMapValue,
			MapValue targetMapValue) {
	}

	/**
	 * Runtime action from the handler metadata first, then the design-time action of a SOAP node
	 * model; null when neither supplies one, and initResourceDetails then sets no action.
	 */
	private String getSoapAction() {
		// check at the run time
		if ((dispatcherMetadata != null)
				&& (dispatcherMetadata.getSoapAction() != null)) {
			return dispatcherMetadata.getSoapAction();
		}
		// check at the design time
		ServiceNodeModel model = serviceNode.getServiceNodeModel();
		if (model instanceof SOAPServiceNodeModel) {
			SOAPServiceNodeModel soapModel = (SOAPServiceNodeModel) model;
			return soapModel.getSoapAction();
		}
		return null;
	}

	public SOAPDispatcherMetadata getCustomMetadata() {
		return dispatcherMetadata;
	}

	/**
	 * Replaces the metadata that getSoapAction and response post-processing read; invoke uses it
	 * only while a bridge exists.
	 */
	public void setCustomMetadata(SOAPDispatcherMetadata customMetadata) {
		this.dispatcherMetadata = customMetadata;
	}

}
