package com.zallador.pg;

/**
 * The constants class holds various constants used for variables, operation names and flags, etc. 
 *
 */
public final class PGConstants {

	/** Name of the configuration xml file for Policy Gateway configuration parameters. */
	public static final String PG_XML = "policygateway.xml";
	/** Name of task responsible for tracking the configuration file for changes. */
	public static final String PG_READER_TASK = "PGServiceReader";
	/** Name of task for Policy Gateway service. */	
	public static final String PG_SERVICE = "PGService";
	/** Name of consumer for the service mentioned in Mediator configuration for correlation of requests 
	 * for a service from multiple consumers. Policy can be tied to a given consumer. 
	 */	
	public static final String CONSUMER_NAME = "pg.service.consumer.name";
	/** 
	 * Name of the source of a given native Web service configuration in Mediator configuration. 
	 */	
	public static final String SOURCE_NAME = "pg.service.source.name";
	/** Operation parameter name to identify a single operation within a non-SOAP HTTP REST request. 
	 * Only present in non-SOAP JSON REST requests otherwise present in query parameters. 
	 */	
	public static final String NATIVE_OPERATION_NAME = "pg.operation.name";
	/** Username parameter name used for all calculations of credential to be used for Policy Gateway <b>service from PG</b> to client WS-Security communication. */	
	public static final String WSS_USERNAME = "pg.service.wss.user";
	/** Username parameter name used for all calculations of credential to be used for Policy Gateway <b>service from PG</b> to client HTTP communication. */
	public static final String HTTP_USERNAME = "pg.service.http.user";
	/** Package name for all IS services as used by Policy Gateway. */
	public static final String IS_PACKAGE_NAME = "WmMediator";
	/** 
	 * Attribute name to identify a consumer by the presence of an attribute in incoming request in Mediator configuration. 
	 * This is to identify consumer when the request has no transport level identification present.
	 */
	public static final String CONSUMER_ID_TYPE = "pg.consumer.id.type";
	/** Attribute name to evaluate an XPath expression to identify request as meant for a given endpoint to proxy from/to endpoint level.*/
	public static final String CONSUMER_XPATH_EXPR = "pg.consumer.xpe";
	/** Name of Spring configuration file to be loaded on runtime.*/
	public static final String PG_SPRING_CONFIG_FILE_PATH = "pg.spring.config.file";
	/** Attribute name to get the current user. */
	public static final String IS_USER = "is.currentUser";
	/** Attribute name to get the native service name. */
	public static final String NATIVE_SERVICE = "nativeService";
    /** Attribute name to get the SOAPEnvelope from the message context. */
    public static final String SOAP_ENVELOPE = "SOAPEnvelope";
    /**
     * Holds the same string as ApiConstants.MEDIATOR_MESSAGE_CONTEXT, so a lookup by either
     * constant uses the same key.
     */
    public static final String MESSAGE_CONTEXT = "MessageContext";
    /**
     * Property key, kept distinct from SOAP_ENVELOPE. Renaming either value would make lookups by
     * the other constant stop matching.
     */
    public static final String ENVELOPE_STRING = "EnvelopeString";
    /**
     * Property key. Changing the value breaks any reader that uses the literal string instead of
     * this constant.
     */
    public static final String UPDATED_SOAP_REQUEST = "UpdatedSoapRequest";
	/** Default HTTP response code callback bean name. */
    public static final String HTTP_RESPONSE_CODE_BEAN_NAME = "httpResponseCodeCallback";
    /** Attribute name to know if addressing headers have been added to an incoming inbound message. */
    public static final String IS_ADDRESSING_HEADERS_ADDED_BY_ESB = "isAddressingHeadersAddedByESB";
    /** Constant used to denote the mediator product name. */
    public static final String MEDIATOR_MODULE = "mediator";
    /** Constant used to denote the cloudstreams product name. */
    public static final String CLOUDSTREAMS_MODULE = "cloudstreams";
    /** Constant used to denote the mediator module's policy engine name in Axiom. */
    public static final String MEDIATOR_POLICY_ENGINE_MODULE_NAME = "pgmen";
    /** Constant used to denote the cloudstreams module's policy engine name in Axiom. */
    public static final String CLOUDSTREAMS_POLICY_ENGINE_MODULE_NAME = "wst-pgmen";
    /** This specifies the POX Exception Element name used by Mediator.*/
    public static final String MEDIATOR_POX_EXCEPTION_ELEMENT = "Exception";
    /** Dummy password to be used when no password is to be used.*/
    public static final String DUMMY_PWD = "********";
    /** Key to access Message Serialization/Deserialization handler bean.*/
    public static final String MESSAGE_SERIALIZATION_HANDLER_KEY = "messageSerializationHandlerKey";
    /** Key to access the connection timeout.*/
    public static final String CONNECT_TIMEOUT = "connectTimeout";
    /** Key to access: the keystore alias for this soap endpoint. Right now this has to be the same as the key alias as well. */
    public static final String KEY_STORE_ALIAS = "keyStoreAlias";
    /** Key to access: the key alias for this soap endpoint. When missing, the keyStore.defaultAlias property is used. */
    public static final String KEY_ALIAS = "keyAlias";
    /** Key to access: the truststore alias for this soap endpoint. Right now this has to be the same as the key alias as well.*/
    public static final String TRUST_STORE_ALIAS = "trustStoreAlias";
    
    /** Name of the JCache cache manager*/
    public static final String CACHE_MANAGER_NAME = "ZallaDor.IS.CloudStreams";
    /** Name of property used to denote the Address of a Relying Party to receive Security Token. */
	public static final String WST_REQUEST_APPLIESTO = "wst.request.appliesto";
    /** Name of property used to denote the template(based on trust) for Request Security Token. */
	public static final String WST_REQUEST_TEMPLATE = "wst.request.rst.template";
    /** Name of property used to denote the OnBehalfOf Token for Request Security Token.*/
	public static final String WST_REQUEST_ON_BEHALF_OF_TOKEN = "wst.request.rst.OnBehalfOf.Token";
	/** Property to configure support for failover on Cloud Services' standard downtime errors.*/
	public static final String LB_FAILOVER_ON_DOWNTIME_ERROR = "pg.lb.failoverOnDowntimeErrorOnly";
	/** default Policy Gateway configuration file path. required by PG runtime. files must be placed into server home. */ 
	public static final String DEFAULT_CONFIG_FILE = "resources/pg-config.xml";
	/** default Policy Gateway properties file path. required by PG runtime. files must be placed into server home. */ 
	public static final String DEFAULT_PROPERTIES_FILE = "pg-config.properties";
	/** Property to use Default Content-Type for REST requests, instead of Synapse default of <em>application/xml</em>.*/
	public static final String PROP_USE_DEFAULT_CONTENT_TYPE_FOR_REST = "pg.rest.use.default.contentType";
	/** Property URI for the Operation Mode for WST JSON REST payload requests.*/
	public static final String PROP_JSON_REST_OPERATION_MODE = "wst.rest.json.operationMode";
	/** Default Value of Operation Mode for WST JSON REST payload requests.*/
	public static final String PROP_JSON_WRAP_PAYLOAD_MODE_DEFAULT_VAL = "true";
    /** Property name to enforce the addressing module for ESB PassThrough proxy service.*/
	public static final String PROP_ENGAGE_ADDRESSING_MODULE_FOR_PROXY = "pg.proxy.addressing.enabled";
	/** Property name to refer to all details about the client.*/
	public static final String CLIENT_DETAILS_KEY = "client.details";
	/** Property name to refer to the Message Type Finder class which finds the type of the incoming message.*/
	public static final String MESSAGE_TYPE_FINDER = "messageType.finder";
	/**
	 * Transport key with the value "local". Lookups compare the exact string, so case matters.
	 */
	public static final String LOCAL_TRANSPORT_KEY = "local";
	/**
	 * Differs from HTTP_RESPONSE_CODE_BEAN_NAME only in case and underscores. Since string keys
	 * are case-sensitive, these are two separate keys and must not be swapped.
	 */
	public static final String HTTP_RESPONSE_CODE_CALLBACK = "HTTP_RESPONSE_CODE_CALLBACK";

    /** The HTTP 401 return code authenticate header.*/
	public static final String HTTP_AUTHENTICATE_HEADER = "WWW-Authenticate";
	/** Property for Authentication mode of the consumer.*/
	public static final String PROP_AUTH_MODE_KEY = "AUTH_MODE";
	/**
	 * Upper-case property key, in the same style as PROP_AUTH_MODE_KEY. Lookups must use this
	 * exact case.
	 */
	public static final String PROP_CREDENTIALS_PASSED_KEY = "CREDENTIALS_PASSED";
	/**
	 * Upper-case property key, in the same style as PROP_AUTH_MODE_KEY and
	 * PROP_CREDENTIALS_PASSED_KEY.
	 */
	public static final String PROP_SKIP_EVENT_PUBLISH_KEY = "SKIP_EVENT_PUBLISH";
	
	/** Key to access Outbound Message ID */
	public static final String OUTBOUND_MESSAGE_KEY = "OutboundMessageID";
	
    /** Name of the JCache configuration file. */
    public static final String CACHE_CONFIG_FILE_NAME = "ZallaDor-IS-CloudStreams.xml";
	
}
