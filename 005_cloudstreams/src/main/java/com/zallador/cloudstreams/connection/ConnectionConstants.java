/*
 * Shared string keys that the connection classes implement as an interface, so they can use the
 * names unqualified; interface fields are implicitly public, static and final. They cover
 * connection manager property keys, group and field type markers, session timeout types, and the
 * keys used when a field is written out as IData.
 */
package com.zallador.cloudstreams.connection;

public interface ConnectionConstants {

	final String CON_MGR_PREFIX = "";

	/**
	 * The same text as POOLABLE, so the two constants are interchangeable as map or IData keys.
	 */
	final String CM_POOLABLE = "poolable";

	final String CM_MIN_POOL_SIZE = "minimumPoolSize";

	final String CM_MAX_POOL_SIZE = "maximumPoolSize";

	final String CM_POOL_INCREMENT_SIZE = "poolIncrementSize";

	final String CM_BLOCK_TIMEOUT = "blockTimeout";

	final String CM_EXPIRE_TIMEOUT = "expireTimeout";

	final String CM_STARTUP_RETRY_COUNT = "startupRetryCount";

	final String CM_STARTUP_BACKOFF_TIME = "startupBackoffSecs";

	final String CM_SESSION_MGMT_TIMEOUT_TYPE = "timeoutType";

	final String CM_SESSION_MGMT_TIMEOUT = "sessionExpiry";

	final String POOLABLE = "poolable";

	// CM Section Ends

	final String HC_HTTP_CLIENT_FACTORY_ALIAS = "hc-httpClient";

	// Connection Constants

	final String CUSTOM_GROUP_NAME = "custom";

	/**
	 * Group type, group name and field type for custom fields share one value; the builder
	 * compares field types against CUSTOM_FIELD_TYPE.
	 */
	final String CUSTOM_GROUP_TYPE = "custom";

	final String CUSTOM_FIELD_TYPE = "custom";

	final String SYSTEM_FIELD_TYPE = "system";
	
	/**
	 * Returned by ConnectionManagerConfigField as both its field type and its group name, which is
	 * how the configuration builder recognises and skips those fields.
	 */
	final String CM_FIELD_TYPE = "connectionManagerConfig";

	final String GROUP_TYPE = "groupType";

	final String GROUP_DISPLAY_NAME = "groupDisplayName";

	final String FIELDS = "fields";

	/**
	 * Values for the timeoutType property; the annotation on that property lists only the first
	 * three.
	 */
	final static String CM_SESSION_MGMT_TIMEOUT_TYPE_NONE = "none";

	final static String CM_SESSION_MGMT_TIMEOUT_TYPE_IDLE = "idle";

	final static String CM_SESSION_MGMT_TIMEOUT_TYPE_FIXED = "fixed";

	final static String CM_SESSION_MGMT_TIMEOUT_TYPE_AUTO = "auto";

	final static String CONNECTION_START_SEQUENCE = "start";

	final static String CONNECTION_STOP_SEQUENCE = "stop";

	/**
	 * Keys of the IData map produced by ConnectionManagerConfigField.toIData.
	 */
	final static String PROPERTY_KEY = "propertyKey";

	final static String PROPERTY_NAME = "propertyName";

	final static String PROPERTY_VALUE = "propertyValue";

	final static String DESCRIPTION = "description";

	final static String IS_HIDDEN = "isHidden";

	final static String MODEL_TYPE = "modelType";

	final static String DISPLAY_NAME = "displayName";

	final static String IS_ENCRYPTED = "isEncrypted";

	final static String IS_CONTEXT_PROPERTY = "isContextProperty";
	
	final static String SCHEMA_TYPE = "schemaType";

	final static String DEFAULT_VALUE = "defaultValue";

	final static String IS_REQUIRED = "isRequired";

	final static String IS_ARRAY = "isArray";

	final static String ALLOWED_VALUES = "allowedValues";

	final static String HAS_ERROR = "hasError";

	final static String LAST_ERROR_TIME = "lastErrorTime";

	final static String IS_OVERRIDE = "isOverride";
}
