/*
 * Holds the string keys, state values, media types and qualified specification names that the
 * client code shares, plus one integer buffer size. Every member is static and all but
 * ALLOWED_VALUES are final, so the class keeps no instance state and is only read. Several
 * differently named constants share one value (CONNECTOR_ID and PARAMETER_CONNECTOR_ID, or
 * _ENABLED, CONN_STATE_ENABLED and LISTENER_ENABLED). A lookup by value treats them as the same
 * key, while editing one value leaves its twins unchanged.
 */
package com.zallador.cloudstreams.client.common;

/**
 * The nls token silences Eclipse warnings about string literals not marked for externalization,
 * which nearly every line here would otherwise raise.
 */
@SuppressWarnings("nls")
public class CloudstreamRuntimeGlobals {
		
	/**
	 * Upper-case values, so a case-sensitive comparison against lower-case "soap" or "rest" does
	 * not match.
	 */
	public static final String KEY_PROVIDER_TYPE_SOAP = "SOAP";
	public static final String KEY_PROVIDER_TYPE_REST = "REST";
	
	/**
	 * Same values as IN and OUT further down, so either pair matches the same stored context.
	 */
	public static final String OPERATION_SIGNATURE_CONTEXT_IN = "IN";
	public static final String OPERATION_SIGNATURE_CONTEXT_OUT = "OUT";
	
	/**
	 * "headers" is also the value of KEY_CLOUDSTREAM_NODE_HEADERS, so both names address one key.
	 */
	public static final String OPERATION_SIGNATURE_HEADERS = "headers";
	public static final String OPERATION_SIGNATURE_BODY = "body";
	public static final String OPERATION_SIGNATURE_FAULTS = "faults";
	/**
	 * Same value as PARAMETER_PROVIDER_NAME.
	 */
	public static final String PROVIDER_NAME = "providerName";
	public static final String SALESFORCE_CONNECTOR_PKG_NAME = "WmSalesforceConnector";
	/**
	 * Dollar-prefixed forms of CONNECTION_ALIAS and VIRTUAL_SERVICE_NAME; because the strings
	 * differ, "$connectionAlias" and "connectionAlias" stay separate keys in one map.
	 */
	public static final String DYNAMIC_CONNECTION_ALIAS = "$connectionAlias";
	public static final String DYNAMIC_VIRTUAL_SERVICE_NAME = "$virtualServiceName";

	/* Cloudstream Provider Definition related globals */
	public static final String CONNECTOR_ID = "connectorID";
	public static final String CONNECTION_ALIAS = "connectionAlias";
	/**
	 * The three state values that follow repeat CONN_DISABLED and the CONN_STATE_* values further
	 * down, but this group has no pending or unknown state.
	 */
	public static final String CONNECTION_STATE = "connectionState";
	public static final String _ENABLED = "enabled";
	public static final String _DISABLED = "disabled";
	public static final String SHUTTING_DOWN = "shuttingdown";
	
	
	/* Service Discovery related globals*/
	public static final String SERVICE_NAME = "serviceName";
	/**
	 * "isCustom" is also the value of IS_CUSTOM_PART.
	 */
	public static final String IS_CUSTOM = "isCustom";
	public static final String CLOUD_SERVICE_NAME = "cloudServiceName";
	public static final String BUSINESS_OBJECT_NAME = "businessObjectName";
	/**
	 * "name" is shared with SUBSCRIBER_NAME_PROP and PART_NAME, so one key serves all three uses.
	 */
	public static final String NAME = "name";
	public static final String DISPLAY_NAME = "displayName";
	public static final String DESCRIPTION = "description";
	public static final String SERVICES_INFO = "servicesInfo";
	public static final String GROUP = "group";
	public static final String INTERACTIONS = "interactions";
	public static final String INTERACTION_NAME = "interactionName";
	public static final String VIRTUAL_SERVICE_NAME = "virtualServiceName";
	public static final String CLOUD_SERVICE_NODE_VERSION = "cloudServiceNodeVersion";



	/* Node definition globals */
	public static final String SIGNATURE = "signature";
	/**
	 * Differ from INPUT and OUTPUT only by the capital first letter, so the two pairs cannot stand
	 * in for each other in case-sensitive lookups.
	 */
	public static final String INPUT_SERVICE_SUFIX = "Input";
	public static final String OUTPUT_SERVICE_SUFIX = "Output";
	public static final String INPUT = "input";
	public static final String OUTPUT = "output";
	/**
	 * Same value as KEY_CLOUDSTREAM_NODE_PARAMETERS.
	 */
	public static final String PARAMETERS = "parameters";
	public static final String RESOURCE_DOMAIN_NAME = "resourceDomainName";
	public static final String CONNECTION_PROPERTIES = "connectionProperties";
	/**
	 * Same value as LISTENER_CONNECTION_GROUP_PROPERTIES.
	 */
	public static final String CONNECTION_GROUP_PROPERTIES = "connectionGroupProperties";
	public static final String PASSMAN_HANDLES = "passmanHandles";
	public static final String CONN_MGR_PROPERTIES="connectionManagerProperties";
	public static final String PARAMETER_TYPE = "parameterType";
	/**
	 * The leading asterisk keeps this key apart from plain "businessObject", used by
	 * KEY_CLOUDSTREAM_NODE_BUSINESS_OBJECT, PARAMETER_BUSINESS_OBJECT and ABSTRACT_OBJECT_TYPE_BO;
	 * CS_NODE_PARAM_DOC_TYPE_TO_REPLACE and CS_NODE_PARAM_DOC_TYPE form the same kind of pair.
	 */
	public static final String BUSINESS_OBJECT = "*businessObject";
	/**
	 * Ends with a dot, so appending a name yields a dotted key: prefix + "alias1" gives
	 * "com.zallador.cloudstream.alias1". Adding another separator would double the dot.
	 */
	public static final String PASSMAN_HANDLE_PREFIX = "com.zallador.cloudstream.";

	public static final String IS_POOLABLE_CONNECTION = "isPoolable";
	public static final String PROVIDER_CONNECTION_TYPE = "providerConnectionType";
	public static final String CONNECTION_TYPE = "connectionType";
	public static final String CONNECTION_TYPE_DISPLAY_NAME = "connectionTypeDisplayName";
	public static final String CONNECTION_FOLDER_NAME = "connectionFolderName";
	public static final String CONNECTION_NAME = "connectionName";
	public static final String PKG_NAME = "packageName";
	public static final String TRANS_MGR_PROPERTIES = "transactionManagerProperties";
		
	/**
	 * Each value is its counterpart key with "Values" appended: "connectionProperties" becomes
	 * "connectionPropertiesValues", and "connectionManagerProperties" becomes
	 * "connectionManagerPropertiesValues".
	 */
	public static final String CONNECTION_PROPERTIES_VALUES= "connectionPropertiesValues";
	public static final String CONN_MGR_PROPERTIES_VALUES="connectionManagerPropertiesValues";
	public static final String UNKNOWN_FIELD = "<???>";

	public static final String PROPERTIES = "properties";
	public static final String MIN_STRING_LENGTH = "minStringLength";
	public static final String MAX_STRING_LENGTH = "maxStringLength";
	public static final String IS_PASSWORD = "isPassword";
	public static final String PASSWORDCHANGE = "passwordChange";
	/**
	 * Six asterisks, while PWD_MASK further down has nine, so text masked with one does not equal
	 * the other.
	 */
	public static final String DEFAULTPASSWORDDISPLAY= "******";
	public static final String PROPERTY_KEY = "propertyKey";
	public static final String PROPERTY_VALUE = "propertyValue";
	public static final String SCHEMA_TYPE = "schemaType";
	public static final String IS_REQUIRED = "isRequired";
	public static final String GROUP_TYPE = "groupType";
	public static final String FIELDS = "fields";
	public static final String IS_HIDDEN = "isHidden";
	public static final String IS_ENCRYPTED = "isEncrypted";

	/**
	 * The third constant holding "disabled", next to _DISABLED and CONN_STATE_DISABLED.
	 */
	public static final String CONN_DISABLED ="disabled";

	public static final String CONN_STATE_DISABLED = "disabled";
	public static final String CONN_STATE_SHUTDOWN = "shuttingdown";
	public static final String CONN_STATE_ENABLED = "enabled";
	/**
	 * These two states have no counterpart among _ENABLED, _DISABLED and SHUTTING_DOWN.
	 */
	public static final String CONN_STATE_PENDING_ENABLED = "pendingEnabled";
	public static final String CONNECTION_STATE_UNKNOWN = "unknown";

	public static final String INPUT_RECORD_DEF = "inputRecordDef";
	public static final String OUTPUT_RECORD_DEF = "outputRecordDef";
	public static final String CONNECTION_ALIAS_LIST = "connectionAliasList";
	
	public static final String HEADER_DOC_TYPES = "headerDocTypes";
	/**
	 * The value is the singular "bodyDocType", unlike the plural header and fault keys, so
	 * spelling the key by hand from the constant's name would miss it.
	 */
	public static final String BODY_DOC_TYPES = "bodyDocType";
	public static final String FAULT_DOC_TYPES ="faultDocTypes" ;
    
	/**
	 * Same values as OPERATION_SIGNATURE_CONTEXT_IN and OPERATION_SIGNATURE_CONTEXT_OUT.
	 */
	public static final String IN = "IN";
	public static final String OUT = "OUT";
	public static final String DETAIL = "detail";
	public static final String FAULT = "fault";


	public static final String REQUEST_BODY = "requestBody";
	public static final String RESPONSE_BODY = "responseBody";
	public static final String REQUEST_HEADERS ="requestHeaders" ;
	public static final String RESPONSE_HEADERS = "responseHeaders";
	
	public static final String OUTPUT_SPEC = "outputSpec";
	public static final String INPUT_SPEC = "inputSpec";
	
	public static final String CONTEXT = "context";
	/**
	 * "type" is also the value of PART_INTERNAL_TYPE.
	 */
	public static final String TYPE = "type";
	public static final String PARENT_TYPE = "parentType";
	/**
	 * Same value as KEY_CLOUDSTREAM_NODE_PATH.
	 */
	public static final String PATH = "path";

	public static final String DEFAULT_VALUE = "defaultValue";


	public static final String ABSTRACT_DEFINITIONS = "abstractDefinitions";
	
	/**
	 * "cloudNodeVersion" differs from CLOUD_SERVICE_NODE_VERSION ("cloudServiceNodeVersion"), so
	 * the two version keys are not interchangeable.
	 */
	public static final String KEY_CLOUDSTREAM_NODE_VERSION = "cloudNodeVersion";
	public static final String KEY_CLOUDSTREAM_NODE_PROPERTIES = "cloudNodeProperties";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_OUTPUT_HEADERS = "customOutputHeaders";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_INPUT_HEADERS = "customInputHeaders";
	public static final String KEY_CLOUDSTREAM_NODE_HEADERS = "headers";
	public static final String KEY_CLOUDSTREAM_NODE_PARAMETERS = "parameters";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_INTERACTION_STYLE = "interactionStyle";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_INTERACTION_PROPERTIES = "interactionProperties";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_PARAMETERS= "customParameters";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_DATA = "customData";	

	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_INPUT_TYPE_SETTING= "customInputTypeSetting";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_OUTPUT_TYPE_SETTING = "customOutputTypeSetting";
	public static final String KEY_CLOUDSTREAM_NODE_BUSINESS_OBJECT_NAVIGATION = "businessObjectNavigation";
	/**
	 * These two values match PARAMETER_BUSINESS_OBJECT and PARAMETER_SOAP_ACTION.
	 */
	public static final String KEY_CLOUDSTREAM_NODE_BUSINESS_OBJECT = "businessObject";
	public static final String KEY_CLOUDSTREAM_NODE_SOAP_ACTION = "soapAction";
	public static final String KEY_CLOUDSTREAM_NODE_NATIVE_INPUT_SIGNATURE= "nativeInputSignature";
	public static final String KEY_CLOUDSTREAM_NODE_NATIVE_OUTPUT_SIGNATURE = "nativeOutputSignature";

	/*Node definition for REST Node */
	
	public static final int DEFAULT_BUFFER_SIZE = 1024;
	/**
	 * Written without a hyphen; Java's charset lookup accepts "UTF8" as an alias of UTF-8.
	 */
	public static final String DEFAULT_ENCODING = "UTF8";
	public static final String KEY_CLOUDSTREAM_NODE_METHOD = "method";
	public static final String KEY_CLOUDSTREAM_NODE_PATH = "path";

	public static final String KEY_CLOUDSTREAM_NODE_REQUEST_TYPE = "requestType";
	public static final String KEY_CLOUDSTREAM_NODE_RESPONSE_TYPE = "responseType";
	public static final String KEY_CLOUDSTREAM_NODE_REQUEST_PROCESSING = "requestProcessing";
	public static final String KEY_CLOUDSTREAM_NODE_RESPONSE_PROCESSING = "responseProcessing";		
	public static final String KEY_CLOUDSTREAM_NODE_MULTI_RESPONSE_PROCESSING = "multiResponseProcessing";
	/**
	 * Spelled with a space and capitals, as in the HTTP 400 reason phrase, unlike the camel-case
	 * keys around it.
	 */
	public static final String KEY_CLOUDSTREAM_NODE_BAD_REQUEST = "Bad Request";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_CONNECTION = "customConnection";
	public static final String Default_Connection_Type = "sagcloud";
	
	  public static final String MODEL_HANDLER_JAVA_TYPE = "java";
	  public static final String MODEL_HANDLER_SERVICE_TYPE = "service";
	  /**
	   * Holds only a vendor subtype with a "+binary" suffix; no "application/" or other top-level
	   * type comes before it.
	   */
	  public static final String CONTENT_TYPE_BINARY_STREAM_VALUE = "vnd.sag.cloudstreams+binary";
	  /**
	   * Like the specification names below, the value is a dotted folder path, then a colon, then
	   * the element name.
	   */
	  public static final String DOCTYPE_SOAP_FAULT_NSNAME = "wm.cloudstreams.service.soap.docs:SOAPFault";

	  /**
	   * Short lookup kinds; the specification names that follow pair with them, for example boList
	   * with the boListSpec entries.
	   */
	  public static final String LOOKUP_SERVICE_TYPE_BO_LIST = "boList";
	  public static final String LOOKUP_SERVICE_TYPE_BO_DESCRIBE = "boDescribe";
	  public static final String LOOKUP_SERVICE_TYPE_BO_DESCRIBEEX = "boDescribeEx";
	  public static final String LOOKUP_SERVICE_TYPE_SO_LIST = "soList";
	  public static final String LOOKUP_SERVICE_TYPE_DOCTYPE_LIST = "doctypeList";
	  public static final String LOOKUP_SERVICE_TYPE_DBO_LIST = "dboList";
	  public static final String LOOKUP_SERVICE_TYPE_DBO_DESCRIBE = "dboDescribe";
	  public static final String LOOKUP_SERVICE_TYPE_DBO_INTERACTIONS = "dboInteractions";

	  /**
	   * The common and SOAP entries sit under the "wm." root, while the two REST entries further
	   * down sit under "pub.".
	   */
	  public static final String COMMON_LOOKUP_SPEC_DBOLIST = "wm.cloudstreams.service.common.lookup.specs:dboListSpec";
	  public static final String COMMON_LOOKUP_SPEC_DBODESCRIBE = "wm.cloudstreams.service.common.lookup.specs:dboDescribeSpec";
	  public static final String COMMON_LOOKUP_SPEC_DBOINTERACTION = "wm.cloudstreams.service.common.lookup.specs:dboInteractionSpec";
	  public static final String SOAP_LOOKUP_SPEC_BOLIST = "wm.cloudstreams.service.soap.lookup.specs:boListSpec";
	  public static final String SOAP_LOOKUP_SPEC_BODESCRIBE = "wm.cloudstreams.service.soap.lookup.specs:boDescribeSpec";
	  /**
	   * The value puts "Ex" after "Spec", so it ends in "boDescribeSpecEx", not
	   * "boDescribeExSpec".
	   */
	  public static final String SOAP_LOOKUP_SPEC_BODESCRIBEEX = "wm.cloudstreams.service.soap.lookup.specs:boDescribeSpecEx";
	  
	  public static final String REST_LOOKUP_SPEC_BOLIST = "pub.cloudstreams.service.restful.specs:boListSpec";
	  public static final String REST_LOOKUP_SPEC_BODESCRIBE = "pub.cloudstreams.service.restful.specs:boDescribeSpec";
	  
	  public static final String LOOKUP_SPEC_DOCTYPE_LIST = "wm.cloudstreams.service.common.lookup.specs:soListSpec";
	  public static final String LOOKUP_SPEC_FORMATTER = "wm.cloudstreams.service.common.lookup.specs:formatterSpec";
	  public static final String LOOKUP_SPEC_MAP_SERVICE = "wm.cloudstreams.service.common.lookup.specs:mapServiceSpec";
	  public static final String LOOKUP_SPEC_ALLOWED_VALUES_SVC = "wm.cloudstreams.service.common.lookup.specs:allowedValuesSpec";
	  public static final String SOAP_METADATA_CALLBACK_SPEC ="wm.cloudstreams.service.soap:metadataCallbackSpec";
	  public static final String SOAP_CONNECTOR_HANDLER_SPEC = "wm.cloudstreams.service.ext.handler:SOAPConnectorHandlerSpec";
	  

	  /**
	   * The custom key is the plain one with a "custom" prefix and capital B: "businessParams"
	   * becomes "customBusinessParams".
	   */
	  public static final String CS_NODE_PARAM_BUSINESS_PARAMS = "businessParams";
	  public static final String CS_NODE_PARAM_KEY_LOOKUP_PARAMS = "keyLookupParams";
	  public static final String CS_NODE_CUSTOM_PARAM_BUSINESS_PARAMS = "customBusinessParams";
	  public static final String CS_NODE_PARAM_BO_DISPLAY_NAME = "boDisplayName";
	  public static final String CS_NODE_PARAM_BO_NAME = "boName";
	  public static final String CS_NODE_PARAM_BO_PATH = "boPath";
	  public static final String CS_NODE_PARAM_BO_TYPE = "boType";
	  public static final String CS_NODE_PARAM_BO_ATTRIBUTES = "boAttributes";
	  /**
	   * "attributes" is distinct from CS_NODE_PARAM_BO_ATTRIBUTES ("boAttributes").
	   */
	  public static final String CS_NODE_PARAM_BO_FIELD_ATTRIBUTES = "attributes";
	  public static final String CS_NODE_PARAM_DOC_TYPE_TO_REPLACE = "*doctype";
	  public static final String CS_NODE_PARAM_DOC_TYPE = "doctype";
	  
	  /**
	   * These repeat the values of CONNECTOR_ID, PROVIDER_NAME, SERVICE_NAME, CONNECTION_ALIAS,
	   * VIRTUAL_SERVICE_NAME and INTERACTION_NAME, so either name reaches the same key.
	   */
	  public static final String PARAMETER_CONNECTOR_ID = "connectorID";
	  public static final String PARAMETER_PROVIDER_NAME = "providerName";
	  public static final String PARAMETER_SERVICE_NAME = "serviceName";
	  public static final String PARAMETER_CONNECTION_ALIAS = "connectionAlias";
	  public static final String PARAMETER_VIRTUAL_SERVICE_NAME = "virtualServiceName";
	  public static final String PARAMETER_INTERACTION_NAME = "interactionName";
	  
	  public static final String PARAMETER_BUSINESS_OBJECT = "businessObject";
	  public static final String PARAMETER_BUSINESS_OBJECT_NAVIGATION = "businessObjectNavigation";
	  public static final String PARAMETER_OBJECT_FIELDLIST = "objectFieldList";
	  public static final String PARAMETER_SOAP_ACTION = "soapAction";
	  public static final String PARAMETER_SCHEMA_OBJECT = "schemaObject";
	  
	  /**
	   * Same values as KEY_CLOUDSTREAM_NODE_MULTI_INTERACTION and
	   * KEY_CLOUDSTREAM_NODE_MULTI_BUSINESS_OBJECT.
	   */
	  public static final String PARAMETER_MULTI_BUSINESS_OBJECT = "multiBusinessObject";
	  public static final String PARAMETER_MULTI_INTERACTION = "multiInteraction";
	  public static final String CONNECTOR_BUNDLE_VENDOR_SOFTWARE_AG ="Software AG";
	  

	  /**
	   * The first two equal PARAMETER_BUSINESS_OBJECT and PARAMETER_SCHEMA_OBJECT, so an object
	   * type string can also serve as its parameter key.
	   */
	  public static final String ABSTRACT_OBJECT_TYPE_BO = "businessObject";
	  public static final String ABSTRACT_OBJECT_TYPE_SO = "schemaObject";
	  public static final String ABSTRACT_OBJECT_TYPE_DO = "dynamicObject";
	  /**
	   * Upper-case values, like the provider types at the top.
	   */
	  public static final String COMPLEX_INTERACTION_TYPE = "COMPLEX";
	  public static final String DYNAMIC_INTERACTION_TYPE = "DYNAMIC";
	  
	/**
	 * A dotted property name rather than a camel-case map key, like the two "wst.largedata" names
	 * below.
	 */
	public static final String WST_CLOUD_CONNECTOR_SERVICE_VALIDATION = "wst.cloudConnectorService.validation";
	  
	public static final String KEY_CLOUDSTREAM_NODE_MULTI_INTERACTION = "multiInteraction";
	public static final String KEY_CLOUDSTREAM_NODE_MULTI_BUSINESS_OBJECT = "multiBusinessObject";
	
	/**
	 * The first name holds a switch and the second a threshold; both are property names, not the
	 * values themselves.
	 */
	public static final String LARGE_STREAM_ENABLED_KEY = "wst.largedata.binaryStreamEnabled";
	public static final String LARGE_STREAM_THRESHOLD_KEY = "wst.largedata.threshold";
	
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_CONNECTION_MANAGER = "customConnectionManager";
	
	
	/*
	 * Constants for Listener Node Definition
	 */

	public static final String KEY_LISTENER_TYPE_STREAMING = "Streaming";
	public static final String LISTENER = "listener";
	public static final String LISTENERS = "listeners";
	public static final String LISTENER_NAME = "listenerName";
	public static final String SUBSCRIBER_NAME = "subscriberName";
	/**
	 * The subscriber's own name is kept under "name", while SUBSCRIBER_NAME uses "subscriberName".
	 */
	public static final String SUBSCRIBER_NAME_PROP = "name";
	public static final String KEY_CLOUDSTREAM_NODE_SUBSCRIBER_DATA = "subscriber";
	public static final String LISTENER_ALIAS = "listenerAlias";
	public static final String ALIAS = "alias";
	public static final String EVENT_NAMESPACE = "namespace";
	public static final String LISTENER_STATE = "listenerState";
	public static final String EVENT_DOC_TYPE_REF = "documentRef";
	public static final String LISTENER_CONNECTION_GROUP_PROPERTIES = "connectionGroupProperties";
	


	public static final String KEY_LISTENER_NODE_SERVICE_ACTION = "service";
	public static final String KEY_LISTENER_NODE_LOG_ACTION = "log";

	public static final String KEY_CLOUDSTREAM_NODE_ACTION_DATA = "action";
	public static final String KEY_CLOUDSTREAM_NODE_EVENT_DATA= "event";
	/**
	 * Another constant holding "enabled", shared with _ENABLED and CONN_STATE_ENABLED.
	 */
	public static final String LISTENER_ENABLED = "enabled";
	public static final String STATE = "state";

	
	public static final String LISTENER_CONNECTION_TYPE = "listenerConnectionType";
	public static final String LISTENER_CONNECTION_ALIAS = "listenerConnectionAlias";
	
	public static final String GROUP_DISPLAY_NAME = "groupDisplayName";
	/**
	 * Dollar-prefixed like DYNAMIC_CONNECTION_ALIAS, but it holds "$connection", not
	 * "$connectionAlias".
	 */
	public static final String DYNAMIC_CONNETCION = "$connection";
	public static final String MODEL_TYPE = "modelType";
	public static final String IS_ARRAY = "isArray";
	/**
	 * Not final, so an assignment to it changes the key that every later reader sees.
	 */
	public static String ALLOWED_VALUES = "allowedValues";
	public static final String IS_DYNAMIC = "isDynamic";
	
	/*
	 * Constants For Multi Part Types
	 */
	
	public static final String PARTS = "parts";
	/**
	 * "name" and "type" are shared with NAME and TYPE, and the isCustom and isRequired part flags
	 * reuse the IS_CUSTOM and IS_REQUIRED values.
	 */
	public static final String PART_NAME = "name";
	public static final String PART_CONTENT_TYPE = "contentType";
	public static final String PART_INTERNAL_TYPE = "type";
	public static final String VALUE = "value";
	public static final String FILENAME = "filename";
	public static final String DEFAULT_FILE_NAME = "file";
	public static final String DEFAULT_ATTACHMENT_TXT ="attachment";
	public static final String APPLICATION_JSON ="application/json";
	public static final String APPLICATION_XML ="application/xml";
	public static final String TEXT_PLAIN ="text/plain";
	/**
	 * The generic binary media type; it fills in when no more specific content type is set.
	 */
	public static final String DEFAULT_BINARY_TYPE = "application/octet-stream";
	public static final String MULTIPART_FORMDATA = "multipart/form-data";
	/**
	 * Capitalised values, so "outputonly" or "both" would not match.
	 */
	public static final String OUTPUT_ONLY_SIGNATURE_HANDLING = "OutputOnly";
	public static final String INPUT_ONLY_SIGNATURE_HANDLING = "InputOnly";
	public static final String BOTH_SIGNATURE_HANDLING = "Both";
	public static final String PART_ROOT ="partRoot";
	public static final String IS_CUSTOM_PART ="isCustom";
	public static final String IS_PART_ACTIVE ="isActive";
	public static final String IS_PART_REQUIRED ="isRequired";
	/**
	 * Held as a string naming a class rather than a class literal, so this file has no
	 * compile-time dependency on that class.
	 */
	public static final String DEFAULT_MULTIPART_HANDLER = "com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler";
	/**
	 * The standard header name that carries a part's disposition and its filename parameter in
	 * multipart bodies.
	 */
	public static final String CONTENT_DISPOSITION = "Content-Disposition";
	public static final String MESSAGE_FORMATTER_TYPE = "messageFormatterType";
	public static final String PWD_MASK = "*********";
	/**
	 * Schema types and flags are compared as strings, so these literal forms stand for boolean
	 * values.
	 */
	public static final String SCHEMA_TYPE_BOOLEAN = "boolean";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	
	
}
