package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The Class RESTInteractionMetaData.
 */
public class RESTInteractionMetaData extends AbstractInteractionMetadata {

	/** The request body. */
	private List<ResourceSignatureInfo> requestBody;
	
	/** The response body. */
	private List<ResourceSignatureInfo> responseBody;
	
	/** The request content types. */
	private List<String> requestContentTypes;
	
	/** The response content types. */
	private List<String> responseContentTypes;
	
	/** The default req parsing type. */
	private String defaultReqParsingType;
	
	/** The default req serialization type. */
	private String defaultReqSerializationType;
	
	/** The default res parsing type. */
	private String defaultResParsingType;
	
	/** The default res serialization type. */
	private String defaultResSerializationType;
	
	/** The request method. */
	private String requestMethod;
	
	/** The path. */
	private String path;

	/**
	 * Instantiates a new rEST interaction meta data.
	 */
	public RESTInteractionMetaData() {
		this.requestBody = new ArrayList<ResourceSignatureInfo>(5);
		this.responseBody = new ArrayList<ResourceSignatureInfo>(5);
		this.requestContentTypes = new ArrayList<String>(5);
		this.responseContentTypes = new ArrayList<String>(5);
	}

	/**
	 * Instantiates a new rEST interaction meta data.
	 *
	 * @param input the input
	 * @param globalMappings the global mappings
	 */
	@Deprecated
	public RESTInteractionMetaData(IData input, List<MappingsModel> globalMappings) {
		// Passes null for the global lookups.
		this(input, globalMappings, null);
	}
	
	/**
	 * Instantiates a new rEST interaction meta data.
	 *
	 * @param input the input
	 * @param globalMappings the global mappings
	 * @param globalLookups the global lookups
	 */
	public RESTInteractionMetaData(IData input, List<MappingsModel> globalMappings, Map<String, LookupModel> globalLookups) {
		super(input, globalMappings, globalLookups, MappingsModel.SOURCE.REST);
		
		this.initHeader(input);
		this.initBodyandFault(input);
	}

	/**
	 * Inits the bodyand fault.
	 *
	 * @param input the input
	 */
	private void initBodyandFault(IData input) {
		IDataCursor cursor = input.getCursor();
		 requestMethod = IDataUtil.getString(cursor, "method");
		 path = IDataUtil.getString(cursor, "path");
		 
		 IData request = IDataUtil.getIData(cursor, "request");
		 // Both lists are recreated here, replacing those made by the no-argument constructor,
		 // before initRequest and initResponse fill them.
		 requestContentTypes = new ArrayList<String>(5);
		 responseContentTypes = new ArrayList<String>(5);
		 if(request!=null){
			initRequest(request);
		 }
		 IData[] responseData = IDataUtil.getIDataArray(cursor, "responses");
		 cursor.destroy();
		 if(responseData!=null){
			initResponse(responseData);
		 }
		 
		 // The binary content type is added to the request types only when the request declared at
		 // least one, so an interaction without a request body keeps an empty request list.
		 if(requestContentTypes.size()>0){
			 // Always accept the binary content type as well
			if(!requestContentTypes.contains("vnd.sag.cloudstreams+binary")) requestContentTypes.add("vnd.sag.cloudstreams+binary");
		 }
		 // The response list always gets the binary content type, even when no responses were
		 // declared.
		 if(!responseContentTypes.contains("vnd.sag.cloudstreams+binary")) responseContentTypes.add("vnd.sag.cloudstreams+binary");
	}

	/**
	 * Inits the response.
	 *
	 * @param responseData the response data
	 */
	private void initResponse(IData[] responseData) {
		String serializationType;
		String parsingType;
		// responseBody keeps one entry per response, in the given order and including duplicates.
		// Only the content type list is de-duplicated.
		responseBody = new ArrayList<ResourceSignatureInfo>(5);
		for (IData response : responseData) {
			ResourceSignatureInfo body = new ResourceSignatureInfo();
			body.setIData(response);
			responseBody.add(body);				 
			IDataCursor rcursor =  response.getCursor();
			serializationType = IDataUtil.getString(rcursor, "messageFormatterType");
			parsingType = IDataUtil.getString(rcursor, "builderType");
			
			if(!responseContentTypes.contains(serializationType)) responseContentTypes.add(serializationType);
			// The first non-null parsing and serialization types across the responses become the
			// defaults. Later responses only add content types.
			if(defaultResParsingType==null) defaultResParsingType = parsingType;
			if(defaultResSerializationType==null) defaultResSerializationType = serializationType;
			rcursor.destroy();
		}
	}

	/**
	 * Inits the request.
	 *
	 * @param request the request
	 */
	private void initRequest(IData request) {
		String serializationType;
		String parsingType;
		// The request always yields exactly one signature entry.
		requestBody = new ArrayList<ResourceSignatureInfo>(5);
		ResourceSignatureInfo body = new ResourceSignatureInfo();
		body.setIData(request);
		requestBody.add(body);				 
		IDataCursor rcursor =  request.getCursor();
		parsingType = IDataUtil.getString(rcursor, "builderType");
		serializationType = IDataUtil.getString(rcursor, "messageFormatterType");
		// Request content types come from builderType, whereas response types come from
		// messageFormatterType. A missing builderType adds a single null entry.
		if(!requestContentTypes.contains(parsingType)) requestContentTypes.add(parsingType);
		if(defaultReqParsingType==null) defaultReqParsingType = parsingType;
		if(defaultReqSerializationType==null) defaultReqSerializationType = serializationType;
		rcursor.destroy();
	}
	
	 /**
 	 * Inits the header.
 	 *
 	 * @param input the input
 	 */
 	protected void initHeader(IData input){
	    for (MappingsModel mappingModel : mapModels) {
	    	if("HEADER".equals(mappingModel.getTargetMapType())){
	    		CustomHeader customHeader = new CustomHeader(mappingModel.getName(), mappingModel.isRequired(), mappingModel.isRequired(),mappingModel.getValue());
	    		customHeader.setFixed(mappingModel.isFixed());
    			// Header mappings whose context is neither IN nor OUT are dropped.
    			if( mappingModel.getContext() == MappingsModel.CONTEXT.IN ){
    				inputHeaders.put(mappingModel.getName(), customHeader);
    			}else if(mappingModel.getContext() == MappingsModel.CONTEXT.OUT ){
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
		// Always the same single fault document type. Arrays.asList gives a fixed-size list, so
		// callers cannot add to it.
		String[] faultDoc = {"wm.cloudstreams.service.soap.docs:SOAPFault"};
		return Arrays.asList(faultDoc);
	}

	/**
	 * Gets the input body signature info.
	 *
	 * @return the input body signature info
	 */
	@Override
	public ResourceSignatureInfo[] getInputBodySignatureInfo() {
		// Returns an empty array rather than null when no request body is set.
		if(requestBody==null){
			return new ResourceSignatureInfo[0];
		}
		return requestBody.toArray(new ResourceSignatureInfo[requestBody.size()]);
	}

	/**
	 * Gets the output body signature info.
	 *
	 * @return the output body signature info
	 */
	@Override
	public ResourceSignatureInfo[] getOutputBodySignatureInfo() {
		if(responseBody==null){
			return new ResourceSignatureInfo[0];
		}
		return responseBody.toArray(new ResourceSignatureInfo[responseBody.size()]);
	}

	/**
	 * Gets the fault signature info.
	 *
	 * @return the fault signature info
	 */
	@Override
	public String[] getFaultSignatureInfo() {
		// Callers receive null here, not an empty array.
		return null;
	}
	
	/**
	 * Gets the request content types.
	 *
	 * @return the request content types
	 */
	public String[] getRequestContentTypes() {
		return requestContentTypes.toArray(new String[requestContentTypes.size()]);
	}

	/**
	 * Gets the response content types.
	 *
	 * @return the response content types
	 */
	public String[] getResponseContentTypes() {
		return responseContentTypes.toArray(new String[responseContentTypes.size()]);
	}
	
	/**
	 * Gets the default req parsing type.
	 *
	 * @return the default req parsing type
	 */
	public String getDefaultReqParsingType() {
		return defaultReqParsingType;
	}

	/**
	 * Gets the default req serialization type.
	 *
	 * @return the default req serialization type
	 */
	public String getDefaultReqSerializationType() {
		return defaultReqSerializationType;
	}

	/**
	 * Gets the default res parsing type.
	 *
	 * @return the default res parsing type
	 */
	public String getDefaultResParsingType() {
		return defaultResParsingType;
	}

	/**
	 * Gets the default res serialization type.
	 *
	 * @return the default res serialization type
	 */
	public String getDefaultResSerializationType() {
		return defaultResSerializationType;
	}

	@Override
	protected MappingsModel.SOURCE mappingModelType() {
		return MappingsModel.SOURCE.REST;
	}

	/**
	 * Gets the request method.
	 *
	 * @return the request method
	 */
	public String getRequestMethod() {
		return requestMethod;
	}

	/**
	 * Gets the path.
	 *
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	
	@Override
	public List<MappingsModel> getHeaderMappingModels(MappingsModel.CONTEXT context) {
		List<MappingsModel> list = new ArrayList<MappingsModel>();
		for (MappingsModel model : mapModels) {
			String type = model.getTargetMapType();
			// A null context selects every header mapping; otherwise only those whose context
			// matches are returned.
			if(context==null && "HEADER".equals(type)){
				list.add(model);
			}else if(context==model.getContext() && "HEADER".equals(type)){
				list.add(model);
			}
		}
		return list;
	}
}
