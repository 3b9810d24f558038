/*
 * Lists the configuration groups, each pairing an alias from ConnectionConstants with a resource
 * message key. Display name and description are looked up once, when each constant is built,
 * through the ConnectionFactoryLogger resource messages. The getters then return these stored
 * values. BaseConfigurableGroup subclasses return one of these constants, and the base class reads
 * its alias, display name and description from it.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.IConnectionFactoryLogger;

/**
 * Provides enum definition for configuration groups.
 * 
 * <p>
 * This class simply helps logical grouping of configuration items as they are presented to the UI.
 * 
 * <p>
 * Each group has an alias and a resource bundle key used to resolve its display name and
 * description.
 * 
 * 
 */
public enum ConfigGroup implements ConnectionConstants {

    CONNECTION_GROUP(CONNECTION_GROUP_ALIAS, "0300.0101"),

    CREDENTIALS_GROUP(CREDENTIALS_GROUP_ALIAS, "0300.0102"),

    REQUEST_HEADERS_GROUP(REQUEST_HEADER_GROUP_ALIAS, "0300.0103"),

    PROTOCOL_GROUP(PROTOCOL_GROUP_ALIAS, "0300.0104"),

    OAUTH_GROUP(OAUTH_GROUP_ALIAS, "0300.0049"),
    
    OAUTH_V10a_GROUP(OAUTH_V10a_GROUP_ALIAS, "0300.0130"),
    
    OAUTH_V20_GROUP(OAUTH_V20_GROUP_ALIAS, "0300.0131"),
    
    OAUTH_V20_AUTH_CODE_GROUP(OAUTH_V20_AUTH_CODE_GROUP_ALIAS, "0300.0149"),
    
    OAUTH_V20_JWT_GROUP(OAUTH_V20_JWT_GROUP_ALIAS, "0300.0150"),
    
    OAUTH_V20_JWT_CLIENT_ASSERTION_GROUP(OAUTH_V20_JWT_CLIENT_ASSERTION_GROUP_ALIAS, "0300.0159"),

    AWS_V2_GROUP(AWS_V2_GROUP_ALIAS, "0300.0126"),

    AWS_S3_GROUP(AWS_S3_GROUP_ALIAS, "0300.0127"),

    AWS_V4_GROUP(AWS_V4_GROUP_ALIAS, "0300.0128"),

    AZURE_ACCOUNT_SAS_GROUP(AZURE_ACCOUNT_SAS_ALIAS, "0300.0156"),
    
    AZURE_SERVICE_SAS_GROUP(AZURE_SERVICE_SAS_ALIAS, "0300.0157"),
    
    AZURE_USER_DELEGATION_SAS_GROUP(AZURE_USER_DELEGATION_SAS_ALIAS, "0300.0158"),

    CUSTOM_GROUP(CUSTOM_GROUP_ALIAS, "0300.0048"),
    
    HTTP_PARAMS_GROUP(HTTP_PARAMS_GROUP_ALIAS, "0300.0147"),
    
    BAYEUX_GROUP(BAYEUX_GROUP_ALIAS, "0300.0148"),
    
    ERROR_HANDLER_GROUP(ERROR_HANDLER_GROUP_ALIAS, "0300.0151"),
    
    CONNECTION_MANAGER(CONNECTION_MANAGER_GROUP_ALIAS, "0300.0153"),

	OAUTH_V21(OAUTH_V21_GROUP_ALIAS, "0300.0160");
    
    /**
     * This is the base resource key; the description key appends ".description" to it.
     */
    private String msgKey = null;

    private String alias = null;

    private String displayName;

    private String description;

    /**
     * Runs once per constant during enum class initialization. The logger singleton must already
     * be able to resolve messages at that time. Later changes to the resources are not reflected,
     * because only the stored strings are returned.
     */
    private ConfigGroup(String alias, String msgKey) {
        this.alias = alias;
        this.msgKey = msgKey;
        IConnectionFactoryLogger instance = ConnectionFactoryLogger.getInstance();
        displayName = instance.getResourceMessage(msgKey, null);
        // For example, for BAYEUX_GROUP the description is looked up under 0300.0148.description.
        description = instance.getResourceMessage(msgKey + ".description", null);
    }

    public String getMsgKey() {
        return msgKey;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        // Falls back to the alias when the lookup returned null or an empty string, so a missing
        // message still yields a usable label.
        return displayName == null || displayName.isEmpty() ? alias : displayName;
    }

    public String getDescription() {
        // May be null, since no fallback applies; BaseConfigurableGroup.getDescription passes it
        // through unchanged.
        return description;
    }
}
