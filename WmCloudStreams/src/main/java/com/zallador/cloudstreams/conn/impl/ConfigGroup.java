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

    CONNECTION_GROUP("connection", "0300.0101"),

    CREDENTIALS_GROUP("credentials", "0300.0102"),

    REQUEST_HEADERS_GROUP("requestHeaders", "0300.0103"),

    PROTOCOL_GROUP("protocol", "0300.0104"),

    OAUTH_GROUP("oauth", "0300.0049"),
    
    OAUTH_V10a_GROUP("oauth_v10a", "0300.0130"),
    
    OAUTH_V20_GROUP("oauth_v20", "0300.0131"),
    
    OAUTH_V20_AUTH_CODE_GROUP("oauth_v20_authorization_code", "0300.0149"),
    
    OAUTH_V20_JWT_GROUP("oauth_v20_jwt", "0300.0150"),
    
    OAUTH_V20_JWT_CLIENT_ASSERTION_GROUP("oauth_v20_jwt_client_assertion", "0300.0159"),

    AWS_V2_GROUP("aws_v2", "0300.0126"),

    AWS_S3_GROUP("aws_s3", "0300.0127"),

    AWS_V4_GROUP("aws_v4", "0300.0128"),

    AZURE_ACCOUNT_SAS_GROUP("azure_account_sas", "0300.0156"),
    
    AZURE_SERVICE_SAS_GROUP("azure_service_sas", "0300.0157"),
    
    AZURE_USER_DELEGATION_SAS_GROUP("azure_user_delegation_sas", "0300.0158"),

    CUSTOM_GROUP("custom", "0300.0048"),
    
    HTTP_PARAMS_GROUP("httpParams", "0300.0147"),
    
    BAYEUX_GROUP("bayeux", "0300.0148"),
    
    ERROR_HANDLER_GROUP("errorHandler", "0300.0151"),
    
    CONNECTION_MANAGER("connectionManager", "0300.0153"),

	OAUTH_V21("oauth_v21", "0300.0160");
    
    private String msgKey = null;

    private String alias = null;

    private String displayName;

    private String description;

    private ConfigGroup(String alias, String msgKey) {
        this.alias = alias;
        this.msgKey = msgKey;
        // Messages are resolved once, when the enum class is initialized. The logger must already
        // be usable then, and later changes to the resource bundle are not picked up.
        IConnectionFactoryLogger instance = ConnectionFactoryLogger.getInstance();
        displayName = instance.getResourceMessage(msgKey, null);
        // The description key is the message key plus a suffix. For example, "0300.0101" looks up
        // "0300.0101.description".
        description = instance.getResourceMessage(msgKey + ".description", null);
    }

    public String getMsgKey() {
        return msgKey;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        // A null or empty resource message falls back to the alias, so "bayeux" is shown when
        // 0300.0148 has no text.
        return displayName == null || displayName.isEmpty() ? alias : displayName;
    }

    public String getDescription() {
        return description;
    }
}
