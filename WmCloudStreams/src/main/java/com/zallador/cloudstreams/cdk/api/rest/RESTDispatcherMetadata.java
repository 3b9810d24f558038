/*
 * Holds the per-call state of a REST dispatch: the HTTP method and resource path, request and
 * response builder and formatter types, per-status-range response metadata, headers, bodies and
 * raw streams. The builder and formatter setters create the request and response RESTMetadata
 * objects lazily, so the matching getters return null until one of those setters (or
 * setRequestMetadata) has run. The other members are plain accessors with no validation, and
 * callers fill and read them in whatever order they need.
 */
package com.zallador.cloudstreams.cdk.api.rest;

import com.zallador.cloudstreams.client.common.util.ResponseCodeRange;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class RESTDispatcherMetadata {

	/**
	 * Holds POST until setMethod is called; setMethod(null) stores null.
	 */
	private String httpMethod = "POST";
	private String resourcePath = null;
	private RESTMetadata requestMetadata = null;
	private RESTMetadata responseMetadata = null;
	private String responseStatusMessage = null;
	public String getResponseStatusMessage() {
		return responseStatusMessage;
	}

	public void setResponseStatusMessage(String responseStatusMessage) {
		this.responseStatusMessage = responseStatusMessage;
	}
	
	/**
	 * Primitive, so it reads 0 until setResponseCode is called.
	 */
	private int responseCode;
	
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}


	/**
	 * Keyed by ResponseCodeRange so metadata can be looked up per range of status codes; both maps
	 * start null and are assigned only through their setters.
	 */
	private Map<ResponseCodeRange, RESTMetadata> responseBuilderTypes = null;
	private Map<ResponseCodeRange, RESTMetadata> responseMessageFormatterTypes = null;
	private RESTSignatureStyleEnum restSignatureStyle;
	private Map<String, String> parameters = null;
	private List<RESTMetadata> responseMetadatas;
	
	/**
	 * Package-private, so classes in this package can read or replace it directly as well as
	 * through the accessors; the same holds for the other fields below that have no modifier.
	 */
	Map<ResponseCodeRange, NSField[]> responseBodyMetadataMap = null;

	public Map<ResponseCodeRange, NSField[]> getResponseBodyMetadataMap() {
		return responseBodyMetadataMap;
	}

	public void setResponseBodyMetadataMap(Map<ResponseCodeRange, NSField[]> responseBodyMetadataMap) {
		this.responseBodyMetadataMap = responseBodyMetadataMap;
	}

	NSField[] requestBodyMetadata = null;
	
	public NSField[] getRequestBodyMetadata() {
		return requestBodyMetadata;
	}

	public void setRequestBodyMetadata(NSField[] requestBodyMetadata) {
		this.requestBodyMetadata = requestBodyMetadata;
	}

	IData requestTransportHeaders = null;
	IData responseTransportHeaders = null;
	IData requestBody = null;
	IData responseBody = null;

	/**
	 * The names run opposite to the accessors: incomingInputStream backs the request stream
	 * accessors, and outgoingInputStream backs the response stream accessors.
	 */
	InputStream outgoingInputStream = null;
	InputStream incomingInputStream = null;

	public String getRequestBuilderType() {
		// Returns null when no request metadata exists yet, instead of creating one.
		return requestMetadata == null ? null : requestMetadata.getBuilderType();
	}

	public String getResponseBuilderType() {
		return responseMetadata == null ? null : responseMetadata.getBuilderType();
	}

	public void setRequestBuilderType(String builderType) {
		// Creates the request metadata named "Request" on first use; the request formatter setter
		// shares the same object, so setting builder and formatter in either order ends with one
		// RESTMetadata holding both.
		if (requestMetadata == null) {
			requestMetadata = new RESTMetadata("Request");
		}
		requestMetadata.setBuilderType(builderType);
	}

	public void setResponseBuilderType(String builderType) {
		// The response metadata, named "Response", is created only here and in
		// setResponseMessageFormatterType, because no setter replaces it as a whole.
		if (responseMetadata == null) {
			responseMetadata = new RESTMetadata("Response");
		}
		responseMetadata.setBuilderType(builderType);
	}

	public void setResponseMessageFormatterType(String messageFormatterType) {
		if (responseMetadata == null) {
			responseMetadata = new RESTMetadata("Response");
		}
		responseMetadata.setMessageFormatterType(messageFormatterType);
	}
	
	public String getResponseMessageFormatterType() {
		return responseMetadata == null ? null : responseMetadata.getMessageFormatterType();
	}
	
	public String getRequestMessageFormatterType() {
		return requestMetadata == null ? null : requestMetadata.getMessageFormatterType();
	}

	
	public void setRequestMessageFormatterType(String messageFormatterType) {
		if (requestMetadata == null) {
			requestMetadata = new RESTMetadata("Request");
		}
		requestMetadata.setMessageFormatterType(messageFormatterType);
	}
	
	public String getMethod() {
		return httpMethod;
	}

	public void setMethod(String method) {
		this.httpMethod = method;
	}

	public String getPath() {
		return resourcePath;
	}

	public void setPath(String path) {
		this.resourcePath = path;
	}

	public RESTMetadata getRequestMetadata() {
		return requestMetadata;
	}

	public RESTMetadata getResponseMetadata() {
		return responseMetadata;
	}

	/**
	 * Replaces any lazily created request metadata; later builder or formatter setters then write
	 * into this object instead of creating a new one.
	 */
	public void setRequestMetadata(RESTMetadata requestMetadata) {
		this.requestMetadata = requestMetadata;
	}

	public Map<ResponseCodeRange, RESTMetadata> getResponseBuilderTypes() {
		return responseBuilderTypes;
	}

	public void setResponseBuilderTypes(Map<ResponseCodeRange, RESTMetadata> responseBuilderTypes) {
		this.responseBuilderTypes = responseBuilderTypes;
	}

	public Map<ResponseCodeRange, RESTMetadata> getResponseMessageFormatterTypes() {
		return responseMessageFormatterTypes;
	}

	public void setResponseMessageFormatterTypes(Map<ResponseCodeRange, RESTMetadata> responseMessageFormatterTypes) {
		this.responseMessageFormatterTypes = responseMessageFormatterTypes;
	}

	public RESTSignatureStyleEnum getRestSignatureStyle() {
		return restSignatureStyle;
	}

	public void setRestSignatureStyle(RESTSignatureStyleEnum restSignatureStyle) {
		this.restSignatureStyle = restSignatureStyle;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public IData getRequestTransportHeaders() {
		return requestTransportHeaders;
	}

	public void setRequestTransportHeaders(IData requestTransportHeaders) {
		this.requestTransportHeaders = requestTransportHeaders;
	}

	public IData getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(IData incomingBody) {
		this.requestBody = incomingBody;
	}

	/**
	 * Package visibility limits the type to this package, although the public accessors pass its
	 * values in and out.
	 */
	enum RESTSignatureStyleEnum {
		NO_DOCUMENT_ROOT, WITH_DOCUMENT_ROOT;

		public static RESTSignatureStyleEnum parseStyle(String type) {
			// A missing style means NO_DOCUMENT_ROOT. Any other string must match a constant name
			// exactly, for example "WITH_DOCUMENT_ROOT", or valueOf throws
			// IllegalArgumentException, so "with_document_root" fails.
			if (type == null) {
				return NO_DOCUMENT_ROOT;
			}
			return valueOf(type);
		}

	}

	public void setRequestInputStream(InputStream inputStream) {
		this.incomingInputStream = inputStream;
	}

	public InputStream getRequestInputStream() {
		return this.incomingInputStream;
	}

	public void setResponseInputStream(InputStream inputStream) {
		this.outgoingInputStream = inputStream;
	}

	public InputStream getResponseInputStream() {
		return this.outgoingInputStream;
	}

	public IData getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(IData outgoingBody) {
		this.responseBody = outgoingBody;
	}

	public IData getResponseTransportHeaders() {
		return responseTransportHeaders;
	}

	public void setResponseTransportHeaders(IData outgoingTransportHeaders) {
		this.responseTransportHeaders = outgoingTransportHeaders;
	}

	public List<RESTMetadata> getResponseMetadatas() {
		return responseMetadatas;
	}

	public void setResponseMetadatas(List<RESTMetadata> responseMetadatas) {
		this.responseMetadatas = responseMetadatas;
	}

}
