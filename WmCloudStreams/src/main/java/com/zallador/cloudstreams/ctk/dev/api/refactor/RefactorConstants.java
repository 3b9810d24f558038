/*
 * String keys used to read refactoring requests from and write their results into IData pipelines.
 * RefactorException writes the refactorType, message and detail keys, and RefactorOutput writes
 * the warnings, updatedNodes and updatedReferences keys.
 */
package com.zallador.cloudstreams.ctk.dev.api.refactor;

public class RefactorConstants {
	
	/**
	 * All parameters that appears in IData
	 ***/
	public static final String CONTEXT = "context"; 
	public static final String ACTION = "action";
	public static final String COMPONENT = "component";
	public static final String OLD_VALUE = "oldValue";
	public static final String NEW_VALUE = "newValue";
	public static final String FORCE = "force";
	public static final String SUCCESS = "success";
	public static final String RESULT = "result";
	public static final String ERROR = "error";
	public static final String REFACTOR_TYPE = "refactorType";
	public static final String MESSAGE = "message";
	public static final String DETAIL = "detail";
	
	/**
	 * Keys that name the component being refactored and what refers to it.
	 */
	public static final String PROVIDER_NAME = "providerName";
	public static final String CONNECTOR_ID = "connectorId";
	public static final String PROJECT = "project";
	public static final String DOCUMENT_REF = "documentRef";
	public static final String NS_NAME = "nsName";
	public static final String REF = "ref";
	public static final String SERVICE = "service";
	public static final String ID = "id";
	public static final String SERVICE_NAME ="serviceName";
	
	/**
	 * Output keys under which RefactorOutput stores its three string lists.
	 */
	public static final String WARNINGS = "warnings";
	public static final String UPDATED_NODES = "updatedNodes";
	public static final String UPDATED_REFERENCES = "updatedReferences";
}
