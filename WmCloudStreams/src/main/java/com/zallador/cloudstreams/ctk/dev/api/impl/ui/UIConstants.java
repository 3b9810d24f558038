/*
 * Holds the string literals used as map keys and values for connector, service, document and
 * request descriptions, so code can share one spelling. Every member is a public static final
 * String with no state or logic. As compile-time constants, their values are copied into the
 * classes that use them, so those classes must be recompiled after a change.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.ui;

public class UIConstants {

	public static final String SPEC = "spec";
	public static final String PACKAGE = "package";
	public static final String CONTEXT = "context";
	/**
	 * providerName, connectorId and serviceName match the keys ServiceRefactor reads from its
	 * context by literal, so a change here does not reach that class.
	 */
	public static final String PROVIDER_NAME = "providerName";
	public static final String PROJECT = "project";
	public static final String CONNECTOR_ID = "connectorId";
	public static final String SERVICE_NAME = "serviceName";

	public static final String SERVICES = "services";
	public static final String DOCUMENT_REF = "documentRef";
	public static final String ABSTRACT_OBJECTS = "abstractObjects";
	public static final String NS_NAME = "nsName";
	public static final String OBJECT_TYPE = "objectType";
	public static final String ABSTRACT_OBJ_DEF = "abstractObjectDefinition";
	public static final String ABSTRACT_OBJ_NAME = "abstractObjectName";
	public static final String ABSTRACT_OBJ_TYPE = "abstractObjectType";
	public static final String LOOKUPS = "lookups";
	public static final String FILE_CONTENTS = "fileContents";
	public static final String FILE_LOCATION = "fileLocation";
	public static final String SWAGGER_FILE = "swaggerFile";

	public static final String SUCCESS = "success";
	public static final String CONNECTOR_INFO = "connectorInfo";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String WARNINGS = "warnings";
	public static final String MESSAGE = "message";
	public static final String ERROR = "error";
	public static final String RESULT = "result";
	public static final String DISPLAY_NAME = "displayName";
	public static final String DESCRIPTION = "description";
	public static final String METHOD = "method";
	public static final String PATH = "path";
	public static final String IS_HIDDEN = "isHidden";
	public static final String REQUEST = "request";
	/**
	 * These values are uppercase "IN" and "OUT", unlike the camelCase keys around them.
	 */
	public static final String CONTEXT_IN = "IN";
	public static final String CONTEXT_OUT = "OUT";
	public static final String RESPONSES = "responses";
	public static final String PARAMETERS = "parameters";
	public static final String MAPPINGS = "mappings";
	public static final String RESOURCE_INFO = "resourceInfo";
	public static final String CODE = "code";
	public static final String DEFAULT = "default";
	/**
	 * BINARY is the capitalised word "Binary" and differs from BINARY_TYPE below; the two are not
	 * interchangeable.
	 */
	public static final String BINARY = "Binary";
	public static final String MESSAGE_FORMATTER_TYPE = "messageFormatterType";
	public static final String BUILDER_TYPE = "builderType";
	public static final String EXCLUDE_ROOT = "excludeRoot";
	public static final String DIMENSION = "dimension";
	public static final String BINARY_TYPE = "vnd.sag.cloudstreams+binary";
	public static final String IS_REQUIRED = "isRequired";
	public static final String STYLE = "style";
	public static final String DATA_TYPE = "dataType";
	public static final String CONTENT = "content";
	public static final String SOURCE = "source";
	public static final String TARGET = "target";
	/**
	 * These four values, like LITERAL and HEADER, are uppercase and equal to their constant names,
	 * so comparisons with them must keep that case.
	 */
	public static final String QUERYSTRING_PARAM = "QUERYSTRING_PARAM";
	public static final String URI_CONTEXT = "URI_CONTEXT";
	public static final String FORM_ENCODED_PARAM = "FORM_ENCODED_PARAM";
	public static final String LITERAL = "LITERAL";
	public static final String HEADER = "HEADER";
	/**
	 * The value is the single lowercase word "endpoint", despite the underscore in the constant
	 * name.
	 */
	public static final String END_POINT = "endpoint";
	public static final String GLOBAL_MAPPING = "globalMapping";
	/**
	 * This is the same literal as the serviceInfo property that ServiceResolverFactory reads for
	 * create, and as the prefix of the "serviceInfo/name" error key in ServiceResolver.
	 */
	public static final String SERVICE_INFO = "serviceInfo";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String FIELDS = "fields";
	public static final String GROUPS = "groups";
	public static final String CONNECTION_INFO = "connectionInfo";
	public static final String PORTS = "ports";
	public static final String ADDRESS_LOCATION = "addressLocation";
	public static final String BINDING = "binding";
	public static final String OPERATIONS = "operations";
	/**
	 * The value "useInlineModel" differs from the constant name, so search by the value when
	 * tracing its use.
	 */
	public static final String INLINE_MODEL = "useInlineModel";
	public static final String DOC_MODEL = "documentModel";
	public static final String WSDL_LOCATION = "wsdlLocation";
	public static final String STREAM = "stream";
	public static final String VERSION = "version";
	public static final String TAG = "tag";
	/**
	 * These four are standard media type strings in lowercase type/subtype form.
	 */
	public static final String MULTIPART_FORMDATA = "multipart/form-data";
	public static final String TEXT_PLAIN = "text/plain";
	public static final String CONTENT_TYPE = "contentType";
	public static final String FILE = "file";
	public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	public static final String APPLICATION_JSON = "application/json";
	public static final String ARRAY = "array";
	/**
	 * The value is camelCase "partRoot", while the constant name has no separator.
	 */
	public static final String PARTROOT = "partRoot";
	public static final String PARTS = "parts";
}
