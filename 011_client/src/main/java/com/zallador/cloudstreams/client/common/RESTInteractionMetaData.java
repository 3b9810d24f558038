/*
 * Builds REST operation metadata from an input IData and the mapping models. The superclass
 * constructor runs first, then header mappings are sorted into the input and output header maps,
 * and finally the request, responses, method and path are read. The request and each response
 * become ResourceSignatureInfo bodies, and their builder and formatter types fill the content-type
 * lists and the first-seen default parsing and serialization types. The getters expose these as
 * arrays, returning empty arrays when no body was read.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RESTInteractionMetaData extends AbstractInteractionMetadata {

	private List<ResourceSignatureInfo> requestBody;  
	private List<ResourceSignatureInfo> responseBody;  
	private List<String> requestContentTypes;  
	private List<String> responseContentTypes;  
	private String defaultReqParsingType;  
	private String defaultReqSerializationType;
	private String defaultResParsingType;  
	private String defaultResSerializationType;  

	private String requestMethod;  
	private String path;  

	public RESTInteractionMetaData() {
		requestBody = new ArrayList<ResourceSignatureInfo>(5);
		responseBody = new ArrayList<ResourceSignatureInfo>(5); 
		requestContentTypes = new ArrayList<String>(5);
		responseContentTypes = new ArrayList<String>(5);
	}

	/**
	 * initHeader reads mapModels, so it must run after the superclass constructor. This
	 * constructor does not run the no-argument one, so initBodyandFault recreates both
	 * content-type lists itself, and requestBody or responseBody stay null unless a body is read.
	 */
	public RESTInteractionMetaData(IData input, List<MappingsModel> mapModels) {
		super(input, mapModels);
		initHeader(input);
		initBodyandFault(input);
	}

	private void initBodyandFault(IData input) {
		IDataCursor cursor = input.getCursor();
		this.requestMethod = IDataUtil.getString(cursor, "method");
		this.path = IDataUtil.getString(cursor, "path");

		IData request = IDataUtil.getIData(cursor, "request");
		requestContentTypes = new ArrayList<String>(5);
		responseContentTypes =  new ArrayList<String>(5);
		// Without a "request" key, requestBody stays null and requestContentTypes stays empty, so
		// the binary type below is not added for requests.
		if(request != null ) {
			initRequest(request);
		}
		// we will have multiple responses
		IData[] responseData = IDataUtil.getIDataArray(cursor, "responses");
		cursor.destroy();
		if(responseData != null) {
			initResponse(responseData);
		}

		// The binary content type is appended to the request list only when the request declared a
		// type, while the response list always gets it, even with no responses; the contains
		// checks keep each type listed once.
		if(requestContentTypes.size() > 0) { 
			// if there are requests, set as sag binary
			if(!requestContentTypes.contains("vnd.sag.cloudstreams+binary"))
				requestContentTypes.add("vnd.sag.cloudstreams+binary");
		}
		
		if(!responseContentTypes.contains("vnd.sag.cloudstreams+binary"))
			responseContentTypes.add("vnd.sag.cloudstreams+binary");
	}

	/**
	 * Each response adds its formatter type to responseContentTypes. The default parsing and
	 * serialization types each come from the first response that carries a non-null value for
	 * them. Example: responses with formatter types "json" then "xml" give the list ["json",
	 * "xml"] and the default serialization "json".
	 */
	private void initResponse(IData[] responseData) { 
		responseBody  = new ArrayList<ResourceSignatureInfo>(5);  
		for(IData response : responseData) {
			ResourceSignatureInfo body = new ResourceSignatureInfo();
			body.setIData(response);
			responseBody.add(body);

			IDataCursor rcursor = response.getCursor();
			String serializationType = IDataUtil.getString(rcursor, "messageFormatterType"); 
			String parsingType = IDataUtil.getString(rcursor, "builderType");

			if(!responseContentTypes.contains(serializationType))
				responseContentTypes.add(serializationType);
			if(defaultResParsingType==null)
				defaultResParsingType = parsingType;
			if(defaultResSerializationType == null)
				defaultResSerializationType = serializationType;
			rcursor.destroy();
		}
	}

	/**
	 * Only one request body is read. Its builder type, not its formatter type, goes into
	 * requestContentTypes, so that list holds parsing types while responseContentTypes holds
	 * serialization types.
	 */
	private void initRequest(IData request) {
		requestBody = new ArrayList<ResourceSignatureInfo>(5);
		ResourceSignatureInfo body = new ResourceSignatureInfo();
		body.setIData(request);
		requestBody.add(body);

		IDataCursor rcursor = request.getCursor();
		String parsingType = IDataUtil.getString(rcursor, "builderType");
		String serializationType = IDataUtil.getString(rcursor, "messageFormatterType"); 
		if(!requestContentTypes.contains(parsingType)){
			requestContentTypes.add(parsingType);
			}
		if(defaultReqParsingType == null) 
			defaultReqParsingType = parsingType;
		if(defaultReqSerializationType == null) 
			defaultReqSerializationType = serializationType;
		rcursor.destroy();
	}

	/**
	 * Only models whose target map type is exactly "HEADER" become CustomHeaders. Those with
	 * context IN go to inputHeaders and OUT to outputHeaders; any other context is skipped.
	 */
	protected void initHeader(IData input) {

		for (MappingsModel mappingModel : mapModels) {
			if ("HEADER".equals(mappingModel.getTargetMapType())) {
				CustomHeader customHeader = new CustomHeader(
						mappingModel.getName(), mappingModel.isRequired(),
						mappingModel.isRequired(), mappingModel.getValue());
				customHeader.setFixed(mappingModel.isFixed());

				if (mappingModel.getContext() == MappingsModel.CONTEXT.IN) {

					inputHeaders.put(mappingModel.getName(), customHeader);
				} else if (mappingModel.getContext() == MappingsModel.CONTEXT.OUT) {
					outputHeaders.put(mappingModel.getName(), customHeader);
				}
			}
		}
	}

	@Override
	public String getInputBodyDocType() {
		return null;
	}

	@Override
	public String getOutputBodyDocType() {
		return null;
	}

	@Override
	public List<String> getFaultDocTypes() {
		String [] faultDoc = {"wm.cloudstreams.service.soap.docs:SOAPFault"};
		return Arrays.asList(faultDoc);
	}

	/**
	 * A null requestBody, as when the input had no "request", gives an empty array rather than
	 * null.
	 */
	@Override
	public ResourceSignatureInfo[] getInputBodySignatureInfo() { 
		if(requestBody == null)
			return new ResourceSignatureInfo[0];
		return (ResourceSignatureInfo[]) requestBody.toArray(new ResourceSignatureInfo[requestBody.size()]);
	}

	@Override
	public ResourceSignatureInfo[] getOutputBodySignatureInfo() { 
		if(responseBody == null)
			return new ResourceSignatureInfo[0];
		return (ResourceSignatureInfo[]) responseBody.toArray(new ResourceSignatureInfo[responseBody.size()]);
	}

	public String[] getRequestContentTypes() { 
		return (String[]) requestContentTypes.toArray(new String[requestContentTypes.size()]);
	}
	public String[] getResponseContentTypes() { 
		return (String[]) responseContentTypes.toArray(new String[responseContentTypes.size()]);
	}
	public String getDefaultReqParsingType() {
		return defaultReqParsingType;
	}
	public String getDefaultReqSerializationType() {
		return defaultReqSerializationType;
	}
	public String getDefaultResParsingType() {
		return defaultResParsingType;
	}
	public String getDefaultResSerializationType() {
		return defaultResSerializationType;
	}
	@Override
	protected MappingsModel.SOURCE mappingModelType() {
		return MappingsModel.SOURCE.REST;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String[] getFaultSignatureInfo() { 
		return null;
	}

	/**
	 * A null context returns every HEADER model; otherwise only HEADER models whose context equals
	 * the argument are returned, in mapModels order.
	 */
	@Override
	public List<MappingsModel> getHeaderMappingModels(
			com.zallador.cloudstreams.client.common.MappingsModel.CONTEXT context) {
		List<MappingsModel> list  = new ArrayList<MappingsModel>();
		for(MappingsModel model: mapModels){
			String type = model.getTargetMapType();
			if(context == null 
					&& "HEADER".equals(type))
				list.add(model);
			else if(context == model.getContext()
					&& "HEADER".equals(type) )
				list.add(model);
		} 
		return list;
	}

}
