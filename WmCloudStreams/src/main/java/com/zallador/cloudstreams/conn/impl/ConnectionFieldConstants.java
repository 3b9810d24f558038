/*
 * Defines, as interface constants, the string keys for connection settings and a few fixed values
 * those settings may hold. Most setting keys carry a dotted prefix that groups them. cn. covers
 * sockets and pools, pr. the HTTP protocol and cr. credentials. oauth., oauth_v10a., oauth_v20.,
 * oauth_v21. and jwt. cover token flows, and aws. and azure. cover request signing. hp., bu. and
 * eh. cover the provider, batch and error handling. The later constants name the properties of a
 * field's metadata and their display captions. Interface fields are implicitly public, static and
 * final, so an implementing class can use every name unqualified.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.FieldTypeMetadata;

/**
 * This interface contains the field-names that are used internally by the
 * connection module.
 * 
 */
public interface ConnectionFieldConstants {

    static final String NS = "";

    // Connection Management Properties
    static final String CN_MIN_CONNECTION_POOL = "cn.minConnPoolSize";
    static final String CN_MAX_CONNECTION_POOL = "cn.maxConnPoolSize";
    /**
     * The cn. socket keys here share suffixes with the hp. keys further down: connectTimeout
     * against connectionTimeout, and readTimeout, tcpNoDelay and idleTimeout in both groups.
     * Because the full strings differ, a value stored under one prefix is a separate entry from
     * the same setting under the other.
     */
    static final String CN_SOCKET_CONNECTION_TIMEOUT = "cn.connectTimeout";
    static final String CN_SOCKET_READ_TIMEOUT = "cn.readTimeout";
    static final String CN_SOCKET_TCP_NODELAY = "cn.tcpNoDelay";
    static final String CN_SOCKET_REUSE_ADDR = "cn.reuseAddr";
    static final String CN_SOCKET_BUFFER_SIZE = "cn.sockBuffSize";
    static final String CN_SOCKET_LINGER = "cn.socketLinger";
    static final String CN_SOCKET_STALE_CHECKING = "cn.socketStaleCheck";
    static final String CN_VALIDATE_AFTER_INACTIVITY = "cn.validateAfterInactivity";
    /**
     * cn.retryCount and eh.retryCount end in the same suffix but differ by prefix, so the
     * connection retry count and the error-handling retry count are separate entries.
     */
    static final String CN_RETRY_COUNT = "cn.retryCount";
    static final String CN_RETRY_IF_REQUEST_SENT_OK = "cn.retryIfRequestSentOk"; 
    /**
     * This key and the next two hold the same strings as the provider group in
     * ContextPropertyConstants, so a constant from either interface addresses one entry. Changing
     * the string in only one interface would make the two constants address different entries.
     */
    static final String CN_PROVIDER_URL = "cn.providerUrl";
    static final String CN_SESSION_TOKEN = "cn.sessionToken";
    static final String CN_SERVICE_CONTEXT = "cn.serviceContext";
    static final String CN_WEBPROXY_ALIAS = "cn.webproxyAlias";
    static final String CN_TRUSTSTORE_ALIAS = "cn.truststoreAlias";
    static final String CN_HOSTNAME_VERIFIER = "cn.hostnameVerifier";
    static final String CN_KEEP_ALIVE_INTERVAL ="cn.keepAliveInterval";
    static final String CN_IDLE_TIMEOUT = "cn.idleTimeout";
    static final String CN_ENABLE_COMPRESSION = "cn.enableCompression";
    /**
     * cn.sniServerName, on the next line, also appears with the same string in
     * ContextPropertyConstants.
     */
    static final String CN_ENABLE_SNI = "cn.enableSNI";
    static final String CN_SNI_SERVER_NAME = "cn.sniServerName";

    // Protocol property
    static final String PR_PROTOCOL_VERSION = "pr.protocolVersion";
    // Protocol Version properties
    static final String PR_PROTOCOL_VERSION_HTTP_0_9 = "HTTP/0.9";
    /**
     * These hold values, not keys. They are the HTTP version strings a pr.protocolVersion entry
     * may hold, spelled as they appear on an HTTP request line.
     */
    static final String PR_PROTOCOL_VERSION_HTTP_1_0 = "HTTP/1.0";
    static final String PR_PROTOCOL_VERSION_HTTP_1_1 = "HTTP/1.1";
    static final String PR_HTTP_ELEMENT_CHARSET = "pr.httpElementCharSet";
    static final String PR_HTTP_CONTENT_CHARSET = "pr.httpContentCharSet";
    static final String PR_USE_CHUNKING = "pr.useChunking";
    static final String PR_USE_EXPECT_CONTINUE = "pr.useExpectCont";
    static final String PR_WAIT_FOR_CONTINUE = "pr.waitForCont";
    static final String PR_USER_AGENT = "pr.userAgent";
    static final String PR_USE_STRICT_TRANSFER_ENCODING = "pr.useStrictTransferEncoding";


    // Protocol client property
    static final String PR_FOLLOW_SERVER_REDIRECTS = "pr.followServerRedirects";
    /**
     * These three redirect keys have hp. twins below with identical suffixes. The two sets are
     * independent entries, so setting one does not set the other.
     */
    static final String PR_ALLOW_CIRCULAR_REDIRECTS = "pr.allowCircularRedirects";
    static final String PR_SERVER_REDIRECT_MAX = "pr.serverRedirectMax";

    // Credentials Properties
    static final String CR_AUTH_SCHEME_TYPE = "cr.authSchemeType";
    /**
     * These are values for the cr.authSchemeType entry, not keys, and all four are lower case. Any
     * case-sensitive comparison against them would need the stored value in the same case.
     */
    static final String CR_AUTH_SCHEME_TYPE_NONE = "none";
    static final String CR_AUTH_SCHEME_TYPE_BASIC = "basic";
    static final String CR_AUTH_SCHEME_TYPE_NTLM = "ntlm";
    static final String CR_AUTH_SCHEME_TYPE_SPNEGO = "spnego";
    
    /**
     * This constant holds the key cr.securityRealm, the same string ContextPropertyConstants
     * declares under the same constant name.
     */
    static final String CR_DOMAIN = "cr.securityRealm";
    static final String CR_USERNAME = "cr.username";
    static final String CR_PASSWORD = "cr.password";
    static final String CR_NTLM_WORKSTATION = "cr.workstation";
    static final String CR_PREEMPTIVE_AUTH = "cr.preemptiveAuthEnabled";
    
    /**
     * Although it sits among the credential keys, this uses the cn. prefix, like the client key
     * alias and password below and the truststore alias above.
     */
    static final String CN_KEYSTORE_ALIAS = "cn.keystoreAlias";
    // TLS Client key alias and Password
    static final String CN_CLIENTKEY_ALIAS = "cn.clientKeyAlias";
    static final String CN_CLIENTKEY_PASSWORD = "cn.clientKeyPassword";
    static final String CR_AUTH_SCHEME_ACTIVATOR_FACTORY = "cr.authSchemeFactory";

    // 'oa' means OAuth
    static final String OA_ALIAS_KEY = "oa.alias_key";

    // OAuth credential fields
    static final String OAUTH_ACCESS_TOKEN = "oauth.accessToken";
    static final String OAUTH_CONSUMER_ID = "oauth.consumerId";
    static final String OAUTH_CONSUMER_SECRET = "oauth.consumerSecret";

    // OAuth V1.0a specific fields
    static final String OAUTH_ACCESS_TOKEN_SECRET = "oauth_v10a.accessTokenSecret";
    static final String OAUTH_REALM = "oauth_v10a.realm";
    /**
     * oauth_v10a.signingAlgorithm is a different key from aws.signingAlgorithm below. Only the AWS
     * group lists allowed values for its algorithm.
     */
    static final String OAUTH_SIGNING_ALGORITHM = "oauth_v10a.signingAlgorithm";

    // OAuth V2.0 specific fields
    static final String OAUTH_AUTHORIZATION_SERVER_URL = "oauth_v20.authorizationServerUrl";
    /**
     * authorizationServerUrl and authenticationServerUrl differ only in their middle word, so take
     * care when editing either one. A third key, jwt.authenticationServerUrl, exists separately
     * for the JWT flow.
     */
    static final String OAUTH_AUTHENTICATION_SERVER_URL = "oauth_v20.authenticationServerUrl";
    static final String OAUTH_REDIRECT_URI = "oauth_v20.redirectUri";
    static final String OAUTH_SCOPE = "oauth_v20.scope";
    // Prefix for custom OAuth V2.0 profile fields
    static final String OAUTH_CUSTOMFIELD_PREFIX = "oauth_v20.cx.";
    /**
     * The oauth_v20.cx. prefix just above ends in a dot. Appending a field name such as tenant
     * therefore gives oauth_v20.cx.tenant. No fixed oauth_v20 key in this interface begins with
     * cx., so such custom keys cannot collide with them.
     */
    static final String OAUTH_STATE = "oauth_v20.state";
    static final String OAUTH_CONTENT_TYPE = "oauth_v20.contentType";
    static final String OAUTH_INSTANCE_URL = "oauth_v20.instanceURL";
    static final String OAUTH_REFRESH_ACCESS_TOKEN = "oauth_v20.refreshAccessToken";
    static final String OAUTH_REFRESH_TOKEN = "oauth_v20.refreshToken";
    static final String OAUTH_TOKEN_REFRESH_URL = "oauth_v20.accessTokenRefreshURL";
    /**
     * The constants whose names extend this one with QUERYSTRING, POSTBODY and ESB, defined below,
     * hold the readable values for this entry: URL Query String, Body Query String and Custom ESB
     * Service.
     */
    static final String OAUTH_TOKEN_REFRESH_URL_REQUEST = "oauth_v20.accessTokenRefreshURLRequest";

    // OAuth JWT Authentication Related Constants Starts
    static final String OAUTH_JWT_HEADER_ALGORITHM = "jwt.header.alg";
    /**
     * The suffixes after jwt.header. and jwt.claim. are the registered short JWT names: alg, typ,
     * kid, aud, exp, nbf, iat, jti and cnf. Each key therefore ends in the claim or header name it
     * stands for.
     */
    static final String OAUTH_JWT_HEADER_TYPE = "jwt.header.typ";
    static final String OAUTH_JWT_HEADER_KEYID = "jwt.header.kid";
    static final String OAUTH_JWT_CLAIM_NAME = "jwt.claim.name";
    /**
     * This holds jwt.claim.aud, the same string as OAUTH_JWT_CLAIM_AUDIENCE below, so both
     * constants address one entry.
     */
    static final String OAUTH_JWT_CLAIM_AUDIENNCE = "jwt.claim.aud";
    static final String OAUTH_JWT_CLAIM_EXPIRATION_TIME = "jwt.claim.exp";
    static final String OAUTH_JWT_CLAIM_NOT_BEFORE = "jwt.claim.nbf";
    static final String OAUTH_JWT_CLAIM_ISSUED_AT = "jwt.claim.iat";
    static final String OAUTH_JWT_CLAIM_JWT_ID = "jwt.claim.jti";
    static final String OAUTH_JWT_CLAIM_CONFIRMATION = "jwt.claim.cnf";
    static final String OAUTH_JWT_CLAIM_SCOPE = "jwt.claim.scope";
    /**
     * Issuer and subject use the oauth_v20. prefix, not jwt.claim. The issuer string also appears
     * in ContextPropertyConstants.
     */
    static final String OAUTH_JWT_CLAIM_ISSUER = "oauth_v20.iss";
    static final String OAUTH_JWT_CLAIM_SUBJECT = "oauth_v20.sub";
    static final String OAUTH_JWT_CLAIM_AUDIENCE = "jwt.claim.aud";
    /**
     * This constant and the next two repeat strings defined elsewhere in this interface:
     * oauth.accessToken, oauth_v20.instanceURL and oauth_v20.authorizationHeaderPrefix. As a
     * result, the JWT constants and the plain OAuth 2.0 constants address the same entries.
     */
    static final String OAUTH_JWT_ACCESS_TOKEN = "oauth.accessToken";
    static final String OAUTH_JWT_INSTANCE_URL = "oauth_v20.instanceURL";
    static final String OAUTH_JWT_AUTH_HEADER_PREFIX = "oauth_v20.authorizationHeaderPrefix";
    static final String OAUTH_JWT_AUTHENTICATION_SERVER_URL ="jwt.authenticationServerUrl";
    /**
     * jwt.keystoreAlias, jwt.keyAlias and jwt.proxyAlias are strings distinct from
     * cn.keystoreAlias, cn.webproxyAlias and hp.proxyAlias. A value set under one of them does not
     * fill the others.
     */
    static final String OAUTH_JWT_KEYSTORE_ALIAS ="jwt.keystoreAlias";
    static final String OAUTH_JWT_KEY_ALIAS ="jwt.keyAlias";
    static final String OAUTH_JWT_PROXY_ALIAS = "jwt.proxyAlias";
    static final String OAUTH_JWT_OMIT_PADDING = "jwt.omitPadding";
    // JwT Client Assertion Constants
    static final String JWT_CLIENT_ASSERTION_GRANT_TYPE = "jwt.client.assertion.grant_type"; 
    /**
     * These keys end in the OAuth parameter names grant_type, client_assertion_type and
     * client_assertion. CLIENT_ASSERTION_TYPE_CONSTANT below holds the standard value for the
     * client assertion type.
     */
    static final String JWT_CLIENT_ASSERTION_TYPE_CONSTANT = "jwt.client.assertion.client_assertion_type";
    static final String JWT_CLIENT_ASSERTION_JWT_TOKEN = "jwt.client.assertion.client_assertion";

    /**
     * These hold the standard OAuth 2.0 grant_type values, not keys.
     */
    static final String CLIENT_CREDENTIALS = "client_credentials";
    static final String AUTHORIZATION_CODE = "authorization_code";
    /**
     * This is the standard URN for a JWT bearer client assertion. It is a fixed identifier rather
     * than a key in this module's namespace, so its text stays verbatim.
     */
    static final String CLIENT_ASSERTION_TYPE_CONSTANT = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    
    /**
     * These are values for the oauth_v20.accessTokenRefreshURLRequest entry, written as readable
     * text with spaces. The third value, Custom ESB Service, pairs with the custom service name
     * key below.
     */
    static final String OAUTH_TOKEN_REFRESH_URL_REQUEST_QUERYSTRING = "URL Query String";
    static final String OAUTH_TOKEN_REFRESH_URL_REQUEST_POSTBODY = "Body Query String";

    // OAUTH_TOKEN_REFRESH_URL_REQUEST_ESB denoted the custom esb service
    static final String OAUTH_TOKEN_REFRESH_URL_REQUEST_ESB = "Custom ESB Service";
    static final String OAUTH_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME = "oauth_v20.accessTokenRefreshCustomESBService";
    /**
     * This is a value rather than a key and holds a service name. Contrast the key on the previous
     * line, whose stored value is the custom service name.
     */
    static final String OAUTH_TOKEN_REFRESH_JWT_DEFAULT_ESB_SERVICE = "cloudstreams.oauth:jsonWebTokenFlow";

    static final String OAUTH_AUTH_HEADER_PREFIX = "oauth_v20.authorizationHeaderPrefix";
    /**
     * These are values for the oauth_v20.authorizationHeaderPrefix entry. Bearer is the standard
     * HTTP scheme word placed before an OAuth 2.0 token in an Authorization header.
     */
    static final String OAUTH_AUTH_HEADER_PREFIX_OAUTH = "OAuth";
    static final String OAUTH_AUTH_HEADER_PREFIX_BEARER = "Bearer";

    // Request Headers
    static final String RH_HEADER_NAMES = "rh.requestHeaderNames";
    /**
     * Header names and header values are kept under two parallel keys here.
     * ContextPropertyConstants instead declares the single key rh.requestHeaders.
     */
    static final String RH_HEADER_VALUES = "rh.requestHeaderValues";

    // AWS Credential Properties
    static final String AWS_ACCESS_KEY = "aws.accessKey";
    static final String AWS_SECRET_KEY = "aws.secretKey";
    static final String AWS_REGION = "aws.region";
    static final String AWS_AUTH_SCHEME_TYPE = "aws.authSchemeType";
    /**
     * These are values for aws.authSchemeType. aws_v2 and aws_v4 name the AWS Signature Version 2
     * and 4 schemes, and aws_s3 is a third variant.
     */
    static final String AWS_AUTH_SCHEME_TYPE_V2 = "aws_v2";
    static final String AWS_AUTH_SCHEME_TYPE_S3 = "aws_s3";
    static final String AWS_AUTH_SCHEME_TYPE_V4 = "aws_v4";
    static final String AWS_AUTH_TOKENS = "aws.authTokens";
    static final String AWS_API_VERSION = "aws.apiVersion";

    // Aws Signing Algorithm properties
    static final String AWS_SIGNING_ALGORITHM = "aws.signingAlgorithm";
    /**
     * These are the standard Java Cryptography Architecture Mac names for HMAC with SHA-1 and HMAC
     * with SHA-256. They are values for aws.signingAlgorithm.
     */
    static final String AWS_SIGNING_ALGORITHM_HMAC_SHA1 = "HmacSHA1";
    static final String AWS_SIGNING_ALGORITHM_HMAC_SHA256 = "HmacSHA256";
    static final String AWS_ACTION = "aws.action";
    static final String AWS_SERVICE = "aws.service";

    // Azure Credential Properties
    static final String AZURE_SAS_AUTH_SCHEME_TYPE = "azure.sasAuthSchemeType";
    /**
     * These are values for azure.sasAuthSchemeType, one for each shared access signature kind:
     * account, service and user delegation.
     */
    static final String AZURE_ACCOUNT_SAS_AUTH_SCHEME = "azure_account_sas";
    static final String AZURE_SERVICE_SAS_AUTH_SCHEME = "azure_service_sas";
    static final String AZURE_USER_DELEGATION_SAS_AUTH_SCHEME = "azure_user_delegation_sas";
    static final String AZURE_API_VERSION = "azure.apiVersion";
    static final String AZURE_ACCOUNT_KEY = "azure.accountKey";
    static final String AZURE_ACCOUNT_NAME = "azure.accountName";
    static final String AZURE_SIGNED_VERSION = "azure.signedVersion";
    static final String AZURE_SIGNED_SERVICES = "azure.signedServices";
    static final String AZURE_SIGNED_RESOURCE = "azure.signedResource";
    static final String AZURE_SIGNED_RESOURCE_TYPES = "azure.signedResourceTypes";
    static final String AZURE_SIGNED_PERMISSION = "azure.signedPermission";
    static final String AZURE_SIGNED_DIRECTORY_DEPTH = "azure.signedDirectoryDepth";
    static final String AZURE_SIGNED_IDENTIFIER = "azure.signedIdentifier";
    static final String AZURE_SIGNED_ENCRYPTION_SCOPE = "azure.signedEncryptionScope";
    static final String AZURE_SIGNED_START = "azure.signedStart";
    static final String AZURE_SIGNED_EXPIRY = "azure.signedExpiry";
    static final String AZURE_SIGNED_OBJECT_ID = "azure.signedObjectId";               
    static final String AZURE_SNAPSHOT_ID = "azure.snapshotId";       
    static final String AZURE_VERSION_ID = "azure.versionId";   
    static final String AZURE_SIGNED_TENANT_ID = "azure.signedTenantId";   
    static final String AZURE_SIGNED_CORRELATION_ID = "azure.signedCorrelationId";  
    static final String AZURE_SIGNED_KEY_START_TIME = "azure.signedKeyStartTime";
    static final String AZURE_SIGNED_KEY_EXPIRY_TIME = "azure.signedKeyExpiryTime";
    static final String AZURE_SIGNED_KEY_SERVICE = "azure.signedKeyService";
    static final String AZURE_SIGNED_AUTHORIZED_OBJECTID = "azure.signedAuthorizedObjectId";
    static final String AZURE_SIGNED_UNAUTHORIZED_OBJECTID = "azure.signedUnauthorizedObjectId";
    static final String AZURE_SIGNED_IP = "azure.signedIP";
    static final String AZURE_SIGNED_PROTOCOL = "azure.signedProtocol";
    static final String AZURE_CANONICALIZED_RESOURCE = "azure.canonicalizedResource";
    static final String AZURE_SIGNATURE = "azure.signature";
    static final String AZURE_RESPONSE_CONTENT_DISPOSITION = "azure.responseContentDisposition";
    static final String AZURE_RESPONSE_CONTENT_TYPE = "azure.responseContentType";
    static final String AZURE_RESPONSE_CONTENT_ENCODING = "azure.responseContentEncoding";
    static final String AZURE_RESPONSE_CONTENT_LANGUAGE = "azure.responseContentLanguage";
    static final String AZURE_RESPONSE_CACHE_CONTROL = "azure.responseCacheControl";        
    static final String AZURE_QUEUE_NAME = "azure.queueName";
    static final String AZURE_TABLE_NAME = "azure.tableName";
    /**
     * These four keys bound a table range by partition key and row key, as a start pair and an end
     * pair.
     */
    static final String AZURE_START_PK = "azure.startPk";
    static final String AZURE_START_RK = "azure.startRk";
    static final String AZURE_END_PK = "azure.endPk";
    static final String AZURE_END_RK = "azure.endRk";
    static final String AZURE_ENDPOINT_SUFFIX = "azure.endpointSuffix";
    static final String AZURE_SAS_TOKEN = "azure.sasToken";
    static final String AZURE_SAS_USE_STORED_ACCESS_POLICY = "azure.useStoredAccessPolicy";
    static final String AZURE_SIGNED_SNAPSHOT_TIME = "azure.signedSnapshotTime";
    static final String AZURE_RESOURCE_NAME = "azure.resourceName";
    static final String AZURE_BLOB_NAME = "azure.blobName";
    static final String AZURE_CONTAINER_NAME = "azure.containerName";
    static final String AZURE_FILE_NAME = "azure.fileName";
    static final String AZURE_SHARE_NAME = "azure.shareName";
    /**
     * Unlike its neighbours, this key has no azure. prefix. Any lookup by that prefix would not
     * match it.
     */
    static final String AZURE_REFRESH_TOKEN_AFTER_EXPIRY = "refreshTokenAfterExpiry";

    // OAuth V2.1 specific fields
    static final String OAUTH_V21_REFRESH_ACCESS_TOKEN = "oauth_v21.refreshAccessToken";
    /**
     * The oauth_v21. keys repeat the oauth_v20. refresh, custom service and header prefix suffixes
     * under their own prefix, so the two versions never share an entry.
     * accessTokenRefreshGrantType has no oauth_v20 counterpart in this interface.
     */
    static final String OAUTH_V21_REFRESH_TOKEN = "oauth_v21.refreshToken";
    static final String OAUTH_V21_TOKEN_REFRESH_URL = "oauth_v21.accessTokenRefreshURL";
    static final String OAUTH_V21_TOKEN_REFRESH_GRANT_TYPE = "oauth_v21.accessTokenRefreshGrantType";
    static final String OAUTH_V21_TOKEN_REFRESH_REQUEST_TYPE = "oauth_v21.accessTokenRefreshRequestType";
    static final String OAUTH_V21_TOKEN_REFRESH_CUSTOM_ESB_SERVICE_NAME = "oauth_v21.accessTokenRefreshCustomESBService";
    static final String OAUTH_V21_AUTH_HEADER_PREFIX = "oauth_v21.authorizationHeaderPrefix";
    // Prefix for custom OAuth V2.1 profile fields
    static final String OAUTH_V21_CUSTOM_FIELD_PREFIX = "oauth_v21.cx.";

    // HTTP Provider Properties
    static final String HP_ENDPOINT = "hp.endpoint";
    static final String HP_CONNECTION_TIMEOUT = "hp.connectionTimeout";
    static final String HP_READ_TIMEOUT = "hp.readTimeout";
    static final String HP_IDLE_TIMEOUT = "hp.idleTimeout";
    static final String HP_SOCKET_TCP_NODELAY = "hp.tcpNoDelay";
    static final String HP_USE_COOKIES = "hp.useCookies";
    static final String HP_PROXY_ALIAS = "hp.proxyAlias";
    static final String HP_KEYSTORE_ALIAS = "hp.keystoreAlias";
    static final String HP_TRUSTSTORE_ALIAS = "hp.truststoreAlias";
    static final String HP_PROTOCOL_VERSION = "hp.protocolVersion";
    static final String HP_USER_AGENT = "hp.userAgent";

    // HTTP Provider Endpoint property
    static final String HP_FOLLOW_SERVER_REDIRECTS = "hp.followServerRedirects";
    static final String HP_ALLOW_CIRCULAR_REDIRECTS = "hp.allowCircularRedirects";
    static final String HP_SERVER_REDIRECT_MAX = "hp.serverRedirectMax";
    static final String HP_IS_DEBUG_ENABLED = "hp.isDebugEnabled";

    // Batch Properties
    static final String BU_BACKOFF_INCREMENT = "bu.backoffIncrement";
    static final String BU_MAX_BACKOFF = "bu.maxBackoff";
    static final String BU_MAX_MESSAGE_SIZE = "bu.maxMessageSize";
    static final String BU_NOTIFY_METAEVENTS = "bu.notifyMetaEvents";

    // Error Handling
    static final String EH_IS_ENABLED = "eh.isEnabled";
    static final String EH_RETRY_COUNT = "eh.retryCount";
    static final String EH_ERROR_HANDLER_SERVICE_NAME = "eh.errorHandlerServiceName";
    static final String EH_ERROR_HANDLER_CALLBACK_SERVICE_NAME = "eh.callbackServiceName";
    static final String EH_RUN_AS_USER = "eh.runAsUser";

    // Field caption
    static final String FIELD_NAME = "name"; // (this is the field key, while DISPLAY_NAME is the caption that we want to show the
    // users)
    static final String FIELD_CAPTION = "caption";
    static final String FIELD_SHOW = "show";
    static final String FIELD_ISEDITABLE = "edit";

    // Properties of a FieldMetadata
    static final String NAME           = "name"; // ("name" is the cryptic/internal key, while DISPLAY_NAME is the caption that we want to show the user)
    /**
     * NAME, on the previous line, and FIELD_NAME both hold name, so caption entries and metadata
     * entries use that one key.
     */
    static final String IS_HIDDEN      = "isHidden";
    static final String MODEL_TYPE     = "modelType";
    
    static final String DISPLAY_NAME   = "displayName";
    static final String IS_ENCRYPTED   = "isEncrypted";
    static final String IS_CONTEXT_PROPERTY = "isContextProperty";
    static final String  IS_MULTI_SELECT = "isMultiSelect";
    static final String IS_DEV_PROPERTY = "isDevProperty";
    static final String IS_OVERRIDE = "isOverride";
    /**
     * IS_RUNTIME_VARIABLE holds the short isRuntime, while RUNTIME_VARIABLE holds the plural
     * runtimeVariables. These are two different keys.
     */
    static final String IS_RUNTIME_VARIABLE = "isRuntime";
    static final String RUNTIME_VARIABLE = "runtimeVariables";

    static final String SCHEMA_TYPE = "schemaType";
    static final String IS_REQUIRED = "isRequired";
    static final String IS_ARRAY = "isArray";

    static final String ALLOWED_VALUES = "allowedValues";
    static final String DYNAMIC_VALUES = "dynamicValues";
    static final String DEFAULT_VALUE  = "defaultValue";
    static final String DESCRIPTION    = "description";
    static final String LOOKUP_SERVICE = "lookupService";
    
    /**
     * These are display labels for the metadata keys above, paired by constant name. For example,
     * CAPTION_IS_HIDDEN labels IS_HIDDEN and CAPTION_IS_ARRAY labels IS_ARRAY with the text Array.
     */
    static final String CAPTION_IS_HIDDEN = "Hidden";
    static final String CAPTION_DISPLAY_NAME = "Name";
    static final String CAPTION_IS_ENCRYPTED = "Encrypted";
    static final String CAPTION_SCHEMA_TYPE = "Schema Type";
    static final String CAPTION_IS_REQUIRED = "Required";
    static final String CAPTION_IS_ARRAY = "Array";
    static final String CAPTION_MODEL_TYPE = "Model Type";
    static final String CAPTION_ALLOWED_VALUES = "Allowed Values";
    static final String CAPTION_DYNAMIC_VALUES  =    "Dynamic Values";
    static final String CAPTION_CONTEXT_PROPERTY = "Context Property";
    static final String CAPTION_DEV_PROPERTY = "Development Property";
    static final String CAPTION_DEFAULT_VALUE  = "Default Value";
    static final String CAPTION_DESCRIPTION = "Description";
    static final String CAPTION_LOOKUP_SERVICE = "Lookup Service";
    static final String CAPTION_IS_MULTI_SELECT = "Multi Select";
    static final String IDATA_KEY_GRP_METADATA = "groupMetadata";
    static final String IDATA_KEY_FIELD_METADATA = "fieldMetadata";

    /**
     * These are typed Class tokens for the api types FieldType and FieldTypeMetadata. The generic
     * parameter lets code that takes a Class<T> receive the matching type without a cast.
     */
    static final Class<FieldType> FIELD_TYPE_CLASS = FieldType.class;
    static final Class<FieldTypeMetadata> FIELD_TYPE_METADATA_CLASS = FieldTypeMetadata.class;
    /**
     * These are the labels for IS_OVERRIDE and IS_RUNTIME_VARIABLE, declared after the class
     * tokens rather than with the other captions.
     */
    static final String CAPTION_IS_OVERRIDE = "Overridable";
    static final String CAPTION_IS_RUNTIME_VARIABLE = "Runtime Variable";
    static final String SAVE_NODE = "saveNode";
    static final String IS_FORMATTABLE = "isFormattable";
    /**
     * This is the caption for IS_FORMATTABLE. It is written as a single word, while the other
     * caption strings use spaces between words.
     */
    static final String CAPTION_IS_FORMATTABLE = "FormattingSupported";
}
