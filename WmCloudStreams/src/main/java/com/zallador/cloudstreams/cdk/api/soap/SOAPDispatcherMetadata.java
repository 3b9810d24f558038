/*
 * Holds the state of one SOAP dispatch in a mutable bean: request and response bodies as IData,
 * their field and record metadata, request headers, raw request and response streams, the SOAP
 * action and several flags. Callers fill it through setters and read it back through getters.
 * Apart from getSoapAction, which turns an empty action into null, every method is a plain get or
 * set. Fields are package-private, so classes in this package can read them directly and bypass
 * that normalization.
 */
package com.zallador.cloudstreams.cdk.api.soap;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.io.InputStream;

/**
 * Data class which holds the request and response data and metadata of a SOAP dispatch.
 *
 */
public class SOAPDispatcherMetadata 
{

	/**
	 * Each reference field starts null and each flag false, so a new instance describes an empty
	 * dispatch until setters are called.
	 */
	IData requestBody = null;
    IData responseBody = null;
	IData requestSoapHeaders = null;
	/**
	 * Body metadata is kept as a field array, header metadata as a single record, and fault detail
	 * metadata as an array of records.
	 */
	NSField[] requestBodyMetadata = null;
	NSRecord requestSoapHeadersMetadata = null;
	NSField[] responseBodyMetadata = null;
	NSRecord responseSoapHeadersMetadata = null;
	NSRecord[] faultResponseDetailMetadata = null;

	IData requestTransportHeaders = null;

	/**
	 * These flags are only stored and returned here; nothing in this class acts on them.
	 */
	boolean validate = false;
	boolean includeXsiNillAttr = false;
	boolean generateRequiredTags = false;
	String soapAction;
	boolean isServiceFault = false;
	
	public IData getRequestBody() {
		return requestBody;
	}
	public void setRequestBody(IData requestBody) {
		this.requestBody = requestBody;
	}
	public IData getRequestSoapHeaders() {
		return requestSoapHeaders;
	}
	public void setRequestSoapHeaders(IData requestSoapHeaders) {
		this.requestSoapHeaders = requestSoapHeaders;
	}
	public NSField[] getRequestBodyMetadata() {
		return requestBodyMetadata;
	}
	public void setRequestBodyMetadata(NSField[] requestBodyMetadata) {
		this.requestBodyMetadata = requestBodyMetadata;
	}
	public NSRecord getRequestSoapHeadersMetadata() {
		return requestSoapHeadersMetadata;
	}
	public void setRequestSoapHeadersMetadata(NSRecord requestSoapHeadersMetadata) {
		this.requestSoapHeadersMetadata = requestSoapHeadersMetadata;
	}
	public NSField[] getResponseBodyMetadata() {
		return responseBodyMetadata;
	}
	public void setResponseBodyMetadata(NSField[] responseBodyMetadata) {
		this.responseBodyMetadata = responseBodyMetadata;
	}
	public NSRecord getResponseSoapHeadersMetadata() {
		return responseSoapHeadersMetadata;
	}
	public void setResponseSoapHeadersMetadata(NSRecord responseSoapHeadersMetadata) {
		this.responseSoapHeadersMetadata = responseSoapHeadersMetadata;
	}
	public NSRecord[] getFaultResponseDetailMetadata() {
		return faultResponseDetailMetadata;
	}
	public void setFaultResponseDetailMetadata(NSRecord[] faultResponseDetailMetadata) {
		this.faultResponseDetailMetadata = faultResponseDetailMetadata;
	}
	public IData getRequestTransportHeaders() {
		return requestTransportHeaders;
	}
	public void setRequestTransportHeaders(IData requestTransportHeaders) {
		this.requestTransportHeaders = requestTransportHeaders;
	}
	public boolean isValidate() {
		return validate;
	}
	public void setValidate(boolean validate) {
		this.validate = validate;
	}
	public boolean isIncludeXsiNillAttr() {
		return includeXsiNillAttr;
	}
	public void setIncludeXsiNillAttr(boolean includeXsiNillAttr) {
		this.includeXsiNillAttr = includeXsiNillAttr;
	}
	public boolean isGenerateRequiredTags() {
		return generateRequiredTags;
	}
	public void setGenerateRequiredTags(boolean generateRequiredTags) {
		this.generateRequiredTags = generateRequiredTags;
	}
	
	public String getSoapAction() {
		// Both null and "" come back as null, so callers need only a null check; a value of " " is
		// returned unchanged because isEmpty does not trim.
		if(soapAction != null && !soapAction.isEmpty()) return soapAction;
		return null;
	}
	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

    /**
     * The streams are kept by reference; this class never reads or closes them, so that is left to
     * the code that sets or gets them.
     */
    InputStream requestInputStream = null;
    InputStream responseInputStream = null;

	public void setRequestInputStream(InputStream requestInputStream) {
		this.requestInputStream = requestInputStream;
	}

	public InputStream getRequestInputStream() {
		return requestInputStream;
	}
	public void setResponseInputStream(InputStream responseInputStream) {
		this.responseInputStream = responseInputStream;
	}
	public InputStream getResponseInputStream() {
		return responseInputStream;
	}

	public IData getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(IData responseBody) {
		this.responseBody = responseBody;
	}
	public boolean isServiceFault() {
		return isServiceFault;
	}
	public void setServiceFault(boolean isServiceFault) {
		this.isServiceFault = isServiceFault;
	}
	
	
}
