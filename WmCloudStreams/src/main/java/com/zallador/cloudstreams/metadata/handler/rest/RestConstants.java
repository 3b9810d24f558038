/*
 * Holds the package-private pipeline key names; the REST exporter uses the resources key as its
 * interaction root.
 */
package com.zallador.cloudstreams.metadata.handler.rest;

/**
 * Pipeline parameter names.
 */
public class RestConstants {

	static final String SVC_PARAM_MAPPINGS = "mappings";

	static final String SVC_PARAM_RESOURCES = "resources";

	static final String SVC_PARAM_SCHEMAS = "schemas";
	
	static final String SVC_PARAM_IS_SUCCESSFUL = "isSuccessful";
}
