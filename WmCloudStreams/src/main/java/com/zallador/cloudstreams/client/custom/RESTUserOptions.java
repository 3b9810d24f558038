/*
 * Extends HandlersUserOptions with a request builder type and a response message formatter type.
 */
package com.zallador.cloudstreams.client.custom;

public class RESTUserOptions extends HandlersUserOptions {

	/**
	 * Neither string is written by the inherited getIData or read by setIData.
	 */
	private String requestBuilderType;
	private String responseMsgFormatterType;

	public String getRequestBuilderType() {
		return requestBuilderType;
	}

	public void setRequestBuilderType(String reqBuilderType) {
		this.requestBuilderType = reqBuilderType;
	}

	public String getResponseMsgFormatterType() {
		return responseMsgFormatterType;
	}

	public void setResponseMsgFormatterType(String resMessageFormatterType) {
		this.responseMsgFormatterType = resMessageFormatterType;
	}
}
