/*
 * Collects package-private string constants, visible only within this package, that name entries
 * of service and WSDL model data, plus a path separator.
 */
package com.zallador.cloudstreams.metadata.handler.wsdl11;

public class WsdlConstants {
	static final String SVC_MAPPINGS = "mappings";
	static final String SVC_OPERATIONS = "operations";
	static final String SVC_ABSTRACT_DEFINITION = "abstractDefinition";
	
	static final String WSDL_MODEL_OPERATION_NAME = "name";
	static final String WSDL_MODEL_OPERATION_SOAP_ACTION = "soapAction";
	static final String WSDL_MODEL_SERVICES = "services";
	static final String WSDL_MODEL_INPUT_SIGNATURE = "inputSignature";
	static final String WSDL_MODEL_OUTPUT_SIGNATURE = "outputSignature";
	static final String WSDL_MODEL_SIGNATURE_HEADERS = "headers";
	static final String WSDL_MODEL_SIGNATURE_BODY = "body";
	static final String WSDL_MODEL_SIGNATURE_FAULTS = "faults";
	/**
	 * This key and the binding operations key contain the separator defined below, so each spans
	 * two path segments rather than naming a single entry.
	 */
	static final String WSDL_MODEL_SERVICE_NCNAME = "serviceName/ncName";
	static final String WSDL_MODEL_PORTS = "ports";
	static final String WSDL_MODEL_BINDING_OPERATIONS = "binding/operations";
	
	static final String SEPARATOR_IDATA_PATH = "/";
}
