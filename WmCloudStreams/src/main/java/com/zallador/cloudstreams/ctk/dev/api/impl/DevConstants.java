/*
 * Collects the string keys, labels, fault codes and numeric limits of the development API, so that
 * code reading or building IData pipelines spells each key the same way. Every member is a public
 * static final constant and nothing here holds state. Several are statically imported elsewhere in
 * this package, for example by ResourceDataSummary for resource fields and by ResourceContext for
 * API_LEVEL and PREFERENCES.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl;

/**
 * Constants used by the development API.
 */
public class DevConstants {

	// generic constants
	public static final String REST = "REST";
	/**
	 * REST and SOAP are upper-case tags, distinct from the readable labels RESOURCE_REST_RESOURCE
	 * and RESOURCE_SOAP_OPERATION further down, which contain spaces.
	 */
	public static final String SOAP = "SOAP";
	
	//Generic constants for all resources
	public static final String NAME = "name";
	/**
	 * ResourceDataSummary reads and writes a resource's text fields under NAME, DISPLAY_NAME and
	 * DESCRIPTION, so renaming a value changes the pipeline keys it expects.
	 */
	public static final String DESCRIPTION = "description";
	public static final String DISPLAY_NAME = "displayName";
	
	/* Provider specific constants */
	//For properties.
	public static final String VALUE = "value";
	/**
	 * VALUE and TYPE, together with NAME, are the three keys of each property entry that
	 * ResourceDataSummary converts to and from PropertyType.
	 */
	public static final String ALLOWED_VALUES = "allowedValues";
	public static final String TYPE = "type";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String DATA_TYPE = "dataType";
	public static final String MODEL_TYPE = "modelType";
	public static final String IS_REQUIRED = "isRequired";
	public static final String IS_HIDDEN = "isHidden";
	public static final String IS_ENCRYPTED = "isEncrypted";
	public static final String IS_ARRAY = "isArray";
	public static final String IS_FIXED = "isFixed";
	public static final String IS_CUSTOM = "isCustom";
	
	/**
	 * ResourceDataSummary.setIData expects an IData array under PROPERTIES; any other object type
	 * there fails its cast.
	 */
	public static final String PROPERTIES = "properties";
	public static final String INPUT_SIGNATURE = "inputSignature";
	public static final String OUTPUT_SIGNATURE = "outputSignature";

	/**
	 * HTTP input headers name (Synch IO)
	 */
	public static final String HEADERS = "headers";

	/**
	 * HTTP input body name (Synch IO)
	 */
	public static final String BODY = "body";
	/**
	 * HTTP output/Fault name (Synch IO)
	 */
	public static final String FAULTS = "faults";

	/* Resource specific constants */
	
	public static final String RESOURCE_PROVIDER = "provider";
	public static final String RESOURCE_CONNECTOR = "connector";
	public static final String RESOURCE_CONNECTION = "connection";
	/**
	 * These two labels are mixed case with spaces, unlike the single lowercase words used for
	 * provider, connector, connection and service.
	 */
	public static final String RESOURCE_CONNECTION_RESOURCE = "Connection Resource";
	public static final String CONNECTION_OPERATION = "Connection Operation";
	public static final String RESOURCE_SERVICE = "service";
	public static final String RESOURCE_REST_RESOURCE = "REST resource";
	public static final String RESOURCE_SOAP_OPERATION = "SOAP operation";
	// The Context specific constants.
	public static final String STR_CONTEXT = "context";
	/**
	 * STR_CONTEXT_IN and STR_CONTEXT_OUT hold the same text as IN and OUT below, so a comparison
	 * against either pair matches.
	 */
	public static final String STR_CONTEXT_IN = "IN";
	public static final String STR_CONTEXT_OUT = "OUT";
	public static final String STR_CONTEXT_IDATA = "contextIData";
	// The properties under the context
	public static final String PROVIDER_INFO = "providerInfo";
	/**
	 * PROVIDER_NAME, CONNECTOR_ID, PROJECT, SERVICE_NAME and CONNECTION_NAME match the private
	 * keys ResourceContext reads inside context; a spelling change must be made in both places.
	 */
	public static final String PROVIDER_NAME = "providerName";
	/**
	 * ResourceContext.getApiLevel reads this key from the nested context IData, not from the top
	 * level.
	 */
	public static final String API_LEVEL = "apiLevel";
	public static final String PUBLISHER = "publisher";
	
	public static final String CONNECTOR_INFO = "connectorInfo";
	public static final String CONNECTOR_ID = "connectorId";
	/**
	 * The value is "model", not "connectorModel", so it must not be built from the constant's
	 * name.
	 */
	public static final String CONNECTOR_MODEL = "model";
	public static final String ID = "id";
	public static final String VERSION = "version";
	public static final String GROUP = "group";
	public static final String VENDOR = "vendor";
	public static final String IMAGE = "image";
	public static final String PROJECT = "project";
	public static final String CUSTOM_MANIFEST_ATTRS = "customManifestAttributes";
	public static final String KEY = "key";
	public static final String CONNECTOR_MANIFEST = "manifest";
	
	public static final String CONNECTION_INFO = "connectionInfo";
	public static final String CONNECTION_NAME = "connectionName";
	public static final String FIELDS = "fields";
	public static final String GROUPS = "groups";
	/**
	 * The key is "sequenceType" without a connection prefix; START and STOP are its upper-case
	 * values.
	 */
	public static final String CONNECTION_SEQUENCE_TYPE =  "sequenceType";
	public static final String CONNECTION_SEQUENCE_TYPE_START = "START";
	public static final String CONNECTION_SEQUENCE_TYPE_STOP = "STOP";
	
	public static final String SERVICE_INFO = "serviceInfo";
	public static final String SERVICE_NAME = "serviceName";
	public static final String WSDL_LOCATION = "wsdlLocation";
	public static final String SCHEMA_LOCATION = "schemaLocation";
	public static final String END_POINT = "endpoint";
	public static final String PACKAGE_NAME = "packageName";
	public static final String NS_NAME = "nsName";
	public static final String USE_INLINE_MODEL = "useInlineModel";
	public static final String REF = "ref";
	public static final String LOOKUPS = "lookups";
	public static final String ABSTRACT_OBJECTS = "abstractObjects";
	public static final String DOCUMENT_MODEL = "documentModel";
	public static final String MAPPINGS = "mappings";
	/**
	 * XPATH and SERVICE are upper-case values, while MAPPINGS_SERVICE_SERVICE is the lowercase key
	 * "service", the same text as RESOURCE_SERVICE.
	 */
	public static final String MAPPINGS_XPATH = "XPATH";
	public static final String MAPPINGS_SERVICE = "SERVICE";
	public static final String MAPPINGS_SERVICE_SERVICE = "service";
	public static final String MAPPINGS_SERVICE_ARGS = "args";
	/**
	 * Same text as NS_NAME, so the two are interchangeable as keys.
	 */
	public static final String MAPPINGS_NSNAME = "nsName";
	public static final String MAPPINGS_HINT = "hint";
	
	public static final String CONTENT = "content";
	public static final String SOURCE = "source";
	public static final String TARGET = "target";
	
	public static final String RESOURCE_INFO = "resourceInfo";
	public static final String STREAM = "stream";
	public static final String DIMENSION = "dimension";
	public static final String EXCLUDE_ROOT = "excludeRoot";
	/**
	 * The value is "isErrorDocument", longer than the constant name suggests.
	 */
	public static final String IS_ERROR_DOC = "isErrorDocument";
	public static final String METHOD = "method";
	public static final String PATH = "path";
	public static final String REQUEST = "request";
	public static final String BUILDER_TYPE = "builderType";
	public static final String MSG_FORMATTER_TYPE = "messageFormatterType";
	public static final String RESPONSES = "responses";
	public static final String CODE = "code";
	public static final String DOCUMENT_REF = "documentRef";
	public static final String AUTH = "auth";
	public static final String TAG = "tag";
	public static final String PARAMETERS = "parameters";
	public static final String STYLE = "style";
	public static final String FORMATTER = "formatter";
	public static final String RECORD = "Record";
	
	public static final String CONTENT_IDATA_TYPE = "application/octet+idataoref";
	public static final String BINARY = "vnd.sag.cloudstreams+binary";
	public static final String OPERATION_INFO = "operationInfo";
	public static final String SOAP_ACTION = "soapAction";
	public static final String OPERATION_CONTEXT = "operationContext";
	public static final String OPERATION_NAME = "operationName";
	
	public static final String PARTS = "parts";
	public static final String PART = "part";
	public static final String CONTENT_TYPE = "contentType";
	public static final String PART_ROOT = "partRoot";
	
	/**
	 * Runtime fault code - MissingRequiredInput
	 */
	public static final String ERROR_CODE_MISSING_REQUIRED_INPUT = "MissingRequiredInput";
	/**
	 * Runtime fault code - InvalidInput
	 */
	public static final String ERROR_CODE_INVALID_INPUT = "InvalidInput";
	/**
	 * Runtime fault code - Operation is not supported.
	 */
	public static final String ERROR_CODE_UNSUPPORTED_OPERATION = "UnsupportedOperation";
	/**
	 * Runtime fault code - Requested resource is not found.
	 */
	public static final String ERROR_CODE_RESOURCE_NOT_FOUND = "ResourceNotFound";
	/**
	 * Runtime fault code - Resource already exists.
	 */
	public static final String ERROR_CODE_RESOURCE_ALREADY_EXISTS = "ResourceAlreadyExists";
	/**
	 * Runtime fault code - Some internal error occurred.
	 */
	public static final String ERROR_CODE_INTERNAL_ERROR = "InternalError";
	/**
	 * Runtime fault code - Resource is in conflict.
	 */
	public static final String ERROR_CODE_RESOURCE_IN_CONFLICT = "ResourceInConflict";
	/**
	 * Runtime fault code - Resource could not be loaded.
	 */
	public static final String ERROR_CODE_RESOURCE_LOAD_ERROR = "ResourceLoadError";

	//Inline model specific constants.
	public static final String STR_ACTIONS = "actions";
	public static final String STR_DELETE_NS = "deleteNodes";
	public static final String STR_RETAIN_NS = "retainNamespace";
	
	/**
	 * ResourceContext.getProperty redirects this key to the preferences map nested under context.
	 */
	public static final String PREFERENCES = "preferences";
	public static final String STR_NO = "no";
	public static final String STR_YES = "yes";
	
	/**
	 * Names and namespace names share 255, descriptions get 1024, groups 128 and versions 50.
	 */
	public static final int LENGTH_NAME = 255;
	public static final int LENGTH_NSNAME = 255;
	public static final int LENGTH_DESCRIPTION = 1024;
	public static final int LENGTH_GROUP = 128;
	public static final int LENGTH_VERSION = 50;
	
	public static final int SEV_1 = 1;
	public static final int SEV_2 = 2;

	public static final String IN = "IN";
	public static final String OUT = "OUT";
	public static final String WSDL = "wsdl";
	public static final String XSD = "xsd";
	/**
	 * Holds a null reference, not the text "null"; calling a method on it throws
	 * NullPointerException, so compare with ==.
	 */
	public static final String NULL = null;

	public static final String DUMMY_HOST = "http://localhost:5555";

	public static final String LITERAL = "LITERAL";

	// Supported Image types
	public static final String IMAGE_JPG = "jpg";
	/**
	 * Image extensions are lowercase with no leading dot, and jpg and jpeg are separate entries.
	 */
	public static final String IMAGE_JPEG = "jpeg";
	public static final String IMAGE_PNG = "png";
}
