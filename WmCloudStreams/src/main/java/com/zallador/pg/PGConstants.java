/*
 * Holds only string constants (property keys, file names, module names and fixed values) that
 * other code reads; the class is final, declares no methods and keeps no state. The keys follow
 * several naming styles: dotted lower-case keys under "pg." or "wst.", camel-case names, and
 * upper-case names. The style must be matched exactly wherever a key is looked up.
 */
package com.zallador.pg;

/**
 * This class contains constants that are going to be used across CloudStreams.
 */
public final class PGConstants {

    /**
     * A bare file name with no directory part, so any code that uses it must resolve where the
     * file lives.
     */
    public static final String PG_XML = "policygateway.xml";

    public static final String PG_READER_TASK = "PGServiceReader";

    public static final String PG_SERVICE = "PGService";

    /**
     * Dotted property keys: the first two and the two user keys share the "pg.service." prefix,
     * while the operation key uses only "pg.".
     */
    public static final String CONSUMER_NAME = "pg.service.consumer.name";
    public static final String SOURCE_NAME = "pg.service.source.name";
    public static final String NATIVE_OPERATION_NAME = "pg.operation.name";
    public static final String WSS_USERNAME = "pg.service.wss.user";
    public static final String HTTP_USERNAME = "pg.service.http.user";
    /**
     * Unlike its dotted neighbours, this is a plain name rather than a property key.
     */
    public static final String IS_PACKAGE_NAME = "WmMediator";

    public static final String CONSUMER_ID_TYPE = "pg.consumer.id.type";
    public static final String CONSUMER_XPATH_EXPR = "pg.consumer.xpe";

    /**
     * This is the key under which a path is stored, not the path itself.
     */
    public static final String PG_SPRING_CONFIG_FILE_PATH = "pg.spring.config.file";

    public static final String IS_USER = "is.currentUser";

    public static final String NATIVE_SERVICE = "nativeService";
    public static final String SOAP_ENVELOPE = "SOAPEnvelope";
    public static final String MESSAGE_CONTEXT = "MessageContext";
    public static final String ENVELOPE_STRING = "EnvelopeString";
    public static final String UPDATED_SOAP_REQUEST = "UpdatedSoapRequest";
    public static final String HTTP_RESPONSE_CODE_BEAN_NAME = "httpResponseCodeCallback";
    public static final String IS_ADDRESSING_HEADERS_ADDED_BY_ESB = "isAddressingHeadersAddedByESB";

    public static final String MEDIATOR_MODULE = "mediator";
    public static final String CLOUDSTREAMS_MODULE = "cloudstreams";

    public static final String MEDIATOR_POLICY_ENGINE_MODULE_NAME = "pgmen";
    public static final String CLOUDSTREAMS_POLICY_ENGINE_MODULE_NAME = "wst-pgmen";

    public static final String MEDIATOR_POX_EXCEPTION_ELEMENT = "Exception";

    /**
     * A fixed eight-asterisk string whose length does not depend on any real value.
     */
    public static final String DUMMY_PWD = "********";

    public static final String MESSAGE_SERIALIZATION_HANDLER_KEY = "messageSerializationHandlerKey";

    public static final String CONNECT_TIMEOUT = "connectTimeout";
    public static final String KEY_STORE_ALIAS = "keyStoreAlias";
    public static final String KEY_ALIAS = "keyAlias";
    public static final String TRUST_STORE_ALIAS = "trustStoreAlias";

    // Cache Manager name set in the cache configuration
    public static final String CACHE_MANAGER_NAME = "ZallaDor.IS.CloudStreams";

    /**
     * These three keys share the "wst.request." prefix, while the load-balancer key below returns
     * to "pg.".
     */
    public static final String WST_REQUEST_APPLIESTO = "wst.request.appliesto";
    public static final String WST_REQUEST_TEMPLATE = "wst.request.rst.template";
    public static final String WST_REQUEST_ON_BEHALF_OF_TOKEN = "wst.request.rst.OnBehalfOf.Token";
    public static final String LB_FAILOVER_ON_DOWNTIME_ERROR = "pg.lb.failoverOnDowntimeErrorOnly";

    // Path of the default PG configuration files
    public static final String DEFAULT_CONFIG_FILE = "resources/pg-config.xml";
    /**
     * Unlike DEFAULT_CONFIG_FILE, this name carries no "resources/" directory.
     */
    public static final String DEFAULT_PROPERTIES_FILE = "pg-config.properties";

    // Property to control RESTful payload content type
    public static final String PROP_USE_DEFAULT_CONTENT_TYPE_FOR_REST  = "pg.rest.use.default.contentType";
    /**
     * This key uses the "wst." prefix, while the REST key above uses "pg.".
     */
    public static final String PROP_JSON_REST_OPERATION_MODE  = "wst.rest.json.operationMode";
    /**
     * The default is held as the text "true", so callers must parse it or compare it as a string.
     */
    public static final String PROP_JSON_WRAP_PAYLOAD_MODE_DEFAULT_VAL = "true";

    public static final String PROP_ENGAGE_ADDRESSING_MODULE_FOR_PROXY  = "pg.proxy.addressing.enabled";

    //Client details key
    public static final String  CLIENT_DETAILS_KEY = "client.details";
    /**
     * Like CLIENT_DETAILS_KEY, this is a dotted lower-case key.
     */
    public static final String  MESSAGE_TYPE_FINDER = "messageType.finder";

    // The invoked proxy transport
    public static final String LOCAL_TRANSPORT_KEY= "local";

    /**
     * The value repeats the constant's own name, unlike the camel-case
     * HTTP_RESPONSE_CODE_BEAN_NAME key.
     */
    public static final String HTTP_RESPONSE_CODE_CALLBACK = "HTTP_RESPONSE_CODE_CALLBACK";
    /**
     * A standard HTTP response header name. HTTP treats header names without regard to case, so
     * any exact string comparison depends on this casing.
     */
    public static final String HTTP_AUTHENTICATE_HEADER = "WWW-Authenticate";

    //JSON Based authentication configuration resource properties.
    public static final String PROP_AUTH_MODE_KEY = "AUTH_MODE";
    /**
     * An upper-case key in the same style as PROP_AUTH_MODE_KEY, unlike the dotted property keys.
     */
    public static final String PROP_CREDENTIALS_PASSED_KEY = "CREDENTIALS_PASSED";
    // Skip event publish
    public static final String PROP_SKIP_EVENT_PUBLISH_KEY = "SKIP_EVENT_PUBLISH";

    // Outbound message key
    public static final String OUTBOUND_MESSAGE_KEY = "OutboundMessageID";

    //File name of the cache configuration file
	public static final String CACHE_CONFIG_FILE_NAME = "ZallaDor-IS-CloudStreams.xml";
	// MIME type variables
	public static final String TEXT_PLAIN = "text/plain";
}
