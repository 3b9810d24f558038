package com.zallador.cloudstreams.cdk.api.rest;

import com.zallador.cloudstreams.cdk.api.HandlersUserOptions;

/**
 * Carries the request builder type and response formatter type chosen by the user. Both stay null
 * until set, and the setters store the value unchecked.
 */
public class RESTUserOptions extends HandlersUserOptions {
	
	private String requestBuilderType;
	private String responseMsgFormatterType;
	
	/**
	 * 
	 * @return requestBuilderType
	 */
	public String getRequestBuilderType() {
		return requestBuilderType;
	}
	
	/**
	 * Set the Request builderType to the given reqBuilderType
	 * @param reqBuilderType
	 */
	public void setRequestBuilderType(String reqBuilderType) {
		this.requestBuilderType = reqBuilderType;
	}
	
	/**
	 * 
	 * @return responseMsgFormatterType
	 */
	public String getResponseMsgFormatterType() {
		return responseMsgFormatterType;
	}
	
	/**
	 * Set the responseMsgFormatterType to the given resMessageFormatterType
	 * @param resMessageFormatterType
	 */
	public void setResponseMsgFormatterType(String resMessageFormatterType) {
		this.responseMsgFormatterType = resMessageFormatterType;
	}
	
	
}
