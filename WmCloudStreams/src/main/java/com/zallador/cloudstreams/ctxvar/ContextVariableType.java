/*
 * Lists the built-in context variables, each carrying its external name, its schema type string
 * ("string", "int" or "idata"), the resource key of its message, a read-only flag and a scope.
 * Every constant shown uses the five-argument constructor with SESSION scope. Six of them are
 * writable: ROUTING_METHOD, MESSAGE_TYPE, BUILDER_TYPE, SOAP_HEADERS, PROTOCOL_HEADERS and
 * NATIVE_PROVIDER_ERROR.
 */
package com.zallador.cloudstreams.ctxvar;

import javax.xml.namespace.QName;

public enum ContextVariableType 
{

	/**
	 * The external name can differ from the constant name, as here, where IS_USER is exposed as
	 * USER.
	 */
	IS_USER("USER", "string", "0050.0265", true, ScopeType.SESSION),
	INBOUND_METHOD("INBOUND_HTTP_METHOD", "string", "0050.0266", true, ScopeType.SESSION),
	ROUTING_METHOD("ROUTING_METHOD", "string", "0050.0267", false, ScopeType.SESSION),
	MESSAGE_TYPE("MESSAGE_TYPE", "string", "0050.0268", false, ScopeType.SESSION),
	BUILDER_TYPE("BUILDER_TYPE", "string", "0050.0273", false, ScopeType.SESSION),
	INBOUND_PROTOCOL("INBOUND_PROTOCOL", "string", "0050.0269", true, ScopeType.SESSION),
	INBOUND_REQUEST_URI("INBOUND_REQUEST_URI", "string", "0050.0274", true, ScopeType.SESSION),
	CONSUMER_APP("CONSUMER_APPLICATION", "string", "0050.0254", true, ScopeType.SESSION),
	INTERVAL_FAULT_COUNT("INTERVAL_FAULT_COUNT", "int", "0050.0255", true, ScopeType.SESSION),
	INTERVAL_SUCCESS_COUNT("INTERVAL_SUCCESS_COUNT", "int", "0050.0256", true, ScopeType.SESSION),
	INTERVAL_TOTAL_COUNT("INTERVAL_TOTAL_COUNT", "int", "0050.0257", true, ScopeType.SESSION),
	INTERVAL_AVG_SUCCESS_TIME("AVG_SUCCESS_TIME", "int", "0050.0270", true, ScopeType.SESSION),
	INTERVAL_FASTEST_SUCCESS_INVOKE("FASTEST_SUCCESS_INVOKE", "int", "0050.0271", true, ScopeType.SESSION),
	INTERVAL_SLOWEST_SUCCESS_INVOKE("SLOWEST_SUCCESS_INVOKE", "int", "0050.0272", true, ScopeType.SESSION),
	INBOUND_IP("INBOUND_IP", "string", "", true, ScopeType.SESSION),
	
	HOSTNAME("HOSTNAME", "string", "0050.0258", true, ScopeType.SESSION),
	SERVER_IP("SERVER_IP", "string", "0050.0259", true, ScopeType.SESSION),
	TARGET_NAME("TARGET_NAME", "string", "0050.0260", true, ScopeType.SESSION),
	SOAP_HEADERS("SOAP_HEADERS", "idata", "0050.0261", false, ScopeType.SESSION),
	PROTOCOL_HEADERS("PROTOCOL_HEADERS", "idata", "0050.0262", false, ScopeType.SESSION),	
	VIRTUAL_SERVICE_NAME("SERVICE_NAME", "string", "0050.0263", true, ScopeType.SESSION),
	OPERATION_NAME("OPERATION", "string", "0050.0274", true, ScopeType.SESSION),
	NATIVE_PROVIDER_ERROR("NATIVE_PROVIDER_ERROR", "string", "0050.0275", false, ScopeType.SESSION);	// Fault message propagated from native provider
	

	private String name = null;
	private String schemaType = null;
	private String resourceId = null;
	
	private ScopeType scope = null;
	private boolean readOnly = false;

	
	/**
	 * The three-argument form fixes the scope to SESSION and marks the variable read-only.
	 */
	private ContextVariableType(String name, String schemaType, String resourceId)
	{
		this.name = name;
		this.schemaType = schemaType;
		this.resourceId = resourceId;
		this.scope = ScopeType.SESSION;
		this.readOnly = true;
	}
	
	
	private ContextVariableType(String name, String schemaType, String resourceId, boolean isReadOnly, ScopeType scope)
	{
		this.name = name;
		this.schemaType = schemaType;
		this.resourceId = resourceId;
		this.scope = scope;
		this.readOnly = isReadOnly;
	}


	public String getSchemaType()
	{
		return this.schemaType;
	}


	/**
	 * Returns the external name given to the constructor, not name(), which gives the constant
	 * name.
	 */
	public String getName() 
	{
		return this.name;
	}
	
	
	public ScopeType getScope()
	{
		return this.scope;
	}
	
	
	public boolean isReadOnly()
	{
		return this.readOnly;
	}
	
	
	public String getResourceId() 
	{
		return resourceId;
	}


	/**
	 * Builds a QName with no namespace and the external name as local part, so
	 * INTERVAL_AVG_SUCCESS_TIME yields AVG_SUCCESS_TIME.
	 */
	public QName toQName() 
	{
		 return new QName(this.getName());
	}
	
}
