/*
 * Collects the string constants shared by the CloudStreams code: the package name with its startup
 * and shutdown services, logging category names, a cache manager name, message context and service
 * parameter keys, deployment and streaming namespaces, configuration directories and placeholder
 * JSON element names. The class holds no state and no logic. CloudStreamsServiceFactory reads
 * TARGET_PACKAGE and IS_CLOUDSTREAMS_VS when it adds parameters to each service it builds.
 */
package com.zallador.cloudstreams;

/**
 * Every field is a static final String set from a literal, so each is a compile-time constant that
 * Java copies into the classes that use it; after changing a value, those classes must be
 * recompiled too.
 */
public final class Constants
{

    /**
    *	--------------------------------------------------------------------------
    *	Constants Specific for IS integration
    *	--------------------------------------------------------------------------
    */

    // general
    public static final String IS_PACKAGE_NAME = "WmCloudStreams";
    public static final String PKG_INIT_SVC = "cloudstreams.config:init";
    public static final String PKG_SHUTDOWN_SVC = "cloudstreams.config:shutdown";

    // logging
    public static final String CLS_LOGGING_CORE = "CloudStreams-Core";
    public static final String CLS_LOGGING_DEPLOY = "CloudStreams-Deployment";
    public static final String CLS_LOGGING_CONNECTION = "CloudStreams-Connection";
    public static final String CLS_LOGGING_SESSION_MANAGEMENT = "Session-Management";
    public static final String CLS_LOGGING_CONNFACTORY = "ConnectionFactory";
    public static final String CLS_LOGGING_IDATA_TRANSLATION = "Cloudstreams-MessageTranslation";
    public static final String CLS_LOGGING_CONNECTOR = "CloudStreams-Connector";
    public static final String CLS_LOGGING_CLOUDSERVICE = "CloudStreams-Service";
    public static final String CLS_LOGGING_LISTENER = "CloudStreams-Listener";
    public static final String CLS_LOGGING_STREAMING = "CloudStreams-Streaming"; 
    public static final String CLS_LOGGING_CTK = "CloudStreams-CTK"; 
    public static final String CLS_LOGGING_API = "CloudStreams-API";

    public static final String CACHE_MANAGER_NAME = "ZallaDor.IS.CloudStreams";

    public static final String CLS_CLIENT_KEY = "client.details";
    public static final String CLS_CONNECTION_PROPS = "connection.properties";

    /**
     *  Cloud out transport name
     */
    public static final String DEFAULT_CLOUD_OUT_TRANSPORT_NAME = "local";

    // MessageContext property, used to pass the ConnectionClient
    public static final String CLOUDSTREAMS_CONNECTION_CLIENT = "cloudstream.IConnectionClient";

    public static final String CLOUDSTREAM_RESPONSE_MSGCTX = "cloudstream.response.msgCtx";

    // virtualized mediator
    public static final String VIRTUAL_SERVICE_NAME = "mediator.vs_service_name";
    public static final String VIRTUAL_OPERATION_NAME = "mediator.vs_op_name";
    public static final String DEFAULT_VIRTUAL_OPERATION_NAME = "invoke";

    /**
     * The default NS for .deploy files
     */
    public static final String NS_DEPLOY = "http://deployment.cloudstreams.zallador.com";

    /**
     * Service parameter specifying the package where the service is going to
     * be added
     */
    public static final String TARGET_PACKAGE = "cloudstreams.vs.target.pkg";
    /**
     * CloudStreamsServiceFactory.createService adds this parameter with the value true to every
     * service it builds. It also sets TARGET_PACKAGE to the part of the service name before the
     * first dot, so "orders.getOrder" yields "orders". A name with no dot gets no TARGET_PACKAGE
     * parameter.
     */
    public static final String IS_CLOUDSTREAMS_VS = "is.cloudstreams.vs";

    /**
     * The default directories for the services
     */
    public static final String DEFAULT_SERVICES_DIR = "config/proxies";
    public static final String DEFAULT_FAILED_SERVICES_DIR = "config/failed-proxies";

    public static final String STREAMING_NS = "http://com.zallador.cloudstreams.streaming";
    public static final String STREAMING_SSL_CFG_MGR = "streamingSslConfigManager" ;

    public static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Default name for root element when parsing json documents
     */
    public static final String JSON_FAKE_ROOT = "fakeroot";
    public static final String JSON_FAKE_NODE = "fakenode";

}
