package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIException;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for parsing an operation into resource data map
 */
public class ResourceHandler {

	private Operation operation;
	private PathItem.HttpMethod method;
	private String pathString;
	private PathsHandler pathHandler;
	private IDataMap resourceInfoMap;
	private IDataMap inputMap;
	private String operationFullName;
	private String operationName;
	private Map<String, IData> parameterDataMap;
	private Map<String, IData> mappingDataMap;
	private RequestBody requestBody;
	private ApiResponses responses;
	private IData requestData;
	private DataModel dataModel;
	private List<String> warnings;

	/**
	 * Path-level parameters and mappings are copied into new maps, so entries added for this
	 * operation never reach the path handler's maps or the other operations on the same path. The
	 * IData values themselves are shared, not copied.
	 */
	public ResourceHandler(Operation operation, PathItem.HttpMethod method, String pathString,
			PathsHandler handler) {
		this.operation = operation;
		this.method = method;
		this.pathString = pathString;
		this.pathHandler = handler;
		this.dataModel = handler.getDataModel();
		this.resourceInfoMap = new IDataMap();
		inputMap = new IDataMap();
		// copy path parameters to resource parameters map
		this.parameterDataMap = new HashMap<String, IData>();
		this.parameterDataMap.putAll(handler.getParameterDataMap());
		this.mappingDataMap = new HashMap<>();
		this.mappingDataMap.putAll(handler.getMappingDataMap());
		this.requestBody = operation.getRequestBody();
		this.responses = operation.getResponses();
		this.warnings = new ArrayList<>();
	}

	/**
	 * Process the operation and add its information to the resource data map
	 */
	public void processOperation() {
		// Each call starts a new input map, so anything put there earlier is dropped. The context
		// block is rebuilt from the data model.
		inputMap = new IDataMap();
		IDataMap contextMap = new IDataMap();
		contextMap.put("providerName", dataModel.getProviderName());
		contextMap.put("connectorId", dataModel.getConnectorId());
		contextMap.put("serviceName", dataModel.getServiceName());
		contextMap.put("project", dataModel.getProject());
		inputMap.put("context", contextMap.getIData());
		// get operation name
		String operationId = operation.getOperationId();
		if (operationId != null) {
			this.operationFullName = operationId;
			this.operationName = operationId;
		} else {
			// Without an operationId, the name is the last path segment with non-word characters
			// stripped. The full name is the lowercase method plus that segment in upper case: GET
			// "/pets/list" gives "list" and "getLIST". A path ending in "/" gives an empty name,
			// so the full name is just "get".
			operationName = pathString.substring(pathString.lastIndexOf("/") + 1,
					pathString.length());
			operationName = OpenAPIUtils.removeSpecialChars(operationName);
			operationName = operationName.replaceAll("\\W", "");
			this.operationFullName = method.toString().toLowerCase()
					+ operationName.toUpperCase();
		}

		List<String> tags = operation.getTags();
		// The first tag wins. Without tags, the operation name becomes the tag, with dots turned
		// into underscores.
		String tag = operationName.replaceAll("\\.", "_");
		if (tags != null && !tags.isEmpty()) {
			tag = tags.get(0);
		}

		// add operation data to resource data map
		resourceInfoMap.put("name", operationFullName);
		resourceInfoMap.put("type", "SIMPLE");
		if (operation.getSummary() != null) {
			resourceInfoMap.put("displayName", operation.getSummary());
		} else {
			resourceInfoMap.put("displayName", operationFullName);
		}

		resourceInfoMap.put("description", operation.getDescription());
		resourceInfoMap.put("method", method.toString());
		resourceInfoMap.put("path", pathString);
		resourceInfoMap.put("tag", tag);

		if (operation.getDeprecated() != null && operation.getDeprecated()) {
			resourceInfoMap.put("isHidden", "true");
		}

		// already contains an operation with same name
		if (pathHandler.getResourceDataMap().containsKey(operationFullName)) {
			operationFullName = OpenAPIUtils.getUniqueName(operationFullName,
					pathHandler.getResourceDataMap().keySet());
			resourceInfoMap.put("name", operationFullName);
		}

	}

	/**
	 * Prepare request body for each operation. If the operation does not have a
	 * request part, request body is null.
	 */
	public void processRequestBody() throws Exception {
		if (requestBody != null) {
			// A referenced body is looked up by name in the global request bodies and processed
			// again, so chained references are followed. If there are no global bodies or the name
			// is unknown, nothing is added to the resource.
			if (requestBody.get$ref() != null) {
				DataModel csDataModel = pathHandler.getDataModel();
				// maybe it is a reference for defined request body
				Map<String, RequestBody> gRequestBodies = csDataModel
						.getGlobalRequestBodies();
				if (gRequestBodies != null) {
					// get the request body inside the components
					String requestBodyName = OpenAPIUtils.getObjectNameFromRef(requestBody
							.get$ref());
					requestBody = gRequestBodies.get(requestBodyName);
					processRequestBody();
				}

			} else {
				RequestHandler request = new RequestHandler(requestBody, this);
				request.processRequestBody();
				String contentType = request.getContentType();
				// we need to check if content type is supported
				if (contentType.equals("application/x-www-form-urlencoded")
						|| contentType.equals("multipart/mixed")) {
					String name = operation.getSummary() != null ? operation
							.getSummary() : getOperationName();
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES
							.newMessage("0550.0271",
									new Object[] { name, contentType });
					throw new OpenAPIException(msg.getMessage());
				}
				requestData = request.getRequestData();
				if (requestData != null) {
					resourceInfoMap.put("request", requestData);
				}
			}
		}
	}

	/**
	 * Prepare responses for each operation
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void processResponses() throws Exception {
		List<IData> responseList = new ArrayList<IData>();
		for (String responseCode : responses.keySet()) {
			IData resData = processResponse(responseCode, responses.get(responseCode));
			// Responses that resolve to nothing, such as null or unresolvable references, are left
			// out of the array.
			if (resData != null) {
				responseList.add(resData);
			}
		}
		IData[] responseIData = responseList.toArray(new IData[0]);
		resourceInfoMap.put("responses", responseIData);

	}

	@SuppressWarnings("unchecked")
	private IData processResponse(String responseCode, ApiResponse response) throws Exception {
		if (response != null) {
			// Links only produce a warning; the response is still processed.
			if (response.getLinks() != null && !response.getLinks().isEmpty()) {
				// links are not supported
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES
						.newMessage("0550.0275", new Object[] { operationName });
				warnings.add(msg.getMessage());
			}
			if (response.get$ref() == null) {
				ResponseHandler csResponse = new ResponseHandler(responseCode, response, this);
				csResponse.processResponse();
				return csResponse.getResponseData();
			} else {
				// reference for a defined response
				if (dataModel.getGlobalResponses() != null) {
					String responseObjectName = OpenAPIUtils.getObjectNameFromRef(response
							.get$ref());
					response = dataModel.getGlobalResponses().get(responseObjectName);
					return processResponse(responseCode, response);
				}
			}
		}
		return null;
	}

	/**
	 * Returns resource data map
	 * 
	 * @return resourceDataMap
	 */
	public IData getResourceData() {
		// Parameters and mappings are read at call time, so call this after processParameters and
		// processResponses, which add header mappings. Earlier values under these keys are
		// replaced.
		resourceInfoMap.put("parameters", parameterDataMap.values().toArray(new IData[0]));
		resourceInfoMap.put("mappings", mappingDataMap.values().toArray(new IData[0]));
		inputMap.put("resourceInfo", resourceInfoMap.getIData());
		return inputMap.getIData();
	}

	/**
	 * 
	 * @return the full name of the currently parsed operation.
	 */
	public String getOperationFullName() {
		return operationFullName;
	}

	public void setOperationFullName(String operationFullName) {
		this.operationFullName = operationFullName;
	}

	/**
	 * Returns operation name, used for response names. It is the operation id
	 * if provided, otherwise the final part of the operation path.
	 */
	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	/**
	 * Returns a global map of defined references in the openapi components
	 * schemas and their corresponding reference names. This map will be needed
	 * to determine references in responses that will point to documents
	 * previously defined.
	 * 
	 * @return a map of doc names and their corresponding reference names
	 */
	public Map<String, String> getDocReferencesMap() {
		return dataModel.getDocNameToDocRefMap();
	}

	/**
	 * Returns the responses defined for a given operation
	 */
	public ApiResponses getResponses() {
		return responses;
	}

	/**
	 * Returns the parameters of the operation mapped by their names.
	 */
	public Map<String, IData> getParameterDataMap() {
		return parameterDataMap;
	}

	public void setParameterDataMap(Map<String, IData> parameterDataMap) {
		this.parameterDataMap = parameterDataMap;
	}

	public Map<String, IData> getMappingDataMap() {
		return mappingDataMap;
	}

	public void setMappingDataMap(Map<String, IData> mappingDataMap) {
		this.mappingDataMap = mappingDataMap;
	}

	/**
	 * Returns the HTTP method of parsed operation
	 */
	public PathItem.HttpMethod getMethod() {
		return method;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Process operation parameters. Header parameters go to the mappings,
	 * all others to the parameters.
	 * 
	 * @throws Exception
	 */
	public void processParameters() throws Exception {
		List<Parameter> parameters = operation.getParameters();
		if (parameters != null && parameters.size() > 0) {
			ParameterHandlerFactory factory = new ParameterHandlerFactory(pathHandler);
			for (Parameter parameter : parameters) {
				// The factory may return null for a parameter it has no handler for; such
				// parameters are skipped.
				IParameterHandler paramHandler = factory.getParameterHandler(parameter, "IN",
						operationFullName);
				if (paramHandler != null) {
					paramHandler.processParameter();
					IData paramData = paramHandler.getParameterData();
					// Entries are keyed by parameter name, so an operation parameter replaces a
					// path-level one with the same name.
					if (paramHandler instanceof HeaderParameterHandler) {
						mappingDataMap.put(ValuesEmulator.getString(paramData, "name"),
								paramHandler.getParameterData());
					} else {
						parameterDataMap.put(ValuesEmulator.getString(paramData, "name"),
								paramHandler.getParameterData());
					}
				}
			}

		}
	}

	public List<String> getWarnings() {
		return warnings;
	}
}
