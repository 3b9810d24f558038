/*
 * Enumerates the built-in mediator context variables. Each carries its exposed variable name,
 * schema type, message resource id, read-only flag and scope. toQName turns the exposed name into
 * the unqualified QName that the adapter uses to look up manager-held variables. Every constant
 * declared here passes all five values and uses SESSION scope.
 */
package com.zallador.pg.ctxvar;

import javax.xml.namespace.QName;

public enum MediatorContextVariableType {

	/* Read-only variables are ignored when a value is set on them. */
	
	// constants  ( name , schemaType , resourceId , isReadOnly , scope )

	IS_USER("USER", "string", "0050.0265", true, ScopeType.SESSION),
	INBOUND_METHOD("INBOUND_HTTP_METHOD", "string", "0050.0266", true, ScopeType.SESSION),
	ROUTING_METHOD("ROUTING_METHOD", "string", "0050.0267", false, ScopeType.SESSION),
	MESSAGE_TYPE("MESSAGE_TYPE", "string", "0050.0268", false, ScopeType.SESSION),
	BUILDER_TYPE("BUILDER_TYPE", "string", "0050.0273", false, ScopeType.SESSION),
	INBOUND_PROTOCOL("INBOUND_PROTOCOL","string", "0050.0269", true, ScopeType.SESSION),
	INBOUND_REQUEST_URI("INBOUND_REQUEST_URI", "string", "0050.0274", true, ScopeType.SESSION),
	CONSUMER_APP("CONSUMER_APPLICATION", "string", "0050.0254", true, ScopeType.SESSION),
	INTERVAL_FAULT_COUNT("INTERVAL_FAULT_COUNT", "int", "0050.0255", true, ScopeType.SESSION),
	INTERVAL_SUCCESS_COUNT("INTERVAL_SUCCESS_COUNT", "int", "0050.0256", true, ScopeType.SESSION),
	INTERVAL_TOTAL_COUNT("INTERVAL_TOTAL_COUNT","int", "0050.0257", true, ScopeType.SESSION),
	/**
	 * The exposed name can differ from the constant name: this constant is exposed as
	 * "AVG_SUCCESS_TIME", as IS_USER is exposed as "USER".
	 */
	INTERVAL_AVG_SUCCESS_TIME("AVG_SUCCESS_TIME", "int", "0050.0270", true, ScopeType.SESSION),
	INTERVAL_FASTEST_SUCCESS_INVOKE("FASTEST_SUCCESS_INVOKE", "int", "0050.0271", true, ScopeType.SESSION),
	INTERVAL_SLOWEST_SUCCESS_INVOKE("SLOWEST_SUCCESS_INVOKE", "int", "0050.0272", true, ScopeType.SESSION),
	INBOUND_IP("INBOUND_IP", "string", "", true, ScopeType.SESSION),

	MEDIATOR_HOSTNAME("MEDIATOR_HOSTNAME", "string", "0050.0258", true, ScopeType.SESSION),
	MEDIATOR_IP("MEDIATOR_IP", "string", "0050.0259", true, ScopeType.SESSION),
	TARGET_NAME("TARGET_NAME", "string", "0050.0260", true, ScopeType.SESSION),

	/**
	 * The "idata" types hold structured values: the adapter accepts a List of header blocks for
	 * SOAP_HEADERS and a Map of headers for PROTOCOL_HEADERS.
	 */
	SOAP_HEADERS("SOAP_HEADERS","idata", "0050.0261", false, ScopeType.SESSION),
	PROTOCOL_HEADERS("PROTOCOL_HEADERS","idata", "0050.0262", false, ScopeType.SESSION),
	VIRTUAL_SERVICE_NAME("SERVICE_NAME","string", "0050.0263", true, ScopeType.SESSION),
	OPERATION_NAME("OPERATION", "string", "0050.0274", true, ScopeType.SESSION),
	
	NATIVE_PROVIDER_ERROR("NATIVE_PROVIDER_ERROR", "string", "0050.0275", false, ScopeType.SESSION),
	REQUEST_BODY_AVAILABLE("REQUEST_BODY_AVAILABLE", "string", "0050.0276", false, ScopeType.SESSION);
	
	//instance fields
	private String name = null;
	private String schemaType = null;
	private String resourceId = null;
	private ScopeType scope = null;
	private boolean readOnly = false;

	// constructors ( name , schemaType , resourceId )
	private MediatorContextVariableType(String name, String schemaType, String resourceId){
		this.name = name;
		this.schemaType = schemaType;
		this.resourceId = resourceId;
		scope = ScopeType.SESSION;	//set the default value
		readOnly = true; //this is a default value;		
	}//end constructor

	/**
	 * Form used by every constant above, with scope and read-only given explicitly.
	 */
	private MediatorContextVariableType(String name, String schemaType, String resourceId, boolean isReadOnly, ScopeType scope){
		this.name = name;
		this.schemaType = schemaType;
		this.resourceId = resourceId;
		this.scope = scope;
		this.readOnly = isReadOnly;
	}//end constructor
	
	public String getSchemaType(){
		return schemaType;
	}
	
	public String getName(){
		return name;
	}
	
	public ScopeType getScope() {
		return scope;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getResourceId() {
		return resourceId;
	}
	
	/**
	 * The QName has no namespace, so it matches only variables keyed by the plain exposed name;
	 * for example VIRTUAL_SERVICE_NAME becomes the QName "SERVICE_NAME".
	 */
	public QName toQName(){
		return new QName(this.getName());
	}

}//end enum
