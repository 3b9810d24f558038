/*
 * Holds only public static final constants: map keys, property names, state values, service and
 * spec names, media types, message texts and a few int limits. There are no methods and no mutable
 * state, so no call order matters. Many names share identical text, such as CONNECTOR_ID and
 * PARAMETER_CONNECTOR_ID, so using either reads or writes the same entry. Each value is a constant
 * expression, so the Java compiler copies it into every class that refers to it, and changing a
 * value needs those classes recompiled.
 */
package com.zallador.cloudstreams.client.common;

/**
 * Every value is a literal or, for DEFAULT_MAX_MESSAGE_SIZE, a product of int literals. A typo in
 * any text therefore compiles fine, and only the exact characters decide what a key matches.
 */
public class CloudstreamRuntimeGlobals {
	/** Provider types */
	public static final String KEY_PROVIDER_TYPE_SOAP = "SOAP";
	/**
	 * Both provider types are uppercase, and String.equals is case-sensitive, so "rest" does not
	 * equal KEY_PROVIDER_TYPE_REST.
	 */
	public static final String KEY_PROVIDER_TYPE_REST = "REST";

	/** Operation signature context */
	public static final String OPERATION_SIGNATURE_CONTEXT_IN = "IN";
	/**
	 * These two hold the same text as IN and OUT further down, so the pairs can be swapped without
	 * changing any comparison.
	 */
	public static final String OPERATION_SIGNATURE_CONTEXT_OUT = "OUT";

	/**
	 * "headers" is also the value of KEY_CLOUDSTREAM_NODE_HEADERS, so both names address one key.
	 */
	public static final String OPERATION_SIGNATURE_HEADERS = "headers";
	public static final String OPERATION_SIGNATURE_BODY = "body";
	public static final String OPERATION_SIGNATURE_FAULTS = "faults";

	/**
	 * Same text as PARAMETER_PROVIDER_NAME.
	 */
	public static final String PROVIDER_NAME = "providerName";

	public static final String SALESFORCE_CONNECTOR_PKG_NAME = "WmSalesforceConnector";

	/**
	 * "$connectionAlias" begins with "$connection", the text of DYNAMIC_CONNETCION, as does
	 * "$connection-ipaas". A startsWith test on DYNAMIC_CONNETCION therefore matches all three
	 * keys, so equals is needed when only one of them is meant.
	 */
	public static final String DYNAMIC_CONNECTION_ALIAS = "$connectionAlias";
	public static final String DYNAMIC_VIRTUAL_SERVICE_NAME = "$virtualServiceName";

	public static final String CONNECTOR_ID = "connectorID";
	public static final String CONNECTION_ALIAS = "connectionAlias";
	public static final String CONNECTION_STATE = "connectionState";

	public static final String COMPATIBLE_STR = "compatible";

	/**
	 * The same "enabled" and "disabled" texts appear again as CONN_STATE_ENABLED,
	 * CONN_STATE_DISABLED, CONN_DISABLED and LISTENER_ENABLED.
	 */
	public static final String _ENABLED = "enabled";
	public static final String _DISABLED = "disabled";
	/**
	 * One lowercase word with no separator, identical to CONN_STATE_SHUTDOWN.
	 */
	public static final String SHUTTING_DOWN = "shuttingdown";

	public static final String SERVICE_NAME = "serviceName";
	/**
	 * Same text as IS_CUSTOM_PART. CORE_IS_CUSTOM is a different key, "core.isCustom".
	 */
	public static final String IS_CUSTOM = "isCustom";

	public static final String CLOUD_SERVICE_NAME = "cloudServiceName";

	public static final String BUSINESS_OBJECT_NAME = "businessObjectName";
	// (NODE)
	public static final String NAME = "name";
	/**
	 * NAME above holds "name", which SUBSCRIBER_NAME_PROP and PART_NAME also hold, while
	 * DISPLAY_NAME is a separate key.
	 */
	public static final String DISPLAY_NAME = "displayName";

	public static final String DESCRIPTION = "description";

	public static final String SERVICES_INFO = "servicesInfo";
	public static final String GROUP = "group";
	public static final String INTERACTIONS = "interactions";
	public static final String INTERACTION_NAME = "interactionName";

	public static final String VIRTUAL_SERVICE_NAME = "virtualServiceName";

	/**
	 * "cloudServiceNodeVersion" differs from KEY_CLOUDSTREAM_NODE_VERSION, which is
	 * "cloudNodeVersion", so the two never match each other.
	 */
	public static final String CLOUD_SERVICE_NODE_VERSION = "cloudServiceNodeVersion";

	public static final String SIGNATURE = "signature";

	// (NODE)
	public static final String INPUT_SERVICE_SUFIX = "Input";
	/**
	 * The suffixes start with a capital, so appending one to a camel-case name keeps camel case:
	 * "getUser" + OUTPUT_SERVICE_SUFIX gives "getUserOutput". The lowercase INPUT and OUTPUT below
	 * differ from them only in case.
	 */
	public static final String OUTPUT_SERVICE_SUFIX = "Output";

	// (SERVICE GROUP)
	public static final String INPUT = "input";
	public static final String OUTPUT = "output";
	/**
	 * Same text as KEY_CLOUDSTREAM_NODE_PARAMETERS. SOAP_PARAMETERS adds a leading "$" and is a
	 * separate key.
	 */
	public static final String PARAMETERS = "parameters";

	public static final String RESOURCE_DOMAIN_NAME = "resourceDomainName";
	public static final String CONNECTION_PROPERTIES = "connectionProperties";
	/**
	 * Same text as LISTENER_CONNECTION_GROUP_PROPERTIES.
	 */
	public static final String CONNECTION_GROUP_PROPERTIES = "connectionGroupProperties";

	public static final String PASSMAN_HANDLES = "passmanHandles";
	public static final String CONN_MGR_PROPERTIES = "connectionManagerProperties";
	public static final String PARAMETER_TYPE = "parameterType";
	/**
	 * The leading '*' sets this apart from the plain "businessObject" held by
	 * KEY_CLOUDSTREAM_NODE_BUSINESS_OBJECT, PARAMETER_BUSINESS_OBJECT and ABSTRACT_OBJECT_TYPE_BO,
	 * so equals between them is false.
	 */
	public static final String BUSINESS_OBJECT = "*businessObject";
	/**
	 * Ends with a dot, so appending a name gives a dotted key: prefix + "myConn" gives
	 * "com.zallador.cloudstream.myConn". The segment is "cloudstream", not the package's
	 * "cloudstreams", so prefix checks must use this exact text.
	 */
	public static final String PASSMAN_HANDLE_PREFIX = "com.zallador.cloudstream.";

	public static final String IS_POOLABLE_CONNECTION = "isPoolable";

	// Connector Request or Response (SERVICE metadata)

	public static final String PROVIDER_CONNECTION_TYPE = "providerConnectionType";
	public static final String CONNECTION_TYPE = "connectionType";
	public static final String AUTHENTICATION_TYPE = "authenticationType";
	public static final String CONNECTION_TYPE_DISPLAY_NAME = "connectionTypeDisplayName";

	public static final String CONNECTION_FOLDER_NAME = "connectionFolderName";
	public static final String CONNECTION_NAME = "connectionName";
	public static final String PKG_NAME = "packageName";
	// (NODE)
	public static final String TRANS_MGR_PROPERTIES = "transactionManagerProperties";

	// (COMMON)
	public static final String CONNECTION_PROPERTIES_VALUES = "connectionPropertiesValues";
	/**
	 * Each *_VALUES key is its base key plus "Values": "connectionProperties" + "Values" gives
	 * CONNECTION_PROPERTIES_VALUES. A startsWith test on the shorter key matches both.
	 */
	public static final String CONN_MGR_PROPERTIES_VALUES = "connectionManagerPropertiesValues";

	public static final String UNKNOWN_FIELD = "<???>";

	// (SERVICE PARAMETER)
	public static final String PROPERTIES = "properties";

	public static final String MIN_STRING_LENGTH = "minStringLength";
	public static final String MAX_STRING_LENGTH = "maxStringLength";

	public static final String IS_PASSWORD = "isPassword";
	public static final String PASSWORDCHANGE = "passwordChange";
	/**
	 * Six asterisks, while PWD_MASK has nine. An equality check must use whichever mask produced
	 * the text.
	 */
	public static final String DEFAULTPASSWORDDISPLAY = "******";

	public static final String PROPERTY_KEY = "propertyKey";
	public static final String PROPERTY_VALUE = "propertyValue";

	public static final String SCHEMA_TYPE = "schemaType";
	/**
	 * Same text as IS_PART_REQUIRED.
	 */
	public static final String IS_REQUIRED = "isRequired";

	public static final String GROUP_TYPE = "groupType";
	public static final String FIELDS = "fields";

	public static final String IS_HIDDEN = "isHidden";
	public static final String IS_ENCRYPTED = "isEncrypted";

	public static final String CONN_DISABLED = "disabled";

	/**
	 * All five error-handler keys share the "eh." prefix, so selecting keys that start with "eh."
	 * picks up exactly these.
	 */
	public static final String EH_IS_ENABLED = "eh.isEnabled";
	public static final String EH_RETRY_COUNT = "eh.retryCount";
	public static final String EH_ERROR_HANDLER_SERVICE_NAME = "eh.errorHandlerServiceName";
	public static final String EH_ERROR_HANDLER_CALLBACK_SERVICE_NAME = "eh.callbackServiceName";
	public static final String EH_RUN_AS_USER = "eh.runAsUser";

	// (CONNECTION)
	public static final String CONN_STATE_DISABLED = "disabled";
	/**
	 * These state values are lowercase single words except the camel-case "pendingEnabled".
	 * "disabled", "shuttingdown" and "enabled" repeat _DISABLED, SHUTTING_DOWN and _ENABLED.
	 */
	public static final String CONN_STATE_SHUTDOWN = "shuttingdown";
	public static final String CONN_STATE_ENABLED = "enabled";
	public static final String CONN_STATE_PENDING_ENABLED = "pendingEnabled";
	public static final String CONNECTION_STATE_UNKNOWN = "unknown";

	// (COMMON)
	public static final String INPUT_RECORD_DEF = "inputRecordDef";
	public static final String OUTPUT_RECORD_DEF = "outputRecordDef";

	public static final String CONNECTION_ALIAS_LIST = "connectionAliasList";
	public static final String HEADER_DOC_TYPES = "headerDocTypes";
	/**
	 * The text "bodyDocType" is singular, unlike "headerDocTypes" and "faultDocTypes". A key built
	 * from the plural pattern will not equal it.
	 */
	public static final String BODY_DOC_TYPES = "bodyDocType";
	public static final String FAULT_DOC_TYPES = "faultDocTypes";

	public static final String IN = "IN";
	public static final String OUT = "OUT";
	public static final String DETAIL = "detail";
	public static final String FAULT = "fault";
	public static final String REQUEST_BODY = "requestBody";
	public static final String RESPONSE_BODY = "responseBody";

	public static final String REQUEST_HEADERS = "requestHeaders";
	public static final String RESPONSE_HEADERS = "responseHeaders";

	public static final String OUTPUT_SPEC = "outputSpec";
	public static final String INPUT_SPEC = "inputSpec";

	public static final String CONTEXT = "context";
	public static final String TYPE = "type";
	public static final String PARENT_TYPE = "parentType";
	/**
	 * "path" is also the value of KEY_CLOUDSTREAM_NODE_PATH and PARAMETER_ENCODING_SCOPE_PATH.
	 */
	public static final String PATH = "path";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String ABSTRACT_DEFINITIONS = "abstractDefinitions";

	public static final String KEY_CLOUDSTREAM_NODE_VERSION = "cloudNodeVersion";
	public static final String KEY_CLOUDSTREAM_NODE_PROPERTIES = "cloudNodeProperties";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_OUTPUT_HEADERS = "customOutputHeaders";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_INPUT_HEADERS = "customInputHeaders";

	public static final String KEY_CLOUDSTREAM_NODE_HEADERS = "headers";
	public static final String KEY_CLOUDSTREAM_NODE_PARAMETERS = "parameters";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_INTERACTION_STYLE = "interactionStyle";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_INTERACTION_PROPERTIES = "interactionProperties";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_PARAMETERS = "customParameters";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_DATA = "customData";

	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_INPUT_TYPE_SETTING = "customInputTypeSetting";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_OUTPUT_TYPE_SETTING = "customOutputTypeSetting";
	public static final String KEY_CLOUDSTREAM_NODE_BUSINESS_OBJECT_NAVIGATION = "businessObjectNavigation";
	/**
	 * Same text as PARAMETER_BUSINESS_OBJECT and ABSTRACT_OBJECT_TYPE_BO. The navigation key above
	 * equals PARAMETER_BUSINESS_OBJECT_NAVIGATION.
	 */
	public static final String KEY_CLOUDSTREAM_NODE_BUSINESS_OBJECT = "businessObject";
	/**
	 * Same text as PARAMETER_SOAP_ACTION.
	 */
	public static final String KEY_CLOUDSTREAM_NODE_SOAP_ACTION = "soapAction";
	public static final String KEY_CLOUDSTREAM_NODE_NATIVE_INPUT_SIGNATURE = "nativeInputSignature";
	public static final String KEY_CLOUDSTREAM_NODE_NATIVE_OUTPUT_SIGNATURE = "nativeOutputSignature";

	/**
	 * An int, 1024, which is 2 to the power 10.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024;
	/**
	 * Java's Charset lookup accepts "UTF8" as an alias of UTF-8, so
	 * String.getBytes(DEFAULT_ENCODING) resolves it.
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
	 * Holds "Bad Request" with a capital on each word and a space between, the HTTP reason phrase
	 * for status 400.
	 */
	public static final String KEY_CLOUDSTREAM_NODE_BAD_REQUEST = "Bad Request";
	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_CONNECTION = "customConnection";

	public static final String Default_Connection_Type = "sagcloud";

	public static final String MODEL_HANDLER_JAVA_TYPE = "java";
	public static final String MODEL_HANDLER_SERVICE_TYPE = "service";

	/**
	 * Unlike the media types further down, this text has no top-level type and slash in front of
	 * it.
	 */
	public static final String CONTENT_TYPE_BINARY_STREAM_VALUE = "vnd.sag.cloudstreams+binary";

	/**
	 * Written as a dotted folder path, a colon and a node name, the same form as the spec names
	 * below.
	 */
	public static final String DOCTYPE_SOAP_FAULT_NSNAME = "wm.cloudstreams.service.soap.docs:SOAPFault";

	// cloudNodeProperties lookup service types
	public static final String LOOKUP_SERVICE_TYPE_BO_LIST = "boList";
	public static final String LOOKUP_SERVICE_TYPE_BO_DESCRIBE = "boDescribe";
	public static final String LOOKUP_SERVICE_TYPE_BO_DESCRIBEEX = "boDescribeEx";
	public static final String LOOKUP_SERVICE_TYPE_SO_LIST = "soList";
	public static final String LOOKUP_SERVICE_TYPE_DOCTYPE_LIST = "doctypeList";
	/**
	 * "dboList" contains "boList", and "boDescribe" is a prefix of "boDescribeEx". Contains or
	 * startsWith tests therefore match more than one lookup type, and only equals tells them
	 * apart.
	 */
	public static final String LOOKUP_SERVICE_TYPE_DBO_LIST = "dboList";
    public static final String LOOKUP_SERVICE_TYPE_DBO_DESCRIBE = "dboDescribe";
    public static final String LOOKUP_SERVICE_TYPE_DBO_INTERACTIONS = "dboInteractions";

	// specs
    public static final String SERVICE_COMMON_LOOKUP_SPEC_OPTIONS_LIST = "wm.cloudstreams.service.common.lookup.specs:optionsListSpec";
	/**
	 * The listener and service options-list specs share the node name "optionsListSpec" and differ
	 * only in the folder before the colon.
	 */
	public static final String LISTENER_LOOKUP_SPEC_OPTIONS_LIST = "wm.cloudstreams.listener.lookup.specs:optionsListSpec";
    public static final String COMMON_LOOKUP_SPEC_DBOLIST = "wm.cloudstreams.service.common.lookup.specs:dboListSpec";
    public static final String COMMON_LOOKUP_SPEC_DBODESCRIBE = "wm.cloudstreams.service.common.lookup.specs:dboDescribeSpec";
    public static final String COMMON_LOOKUP_SPEC_DBOINTERACTION = "wm.cloudstreams.service.common.lookup.specs:dboInteractionSpec";
	public static final String SOAP_LOOKUP_SPEC_BOLIST = "wm.cloudstreams.service.soap.lookup.specs:boListSpec";
	public static final String SOAP_LOOKUP_SPEC_BODESCRIBE      = "wm.cloudstreams.service.soap.lookup.specs:boDescribeSpec";
	/**
	 * Here "Ex" comes after "Spec" in the text, giving "boDescribeSpecEx", the reverse of the word
	 * order in the constant's name.
	 */
	public static final String SOAP_LOOKUP_SPEC_BODESCRIBEEX    = "wm.cloudstreams.service.soap.lookup.specs:boDescribeSpecEx";
	/**
	 * The two REST specs sit under "pub." folders, while the other spec names here start with
	 * "wm.".
	 */
	public static final String REST_LOOKUP_SPEC_BOLIST    = "pub.cloudstreams.service.restful.specs:boListSpec";
	public static final String REST_LOOKUP_SPEC_BODESCRIBE    = "pub.cloudstreams.service.restful.specs:boDescribeSpec";
	/**
	 * The value names "soListSpec", not a doctype-named node.
	 */
	public static final String LOOKUP_SPEC_DOCTYPE_LIST = "wm.cloudstreams.service.common.lookup.specs:soListSpec";
	
	public static final String LOOKUP_SPEC_FORMATTER = "wm.cloudstreams.service.common.lookup.specs:formatterSpec";
	public static final String LOOKUP_SPEC_MAP_SERVICE = "wm.cloudstreams.service.common.lookup.specs:mapServiceSpec";
	
	public static final String LOOKUP_SPEC_ALLOWED_VALUES_SVC = "wm.cloudstreams.service.common.lookup.specs:allowedValuesSpec";
	/**
	 * Unlike its neighbours, this spec lives outside the wm.cloudstreams folders.
	 */
	public static final String LOOKUP_SPEC_ALLOWED_VALUES_EX_SVC = "cloudstreams.azure.sas.specs:allowedValuesSpecEx";
	public static final String LOOKUP_SPEC_CONNECTION_FIELD_LOOKUP_VALUES_SVC = "wm.cloudstreams.connection.ui.specs:fieldLookupSpec";
	
	public static final String SOAP_METADATA_CALLBACK_SPEC = "wm.cloudstreams.service.soap:metadataCallbackSpec";

	public static final String SOAP_CONNECTOR_HANDLER_SPEC = "wm.cloudstreams.service.ext.handler:SOAPConnectorHandlerSpec";

	// Listener Errorhandler specs
	public static final String LISTENER_ERROR_HANDLER_COMETD_SPEC = "wm.cloudstreams.listener.errorhandler.specs:cometdSpec";
	/**
	 * The three listener error-handler specs share one folder and differ only in the node name
	 * after the colon.
	 */
	public static final String LISTENER_ERROR_HANDLER_HTTP_SPEC   = "wm.cloudstreams.listener.errorhandler.specs:httpSpec";
	public static final String LISTENER_ERROR_HANDLER_CALLBACK_SERVICE_SPEC   = "wm.cloudstreams.listener.errorhandler.specs:callbackServiceSpec";
	
	// Parameters for MultiInteraction
	public static final String CS_NODE_PARAM_BUSINESS_PARAMS = "businessParams";
    public static final String CS_NODE_PARAM_KEY_LOOKUP_PARAMS = "keyLookupParams";
    public static final String CS_NODE_CUSTOM_PARAM_BUSINESS_PARAMS = "customBusinessParams";
	public static final String CS_NODE_PARAM_BO_DISPLAY_NAME = "boDisplayName";
	public static final String CS_NODE_PARAM_BO_NAME = "boName";
	public static final String CS_NODE_PARAM_BO_PATH = "boPath";
	public static final String CS_NODE_PARAM_BO_TYPE = "boType";
	public static final String CS_NODE_PARAM_BO_ATTRIBUTES = "boAttributes";
	/**
	 * "attributes" is a different key from "boAttributes" two lines up.
	 */
	public static final String CS_NODE_PARAM_BO_FIELD_ATTRIBUTES = "attributes";
	
	// For doctype lookup with filtering
	public static final String CS_NODE_PARAM_DOC_TYPE_TO_REPLACE = "*doctype";
	/**
	 * The two texts differ only by the leading '*' of the constant above, so a match on one never
	 * matches the other.
	 */
	public static final String CS_NODE_PARAM_DOC_TYPE = "doctype";

/////////////////// Adapter Node parameter keys and values

	/* Basic */
	public static final String PARAMETER_CONNECTOR_ID = "connectorID";
	/**
	 * This block repeats texts defined earlier, such as connectorID, providerName, serviceName,
	 * connectionAlias, virtualServiceName, interactionName, businessObject and soapAction. Either
	 * constant of a pair therefore names the same key.
	 */
	public static final String PARAMETER_PROVIDER_NAME = "providerName";
	public static final String PARAMETER_SERVICE_NAME = "serviceName";
	public static final String PARAMETER_CONNECTION_ALIAS = "connectionAlias";
	public static final String PARAMETER_VIRTUAL_SERVICE_NAME = "virtualServiceName";
	public static final String PARAMETER_INTERACTION_NAME = "interactionName";
	public static final String PARAMETER_BUSINESS_OBJECT = "businessObject";
	public static final String PARAMETER_BUSINESS_OBJECT_NAVIGATION = "businessObjectNavigation";
	public static final String PARAMETER_OBJECT_FIELDLIST = "objectFieldList";
	public static final String PARAMETER_SOAP_ACTION = "soapAction";
	/**
	 * Same text as ABSTRACT_OBJECT_TYPE_SO.
	 */
	public static final String PARAMETER_SCHEMA_OBJECT = "schemaObject";
    public static final String PARAMETER_MULTI_BUSINESS_OBJECT = "multiBusinessObject";
	public static final String PARAMETER_MULTI_INTERACTION = "multiInteraction";


	// Cloudstream
	public static final String CONNECTOR_BUNDLE_VENDOR_SOFTWARE_AG = "Software AG";

	// Handler Constants

	public static final String ABSTRACT_OBJECT_TYPE_BO = "businessObject";
	public static final String ABSTRACT_OBJECT_TYPE_SO = "schemaObject";
	public static final String ABSTRACT_OBJECT_TYPE_DO = "dynamicObject";
	/**
	 * The interaction types are uppercase, while the abstract object types above are camel case.
	 */
	public static final String COMPLEX_INTERACTION_TYPE = "COMPLEX";
	public static final String DYNAMIC_INTERACTION_TYPE = "DYNAMIC";

	/**
	 * Names a setting under the "wst." prefix, like the other wst.* names here. Only the name is
	 * fixed here, not its value.
	 */
	public static final String WST_CLOUD_CONNECTOR_SERVICE_VALIDATION = "wst.cloudConnectorService.validation";

	// Node
	public static final String KEY_CLOUDSTREAM_NODE_MULTI_INTERACTION = "multiInteraction";
	/**
	 * These two node keys hold the same text as PARAMETER_MULTI_INTERACTION and
	 * PARAMETER_MULTI_BUSINESS_OBJECT.
	 */
	public static final String KEY_CLOUDSTREAM_NODE_MULTI_BUSINESS_OBJECT = "multiBusinessObject";

	public static final String LARGE_STREAM_ENABLED_KEY = "wst.largedata.binaryStreamEnabled";
	public static final String LARGE_STREAM_THRESHOLD_KEY = "wst.largedata.threshold";


	public static final String KEY_CLOUDSTREAM_NODE_CUSTOM_CONNECTION_MANAGER = "customConnectionManager";

	// Listener Type
	public static final String KEY_LISTENER_TYPE_STREAMING = "Streaming";
	/**
	 * The listener types start with a capital letter, so "streaming" does not equal
	 * KEY_LISTENER_TYPE_STREAMING.
	 */
	public static final String KEY_LISTENER_TYPE_POLLING = "Polling";

	public static final String LISTENER = "listener";

	public static final String LISTENERS = "listeners";
	public static final String LISTENER_NAME = "listenerName";
	
	public static final String SUBSCRIBER_NAME = "subscriberName";
	/**
	 * "name" is distinct from SUBSCRIBER_NAME, which is "subscriberName", and equals NAME and
	 * PART_NAME.
	 */
	public static final String SUBSCRIBER_NAME_PROP = "name";
	

	// Listener specific keys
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

	public static final String KEY_CLOUDSTREAM_NODE_EVENT_DATA = "event";

	/**
	 * Same "enabled" text as _ENABLED and CONN_STATE_ENABLED.
	 */
	public static final String LISTENER_ENABLED = "enabled";
	
	// error callback config
	public static final String KEY_CLOUDSTREAM_NODE_ERROR_CALLBACK = "errorCallbackConfig";
	public static final String LISTENER_ERROR_CALLBACK_ENABLED = "errorCallbackEnabled";

	public static final String SERVICE_RUN_AS_USER = "runAsUser";

	public static final String STATE = "state";
	
	public static final String LISTENER_CONNECTION_TYPE = "listenerConnectionType";
	public static final String LISTENER_CONNECTION_ALIAS = "listenerConnectionAlias";

	public static final String GROUP_DISPLAY_NAME = "groupDisplayName";

	public static final String DYNAMIC_CONNETCION = "$connection";
	/**
	 * Starts with the text of DYNAMIC_CONNETCION, so a prefix test on "$connection" also accepts
	 * this key.
	 */
	public static final String DYNAMIC_CONNETCION_IPAAS = "$connection-ipaas";

	public static final  String MODEL_TYPE = "modelType";
	public static final  String IS_ARRAY = "isArray";

	public static final  String ALLOWED_VALUES = "allowedValues";

	public static final String IS_DYNAMIC = "isDynamic";

	public static final String IS_LISTENER_DISCONNECTED = "isDisconnected";
	public static final String CODE ="code";

	public static final String ERROR ="error";
	public static final String ERROR_CAUSE ="cause";
	
	public static final String TIMESTAMP = "timestamp";
	
	public static final String PARTS = "parts";
	/**
	 * "name" is shared with NAME, and PART_INTERNAL_TYPE's "type" is shared with TYPE.
	 */
	public static final String PART_NAME = "name";
	public static final String PART_CONTENT_TYPE = "contentType";
    public static final String PART_INTERNAL_TYPE = "type";
    public static final String VALUE = "value";
	
	public static final String FILENAME = "filename";
	public static final String DEFAULT_FILE_NAME = "file";
	public static final String DEFAULT_ATTACHMENT_TXT = "attachment";
	
	/**
	 * These are full type/subtype strings. A header value such as "application/json;
	 * charset=UTF-8" is longer, so equals with APPLICATION_JSON is false for it.
	 */
	public static final String APPLICATION_JSON = "application/json";
	public static final String APPLICATION_XML  = "application/xml";
	public static final String TEXT_PLAIN  = "text/plain";
	public static final String DEFAULT_BINARY_TYPE = "application/octet-stream";
	public static final String MULTIPART_FORMDATA = "multipart/form-data";

	public static final String OUTPUT_ONLY_SIGNATURE_HANDLING = "OutputOnly";
	public static final String INPUT_ONLY_SIGNATURE_HANDLING = "InputOnly";
	/**
	 * These three values are case-sensitive mixed-case words: "OutputOnly", "InputOnly" and
	 * "Both".
	 */
	public static final String BOTH_SIGNATURE_HANDLING = "Both";
	
	public static final String PART_ROOT ="partRoot";
	/**
	 * IS_CUSTOM_PART and IS_PART_REQUIRED repeat the texts of IS_CUSTOM and IS_REQUIRED.
	 */
	public static final String IS_CUSTOM_PART ="isCustom";
	public static final String IS_PART_ACTIVE ="isActive";
	public static final String IS_PART_REQUIRED ="isRequired";
	
	/**
	 * A fully qualified class name held as plain text. Renaming or moving that class does not
	 * update this string, and no compile error follows.
	 */
	public static final String DEFAULT_MULTIPART_HANDLER = "com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler";
	
	/**
	 * HTTP treats header names as case-insensitive, but String.equals does not.
	 * "content-disposition" only matches this through equalsIgnoreCase.
	 */
	public static final String CONTENT_DISPOSITION="Content-Disposition";
	
	public static final String MESSAGE_FORMATTER_TYPE = "messageFormatterType";	
	
	/**
	 * Nine asterisks, three more than DEFAULTPASSWORDDISPLAY.
	 */
	public static final String PWD_MASK = "*********";
	public static final String SCHEMA_TYPE_BOOLEAN = "boolean";
	
	/**
	 * Lowercase, matching Boolean.toString(true) and Boolean.toString(false).
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	public static final String EVENT_CLUSTER_MODE = "clusterMode";
	
	/**
	 * Carries a leading "$", like the other special keys DYNAMIC_CONNECTION_ALIAS and
	 * DYNAMIC_CONNETCION.
	 */
	public static final String METADATA = "$metadata";
	public static final String CORE_IS_CUSTOM = "core.isCustom";
	
	public static final String AUTHENTICATION_SCHEME = "authenticationScheme";
	
	// list method options
	public static final String LIST_OPTIONS_ARGS = "args";
	public static final String LIST_MORE_OPTIONS_LOCATOR = "locator";
	public static final String LOOKUP_NAME = "lookupName";
	
	// parameters of provideOperationParameters for soap
	public static final String SOAP_PARAMETERS = "$parameters";
	
	public static final String LIST_OPTIONS_RECORD_FILTER = "recordFilter";
	
	public static final String SERVICE_ALIAS = "serviceAlias";
	
	/**
	 * Both prefixes end in an underscore, so appending a name gives joined text:
	 * DYNAMIC_CONN_PREFIX + "orders" gives "conn_orders".
	 */
	public static final String PROJECT_PREFIX = "_project_";
	public static final String DYNAMIC_CONN_PREFIX = "conn_";
	
	public static final String LAZY_ASSET_LOADING_ENABLED_KEY = "wst.asset.lazyLoadingEnabled";
	
	public static final String CONNECTION_STATE_DETAILS_SIZE = "wst.connection.stateDetailSize";
	public static final String LISTENER_STATE_DETAILS_SIZE = "wst.listener.stateDetailSize";
	
	/**
	 * The scope values are camel case, and "path" repeats PATH.
	 */
	public static final String PARAMETER_ENCODING_SCOPE = "encodingScope";
	public static final String PARAMETER_ENCODING_SCOPE_PATH = "path";
	public static final String PARAMETER_ENCODING_SCOPE_PATH_ELEMENT = "pathElement";
	public static final String PARAMETER_ENCODING_SCOPE_NO_ENCODING = "noEncoding";
	
	/**
	 * Names of settings only; their values and defaults are not held here.
	 */
	public static final String LISTENER_PERSIST_EVENTS_DATA_USING_DB = "wst.listener.events.useDB";
	public static final String LISTENER_EVENTS_DB_RETRY_COUNT = "wst.listener.events.DB.retryCount";
	public static final String LISTENER_EVENTS_DB_RETRY_GAP = "wst.listener.events.DB.retryInterval";

	
	/**
	 * The first three messages end with a space, so they can be followed directly by more text:
	 * RUNTIME_LISTENER_SUSPENDED + "x" gives "Listener is suspended. x".
	 */
	public static final String RUNTIME_SUBSCRIBED_TO_EVENTS =  "Listener is successfully subscribed to events. ";
	public static final String RUNTIME_LISTENER_SUSPENDED =  "Listener is suspended. ";
	public static final String RUNTIME_DISABLED_SUBSCRIBER =  "Subscriber is disabled. ";
	/**
	 * The text equals the simple class name of java.io.EOFException. The timeout entry likewise
	 * equals the simple name of java.util.concurrent.TimeoutException.
	 */
	public static final String RUNTIME_EOF_EXCEPTION       = "EOFException";
	public static final String RUNTIME_TIMEOUT_EXCEPTION   = "TimeoutException";
	/**
	 * Both recovery messages begin with a space. Added after a message that ends in one, as in
	 * RUNTIME_LISTENER_SUSPENDED + RUNTIME_RECOVERY_FAILED, they leave two spaces at the join.
	 */
	public static final String RUNTIME_RECOVERY_IN_PROGRESS= " Recovery Status: In Progress, Action: Please wait until the recovery operation has completed.";
	public static final String RUNTIME_RECOVERY_FAILED= " Recovery Status: Failed, Action: Please re-enable the listener to resume subscription.";
	/**
	 * A String.format template with one %s: String.format(RUNTIME_ERROR_REASON, "timeout") gives "
	 * Reason : { timeout } ", keeping both the leading and trailing spaces.
	 */
	public static final String RUNTIME_ERROR_REASON = " Reason : { %s } ";
	
	public static final String SUBSCRIBER_RUNTIME = "subscriberRuntime";
	public static final String SUBSCRIBER_RUNTIME_STATE = "runtimeState";
	public static final String SUBSCRIBER_RUNTIME_STATE_META_INFO = "runtimeStateMetaInfo";
	
	/**
	 * A fixed int count of 5. The setting named on the next line is a separate key, not this
	 * number.
	 */
	public static final int MAX_LISTENER_ERROR_RETRY_COUNT = 5;
	public static final String LISTENER_ERROR_RETRY_WAIT_TIME = "wst.listener.error.retryWaitTime";
	
	public static final String LISTENER_EVENTS_INVOKE_SERVICE_ASYNC = "wst.listener.events.invoke.service.async";
	
	public static final String WATT_WST_LISTENER_SUBSCRIBE = "watt.wst.listener.subscribe";
	public static final String ALLOW_301_REDIRECT = "wst.allow.301.redirect";

	/**
	 * Uses the "watt." prefix, unlike most setting names here, which start with "wst.".
	 */
	public static final String MAX_MESSAGE_SIZE_WATT_PROPERTY = "watt.wst.listener.message.max.size";
	/**
	 * 5 * 1024 * 1024 evaluates to 5,242,880, far below the int maximum of 2,147,483,647, so the
	 * product cannot overflow.
	 */
	public static final int DEFAULT_MAX_MESSAGE_SIZE = 5 * 1024 * 1024;

	public static final String KEY_FORMATTABLE_FIELDS = "formattableFields";
	
}
