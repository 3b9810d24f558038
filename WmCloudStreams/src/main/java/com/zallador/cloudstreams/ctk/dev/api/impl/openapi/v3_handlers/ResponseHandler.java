package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.HashMap;
import java.util.Map;

public class ResponseHandler {

	private ApiResponse response;
	private ResourceHandler csResource;
	private String responseCode;
	private IDataMap responseDataMap;
	private String contentType;
	private MediaType mediaType;
	private DataModel dataModel;
	private String STR_EMPTY_DOC = "csEmptyDoc";

	public ResponseHandler(String responseCode, ApiResponse response, ResourceHandler csResource) {
		this.response = response;
		this.responseCode = responseCode;
		this.csResource = csResource;
		this.responseDataMap = new IDataMap();
		this.dataModel = csResource.getDataModel();
	}

	/*
	 * Prepare response data and set it in the response data map. If the response
	 * media type is not supported, the response falls back to a binary stream.
	 * In case response code is "default", we determine its actual code and
	 * consider the response as a main one for the given operation.
	 */
	public void processResponse() throws Exception {
		// For GET, code "200" and operation name "listPets", the name is "get200listPetsResponse".
		// It also names any document parsed from an inline schema.
		String responseName = csResource.getMethod().toString().toLowerCase() + responseCode
				+ csResource.getOperationName() + "Response";
		String documentRef = null;
		Content contents = response.getContent();
		if (contents == null || contents.isEmpty()) {
			// means the doc is csEmptyDoc already set
			documentRef = dataModel.getDocNameToDocRefMap().get(STR_EMPTY_DOC);
		} else {
			@SuppressWarnings("rawtypes")
			Map.Entry<String, MediaType> entry = contents.entrySet().iterator().next();
			contentType = entry.getKey();
			mediaType = entry.getValue();
			Schema model = mediaType.getSchema();
			if (model != null) {
				if (model.get$ref() != null) {
					// simple reference to already defined doc
					documentRef = OpenAPIUtils.getSimpleRefFromSchemaDocs(model.get$ref(),
							csResource.getDocReferencesMap());
				} else if (model instanceof ArraySchema) {
					// process the doc inside the array type
					Schema item = ((ArraySchema) model).getItems();
					if (item.get$ref() == null) {
						DoctypesHandler csDoctype = new DoctypesHandler(responseName, ((ArraySchema) model)
								.getItems(), dataModel);
						csDoctype.parse();
						documentRef = csDoctype.getDoumentRef();
					} else {
						// simple reference to already defined doc
						documentRef = OpenAPIUtils.getSimpleRefFromSchemaDocs(item.get$ref(),
								csResource.getDocReferencesMap());
					}
					// Marks the response as an array of the item document.
					responseDataMap.put("dimension", 1);

				} else {
					DoctypesHandler csDoctype = new DoctypesHandler(responseName, model, dataModel);
					csDoctype.parse();
					documentRef = csDoctype.getDoumentRef();
				}
			} else {
				documentRef = dataModel.getDocNameToDocRefMap().get(STR_EMPTY_DOC);
			}
		}

		// process response headers
		processResponseHeaders();

		if (StringUtil.isNullEmptyOrBlankString(contentType)) {
			contentType = (documentRef != null) ? "application/json" : "Binary";
		} else if (contentType.equals("*/*")) {
			contentType = "application/json";
		}

		if ("Binary".equals(contentType)) {
			responseName = "stream";
		}
		HashMap<String, String> formattersPerContentType = OpenAPIUtils.getFormattersPerContentType(
				contentType, "OUT");
		String formatterType = formattersPerContentType.get("messageFormatterType");
		String builderType = formattersPerContentType.get("builderType");

		// When no formatter or builder is known for the content type, the response becomes a
		// binary stream and any document reference is dropped.
		if (formatterType == null && builderType == null) {
			// content type is not supported
			// this is a binary ...fallback to a stream
			formatterType = "vnd.sag.cloudstreams+binary";
			builderType = "vnd.sag.cloudstreams+binary";
			responseName = "stream";
			documentRef = null;
		}

		responseDataMap.put("messageFormatterType", formatterType);
		responseDataMap.put("builderType", builderType);
		responseDataMap.put("excludeRoot", true);
		responseDataMap.put("documentRef", documentRef);
		responseDataMap.put("name", responseName);
		// A "default" response gets a concrete code chosen from all response codes of the
		// operation.
		responseDataMap.put("code", ("default".equals(responseCode)) ? OpenAPIUtils
				.getDefaultResponseCode(csResource.getResponses().keySet()) : responseCode);
	}

	/**
	 * Prepare response headers
	 * 
	 * @throws Exception
	 */
	private void processResponseHeaders() throws Exception {
		Map<String, Header> headers = response.getHeaders();
		if (headers != null && headers.size() > 0) {
			for (String headerKey : headers.keySet()) {
				Header header = headers.get(headerKey);
				HeadersHandler headerHandler = new HeadersHandler(header, headerKey,
						"OUT");
				headerHandler.processHeader();
				IData headerData = headerHandler.getHeaderData();
				// Headers go into the resource's shared mapping map, keyed by name, so they
				// replace any request header mapping of the same name.
				csResource.getMappingDataMap().put(ValuesEmulator.getString(headerData, "name"),
						headerData);
			}
		}
	}

	public IData getResponseData() {
		return responseDataMap.getIData();
	}

}
