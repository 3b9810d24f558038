/*
 * Shared string keys and values for connection-manager properties, group and field metadata,
 * session management and connection lifecycle. ConnectionConfigurationBuilder and
 * ConnectionManagerPropertiesHandler implement the interface to use the names unqualified.
 */
package com.zallador.cloudstreams.connection;

/**
 * Holds all the constants for different types used when parsing the
 * ConnectionConfiguration data.
 */
public interface ConnectionConstants {
	
	public static final String CON_MGR_PREFIX = "";

	/**
	 * Connection Manager property fields
 	 */
	public static final String CM_POOLABLE = "poolable";
	/**
	 * Pooling property names, listed in ConnectionManagerPropertiesHandler's POOLABLE_FIELDS.
	 */
	public static final String CM_MIN_POOL_SIZE = "minimumPoolSize";
	public static final String CM_MAX_POOL_SIZE = "maximumPoolSize";
	public static final String CM_POOL_INCREMENT_SIZE = "poolIncrementSize";
	public static final String CM_BLOCK_TIMEOUT = "blockTimeout";
	public static final String CM_EXPIRE_TIMEOUT = "expireTimeout";
	public static final String CM_STARTUP_RETRY_COUNT = "startupRetryCount";
	public static final String CM_STARTUP_BACKOFF_TIME = "startupBackoffSecs";
	/**
	 * Names the property that selects one of the session-management timeout types defined below.
	 * CM_SESSION_MGMT_TIMEOUT names the expiry value itself.
	 */
	public static final String CM_SESSION_MGMT_TIMEOUT_TYPE = "timeoutType";
	public static final String CM_SESSION_MGMT_TIMEOUT = "sessionExpiry";
	
	/**
	 * Has the same value as CM_POOLABLE, so either constant matches the same key.
	 */
	public static final String POOLABLE = "poolable";
	
	public static final String HC_HTTP_CLIENT_FACTORY_ALIAS = "hc-httpClient";

	/**
	 * The custom group name, group type and field type all share the value "custom".
	 */
	public static final String CUSTOM_GROUP_NAME = "custom";

	public static final String CUSTOM_GROUP_TYPE = "custom";

	/**
	 * Compared with GroupField.fieldType() in ConnectionConfigurationBuilder to send a field to
	 * the custom-field list instead of a typed config field.
	 */
	public static final String CUSTOM_FIELD_TYPE = "custom";

	public static final String SYSTEM_FIELD_TYPE = "system";
	
	public static final String CM_FIELD_TYPE = "connectionManager";

	public static final String GROUP_TYPE = "groupType";

	public static final String GROUP_NAME = "groupName";

	public static final String GROUP_CATEGORY = "groupCategory";

	public static final String GROUP_DISPLAY_NAME = "groupDisplayName";

	public static final String FIELDS = "fields";

	// Session management
	public static final String CM_SESSION_MGMT_TIMEOUT_TYPE_NONE = "none";

	/**
	 * Allowed values of the timeout-type property; together with the "none" value just above there
	 * are four.
	 */
	public static final String CM_SESSION_MGMT_TIMEOUT_TYPE_IDLE = "idle";

	public static final String CM_SESSION_MGMT_TIMEOUT_TYPE_FIXED = "fixed";

	public static final String CM_SESSION_MGMT_TIMEOUT_TYPE_AUTO = "auto";

	/**
	 * Names for the connection start and stop sequences.
	 */
	public static final String CONNECTION_START_SEQUENCE = "start";

	public static final String CONNECTION_STOP_SEQUENCE = "stop";

	/**
	 * Attribute names used when reading property and field metadata.
	 */
	public static final String PROPERTY_KEY = "propertyKey";

	public static final String PROPERTY_NAME = "propertyName";

	public static final String PROPERTY_VALUE = "propertyValue";

	public static final String DESCRIPTION = "description";

	public static final String IS_HIDDEN = "isHidden";

	public static final String MODEL_TYPE = "modelType";

	public static final String DISPLAY_NAME = "displayName";

	public static final String NAME = "name";

	public static final String IS_ENCRYPTED = "isEncrypted";

	public static final String IS_CONTEXT_PROPERTY = "isContextProperty";

	public static final String SCHEMA_TYPE = "schemaType";

	public static final String DEFAULT_VALUE = "defaultValue";

	public static final String IS_REQUIRED = "isRequired";

	public static final String IS_ARRAY = "isArray";

	public static final String IS_MULTI_SELECT = "isMultiSelect";

	public static final String ALLOWED_VALUES = "allowedValues";

	public static final String DYNAMIC_VALUES = "dynamicValues";

	public static final String LOOKUP_SERVICE = "lookupService";

	public static final String HAS_ERROR = "hasError";

	public static final String LAST_ERROR_TIME = "lastErrorTime";

	public static final String IS_OVERRIDE = "isOverride";

	public static final String AUTH = "AUTH";

	public static final String AUTHENTICATION_SCHEME = "authenticationScheme";

	public static final String IS_DEVPROPERTY = "isDevProperty";
	
	/**
	 * Metadata flag for fields whose values may hold variable references that are resolved before
	 * use.
	 */
	public static final String IS_FORMATTABLE = "isFormattable";

	/**
	 * Connection-type property that ExternalAuthConnectionHelper reads to find the external
	 * session-management provider.
	 */
	public static final String PROPERTY_SESSION_MANAGEMENT = "session.management.external.provider";
}
