/*
 * Builds the REST-specific dispatch metadata for one cloud service call and passes it through the
 * interaction handler proxy before and after execution. prepare() fills the shared customMetadata
 * field: method and path from the node model, request headers from active header defaults, merged
 * parameters, the request body from the pipeline, and per-response metadata keyed by HTTP method
 * and response code. updateParamsInPipeline merges node defaults, caller values and mapped values.
 * It writes the result back into the input pipeline under the node's Input/parameters path. The
 * metadata returned by ihProxy.preExecute replaces customMetadata. populateIDataDetails and
 * populateRESTResourceDetails only copy from that field, so they see the handlers' changes when
 * they run after prepare().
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

public class RESTServiceDispatcherBridge extends ServiceDispatcherBridge {
		/**
		 * Starts empty from the constructor, is filled by prepare() and then replaced by the
		 * handler chain's result; both populate methods read only from it.
		 */
		RESTDispatcherMetadata customMetadata = null;
		/**
		 * When null, prepare() builds neither request metadata nor response metadata.
		 */
		RESTResourceType resource = null;
		
		public RESTServiceDispatcherBridge(CloudstreamServiceNode serviceNode, CloudstreamConnectionDataNode cloudConnectionDataNode,
				IClientConnection backendConnection, MessageMappings messageMappings, IData pipeline, RESTResourceType resource) throws CloudStreamsConnectorException {
			super(serviceNode, cloudConnectionDataNode, backendConnection, messageMappings, pipeline);
			this.resource = resource;
			this.customMetadata = new RESTDispatcherMetadata();
		}	
		/**
		 *  Initialize the HandlesUserOptions with the part container.
		 */
		@Override protected HandlersUserOptions initHandlesUserOptions(CloudstreamServiceNode serviceNode)
		{
			// The node's model must be a RESTServiceNodeModel, because the cast is unchecked and
			// any other model type throws ClassCastException.
			HandlersUserOptions handlersUserOptions = super.initHandlesUserOptions(serviceNode);
			handlersUserOptions.setPartContainer(((RESTServiceNodeModel)serviceNode.getServiceNodeModel()).getPartContainer());
			return handlersUserOptions;
		}
		/**
		 * Appended to the node's own name to build the pipeline path of its parameters, for
		 * example node "getUser" gives "getUserInput/parameters".
		 */
		private static final String NODE_INPUT_NAME_APPENDER = "Input/";
		/**
		 * Build the request transport headers from the active headers of the service node that have a default value.
		 */
		private IData getRequestHeaders()  {

				// Stays null when the model has no customInputHeaders array, and becomes an empty
				// IData when none of the headers is active with a non-empty default.
				IData inputHeadersIData = null;

				// REST specific section
				IData customData = this.serviceNode.getServiceNodeModel().getModelIData();
				IData actualData = (IData)ValuesEmulator.get(customData,"customData");
				Values[] inputHeaders  = (Values[])ValuesEmulator.get(actualData,"customInputHeaders");

				// Get the input headers and fill in the missing values with the web service configuration defaults.
				if(inputHeaders != null) 
				{
					inputHeadersIData = IDataFactory.create();
					for(int j=0; j < inputHeaders.length; j++)
					{
						// If headers are active
						if("true".equals((String)inputHeaders[j].getValue("active")))						
						{
							// populate from the service node default values
							String defaultValue = (String)inputHeaders[j].getValue("defaultValue");
							if(defaultValue != null && defaultValue.length()>0)
							{
								String keyToFind = (String)inputHeaders[j].getValue("nsName");
								// Do not populate a header from defaults if there is already a value 
								if(ValuesEmulator.get(inputHeadersIData,keyToFind) == null)
									ValuesEmulator.put(inputHeadersIData ,keyToFind,defaultValue);
							}
						}
					}
				}
				return inputHeadersIData;
		}

		/**
		 * Get the input parameters: the caller's values, and the defaults where the caller gives none.
		 * @throws CloudStreamsConnectorException 
		 */
		private Map<String, String> getConnectorParameters() throws CloudStreamsConnectorException {
				// Stays null only if updateParamsInPipeline returns null.
				Map<String, String> inputParametersMap = null;
				// REST specific section
				IData customData = this.serviceNode.getServiceNodeModel().getModelIData();
				IData actualData = (IData)ValuesEmulator.get(customData,"customData");
				Values[] inputParameters  = (Values[])ValuesEmulator.get(actualData,"customParameters");
				IData nodeParameters = IDataFactory.create();
				
				// Seeds every declared parameter with its default value. The caller's non-empty
				// values under <node>Input/parameters are then laid over these as the runtime values.
				for(int i=0; inputParameters != null && i < inputParameters.length; i++) {
					ValuesEmulator.put(nodeParameters,(String)inputParameters[i].getValue("name"), inputParameters[i].getValue("defaultValue"));
				}
				IData callerParameters = (IData)IDataWmPathProcessor.getNode(inputPipeline, this.serviceNode.getNSName().getNodeName()+NODE_INPUT_NAME_APPENDER+"parameters");
				if(callerParameters != null) {
					for(String key : ValuesEmulator.getKeys(callerParameters)) {
						Object value = ValuesEmulator.get(callerParameters, key);
						// Null and empty caller values do not override a default: default "10"
						// with caller "" stays "10", while caller "25" replaces it.
						if(value != null && !"".equals(value))
							ValuesEmulator.put(nodeParameters, key, value);
					}
				}

				ServiceNodeModel restNodeModel = serviceNode.getServiceNodeModel();
				// The same mapping object is passed here as is read inside updateParamsInPipeline
				// through the field, so both of its mapping loops walk the same list.
				IData parameters = updateParamsInPipeline(nodeParameters, restNodeModel.getCustomParameters(), this.messageMappings);
				// Each non-record value is cast to String as it is copied into the returned map.
				if (parameters != null) {
					inputParametersMap = new HashMap<String, String>();
					IDataCursor cursor = parameters.getCursor();
					while (cursor.next()) {
						Object value = cursor.getValue();
						// Record values are left out, so the returned map holds only the scalar
						// parameters.
						if (!(value instanceof IData)) {
							inputParametersMap.put(cursor.getKey(), (String) value);
						}
					}
				}
				return inputParametersMap;
		}

		public RESTDispatcherMetadata prepare() throws InteractionException, CloudStreamsConnectorException {		
			// Construct custom message
			Message<RESTDispatcherMetadata> customMessage = new Message<RESTDispatcherMetadata>();
			RESTServiceNodeModel serviceModel = (RESTServiceNodeModel)serviceNode.getServiceNodeModel();
			customMetadata.setMethod(serviceModel.getMethod());
			customMetadata.setRequestTransportHeaders( getRequestHeaders());
			customMetadata.setPath(serviceModel.getPath());
			customMetadata.setMethod(serviceModel.getMethod());
			
			RESTMetadata requestMetadata = null;
			// The request metadata is built only when a resource was given to the constructor.
			if (serviceModel != null && resource != null){
                boolean excludeRoot = false;
                if(resource.getRequest() != null){
                        // Defaults to false when the resource declares no request.
                        excludeRoot = resource.getRequest().getExcludeRoot();
                }
                requestMetadata = new RESTMetadata(serviceModel.getInteractionName(),
                                                                                             excludeRoot);
				if (serviceModel.getRequestProcessing() != null && serviceModel.getRequestProcessing().getCode() != null && 
						!serviceModel.getRequestProcessing().getCode().isEmpty()) {
					// Set only for a non-empty code; a non-numeric code makes parseInt throw
					// NumberFormatException out of prepare().
					requestMetadata.setCode(Integer.parseInt(
							serviceModel.getRequestProcessing().getCode()));
				}
				if (serviceModel.getRequestProcessing() != null) {
                                        requestMetadata.setBuilderType(serviceModel.getRequestProcessing().getParsingType());
				        requestMetadata.setMessageFormatterType(serviceModel.getRequestProcessing().getSerializationType());
				}
				customMetadata.setRequestMetadata(requestMetadata);
            }

			
			// Populate the parameters 
			customMetadata.setParameters(getConnectorParameters());
			
			// The body is the record under <inputSignatureName>/requestBody, and is null if either
			// level is missing from the pipeline.
			IData pipeData = (IData)ValuesEmulator.get(inputPipeline,serviceNode.getInputSignatureName());
			IData requiredPipeline = null;

			if(pipeData != null)
				requiredPipeline = (IData)ValuesEmulator.get(pipeData, "requestBody");
			
			customMetadata.setRequestBody(requiredPipeline);

			customMessage.set(customMetadata);
			
			
			// Response metadata is built only when the model has response processing and a
			// resource is present; otherwise these three fields keep whatever they held.
			if (serviceModel.getResponseProcessing() != null && resource != null){
	            List<RESTMetadata> responseMetadatas = new ArrayList<RESTMetadata>();
	            List<RESTResponseType> responses = resource.getResponses();
	            
	            // A missing method counts as POST; a name that is not an HttpMethods constant
	            // makes valueOf throw IllegalArgumentException.
	            HttpMethods method = serviceModel.getMethod() == null ? HttpMethods.POST : HttpMethods.valueOf(serviceModel.getMethod());
	            
	            Map<ResponseCodeRange, RESTMetadata> buildersTypes =  new HashMap<ResponseCodeRange, RESTMetadata>();
	            Map<ResponseCodeRange, RESTMetadata> msgFormattersTypes =  new HashMap<ResponseCodeRange, RESTMetadata>();
	            for (RESTResponseType eachResponse : responses) {
	                    RESTMetadata responseMetadata = new RESTMetadata(eachResponse.getName(),eachResponse.getExcludeRoot());
	                    // The range stored on the metadata is built from the code alone, while the
	                    // map key also includes the method, which populateRESTResourceDetails
	                    // rebuilds to look the entry up.
	                    responseMetadata.setCodeRange(new ResponseCodeRange(eachResponse.getCode()));
	                    responseMetadata.setBuilderType(serviceModel.getResponseProcessing().getParsingType());
	                    responseMetadata.setMessageFormatterType(serviceModel.getResponseProcessing().getSerializationType());
	                    ResponseCodeRange resCodeRange =  new ResponseCodeRange(method, eachResponse.getCode());
	                    // Both maps receive the same RESTMetadata object under the same key, so a
	                    // change made through one map is seen through the other.
	                    buildersTypes.put(resCodeRange, responseMetadata);
	                    msgFormattersTypes.put(resCodeRange, responseMetadata);
	                    responseMetadatas.add(responseMetadata);
	            }

	            customMetadata.setResponseBuilderTypes(buildersTypes);
	            customMetadata.setResponseMessageFormatterTypes(msgFormattersTypes);
	            customMetadata.setResponseMetadatas(responseMetadatas);
			 }
            // Handlers may alter or replace the metadata, and whatever the returned message
            // carries becomes customMetadata for the populate methods.
            Message updatedCustomMessage = this.ihProxy.preExecute(customMessage);
            customMetadata = (RESTDispatcherMetadata)updatedCustomMessage.get();
            
			return customMetadata; 
		}


		/**
		 * Runs the given metadata through the handler chain after execution and returns the
		 * chain's result; the customMetadata field is not updated.
		 */
		public RESTDispatcherMetadata postExecute(RESTDispatcherMetadata customMetdata) throws InteractionException{
			Message customMessage = new Message();
			customMessage.set(customMetdata);
			Message updatedCustomMessage = this.ihProxy.postExecute(customMessage);
			customMetdata = (RESTDispatcherMetadata)updatedCustomMessage.get();
			return customMetdata; 
		}

	    /**
	     * For the two binary builder types the body goes over as the request stream with no field
	     * metadata; any other or null builder type sends the body record with its metadata. XSI
	     * nil attributes are switched on in every case.
	     */
	    public void populateIDataDetails(IDataDetails idataDetails) throws CloudStreamsConnectorException {
			idataDetails.setRequestTransportHeaders(customMetadata.getRequestTransportHeaders());
                        if(customMetadata.getRequestBuilderType() != null &&  (customMetadata.getRequestBuilderType().equals("vnd.sag.cloudstreams+binary")
                                                          ||  customMetadata.getRequestBuilderType().equals("vnd.sag.cloudstreams"))){
                                idataDetails.setRequestInputStream(customMetadata.getRequestInputStream());
                                idataDetails.setRequestBodyMetadata((NSField[])null);
                        }else{
			    idataDetails.setRequestBody(customMetadata.getRequestBody());
			    idataDetails.setRequestBodyMetadata(customMetadata.getRequestBodyMetadata());
                        }       
			idataDetails.setIncludeXsiNillAttr(true);
		}


	    public void populateRESTResourceDetails(RestResourceDetails restResourceDetails, RESTResourceType interactionType) throws CloudStreamsConnectorException {
	    	if (customMetadata.getMethod() != null) {
	    		// The stored method name must also match a constant of the vs.api HttpMethods
	    		// enum, or valueOf throws.
	    		restResourceDetails.setMethod(com.zallador.cloudstreams.vs.api.HttpMethods.valueOf(customMetadata.getMethod()));
	    	}
	    	if (customMetadata.getPath() != null) {
	    		restResourceDetails.setPath(customMetadata.getPath());
	    	}
	        
	        // These four types are copied even when null, so any null value overwrites what the
	        // details object held.
	        restResourceDetails.setRequestBuilderType(customMetadata.getRequestBuilderType());
	        restResourceDetails.setRequestMessageFormatterType(customMetadata.getRequestMessageFormatterType());
	        restResourceDetails.setResponseBuilderType(customMetadata.getResponseBuilderType());
	        restResourceDetails.setResponseMessageFormatterType(customMetadata.getResponseMessageFormatterType());
	        
	        Map<String, String> customParameters = customMetadata.getParameters();
	        // Needs the parameter map that prepare() stored, because entrySet is called with no
	        // null check.
	        Set<Map.Entry<String, String>> entries = customParameters.entrySet();
	        
	        for(Map.Entry<String, String> entry : entries) {
	            restResourceDetails.addParameter(entry.getKey(), entry.getValue());
	        }
	        
	        if (customMetadata.getRequestMetadata() != null) {
	        		restResourceDetails.setRequestMetadata(customMetadata.getRequestMetadata().getName(),customMetadata.getRequestMetadata().getBuilderType(),customMetadata.getRequestMetadata().getMessageFormatterType(),customMetadata.getRequestMetadata().isExcludeRoot());
	        }
	        
	        if(interactionType != null) {
	            // For each declared response, a vs.api range is built for the output and a
	            // client-side range is built as the lookup key. The entry is found only when this
	            // interaction's method, defaulting to POST, and the response code match a key
	            // built in prepare(); responses with no entry are skipped.
	            for (RESTResponseType responseType: interactionType.getResponse()) {
	                    if (responseType != null) {
	                            com.zallador.cloudstreams.vs.api.HttpMethods httpMethod = com.zallador.cloudstreams.vs.api.HttpMethods.valueOf(interactionType.getMethod() == null ? "POST" : interactionType.getMethod());
	                            com.zallador.cloudstreams.vs.api.ResponseCodeRange range =	new com.zallador.cloudstreams.vs.api.ResponseCodeRange(httpMethod, responseType.getCode());
	                            HttpMethods method = interactionType.getMethod() == null ? HttpMethods.POST : HttpMethods.valueOf(interactionType.getMethod());
	                            Map<ResponseCodeRange, RESTMetadata> responseBuilderTypes = customMetadata.getResponseBuilderTypes();
	                            ResponseCodeRange resCodeRange =  new ResponseCodeRange(method, responseType.getCode());
	                            RESTMetadata restMetadata = responseBuilderTypes == null ? null : responseBuilderTypes.get(resCodeRange);
	                            if (restMetadata != null) {
	                                    restResourceDetails.addResponseMetadata(range,restMetadata.getName(), restMetadata.getMessageFormatterType(),  restMetadata.getBuilderType(), restMetadata.isExcludeRoot());
	                            }
	                    }
	            }
            } 
	    }
	    

		/**
		 * Gather runtime parameters from the input signature and from parameter mappings. 
		 * 
		 * @throws CloudStreamsConnectorException 
		 */
		private IData updateParamsInPipeline(IData runtimeParam,  CustomParameter[] restServiceNodeParams, MessageMappings parameterMappings) throws CloudStreamsConnectorException {
			// Later puts replace earlier ones, so mapped values win over runtime values for the
			// same name. Example: with active "limit", a mapping to "50" and a caller value "25",
			// the result is "50"; with no mapping it is "25".
			IDataMap paramMap = new IDataMap();
			List<MessageMap> msgList = this.messageMappings.getMaps();
			List<String> mappedParameterNameList = new ArrayList<String>();
			// For each mapping whose target names an active node parameter, the target value's
			// toString() is stored.
			for(MessageMap instMsgList : msgList) {
				for(CustomParameter nodeParam : restServiceNodeParams) {
					if(nodeParam.getName().equals(instMsgList.getTarget().getName()) && nodeParam.isActive()) {
						// A Record parameter cannot be the target of a mapping, so the whole merge
						// stops with a connector exception naming that parameter.
						if (nodeParam.getDataType().equals("Record")) {
							String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
									.newMessage("0503.0297", new Object[]{nodeParam.getName()})
									.getMessage();
							throw new CloudStreamsConnectorException(msg);
						}
						paramMap.put(instMsgList.getTarget().getName(), instMsgList.getTarget().getValue().toString()); 
					}
				}
			}
			// add the active mapped parameters and remember which names are mapped
			if (parameterMappings != null && parameterMappings.getMaps()!= null && parameterMappings.getMaps().size() > 0) {
				List<MessageMap> maps = parameterMappings.getMaps();
				for (MessageMap messageMap : maps) {
					for(CustomParameter nodeParam : restServiceNodeParams) {
						if(nodeParam.getName().equals(messageMap.getTarget().getName()) && nodeParam.isActive()) {
							paramMap.put(messageMap.getTarget().getName(), messageMap.getTarget().getValue().toString());
						}
					}
					mappedParameterNameList.add(messageMap.getTarget().getName());
				}
			}

			// append params from runtime input that are not covered by the parameter mappings
			if( runtimeParam != null) {
				for(CustomParameter nodeParam : restServiceNodeParams) { 
					if(!mappedParameterNameList.contains(nodeParam.getName())) {
						// Record values are copied as they are when present; other values are
						// treated as Strings and kept only when non-empty.
						if (nodeParam.getDataType().equals("Record")) {
							if (ValuesEmulator.get(runtimeParam, nodeParam.getName()) != null) {
								paramMap.put(nodeParam.getName(), ValuesEmulator.get(runtimeParam, nodeParam.getName()));
							}
						} else {
							String pipelineParamValue = (String)ValuesEmulator.get(runtimeParam,nodeParam.getName());
							if(pipelineParamValue != null && !"".equals(pipelineParamValue)) {
								paramMap.put(nodeParam.getName(), pipelineParamValue);
							}
						}
					}
				}
			}	
			
			// The merged map is stored at <nodeName>Input/parameters in the input pipeline and
			// read back from that path, so the returned IData is what the pipeline now holds
			// there.
			IDataWmPathProcessor.putNode(inputPipeline, paramMap.getIData(), this.serviceNode.getNSName().getNodeName()+NODE_INPUT_NAME_APPENDER+"parameters");
			
			runtimeParam = (IData)IDataWmPathProcessor.getNode(inputPipeline, this.serviceNode.getNSName().getNodeName()+NODE_INPUT_NAME_APPENDER+"parameters");
			return runtimeParam;
		}

}
