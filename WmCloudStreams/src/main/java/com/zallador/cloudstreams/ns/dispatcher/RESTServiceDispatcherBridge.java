/*
 * Builds the request description for one REST service call from the node's saved model, its REST
 * resource definition and the caller's pipeline, and passes it through the interaction handlers
 * before and after the call. prepare fills the shared customMetadata with the method, path,
 * default headers, request metadata, resolved parameters, request body and per-response metadata,
 * then keeps whatever object the handler proxy's preExecute returns. populateIDataDetails and
 * populateRESTResourceDetails then copy that stored metadata into the request detail objects, so
 * they rely on prepare having run first. Parameters are resolved from node defaults, caller values
 * and message mappings, and are written back into the pipeline under the node's Input/parameters
 * path.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.cdk.api.HandlersUserOptions;
import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.Message;
import com.zallador.cloudstreams.cdk.api.rest.RESTDispatcherMetadata;
import com.zallador.cloudstreams.cdk.api.rest.RESTMetadata;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.HttpMethods;
import com.zallador.cloudstreams.client.common.util.ResponseCodeRange;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.MessageMap;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.RestResourceDetails;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the per-call state between prepare and the two populate methods, on top of the base
 * dispatcher's service node, pipeline, mappings and handler proxy.
 */
public class RESTServiceDispatcherBridge extends ServiceDispatcherBridge {

	/**
	 * Appended to the node name to form pipeline paths such as <node>Input/parameters.
	 */
	private static final String NODE_INPUT_NAME_APPENDER = "Input/";

	/**
	 * Starts empty in the constructor, is replaced in prepare by the object the handler proxy
	 * returns, and is read by both populate methods.
	 */
	RESTDispatcherMetadata customMetadata = null;

	/**
	 * When null, prepare builds no request metadata and no response metadata.
	 */
	RESTResourceType resource = null;

	public RESTServiceDispatcherBridge(CloudstreamServiceNode serviceNode,
			CloudstreamConnectionDataNode cloudConnectionDataNode,
			IClientConnection backendConnection, MessageMappings messageMappings,
			IData pipeline, RESTResourceType resource) throws CloudStreamsConnectorException {
		super(serviceNode, cloudConnectionDataNode, backendConnection,
				messageMappings, pipeline);
		this.resource = resource;
		this.customMetadata = new RESTDispatcherMetadata();
	}

	@Override
	protected HandlersUserOptions initHandlesUserOptions(CloudstreamServiceNode serviceNode) {
		HandlersUserOptions handlersUserOptions = super.initHandlesUserOptions(serviceNode);
		handlersUserOptions.setPartContainer(((RESTServiceNodeModel)serviceNode.getServiceNodeModel()).getPartContainer());
		return handlersUserOptions;
	}

	/**
	 * Returns null when the model has no customInputHeaders rows, otherwise a document mapping
	 * each active row's nsName to its non-empty defaultValue; rows that are inactive or have an
	 * empty default are left out.
	 */
	private IData getRequestHeaders() {

		IData inputHeadersIData = null;
		IData customData = this.serviceNode.getServiceNodeModel().getModelIData();
		IData actualData = (IData) ValuesEmulator.get(customData, "customData");

		Values[] inputHeaders = (Values[]) ValuesEmulator.get(actualData, "customInputHeaders");

		if (inputHeaders != null) {

			inputHeadersIData = IDataFactory.create();

			for (int j = 0; j < inputHeaders.length; j++) {

				if ("true".equals((String) inputHeaders[j].getValue("active"))) {

					String defaultValue = (String) inputHeaders[j].getValue("defaultValue");

					if (defaultValue != null &&  defaultValue.length() > 0) {

						String keyToFind = (String) inputHeaders[j].getValue("nsName");

						// The first row wins for a repeated nsName: active rows "Accept"="a" then
						// "Accept"="b" give Accept=a.
						if (ValuesEmulator.get(inputHeadersIData, keyToFind)
								== null) {

							ValuesEmulator.put(inputHeadersIData, keyToFind, defaultValue);
						}
					}
				}
			}
		}
		return inputHeadersIData;
	}

	/**
	 * Yields only the parameters whose resolved value is not a nested document, cast to String, so
	 * Record parameters never reach this map.
	 */
	private Map<String, String> getConnectorParameters()
			throws CloudStreamsConnectorException {

		Map<String, String> inputParametersMap = null;

		IData customData = this.serviceNode.getServiceNodeModel().getModelIData();
		IData actualData = (IData) ValuesEmulator.get(customData, "customData");

		Values[] inputParameters = (Values[]) ValuesEmulator.get(actualData, "customParameters");

		IData nodeParameters = IDataFactory.create();

		// Node-level defaults, keyed by parameter name, are the fallback; the caller's non-empty
		// values under <node>Input/parameters are laid over them as the runtime values.
		for (int i = 0; inputParameters != null && i < inputParameters.length; i++) {
			ValuesEmulator.put(nodeParameters, (String) inputParameters[i].getValue("name"),
					inputParameters[i].getValue("defaultValue"));
		}

		// Reads what the caller placed at <node>Input/parameters; updateParamsInPipeline later
		// overwrites that same path.
		IData callerParameters = (IData) IDataWmPathProcessor.getNode(this.inputPipeline,
				this.serviceNode.getNSName().getNodeName() + NODE_INPUT_NAME_APPENDER + "parameters");

		if (callerParameters != null) {
			for (String key : ValuesEmulator.getKeys(callerParameters)) {
				Object value = ValuesEmulator.get(callerParameters, key);
				// An empty caller value does not blank out a default: a default limit of "10" with
				// caller limit "" stays "10".
				if (value != null && !"".equals(value)) {
					ValuesEmulator.put(nodeParameters, key, value);
				}
			}
		}

		ServiceNodeModel restNodeModel = this.serviceNode.getServiceNodeModel();
		IData parameters = updateParamsInPipeline(nodeParameters, restNodeModel.getCustomParameters(), this.messageMappings);

		if (parameters != null) {

			inputParametersMap = new HashMap<String, String>();

			IDataCursor cursor = parameters.getCursor();

			while (cursor.next()) {
				Object value = cursor.getValue();
				// Document-valued entries come from Record parameters and are skipped; every other
				// value must be a String or the cast fails.
				if (!(value instanceof IData)) {
					inputParametersMap.put(cursor.getKey(), (String) value);
				}
			}
		}
		return inputParametersMap;
	}

	/**
	 * Must run before the populate methods, since it sets the parameters, headers and response
	 * builder map they read.
	 */
	public RESTDispatcherMetadata prepare() throws InteractionException,
	CloudStreamsConnectorException {
		Message<RESTDispatcherMetadata> customMessage = new Message();

		RESTServiceNodeModel serviceModel = (RESTServiceNodeModel) this.serviceNode.getServiceNodeModel();

		this.customMetadata.setMethod(serviceModel.getMethod());

		this.customMetadata.setRequestTransportHeaders(getRequestHeaders());

		this.customMetadata.setPath(serviceModel.getPath());

		this.customMetadata.setMethod(serviceModel.getMethod());

		RESTMetadata requestMetadata = null;

		if ((serviceModel != null) && (this.resource != null)) {
			boolean excludeRoot = false;

			if (this.resource.getRequest() != null) {
				excludeRoot = this.resource.getRequest().getExcludeRoot();
			}

			// The request is named after the interaction, and excludeRoot stays false when the
			// resource defines no request.
			requestMetadata = new RESTMetadata(serviceModel.getInteractionName(), excludeRoot);

			if ((serviceModel.getRequestProcessing() != null)
					&& (serviceModel.getRequestProcessing().getCode() != null)
					&& (!serviceModel.getRequestProcessing().getCode().isEmpty())) {
				// Integer.parseInt throws NumberFormatException if the stored code is not a plain
				// integer.
				requestMetadata.setCode(
						Integer.parseInt(serviceModel.getRequestProcessing().getCode()));
			}

			if (serviceModel.getRequestProcessing() != null) {
				requestMetadata.setBuilderType(
						serviceModel.getRequestProcessing().getParsingType());

				requestMetadata.setMessageFormatterType(
						serviceModel.getRequestProcessing().getSerializationType());
			}

			this.customMetadata.setRequestMetadata(requestMetadata);
		}

		// Resolving parameters also rewrites <node>Input/parameters in the input pipeline as a
		// side effect.
		this.customMetadata.setParameters(getConnectorParameters());

		// The body is the requestBody document under the node's input signature name; it stays
		// null if either level is missing.
		IData pipeData = (IData) ValuesEmulator.get(this.inputPipeline, this.serviceNode.getInputSignatureName());

		IData requiredPipeline = null;

		if (pipeData != null) {
			requiredPipeline = (IData) ValuesEmulator.get(pipeData, "requestBody");
		}

		this.customMetadata.setRequestBody(requiredPipeline);

		customMessage.set(this.customMetadata);

		if ((serviceModel.getResponseProcessing() != null) && (this.resource != null)) {
			List<RESTMetadata> responseMetadatas = new ArrayList<RESTMetadata>();

			List<RESTResponseType> responses = this.resource.getResponses();

			// A missing method defaults to POST; a method name that is not an HttpMethods constant
			// makes valueOf throw IllegalArgumentException.
			HttpMethods method = (serviceModel.getMethod() == null 
					? HttpMethods.POST : HttpMethods.valueOf(serviceModel.getMethod()));

			Map<ResponseCodeRange, RESTMetadata> buildersTypes = new HashMap<ResponseCodeRange, RESTMetadata>();
			Map<ResponseCodeRange, RESTMetadata> msgFormattersTypes = new HashMap<ResponseCodeRange, RESTMetadata>();

			// Each response gets the same parsing and serialization types from the model,
			// differing only in name, excludeRoot and code range.
			for (RESTResponseType eachResponse : responses) {
				RESTMetadata responseMetadata = new RESTMetadata(
						eachResponse.getName(),
						eachResponse.getExcludeRoot());

				responseMetadata.setCodeRange(new ResponseCodeRange(eachResponse.getCode()));

				responseMetadata.setBuilderType(serviceModel.getResponseProcessing().getParsingType());

				responseMetadata.setMessageFormatterType(serviceModel.getResponseProcessing().getSerializationType());

				// The key pairs the method with the response code, so two responses with the same
				// code under one method share a key and the later one replaces the earlier in both
				// maps, while the list keeps both.
				ResponseCodeRange resCodeRange = new ResponseCodeRange(method, eachResponse.getCode());
				
				buildersTypes.put(resCodeRange, responseMetadata);
				
				msgFormattersTypes.put(resCodeRange, responseMetadata);

				responseMetadatas.add(responseMetadata);
			}
			
			this.customMetadata.setResponseBuilderTypes(buildersTypes);
			this.customMetadata.setResponseMessageFormatterTypes(msgFormattersTypes);

			this.customMetadata.setResponseMetadatas(responseMetadatas);
		}

		// A handler may return a different metadata object; the returned one becomes the stored
		// state.
		Message updatedCustomMessage = this.ihProxy.preExecute(customMessage);
		this.customMetadata = ((RESTDispatcherMetadata) updatedCustomMessage.get());
		return this.customMetadata;
	}

	/**
	 * Runs the handler chain after the call and returns its result without changing the stored
	 * customMetadata.
	 */
	public RESTDispatcherMetadata postExecute(RESTDispatcherMetadata customMetdata)
			throws InteractionException {
		Message customMessage = new Message();

		customMessage.set(customMetdata);

		Message updatedCustomMessage = this.ihProxy.postExecute(customMessage);

		customMetdata = (RESTDispatcherMetadata) updatedCustomMessage.get();
		return customMetdata;
	}

	/**
	 * Merges the default headers from prepare into the request's headers, then chooses between a
	 * stream body and a document body based on the builder type.
	 */
	public void populateIDataDetails(IDataDetails idataDetails)
			throws CloudStreamsConnectorException {
		IData customheaders = this.customMetadata.getRequestTransportHeaders();

		IData finalHeaders = idataDetails.getRequestTransportHeaders();

		for (String key : ValuesEmulator.getKeys(customheaders)) {

			// Headers already present on the request win over node defaults: request Accept=json
			// with defaults Accept=xml and X-Key=k gives Accept=json and X-Key=k.
			if (ValuesEmulator.getString(finalHeaders, key) != null) {

				ValuesEmulator.put(finalHeaders, key, ValuesEmulator.getString(finalHeaders, key));
			} else {

				ValuesEmulator.put(finalHeaders, key, ValuesEmulator.getString(customheaders, key));
			}
		}

		this.customMetadata.setRequestTransportHeaders(finalHeaders);

		// For these two builder types, the body goes out as a raw input stream with no field
		// metadata; any other type, including null, sends the IData body with its field metadata.
		if ((this.customMetadata.getRequestBuilderType() != null) && ((this.customMetadata.getRequestBuilderType().equals("vnd.sag.cloudstreams+binary")) || (this.customMetadata.getRequestBuilderType().equals("vnd.sag.cloudstreams")))) {
			idataDetails.setRequestInputStream(this.customMetadata.getRequestInputStream());

			idataDetails.setRequestBodyMetadata((NSField[]) null);
		} else {
			idataDetails.setRequestBody(this.customMetadata.getRequestBody());

			idataDetails.setRequestBodyMetadata(this.customMetadata.getRequestBodyMetadata());
		}

		idataDetails.setIncludeXsiNillAttr(true);
	}

	public void populateRESTResourceDetails(
			RestResourceDetails restResourceDetails,
			RESTResourceType interactionType)
					throws CloudStreamsConnectorException {
		if (this.customMetadata.getMethod() != null) {
			// Converts the stored method name to the detail API's enum by name, so the name must
			// be one of its constants.
			restResourceDetails.setMethod(
					com.zallador.cloudstreams.vs.api.HttpMethods.valueOf(this.customMetadata.getMethod()));
		}

		if (this.customMetadata.getPath() != null) {
			restResourceDetails.setPath(this.customMetadata.getPath());
		}

		// Calls entrySet directly, so the parameter map set in prepare must be non-null here.
		Map<String, String> customParameters = this.customMetadata.getParameters();

		Set<Map.Entry<String, String>> entries = customParameters.entrySet();

		for (Map.Entry<String, String> entry : entries) {
			restResourceDetails.addParameter(entry.getKey(), entry.getValue());
		}

		if (this.customMetadata.getRequestMetadata() != null) {
			restResourceDetails.setRequestMetadata(
					this.customMetadata.getRequestMetadata().getName(),
					this.customMetadata.getRequestMetadata().getBuilderType(),
					this.customMetadata.getRequestMetadata().getMessageFormatterType(),
					this.customMetadata.getRequestMetadata().isExcludeRoot());
		}

		// Response metadata is added only for responses that prepare registered in the builder
		// map.
		if (interactionType != null) {
			for (RESTResponseType responseType : interactionType.getResponse()) {

				if (responseType != null) {
					// Rebuilds the same (method, code) key used in prepare, with POST as the
					// default, so the lookup finds the matching entry; if the interaction's method
					// differs from the model's, nothing matches and that response is skipped.
					HttpMethods method = (interactionType.getMethod() == null ? HttpMethods.POST : HttpMethods.valueOf(interactionType.getMethod()));
					// Maps between the two HttpMethods enums by constant name.
					com.zallador.cloudstreams.vs.api.HttpMethods httpMethod = com.zallador.cloudstreams.vs.api.HttpMethods.valueOf(method.name());
					com.zallador.cloudstreams.vs.api.ResponseCodeRange range = new com.zallador.cloudstreams.vs.api.ResponseCodeRange(httpMethod, responseType.getCode());

					Map<ResponseCodeRange, RESTMetadata> responseBuilderTypes = this.customMetadata.getResponseBuilderTypes();
					ResponseCodeRange resCodeRange = new ResponseCodeRange(method, responseType.getCode());
					RESTMetadata restMetadata = (responseBuilderTypes == null ? null : responseBuilderTypes.get(resCodeRange));
					if (restMetadata == null) {
						continue;
					}

					restResourceDetails.addResponseMetadata(range,
							restMetadata.getName(),
							restMetadata.getMessageFormatterType(),
							restMetadata.getBuilderType(),
							restMetadata.isExcludeRoot());
				}
			}
		}
	}

	/**
	 * Layers three sources in order: the instance message mappings, then parameterMappings, then
	 * runtime values for parameters that no mapping names. The result is stored in the pipeline
	 * and read back.
	 */
	private IData updateParamsInPipeline(IData runtimeParam,
			CustomParameter[] restServiceNodeParams, MessageMappings parameterMappings)
					throws CloudStreamsConnectorException {
		IDataMap paramMap = new IDataMap();
		List<MessageMap> msgList = this.messageMappings.getMaps();
		List<String> mappedParameterNameList = new ArrayList<String>();

		for (MessageMap instMsgList : msgList) {
			for (CustomParameter nodeParam : restServiceNodeParams) {
				// Only active node parameters whose name matches a mapping target take the
				// target's value, turned into a string.
				if ((nodeParam.getName().equals(instMsgList.getTarget().getName())) && (nodeParam.isActive())) {
					// A Record parameter cannot be filled from a message mapping, so the whole
					// call fails with a logged-resource message.
					if (nodeParam.getDataType().equals("Record")) {
						String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0297",
								new Object[]{nodeParam.getName()}).getMessage();

						throw new CloudStreamsConnectorException(msg);
					}

					paramMap.put(instMsgList.getTarget().getName(),
							instMsgList.getTarget().getValue().toString());
				}
			}
		}

		if ((parameterMappings != null)
				&& (parameterMappings.getMaps() != null)
				&& (parameterMappings.getMaps().size() > 0)) {

			List<MessageMap> maps = parameterMappings.getMaps();

			for (MessageMap messageMap : maps) {

				for (CustomParameter nodeParam : restServiceNodeParams) {
					if ((nodeParam.getName().equals(messageMap.getTarget().getName())) && (nodeParam.isActive())) {
						paramMap.put(messageMap.getTarget().getName(),
								messageMap.getTarget().getValue().toString());
					}
				}

				// The name is recorded even when no active node parameter matched it, so a runtime
				// value for that name is then ignored.
				mappedParameterNameList.add(messageMap.getTarget().getName());
			}
		}
		if (runtimeParam != null) {

			for (CustomParameter nodeParam : restServiceNodeParams) {

				if (!(mappedParameterNameList.contains(nodeParam.getName()))) {

					// Record parameters pass their runtime document through unchanged; other types
					// are cast to String, and null or empty values are dropped.
					if (nodeParam.getDataType().equals("Record")) {

						if (ValuesEmulator.get(runtimeParam, nodeParam.getName()) != null) {

							paramMap.put(nodeParam.getName(), ValuesEmulator.get(runtimeParam, nodeParam.getName()));
						}
					} else {
						String pipelineParamValue = (String) ValuesEmulator.get(runtimeParam, nodeParam.getName());

						if ((pipelineParamValue != null)
								&& (!("".equals(pipelineParamValue)))) {

							paramMap.put(nodeParam.getName(), pipelineParamValue);
						}
					}
				}
			}
		}

		// Store the resolved parameters under <node>Input/parameters in the pipeline and read them back
		IDataWmPathProcessor.putNode(this.inputPipeline, paramMap.getIData(), new StringBuilder().append(this.serviceNode.getNSName().getNodeName()).append(NODE_INPUT_NAME_APPENDER)
				.append("parameters").toString());

		// Reading back returns the document as stored at that path, which getConnectorParameters
		// then turns into the parameter map.
		runtimeParam = (IData) IDataWmPathProcessor.getNode(this.inputPipeline, new StringBuilder().append(this.serviceNode.getNSName().getNodeName()).append(NODE_INPUT_NAME_APPENDER)
				.append("parameters").toString());
		return runtimeParam;
	}
}
