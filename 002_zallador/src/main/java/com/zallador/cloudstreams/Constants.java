package com.zallador.cloudstreams;

/** Common constants shared across multiple WmCloudStreams classes */
public final class Constants {
	
	//Package specific constants
	/** Global package name */
	public static final String IS_PACKAGE_NAME = "WmCloudStreams";
	
	/** Package initialization service */
	public static final String PKG_INIT_SVC      = "cloudstreams.config:init";
	/** Package shutdown service */
	public static final String PKG_SHUTDOWN_SVC  = "cloudstreams.config:shutdown";
	
	//Logger categories
	/** Logger for core functionality */
	public static final String CLS_LOGGING_CORE         = "CloudStreams-Core";
	/** Logger for deployment related functionality */
	public static final String CLS_LOGGING_DEPLOY       = "CloudStreams-Deployment";
	/** Logger for connection related functionality */
	public static final String CLS_LOGGING_CONNECTION   = "CloudStreams-Connection";
	/** Logger for connection factory related functionality */
	public static final String CLS_LOGGING_CONNFACTORY   = "ConnectionFactory";	
	/** Logger for cloud I/O translation */
	public static final String CLS_LOGGING_IDATA_TRANSLATION = "Cloudstreams-MessageTranslation";
	/** Logger for outbound invocations */
	public static final String CLS_LOGGING_CONNECTOR    = "CloudStreams-Connector";
	/** Logger for inbound invocations */
	public static final String CLS_LOGGING_CLOUDSERVICE = "CloudStreams-Service";
	/** Logger for listener related functionality */
	public static final String CLS_LOGGING_LISTENER     = "CloudStreams-Listener";
	/** Logger for streaming related functionality */
	public static final String CLS_LOGGING_STREAMING    = "CloudStreams-Streaming";
	/** Logger for connection tool kit related functionality*/
	public static final String CLS_LOGGING_CTK          = "CloudStreams-CTK";

	/** Shared cache between package classes */
	public static final String CACHE_MANAGER_NAME       = "ZallaDor.IS.CloudStreams";

	/**
	 * Key that identifies Jar file entry, which maps client ids to corresponding client secrets.
	 * NOTE: makes sense only when client ids and client secrets need to be embedded into the cloud stream native connector
	 */
	public static final String CLS_CLIENT_KEY = "client.details";
	/**
	 * Key that identifies Jar file entry, which contains all the properties required by the connection.
	 * NOTE: this is needed when properties need to be embedded into the cloud stream native connector 
	 */
	public static final String CLS_CONNECTION_PROPS = "connection.properties";
	/** Property needed to determine the default transport to be used for cloud publishing */
	public static final String DEFAULT_CLOUD_OUT_TRANSPORT_NAME = "local";
	
	/** Jar file property used when VS is exposing a cloud service. This is a connection client object.*/
	public static final String CLOUDSTREAMS_CONNECTION_CLIENT = "cloudstream.IConnectionClient";

	/** Jar file property used when VS is exposing a cloud service. This is a response message context.*/
	public static final String CLOUDSTREAM_RESPONSE_MSGCTX = "cloudstream.response.msgCtx";
	
	/** Jar file property to hold the pub.cloudstreams:conditionalResult's service name */
	public static final String VIRTUAL_SERVICE_NAME =  "mediator.vs_service_name";
	
	/** Jar file property to hold the pub.cloudstreams:conditionalResult's operation name */
	public static final String VIRTUAL_OPERATION_NAME = "mediator.vs_op_name";

	/** Default operation name gets used for the Jar file property value vs.op.name
	 * if it is not able to recognize the operation correctly */
	public static final String DEFAULT_VIRTUAL_OPERATION_NAME = "invoke";
	
	/**
	 * Namespace used to identify this node's deployable artifacts deployable via the team development deployer;
	 * can be either configs.xml files or, more importantly, .xml promotion files
	 */
	public static final String NS_DEPLOY = "http://deployment.cloudstreams.zallador.com";
	
	/** Used by service deployer, stored alongside alias if it is provisioned */
	public static final String TARGET_PACKAGE = "cloudstreams.vs.target.pkg";
	
	/** Used by pub.w3cmodel folder for transforming JSON */
	public static final String IS_CLOUDSTREAMS_VS = "is.cloudstreams.vs"; 
	
	/** Global CloudStreams services directory; this is relative to the LISTENER_DIR */
	public static final String DEFAULT_SERVICES_DIR = "config/proxies";
	/** Global CloudStreams failed services directory; this is relative to the LISTENER_DIR */
	public static final String DEFAULT_FAILED_SERVICES_DIR = "config/failed-proxies";


	/** Namespace used for SSL configuration & streaming */
	public static final String STREAMING_NS = "http://com.zallador.cloudstreams.streaming";
		
	/** Global CloudStreams bean for use by anything to interface with streaming */
	public static final String STREAMING_SSL_CFG_MGR = "streamingSslConfigManager";

	/** Define authorization header for outgoing HTTP requests. This is helpful when sending OAuth2 tokens */
	public static final String HEADER_AUTHORIZATION = "Authorization";

	/**
	 * Constants of this kind are copied into calling classes at compile time, so changing the
	 * value needs every user of it recompiled. Otherwise older classes keep the old string.
	 */
	public static final String JSON_FAKE_ROOT = "fakeroot";
	/**
	 * Same compile-time copying applies here; keep this value in step with every class that
	 * compares against it.
	 */
	public static final String JSON_FAKE_NODE = "fakenode";
}
