/*
 * Parameter styles offered to callers, each giving a ParameterStyleType and a localized display
 * name and description. The constant names match the style values in MetadataConstants.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public enum ParameterStyleDescriptor {
	query(ParameterStyleType.QUERYSTRING_PARAM,"0550.0229","0550.0224"),
	uriContext(ParameterStyleType.URI_CONTEXT,"0550.0231","0550.0225"),
	formEncoded(ParameterStyleType.FORM_ENCODED_PARAM,"0550.0232","0550.0226"),
	/**
	 * record shares QUERYSTRING_PARAM with query, so type() returns the same value for both.
	 */
	record(ParameterStyleType.QUERYSTRING_PARAM,"0550.0230","0550.0227"),
	internal(ParameterStyleType.CFG_PARAM,"0550.0233","0550.0228");
	
	private ParameterStyleType type;
	private String displayName;
	private String description;
	
	/**
	 * Both messages are looked up once, when the enum is first initialized, with no message
	 * arguments.
	 */
	private ParameterStyleDescriptor(ParameterStyleType type,String displayNameCode,String code) {
		this.type = type;
		this.displayName = ICloudStreamsLogger.CTK_LOG_RES.newMessage(displayNameCode, null).getMessage();
		this.description = ICloudStreamsLogger.CTK_LOG_RES.newMessage(code, null).getMessage();
	}
	
	/**
	 * Returns the ParameterStyleType constant's name, for example "QUERYSTRING_PARAM" for record.
	 */
	public String type() {
		return (type.toString());
	}
	
	public String displayName() {
		return (displayName);
	}
	public String description() {
		return (description);
	}
}
