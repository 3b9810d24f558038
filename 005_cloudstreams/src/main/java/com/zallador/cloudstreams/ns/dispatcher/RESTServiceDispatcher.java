/*
 * Runs one REST connector service call through the virtual service runtime and writes the result
 * back into the caller's pipeline. Call prepare() first. It finds the connector model and the
 * interaction whose name matches the node's, case-insensitively. For interactions that have a
 * handler or a multipart request, it also builds the handler bridge and its metadata. The
 * overridden initResourceDetails hook builds the HTTP method, response metadata, the resolved path
 * and any form-encoded body, and stores them in resourceDetails. initIDataDetails reads
 * resourceDetails back, so it must run after that hook; it fills idataDetails with headers, the
 * request body and response metadata. invoke() then runs the runtime and turns its status, headers
 * and body into an output document under the node name plus "Output".
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.rest.RESTDispatcherMetadata;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.RESTSignatureStyleEnum;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.CloudStreamsMapType;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.dispatcher.uri.CloudStreamsBodyParamBuilder;
import com.zallador.cloudstreams.ns.dispatcher.uri.CloudStreamsURIBuilder;
import com.zallador.cloudstreams.ns.dispatcher.uri.ParameterStyleCFGParam;
import com.zallador.cloudstreams.ns.dispatcher.uri.ParameterStyleType;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.HttpMethods;
import com.zallador.cloudstreams.vs.api.IServiceDispatcher;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.MessageMap;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.ResponseCodeRange;
import com.zallador.cloudstreams.vs.api.RestResourceDetails;
import com.zallador.cloudstreams.vs.impl.VirtualServiceDispatcher;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * The REST dispatcher. inputPipeline, serviceNode, connectorModel, messageMappings,
 * resourceDetails and idataDetails are not declared here; they come from the base class hierarchy
 * and are shared by every method below.
 */
public class RESTServiceDispatcher extends AbstractServiceDispatcher {

	
	
	/**
	 * Markers compared with the node's request and response parsing and serialization types.
	 * Either value makes the body travel as a raw stream instead of a document.
	 */
	public static final String VSRUNTIME_STREAM_TYPE_BINARY = "vnd.sag.cloudstreams+binary";
	public static final String VSRUNTIME_STREAM_TYPE_TEXT = "vnd.sag.cloudstreams";
	/**
	 * Builder type that tells prepareIHandlerStreamResponse to return the handler's document body
	 * instead of its stream.
	 */
	public static final String VSRUNTIME_IDATA_TYPE = "application/octet+idataoref";
	/**
	 * Path fragments joined with the service node name. For a node named getItems, the parameters
	 * sit at "getItemsInput/parameters" and the output is stored under "getItemsOutput".
	 */
	public static final String NODE_INPUT_NAME_APPENDER = "Input/";
	public static final String NODE_OUTPUT_NAME_APPENDER = "Output";
	
	/**
	 *  This is received from VS if the response has a Fault
	 */
	public static final String RESPONSE_POX_EXCEPTION = "Exception";
	
	/**
	 * Set together in prepare, and only for handler or multipart interactions. The null checks on
	 * these two fields throughout the class choose between the handler path and the plain path.
	 */
	RESTDispatcherMetadata dispatcherMetadata = null;
	RESTServiceDispatcherBridge dispatcherBridge = null;
	
	public RESTServiceDispatcher(IVirtualServiceRuntime vsRun,CloudstreamServiceNode serviceNode, 
			CloudstreamConnectionDataNode cloudConnectionDataNode,
			CloudstreamManagedConnection managedConnection, IData pipeline)
			throws CloudStreamsConnectorException, ServiceException {
		
		super(vsRun, serviceNode, cloudConnectionDataNode, managedConnection, pipeline);		
	}

	/**
	 * The cast fails with a ClassCastException if the node carries a model that is not a
	 * RESTServiceNodeModel.
	 */
	private RESTServiceNodeModel getServiceNodeModel() {
		return (RESTServiceNodeModel) serviceNode.getServiceNodeModel();
	}

	/**
	 * Any InteractionException raised during preparation, including the missing-interaction case,
	 * is logged and rethrown as a localized CloudStreamsConnectorException with message 0503.0503.
	 */
	@Override
	public void prepare()
			throws CloudStreamsConnectorException, ServiceException {
		
		try{
		try {
			// A failure while loading the provider's connector model is wrapped, so it escapes as
			// a connector exception and not as an InteractionException.
			connectorModel = CloudStreamsProviderManager.getInstance().getConnectorModel(connectionDataNode.getProviderName(), connectionDataNode.getConnectorID());
		} catch (Exception e) { //NOSONAR
			throw new CloudStreamsConnectorException(e);
		}
		
		List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(connectorModel, serviceNode.getServiceName());
		boolean interactionFound = false;
		// Interaction names are compared case-insensitively, and the first match ends the loop
		// through the break below.
		for (InteractionType interactionType : serviceOperations) {
			//find out the right interaction from the list by name
			if (serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) {
				interactionFound = true;
				// A handler bridge is built only if the interaction declares a handler or its
				// request formatter is multipart/form-data. For any other interaction both bridge
				// fields stay null and the plain path is used.
				if (interactionType.getHandler() != null || isMultipartResource(interactionType)) {
					// The bridge is given parametersMappings, so the mapping step runs before the
					// bridge is built.
					handleMapping();
					// prepare the bridge here
					dispatcherBridge = new RESTServiceDispatcherBridge(serviceNode, 
							this.connectionDataNode, managedConnection.getBackendConnection(), 
							parametersMappings, inputPipeline, (RESTResourceType) interactionType);
					// The bridge returns the metadata object that later collects the response and
					// is passed to postExecute. Request body metadata from the service signature
					// is attached to it straight away.
					dispatcherMetadata = dispatcherBridge.prepare();
					dispatcherMetadata.setRequestBodyMetadata(createRequestMetadata());
				}
				break;
			}
		}
		// This lookup uses the runtime connection name from the node model, and the local
		// connectionDataNode here hides the field of the same name. The provider name is needed
		// only for the error text.
		if(!interactionFound){
			ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();
			String runtimeConnectionName = serviceNodeModel.getRuntimeConnectionName();
			CloudstreamConnectionDataNode connectionDataNode = (CloudstreamConnectionDataNode) Namespace.current().getNode(runtimeConnectionName);
			String providerName = connectionDataNode.getProviderName();
			
			String errorMessage =  "This "+providerName+" provider's "+ serviceNodeModel.getConnectorID()+" connector's "+serviceNode.getServiceName()+" service's "+serviceNode.getInteractionName()+" interaction can not be found ";
			throw new InteractionException(errorMessage);
		}
		// Runs after the bridge fields have been settled, because the overridden hooks branch on
		// whether those fields are null.
		super.prepare();
		// Runs last, so the input document is rearranged only after the rest of preparation has
		// finished.
		prepareInteractionHandlerRequestBody();
		} catch (InteractionException e) {
			//get the message to throw to client
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0503", new String[] { e.getMessage() }).getMessage();
			//log the error with the non localized message.
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0503", new String[] { e.getMessage() },e); 		
			throw new CloudStreamsConnectorException(errMsg, e);
		}
	}

	/**
	 * Builds the RestResourceDetails in this order: method, request and response metadata, handler
	 * overrides, parameters, resolved path, then the form body. Stores the result in
	 * resourceDetails.
	 */
	@Override
	protected void initResourceDetails(MessageMappings parameterMappings)
			throws CloudStreamsConnectorException {
		
		RESTServiceNodeModel restNodeDetails = getServiceNodeModel(); 
		
		// A node without a REST model stops here with message 0503.210, which names the node's
		// full name.
		if(restNodeDetails == null) {
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.210", new Object[]{serviceNode.getNSName().getFullName()}).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}
		
		RestResourceDetails restResourceDetails = new RestResourceDetails();
		// HttpMethods.valueOf throws IllegalArgumentException if the model's method string is not
		// a constant of that enum.
		restResourceDetails.setMethod(HttpMethods.valueOf(restNodeDetails.getMethod()));
		
		initResourceDetailsMetadata(restNodeDetails, restResourceDetails);
		// Handler adjustments are applied after the signature-based metadata, so the bridge sees
		// the details that initResourceDetailsMetadata already filled in.
		applyInteractionHandlerResourceDetails(restResourceDetails);
		
		String finalPath = null;
		IData inputParamData = null;
		CustomParameter[] params = restNodeDetails.getCustomParameters();
		

		IData parameters =  null;                
		// On the handler path the parameters come from the bridge metadata. Otherwise they are
		// rebuilt from mappings, the pipeline and defaults.
		if (this.dispatcherBridge != null && this.dispatcherMetadata != null) {
			parameters = new IDataMap(this.dispatcherMetadata.getParameters()).getIData();
		}else {
			parameters = getParameters(params, parameterMappings, inputParamData);
		}
				
		if(parameters==null){
			finalPath = resolvePath(restResourceDetails, restNodeDetails.getPath(), inputParamData);
		}else{
			finalPath = resolvePath(restResourceDetails, restNodeDetails.getPath(), parameters);
		}

		// Uses the same parameters document that resolved the path, so the form body and the URI
		// agree on parameter values.
		handleBodyParamPayload(params, parameters, restResourceDetails);
	
		if(restNodeDetails.getMethod().equals(HttpMethods.POST.name())){
			restResourceDetails.setPath(finalPath);
		}else{
			restResourceDetails.setPath(finalPath);			
		}

		// initIDataDetails and the form-body helpers cast this field back to RestResourceDetails.
		this.resourceDetails = restResourceDetails;
		

		
	}

	/**
	 * Builds a form-encoded body string from the parameters and installs it as the request stream.
	 * It returns without doing anything if there are no defined parameters, the parameters
	 * document is empty, or noBodyParameterInPipeline finds no body parameter.
	 */
	private static void handleBodyParamPayload(CustomParameter[] customParameters, IData pipelineParameters,
																			RestResourceDetails restResourceDetails) throws CloudStreamsConnectorException {
		
		if(customParameters == null || customParameters.length == 0){
			return;
		}
		
		if(pipelineParameters == null || ValuesEmulator.getKeys(pipelineParameters).length==0){
			return;
		}
		
		if(noBodyParameterInPipeline(customParameters,pipelineParameters)){
			return;
		}
		
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Body parameter is in the pipeline"} );

		String bodyParamAsString = generateBodyParamAsString(customParameters, pipelineParameters);

		// set the bodyParamAsStream in the restResourceDetails
		setBodyParamAsStreamInResourceDetail(restResourceDetails,bodyParamAsString);
		
	}
	/**
	 * Decides whether the pipeline holds any body (form-encoded) parameter.
	 * A required body parameter always counts as present.
	 * @param customParameters: the parameters defined for the service
	 * @param pipelineParameters: parameters passed by the client
	 * @return boolean: true means no body parameter in pipeline
	 */
	public static boolean noBodyParameterInPipeline(CustomParameter[] customParameters,IData pipelineParameters){
		if(customParameters == null || customParameters.length == 0){
			return true;
		}
		
		if(pipelineParameters == null || ValuesEmulator.getKeys(pipelineParameters).length==0){
			return true;
		}
		
		boolean exist=false;
		{
			// A single required FORM_ENCODED_PARAM parameter is enough to report a body as
			// present, whether or not the pipeline holds a value for it.
			List<CustomParameter> requiredBodyParams = Arrays.asList(customParameters).stream()
															.filter(n -> n.getType().equals(ParameterStyleType.FORM_ENCODED_PARAM.name()))
															.filter(n -> n.isRequired())
															.collect(Collectors.toList());
			
			exist = requiredBodyParams.size() > 0;
			if(exist){
				return false;
			}
		}
		
		// Otherwise a body is present only if some pipeline key equals the name of an active
		// form-encoded parameter. Example: with form parameter "a" and query parameter "b", the
		// keys {b} give true (no body), while {a, b} give false.
		List<String> activeBodyParamNameList =  Arrays.asList(customParameters).stream()
										.filter(n -> n.getType().equals(ParameterStyleType.FORM_ENCODED_PARAM.name()))
										.filter(n -> n.isActive())
										.map(p ->p.getName())
										.collect(Collectors.toList()) ;
		
		String[] pipelineParamKeys =  ValuesEmulator.getKeys(pipelineParameters);
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Active body parameter(s) are "+activeBodyParamNameList} );

		exist = Arrays.stream(pipelineParamKeys).anyMatch(activeBodyParamNameList::contains);
		if(!exist){
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Returns an empty string when there are no defined parameters or no pipeline keys. Otherwise
	 * the encoding is left to CloudStreamsBodyParamBuilder.
	 */
	public static String generateBodyParamAsString(CustomParameter[] customParameters,IData pipelineParameters) throws CloudStreamsConnectorException {
		String bodyParamAsString = new String("");

		if(customParameters == null || customParameters.length == 0){
			return bodyParamAsString;
		}
		
		if(pipelineParameters == null ||ValuesEmulator.getKeys(pipelineParameters).length==0 ){
			return bodyParamAsString;
		}
		
		CloudStreamsBodyParamBuilder bodyParamBuilder = new CloudStreamsBodyParamBuilder(customParameters, pipelineParameters);
		bodyParamAsString  = bodyParamBuilder.generate();
		return bodyParamAsString;
		
	}
    
	private static void setBodyParamAsStreamInResourceDetail(RestResourceDetails restResourceDetails,String bodyParamAsString) throws CloudStreamsConnectorException{
		// The empty placeholder is replaced as soon as the string conversion succeeds.
		InputStream in = new ByteArrayInputStream(new byte[0]);
		
		try {
			in  = IOUtils.toInputStream(bodyParamAsString,"UTF-8");
			//use existing flexible setter to set the body param as inputStream
			restResourceDetails.setInputStreamForParamBody(in);
			// Marks the request with an empty element name, the binary stream type as both builder
			// and formatter, and exclude-root false. This call runs after
			// initResourceDetailsMetadata, so these are the last request metadata values set.
			restResourceDetails.setRequestMetadata("",VSRUNTIME_STREAM_TYPE_BINARY,VSRUNTIME_STREAM_TYPE_BINARY,false);
			
		} catch (IOException e) {
			// Only the message of the IOException is kept; the cause is not chained.
			throw new CloudStreamsConnectorException(e.getMessage());
		}
	}

	/**
	 * Moves the form body stream prepared in initResourceDetails into idataDetails. Null body
	 * metadata means no document marshalling is applied. It does nothing if the pipeline has no
	 * body parameter or no stream was built.
	 */
	private void setBodyParamToIDataAsStream(RESTServiceNodeModel restNodeDetails,IData pipeline) {
		IData pipelineParameters = (IData)IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "parameters");

		if(noBodyParameterInPipeline(restNodeDetails.getCustomParameters(),pipelineParameters)){
			return;
		}
		
		RestResourceDetails restResourceDetails = (RestResourceDetails)resourceDetails;
		if ( restResourceDetails.getInputStreamForParamBody() ==null) {
			return;
		}
		
		idataDetails.setRequestInputStream(restResourceDetails.getInputStreamForParamBody());
		idataDetails.setRequestBodyMetadata((NSField[])null);
		
		
		
	}
	
	
	
	/**
	 * When body parameters are sent form-encoded, sets the Content-Type request
	 * header to application/x-www-form-urlencoded, adding the header if needed.
	 */

	private void addFormUrlContentTypeHeaderToPipeline(RESTServiceNodeModel restNodeDetails,IData pipeline) {
		// Applies the same body-present tests as setBodyParamToIDataAsStream, so the header is set
		// only when a form body stream will actually be sent.
		IData pipelineParameters = (IData)IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "parameters");
		
		if(noBodyParameterInPipeline(restNodeDetails.getCustomParameters(),pipelineParameters)){
			return;
		}
		
		RestResourceDetails restResourceDetails = (RestResourceDetails)resourceDetails;
		if ( restResourceDetails.getInputStreamForParamBody() ==null) {
			return;
		}
		
		IData pipelineRequestHeader = (IData)IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "requestHeaders");
		
		// If there are no request headers, a new headers document holding only Content-Type is
		// written into the node's input document. Otherwise Content-Type is put into an IDataMap
		// built on the existing headers document.
		if(pipelineRequestHeader==null || ValuesEmulator.getKeys(pipelineRequestHeader).length<=0){

			IDataMap headerMap = new IDataMap();
			headerMap.put("Content-Type","application/x-www-form-urlencoded");
			putHeadersInPipeline(pipeline,headerMap.getIData());
		}else{

			IDataMap existingHeaderMap = new IDataMap(pipelineRequestHeader);
			existingHeaderMap.put("Content-Type", "application/x-www-form-urlencoded");
		}
		
	}

	
	/**
	 * Returns the node's parameters document after updateParamsInPipeline has rebuilt it. Each
	 * parameter with a non-empty default that still has no entry receives its default. Example:
	 * default "10" for "limit" fills in limit=10 only when "limit" was not supplied.
	 */
	private IData getParameters(CustomParameter[] params,	MessageMappings parameterMappings, IData inputParamData) throws CloudStreamsConnectorException {
		IData parameters = (IData) IDataWmPathProcessor.getNode(inputPipeline, serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "parameters");
		parameters = updateParamsInPipeline(parameters, params, parameterMappings);

		// fill in parameter default values if needed
		if (params != null && parameters != null) {
			for (int i = 0; i < params.length; i++) {
				String defaultValue = params[i].getDefaultValue(); // get default value from parameter meta data

				if (defaultValue != null && defaultValue.length() > 0) {
					String keyToFind = params[i].getName();

					// if there is no entry with such key, then set it to default value
					if (ValuesEmulator.get(parameters, keyToFind) == null)
						ValuesEmulator.put(parameters, keyToFind, defaultValue);
				}
			}
		}

		if (params != null && params.length > 0) {
			inputParamData = IDataFactory.create();
			for(int j=0;j<params.length;j++){
				ValuesEmulator.put(inputParamData, params[j].getName(), params[j].getDefaultValue());
			}
		}
		return parameters;
	}
	
	/**
	 * This hook runs only on the handler path. It lets the bridge adjust the resource details for
	 * the current interaction.
	 */
	private void applyInteractionHandlerResourceDetails(RestResourceDetails restResourceDetails) throws CloudStreamsConnectorException {
			if(this.dispatcherMetadata!=null && this.dispatcherBridge!=null) {
				this.dispatcherBridge.populateRESTResourceDetails(restResourceDetails, getCurrentInteraction());			
			}
	}

	/**
	 * Rebuilds the parameters document from three sources in this order, so a later put wins for
	 * the same key: active entries of messageMappings, then active entries of parameterMappings,
	 * then non-empty pipeline values for names that parameterMappings does not target. A Record
	 * parameter reached through messageMappings is rejected with message 0503.0297.
	 */
	private IData updateParamsInPipeline(IData runtimeParam, CustomParameter[] restServiceNodeParams, MessageMappings parameterMappings) throws CloudStreamsConnectorException {
		IDataMap paramMap = new IDataMap();

		List<MessageMap> msgList = this.messageMappings.getMaps();
		List<String> mappedParameterNameList = new ArrayList<String>();
		//take the values of mapped active parameters; Record parameters can not be mapped
		for (MessageMap messageMap : msgList) {
			for (CustomParameter nodeParam : restServiceNodeParams) {
				if (nodeParam.getName().equals(messageMap.getTarget().getName()) && nodeParam.isActive()) {
					if(nodeParam.getDataType().equals("Record")){
						String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0297", new Object[] { nodeParam.getName() }).getMessage();
						throw new CloudStreamsConnectorException(msg);
					}else{
						paramMap.put(messageMap.getTarget().getName(), messageMap.getTarget().getValue().toString()); //NOSONAR
					}
				}
			}
		}
		//apply the parameter mappings and remember which parameters they cover
		
		if(parameterMappings != null && parameterMappings.getMaps() != null && parameterMappings.getMaps().size() > 0){
			List<MessageMap> maps = parameterMappings.getMaps();
			for (MessageMap messageMap : maps) {
				for (CustomParameter nodeParam : restServiceNodeParams) {
					if (nodeParam.getName().equals(messageMap.getTarget().getName()) && nodeParam.isActive()) {
						paramMap.put(messageMap.getTarget().getName(),  messageMap.getTarget().getValue().toString()); //NOSONAR
					}
				}
				// The target name is recorded even when no active parameter matched, so the
				// pipeline value for that name is then ignored.
				mappedParameterNameList.add(messageMap.getTarget().getName());
			}
		}
		//unmapped parameters take their values from the runtime pipeline
		if (runtimeParam != null) {

			for (CustomParameter nodeParam : restServiceNodeParams) {
				if (!mappedParameterNameList.contains(nodeParam.getName())) {
					// Record parameters are copied as stored objects. Other parameters are read as
					// Strings, and an empty string is skipped so it does not enter the rebuilt
					// document.
					if(nodeParam.getDataType().equals("Record")){
						if(ValuesEmulator.get(runtimeParam, nodeParam.getName())!=null){
							paramMap.put(nodeParam.getName(), ValuesEmulator.get(runtimeParam, nodeParam.getName()));
						}
					}else{
						String pipelineParamValue=(String)ValuesEmulator.get(runtimeParam, nodeParam.getName()); //NOSONAR
						if(pipelineParamValue!=null && !"".equals(pipelineParamValue)){
							paramMap.put(nodeParam.getName(), pipelineParamValue);
						}
					}
				}
			}
		}
		
		// The rebuilt document replaces the node's parameters entry. It is read back so the caller
		// holds the copy that lives in the pipeline.
		IDataWmPathProcessor.putNode(inputPipeline, paramMap.getIData(), this.serviceNode.getNSName().getNodeName()
				+ NODE_INPUT_NAME_APPENDER + "parameters");

		return (IData) IDataWmPathProcessor.getNode(inputPipeline,
				this.serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "parameters");
	}

	/**
	 * Returns the first interaction of the service whose name matches case-insensitively, or null
	 * if none does.
	 */
	protected RESTResourceType getCurrentInteraction() {
		RESTResourceType restResourceType = null;
		List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(connectorModel, serviceNode.getServiceName());
		for (InteractionType interactionType : serviceOperations) {
			//find out the right interaction from the list by name
			if (serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) {
				restResourceType = (RESTResourceType) interactionType;
				break;
			}
		}
		return restResourceType;
	}
	
	/**
	 * Populates the resource details with the request and response metadata
	 * used by the virtual service runtime for marshalling.
	 */
	private void initResourceDetailsMetadata(	RESTServiceNodeModel restNodeDetails,RestResourceDetails restResourceDetails){
		
		String requestBuilderType = restNodeDetails.getRequestProcessing().getParsingType();
		String requestFormatterType = restNodeDetails.getRequestProcessing().getSerializationType();
		String responseBuilderType = restNodeDetails.getResponseProcessing().getParsingType();
		String responseFormatterType = restNodeDetails.getResponseProcessing().getSerializationType();
		String restSignatureStyleAsString = restNodeDetails.getRESTSignatureStyle();
		RESTSignatureStyleEnum restSignatureStyle = RESTSignatureStyleEnum.parseStyle(restSignatureStyleAsString);
		restResourceDetails.setRestSignatureStyle(restSignatureStyle);
		
		NSRecord inputBodyMetadata = (NSRecord)this.getInputNSRecord().getFieldByName("requestBody");
		RESTResourceType interactionType = getCurrentInteraction();
		if (inputBodyMetadata != null) {
			if (interactionType != null ) {
				RESTRequestType request = interactionType.getRequest();
				if (request != null) {
					restResourceDetails.setRequestMetadata(request.getName(), requestBuilderType, requestFormatterType, request.getExcludeRoot());
				}
			}
		}
		
		if (interactionType != null) {
			for (RESTResponseType responseType : interactionType.getResponse()) {
				if (responseType != null) {
					// The method here comes from the interaction definition, while
					// initIDataDetails builds its ranges from the node model's method.
					HttpMethods httpMethod= HttpMethods.valueOf(interactionType.getMethod());
					ResponseCodeRange range = new ResponseCodeRange(httpMethod,responseType.getCode());
					restResourceDetails.addResponseMetadata(range, responseType.getName(), responseFormatterType, responseBuilderType, responseType.getExcludeRoot());	 			
				}
			}		
		}
		
	}
	

	/**
	 * Picks the parameter definitions from the bridge options on the handler path, otherwise from
	 * the node model. With no definitions the template path is returned unchanged.
	 * ParameterStyleCFGParam sets array and query parameters on the resource details, and
	 * CloudStreamsURIBuilder fills the path template. A null result stops with message 0503.0212.
	 */
	private String resolvePath(	RestResourceDetails restResourceDetails, String path,	IData pipelineParameters) throws CloudStreamsConnectorException {
		String finalPath=null;
		RESTServiceNodeModel restNodeDetails = getServiceNodeModel();
		
		CustomParameter[] paramArray = null;
		if(this.dispatcherBridge!=null) {
			paramArray = this.dispatcherBridge.iContext.getOptions().getParameters();			
		}else {
			paramArray = restNodeDetails.getCustomParameters();
		}
		
		if(	paramArray!=null && paramArray.length>0){
			//Set array params and query paramerters
			ParameterStyleCFGParam cfgParams = new ParameterStyleCFGParam(paramArray, restResourceDetails, pipelineParameters);
			cfgParams.generate();

			CloudStreamsURIBuilder uriBuilder = new CloudStreamsURIBuilder(paramArray, pipelineParameters);
			finalPath = uriBuilder.generate(path);
			if(finalPath == null){
				String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0212", new Object[] { path }).getMessage();
				throw new CloudStreamsConnectorException(msg);
			}
		}else{
			finalPath = path;
		}
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0200", finalPath );
		return finalPath;
	}
	
	/**
	 * The Content-Type header is added before the transport headers are read, so the form header
	 * is part of what is sent. The handler bridge runs last and can change what was set before it.
	 */
	@Override
	protected void initIDataDetails(IData pipeline) throws CloudStreamsConnectorException{
		super.initIDataDetails(pipeline);
		
		RESTServiceNodeModel restNodeDetails = getServiceNodeModel();
		addFormUrlContentTypeHeaderToPipeline(restNodeDetails,pipeline);
		// set the request transport headers
		idataDetails.setRequestTransportHeaders(getRequestTransportHeaders(pipeline));
		
		// The request body is handled here only on the plain path. On the handler path the bridge
		// supplies it in applyInteractionHandlerIDataDetails.
		if(dispatcherBridge == null && dispatcherMetadata == null) {
			
			// check whether there is a requestBody field, 
			IData inputBodyIData = (IData) IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "requestBody");
			
			if (inputBodyIData != null) {
				// For stream parsing types the body is read from requestBody/stream, and null
				// metadata stops document marshalling; a missing stream sets nothing. Other
				// parsing types send the requestBody document with metadata from the signature.
				if (VSRUNTIME_STREAM_TYPE_TEXT.equals(restNodeDetails.getRequestProcessing().getParsingType()) || VSRUNTIME_STREAM_TYPE_BINARY.equals(restNodeDetails.getRequestProcessing().getParsingType())) {
					InputStream stream = (InputStream) IDataWmPathProcessor.getNode(inputBodyIData, "stream");
					ICloudStreamsLogger.cloudServiceLogger.trace("0503.0204");
					if (stream != null) {
						idataDetails.setRequestInputStream(stream);
						idataDetails.setRequestBodyMetadata((NSField[])null);
					}
				} else {
					ICloudStreamsLogger.cloudServiceLogger.trace("0503.0205");
					idataDetails.setRequestBody(inputBodyIData);
					idataDetails.setRequestBodyMetadata(createRequestMetadata());
				}
				idataDetails.setIncludeXsiNillAttr(true);
		}else{
			// for x-www-form-urlencoded move parameter body to an inputStream

				ICloudStreamsLogger.cloudServiceLogger.trace("0503.0206");
				setBodyParamToIDataAsStream(restNodeDetails,pipeline);
			

			}
		}
		
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0208");
		// Sets response metadata for each response entry of the matching interaction. A binary
		// serialization type gets null metadata for raw stream output; any other type gets the
		// output signature fields whose name matches the response name.
		List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(connectorModel, serviceNode.getServiceName());
		for (InteractionType interactionType : serviceOperations) {
			//find out the right interaction from the list by name
			if (serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) {
				RESTResourceType restResourceType = (RESTResourceType) interactionType;
				List<RESTResponseType> responses = restResourceType.getResponse();
				for (RESTResponseType responseEntry : responses) {
					if (restNodeDetails.getResponseProcessing().getSerializationType().equals(VSRUNTIME_STREAM_TYPE_BINARY)) {
						ICloudStreamsLogger.cloudServiceLogger.trace("0503.0207");
						idataDetails.setResponseBodyMetadata(new ResponseCodeRange(HttpMethods.valueOf(restNodeDetails.getMethod()),responseEntry.getCode()),(NSField[])null);
					} else {
						idataDetails.setResponseBodyMetadata(new ResponseCodeRange(HttpMethods.valueOf(restNodeDetails.getMethod()),responseEntry.getCode()), createResponseBodyMetadata(responseEntry.getName()));
					}
				}
				break;
			}
		}	
		applyInteractionHandlerIDataDetails();
	}

	private void applyInteractionHandlerIDataDetails() throws CloudStreamsConnectorException {
			if(this.dispatcherMetadata!=null && this.dispatcherBridge!=null) { 
				this.dispatcherBridge.populateIDataDetails(idataDetails);
			}	
		
	}

	/**
	 * If the pipeline has no request headers, it builds them from active custom headers with a
	 * non-blank default, and writes them to the pipeline only when custom headers are configured.
	 * If headers exist, active defaults fill only missing keys. A whitespace-only default is
	 * applied in that second case, because only its length is checked.
	 */
	private IData getRequestTransportHeaders(IData pipeline) {
		IData inputHeadersIData = (IData) IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "requestHeaders");
		RESTServiceNodeModel restNodeDetails = getServiceNodeModel();
		if (inputHeadersIData == null) {
			IData customData = restNodeDetails.getCloudStreamsCustomData();
			Values[] inputHeaders = (Values[]) ValuesEmulator.get(customData, "customInputHeaders");
			IData inputHeadersData = IDataFactory.create();
			if (inputHeaders != null && inputHeaders.length > 0) {
				for (int j = 0; j < inputHeaders.length; j++) {
					if ("true".equals(inputHeaders[j].getValue("active")) && !StringUtil.isNullEmptyOrBlankString((String) inputHeaders[j].getValue("defaultValue"))){
						ValuesEmulator.put(inputHeadersData, (String) inputHeaders[j].getValue("nsName"),	inputHeaders[j].getValue("defaultValue"));
					}
				}
				putHeadersInPipeline(pipeline, inputHeadersData);
			}
			
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0202");
			return inputHeadersData;
		}
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0203");
		IData customData = restNodeDetails.getCloudStreamsCustomData();
		Values[] inputHeaders = (Values[]) ValuesEmulator.get(customData, "customInputHeaders");
		if (inputHeaders != null) {
			for (int j = 0; j < inputHeaders.length; j++) {
				if ("true".equals(inputHeaders[j].getValue("active"))) {
					String defaultValue = (String) inputHeaders[j].getValue("defaultValue"); // get default value from input headers

					if (defaultValue != null && defaultValue.length() > 0) {
						String keyToFind = (String) inputHeaders[j].getValue("nsName");

						// if there is no entry with such key, then set it to default value
						if (ValuesEmulator.get(inputHeadersIData, keyToFind) == null)
							ValuesEmulator.put(inputHeadersIData, keyToFind, defaultValue);
					}
				}
			}
		}
		putHeadersInPipeline(pipeline, inputHeadersIData);
		return inputHeadersIData;
	}

	/**
	 * Looks up nodeName + "Input" as a direct key of the pipeline, not as a path, and puts
	 * requestHeaders into that document. Nothing happens if the pipeline is empty or that document
	 * is missing.
	 */
	private void putHeadersInPipeline(IData pipeline, IData inputHeadersIData) {
		if (ValuesEmulator.size(pipeline) > 0) {
			// put back the header entries in the pipeline
			IData inputPipeline = (IData)ValuesEmulator.get(pipeline, serviceNode.getNSName().getNodeName() + "Input"); //NOSONAR
			if(inputPipeline != null) {

				IDataCursor inCursor = inputPipeline.getCursor();
				IDataUtil.put(inCursor, "requestHeaders", inputHeadersIData);
				inCursor.destroy();
			}
		}
	}
	
	@Override
	public IData invoke() throws CloudStreamsConnectorException {
		// The returned dispatcher must be a VirtualServiceDispatcher, otherwise the cast throws
		// ClassCastException.
		IServiceDispatcher iDispatcher = getServiceDispatch(vsRun);
		//cast
		VirtualServiceDispatcher vsDispatch = (VirtualServiceDispatcher) iDispatcher;
		vsDispatch.invokeVS();
		// The output document is added to inputPipeline itself, so the returned pipeline holds
		// both the input and the output.
		prepareResponse(vsDispatch);			
		//trace result
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0209" ,inputPipeline); // inputPipeline will have the final output results
		return inputPipeline;
	}
	
	/**
	 * Prepares the Service output
	 * @throws CloudStreamsConnectorException 
	 */
	private void prepareResponse(VirtualServiceDispatcher vsDispatch) throws CloudStreamsConnectorException {
		IDataCursor pipelineCursor = null;
		IDataCursor serviceOutputCursor = null;
		IDataCursor responseCursor = null;
		IDataCursor responseHeaderCursor = null;
		try {
			pipelineCursor = inputPipeline.getCursor();
			// initialize the response document
			IData serviceOutput = IDataFactory.create();
			serviceOutputCursor = serviceOutput.getCursor();
			IData responseBody = IDataFactory.create();
			IData responseHeader = IDataFactory.create();
			responseCursor = responseBody.getCursor();
			responseHeaderCursor = responseHeader.getCursor();
			// put status codes etc in serviceOutputCursor
			IDataUtil.put(serviceOutputCursor, "status", vsDispatch.getResponseStatusCode() + "");
			IDataUtil.put(serviceOutputCursor, "statusMessage", vsDispatch.getResponseStatusMessage());
			
			RESTServiceNodeModel restNodeDetails = getServiceNodeModel();
			CustomHeader[] outputHeaders = restNodeDetails.getCustomOutputHeaders();
			IData vsResponseHeaders = vsDispatch.getTransportResponseHeaders();
			// responseHeaders is written only when custom output headers are configured. Each
			// active header takes the runtime's value, or its String default if the runtime
			// returned none.
			if (outputHeaders != null && outputHeaders.length > 0) {
				for (int j = 0; j < outputHeaders.length; j++) {
					
					if(outputHeaders[j].isActive()) {
					String headerName = outputHeaders[j].getNsName();
					String vsValue = (String) ValuesEmulator.get(vsResponseHeaders, headerName); //NOSONAR
					if (vsValue != null) {
						IDataUtil.put(responseHeaderCursor, headerName, vsValue);
					} else {
						Object defaultOutVal = outputHeaders[j].getDefaultValue();
						if (defaultOutVal != null && defaultOutVal instanceof String) {
							String defaultVal = (String) defaultOutVal; 
							IDataUtil.put(responseHeaderCursor, headerName, defaultVal);
						}
					}
				}
				}
				IDataUtil.put(serviceOutputCursor, "responseHeaders", responseHeader);
			}
		
			// Text and binary serialization types return a stream. Other types return the
			// runtime's parsed document.
			if (restNodeDetails.getResponseProcessing().getSerializationType().equals(VSRUNTIME_STREAM_TYPE_TEXT) 
					|| restNodeDetails.getResponseProcessing().getSerializationType().equals(VSRUNTIME_STREAM_TYPE_BINARY)) {
				//check if the the dispatcher exists
				boolean responseSet = prepareIHandlerStreamResponse(vsDispatch, serviceOutputCursor, responseBody, responseCursor);
				// The raw runtime stream is used only when there is no handler bridge to supply a
				// response.
				if(!responseSet) {
				InputStream outStream = vsDispatch.getResponseStream();
				IDataUtil.put(responseCursor, "stream", outStream);
				IDataUtil.put(serviceOutputCursor, "responseBody", responseBody);
				}
			} else {
				IData invoked_response = vsDispatch.getResponse();
				// On the handler path the runtime result passes through postExecute first, and the
				// body is then taken from the handler metadata.
				if(dispatcherBridge != null) {
					setIHMetadata(vsDispatch, invoked_response, "idata");
					setDocumentResponseBody(serviceOutputCursor);
				}else {
					// A fault response that has an "Exception" entry is turned into a connector
					// exception carrying that text, and no output document is written.
					if(vsDispatch.isServiceFault()){
						if(invoked_response != null){
						Object exceptionEntry = ValuesEmulator.get(invoked_response, RESPONSE_POX_EXCEPTION);
						if (exceptionEntry != null) {
							String poxExceptionMsg = (String) exceptionEntry;
							throw new CloudStreamsConnectorException(poxExceptionMsg);
							}
						}
					}
					
					getBodyExcludeRoot(vsDispatch.getResponseStatusCode());
					
						IDataUtil.put(serviceOutputCursor, "responseBody", invoked_response);
				}
			}

			// Stored under the node name plus "Output", next to the input in the same pipeline.
			IDataUtil.put(pipelineCursor, serviceNode.getNSName().getNodeName() + NODE_OUTPUT_NAME_APPENDER, serviceOutput);
		
		} catch (InteractionException e) {
			//get the message to throw to client
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0501", new String[] { serviceNode.getNSName().getFullName(), e.getMessage() }).getMessage();
			//log the error with the non localized message.
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0501", new String[] { serviceNode.getNSName().getFullName(), e.getMessage() },e); 		
			throw new CloudStreamsConnectorException(errMsg, e);
		} finally {
			// Cursors are released in the reverse order of creation, including when an exception
			// is thrown.
			if (responseHeaderCursor != null) {
				responseHeaderCursor.destroy();
			}
			if (responseCursor != null) {
				responseCursor.destroy();
			}
			if (serviceOutputCursor != null) {
				serviceOutputCursor.destroy();
			}
			if (pipelineCursor != null) {
				pipelineCursor.destroy();
			}
		}
	}

	/**
	 * Copies the status code, status message and response headers into the handler metadata. It
	 * then attaches either the response stream or the document, and calls postExecute so the
	 * handler can transform them. A null dispatcher skips all of this, including postExecute.
	 */
	private void setIHMetadata(VirtualServiceDispatcher vsDispatch, IData invoked_response, String bodyType) throws InteractionException {
		if(vsDispatch==null){
			return;
		}
		

		this.dispatcherMetadata.setResponseCode(vsDispatch.getResponseStatusCode());
		this.dispatcherMetadata.setResponseStatusMessage(vsDispatch.getResponseStatusMessage());
		this.dispatcherMetadata.setResponseTransportHeaders((vsDispatch.getTransportResponseHeaders()));
		
		if(bodyType.equals("stream")) {
			try {
				if(((vsDispatch.getResponseStream()!=null && vsDispatch.getResponseStream().available() > 0) 
						|| !vsDispatch.isServiceFault()) 
						|| vsDispatch.getConnFactoryException()==null) {
					this.dispatcherMetadata.setResponseInputStream((vsDispatch.getResponseStream()));
				}else {
				ICloudStreamsLogger.cloudServiceLogger.debug("0503.0515");
				// The stream is built from the connection factory exception's localized message,
				// encoded with the platform default charset.
				this.dispatcherMetadata.setResponseInputStream(new ByteArrayInputStream(vsDispatch.getConnFactoryException().getLocalizedMessage().getBytes()));	
				}
					
			} catch (Exception e) {
				// Any failure while checking or reading the stream is wrapped as an
				// InteractionException. prepareResponse then reports it with message 0503.0501.
				throw new InteractionException(e);
			}
		}else {
			this.dispatcherMetadata.setResponseBody((invoked_response));
		}
		
		this.dispatcherBridge.postExecute(this.dispatcherMetadata);
	}

	/**
	 * Returns true whenever a bridge exists, after placing either the handler's document or its
	 * stream in the output. It returns false only without a bridge, so the caller falls back to
	 * the runtime stream.
	 */
	private boolean prepareIHandlerStreamResponse(VirtualServiceDispatcher vsDispatch, IDataCursor serviceOutputCursor, IData responseBody, IDataCursor responseCursor) throws InteractionException {
		boolean responseSet = false;
		if (this.dispatcherBridge != null) {
			setIHMetadata(vsDispatch, null,  "stream");
			if(this.dispatcherMetadata.getResponseBuilderType().equals(VSRUNTIME_IDATA_TYPE)) {
				setDocumentResponseBody(serviceOutputCursor);
				responseSet = true;
			} else {
				IDataUtil.put(responseCursor, "stream", this.dispatcherMetadata.getResponseInputStream());
				IDataUtil.put(serviceOutputCursor, "responseBody", responseBody);
				responseSet = true;
			}
			
		}
		return responseSet;
	}

	private void setDocumentResponseBody(IDataCursor serviceOutputCursor) {
		IData invoked_response = this.dispatcherMetadata.getResponseBody();
		String signatureHandlingType = this.dispatcherBridge.ihProxy.getSignatureHandlingType();
		// For the OutputOnly and Both signature handling types, the status fields and headers are
		// removed, leaving the handler's body as the main output.
		if ("OutputOnly".equals(signatureHandlingType)	|| "Both".equals(signatureHandlingType)) {
			IDataUtil.remove(serviceOutputCursor, "status");
			IDataUtil.remove(serviceOutputCursor, "statusMessage");
			IDataUtil.remove(serviceOutputCursor, "responseHeaders");
		}
		IDataUtil.put(serviceOutputCursor, "responseBody", invoked_response);
	}
	
	
	/**
	 * Returns the name of the response entry whose code range contains the given code, or "NONE".
	 * When several ranges contain the code, the last entry in list order wins.
	 */
	private String getResourceName(int responseCode){
		String responsePipelineName = "NONE";
		List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(connectorModel, serviceNode.getServiceName());
		for (InteractionType interactionType : serviceOperations) {
		     //find out the right interaction from the list by name
		     if (serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) 
		     {
		          RESTResourceType restResourceType = (RESTResourceType) interactionType;
		          List<RESTResponseType> responses = restResourceType.getResponse();
		          if(responses!=null){
		            for(RESTResponseType response : responses){
		              ResponseCodeRange rcr = new ResponseCodeRange(response.getCode());
		              if(rcr.getCodes().contains(new Integer(responseCode))){
		                responsePipelineName = response.getName();
		              }
		            }
		          }
		      }
		 }
		 return responsePipelineName;
	}

	/**
	 * Same search as getResourceName, but returns the exclude-root flag of the last response entry
	 * whose range contains the code. Returns false when none matches.
	 */
	private boolean getBodyExcludeRoot(int responseCode) {
		boolean responseExcludeRoot = false;
		
		List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(connectorModel, serviceNode.getServiceName());
		for (InteractionType interactionType : serviceOperations) {
			//find out the right interaction from the list by name
			if (serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) {
				RESTResourceType restResourceType = (RESTResourceType) interactionType;
				List<RESTResponseType> responses = restResourceType.getResponse();
				if(responses!=null){
					for(RESTResponseType response : responses) {
						ResponseCodeRange rcr = new ResponseCodeRange(response.getCode());
						if (rcr.getCodes().contains(new Integer(responseCode))) {
							responseExcludeRoot = response.getExcludeRoot();
						}
					}
				}
			}
			
		}
		return responseExcludeRoot;

	}

	
	/**
	 * Returns true if any response entry with this name, compared case-insensitively, excludes its
	 * root.
	 */
	private boolean isExcludeRoot(String name){
		boolean responseExcludeRoot = false;
		List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(connectorModel, serviceNode.getServiceName());
		for (InteractionType interactionType : serviceOperations) {
			//find out the right interaction from the list by name
			if (serviceNode.getInteractionName().equalsIgnoreCase(interactionType.getName())) {
				RESTResourceType restResourceType = (RESTResourceType) interactionType;
				List<RESTResponseType> responses = restResourceType.getResponse();
				if (responses != null) {
					for (RESTResponseType response : responses) {
						if (response.getName().equalsIgnoreCase(name)) {
							if (response.getExcludeRoot()) {
								responseExcludeRoot = true;
								break;
							}
						}
					}
				}
			}
		}
		return responseExcludeRoot;
	}


	@Override
	public void overridenMapValues(MapValue sourceMapValue,MapValue targetMapValue) {
		// Calling getRequestTransportHeaders here may also write default headers back into the
		// pipeline.
		IData requestTransportHeaders = this.getRequestTransportHeaders(this.inputPipeline);
		String targetType = targetMapValue.getType().toString();
		// Only header targets are changed. valueOf throws IllegalArgumentException for a type name
		// that CloudStreamsMapType lacks. When a request header's key equals the target's value,
		// that header's value becomes the source value.
		if(CloudStreamsMapType.valueOf(targetType) == CloudStreamsMapType.HEADER){
			if(new IDataMap(requestTransportHeaders).keySet().contains((String)targetMapValue.getValue())){
				sourceMapValue.setValue(ValuesEmulator.getString(requestTransportHeaders, (String)targetMapValue.getValue()));
			}
		}
	}

	/**
	 * Returns null when the output signature has no responseBody record or the record has no
	 * fields. Otherwise it returns the fields whose name matches, ignoring case. Example: name
	 * "item" selects the field "Item", while a null name gives an empty array.
	 */
	protected NSField[] createResponseBodyMetadata(String name) {
		NSRecord outputBodyMetadata = (NSRecord) this.getOutputNSRecord().getFieldByName("responseBody");
		if(outputBodyMetadata == null || outputBodyMetadata.getFieldCount() == 0){
			return null;
		}
		NSField[] fields = outputBodyMetadata.getFields();
		ArrayList<NSField> responseBodyFields = new ArrayList<NSField> ();
		for(int i=0; i<fields.length; i++){
			if(name ==null){
			}else if(name.equalsIgnoreCase(fields[i].getName())) {
				responseBodyFields.add(fields[i]);
			}
		}
		return responseBodyFields.toArray(new NSField[responseBodyFields.size()]);
	}
	
	/**
	 * On the handler path the original requestBody is cloned, and requestHeaders, parameters and
	 * requestBody are removed from the service input. Only the clone of the body is put back. It
	 * returns early when the input signature document is absent.
	 */
	private void prepareInteractionHandlerRequestBody() throws ServiceException {
		if (dispatcherBridge != null && this.dispatcherMetadata != null) {
			IData existingRequestBody = cloneOriginalRequestBody();
			IDataCursor cursor = inputPipeline.getCursor();
			IData serviceInput = (IData) IDataUtil.get(cursor, this.serviceNode.getInputSignatureName());
			if (serviceInput == null) {
				cursor.destroy();
				return;
			}
			// clean up the input
			IDataCursor serviceInputCursor = serviceInput.getCursor();
			serviceInputCursor.first("requestHeaders");
			serviceInputCursor.delete();
			serviceInputCursor.first("parameters");
			serviceInputCursor.delete();
			serviceInputCursor.first("requestBody");
			serviceInputCursor.delete();
			if (existingRequestBody != null) {
				ValuesEmulator.put(serviceInput, "requestBody", existingRequestBody);
			}
			
			serviceInputCursor.destroy();
			cursor.destroy();
		}
	}
	
	/**
	 * The cast assumes a REST interaction. The formatter type is compared case-insensitively, and
	 * a missing request counts as not multipart.
	 */
	private boolean isMultipartResource(InteractionType interactionType) {
		RESTRequestType request = ((RESTResourceType) interactionType).getRequest();
		if(request == null) return false;
		String messageFormatterType = request.getMessageFormatterType();
		return "multipart/form-data".equalsIgnoreCase(messageFormatterType);			
	}
	
}
