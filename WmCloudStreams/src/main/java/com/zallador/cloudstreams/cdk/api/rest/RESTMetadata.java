/*
 * Describes one side of a REST message: a name plus the builder and message formatter types used
 * for it, optionally tied to a status code or a ResponseCodeRange.
 */
package com.zallador.cloudstreams.cdk.api.rest;

import com.zallador.cloudstreams.client.common.util.ResponseCodeRange;

public class RESTMetadata {
	
	/**
	 * Public content-type constants; nothing in this class reads them.
	 */
	public static final String BINARY_CONTENT_TYPE = "vnd.sag.cloudstreams+binary";
	public static final String IDATA_OBJECT_CONTENT_TYPE = "application/octet+idataoref";
	public static final String IDATA_BINARY_CONTENT_TYPE = "application/x-wmidatabin";


	/**
	 * These default to 0 and null until their setters run.
	 */
	private int code;
	private ResponseCodeRange codeRange;
	private String name;

	/**
	 * Set only at construction and has no setter; the one-argument constructor passes false.
	 */
	private boolean excludeRoot;

	private String builderType;
	private String messageFormatterType;

	public RESTMetadata(String name) {
		this(name, false);
	}

	public RESTMetadata(String name, boolean excludeRoot) {
		this.name = name;
		this.excludeRoot = excludeRoot;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isExcludeRoot() {
		return excludeRoot;
	}

	public String getBuilderType() {
		return builderType;
	}

	public void setBuilderType(String builderType) {
		this.builderType = builderType;
	}

	public String getMessageFormatterType() {
		return messageFormatterType;
	}

	public void setMessageFormatterType(String messageFormatterType) {
		this.messageFormatterType = messageFormatterType;
	}

	public ResponseCodeRange getCodeRange() {
		return codeRange;
	}

	public void setCodeRange(ResponseCodeRange codeRange) {
		this.codeRange = codeRange;
	}

}
