/*
 * Wraps an HttpClient response, and the request that produced it, behind the IResponse interface.
 * The constructor copies the protocol version, status line, entity and headers once. The getters
 * then read only those fields, and return 0, an empty string or null when the response, request or
 * entity was null.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.IResponse;
import com.zallador.cloudstreams.conn.api.ProtocolVersion;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Class representing a response.
 *
 */
class HCResponse extends HCBaseMessage implements IResponse {
	
	//HttpResponse object
	HttpResponse httpResponse = null;
	
	//HttpUriRequest object
	HttpUriRequest uriRequest = null;
	
	//Status Line - containing response information.
	StatusLine responseLine = null;
	
	ProtocolVersion protocolVersion = null;
	
	/**
	 * Constructor
	 * @param uriRequest HttpUriRequest object.
	 * @param httpResponse HttpResponse object.
	 * @throws IOException
	 */
	HCResponse(final HttpUriRequest uriRequest, final HttpResponse httpResponse) throws IOException{
		
		this.uriRequest = uriRequest;
		// Created even when httpResponse is null, so getVersion never returns null; its fields are
		// then left unset.
		protocolVersion = new ProtocolVersion();
		this.httpResponse = httpResponse;		
		if (httpResponse!= null){

			//Protocol Version
			org.apache.http.ProtocolVersion hcVer = httpResponse.getProtocolVersion();
			
			protocolVersion.setProtocol(hcVer.getProtocol());
			protocolVersion.setMajorCode(hcVer.getMajor());
			protocolVersion.setMinorCode(hcVer.getMinor());
			
			//Status line
			responseLine = httpResponse.getStatusLine();
			
			//Response content
			this.httpEntity = httpResponse.getEntity();
			this.setHeaders(httpResponse.getAllHeaders());
		}
	}
	
	@Override
	public int getResponseCode() {
		int retCode = 0;
		if(responseLine!=null){
			// For a status line "HTTP/1.1 404 Not Found" this yields 404. Without a status line
			// the result stays 0, which is not a real HTTP status.
			retCode = responseLine.getStatusCode();
		}
		return retCode;
	}

	
	@Override
	public InputStream getResponseStream() throws IOException {
		
		InputStream responseStream = null;
		if(this.httpEntity!=null){
			// Each call asks the entity for its content; this class keeps no stream of its own.
			responseStream = this.httpEntity.getContent();
		}
		return responseStream;
	}
	
	@Override
	public ProtocolVersion getVersion(){
		return protocolVersion;
	}

	@Override
	public String getResponseCodeReason() {
		return ((responseLine==null)? "" : responseLine.getReasonPhrase());
	}

	@Override
	public String getRequestLine() {
		RequestLine requestLine = null;
		if (this.uriRequest!=null){
			requestLine = this.uriRequest.getRequestLine();
		}
		// For a GET to /a over HTTP/1.1, the request line's toString gives "GET /a HTTP/1.1".
		return (requestLine ==null)? "" : requestLine.toString();
	}
}
