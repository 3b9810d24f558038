/*
 * Shared string constants: dotted property keys prefixed PN_, scope labels for connector, service
 * and interaction level, the two SOAP version values, and default virtual service names for SOAP
 * and REST.
 */
package com.zallador.cloudstreams.metadata.handler.config;

public class Constants {
	// definitions
	public static final String PN_PROTOCOL_SOAP_VERSION = "protocol.soapVersion";
	public static final String PN_DEFAULT_VIRTUAL_SERVICE = "defaultVirtualService";
	public static final String PN_SCHEMA_VALIDATE = "schema.validate";
	
	/**
	 * Both identifiers are spelled TRANFORMER, so references must use that spelling.
	 */
	public static final String PN_INPUT_BODY_TRANFORMER = "input.body.transformer";
	public static final String PN_OUTPUT_BODY_TRANFORMER = "output.body.transformer";
	
	// constants
	public static final String PROPERTY_CONFIG_SCOPE_CONNECTOR = "connector";
	public static final String PROPERTY_CONFIG_SCOPE_SERVICE = "service";
	public static final String PROPERTY_SCOPE_INTERACTION = "interaction";
	
	public static final String SOAPVERSION_1_2 = "1.2";
	public static final String SOAPVERSION_1_1 = "1.1";
	
	public static final String DEFAULT_SOAP_VIRTUALSERVICE = "WmCloudStreams.SoapVS";
	public static final String DEFAULT_REST_VIRTUALSERVICE = "WmCloudStreams.RestVS";
	
}
