package com.zallador.cloudstreams.api;

/**
 * Facade classes implement this interface so they can use these names without qualifying them.
 */
public interface ApiConstants {
	/** Namespace that is used for custom context variables */
	public static final String CUSTOM_CTX_VAR_NS = "http://cloudstreams.zallador.com/custom";
	
	/** Namespace prefix that is used for custom context variables */
	public static final String CUSTOM_CTX_VAR_PREFIX = "mx";
	
	//Predefined context variables
	
	/** Represents a MessageContext object for use in code */
	public static final String CLS_MESSAGE_CONTEXT = "MessageContext";
	
	/** Represents an IData schema type for use with declaring custom context variables */
	public static final String IDATA_SCHEMA_TYPE = "idata";
}
