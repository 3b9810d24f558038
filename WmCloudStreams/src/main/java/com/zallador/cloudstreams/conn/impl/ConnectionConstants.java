/*
 * Collects shared string constants for the connection layer: config group aliases, HTTP client
 * factory aliases, default HTTP and security values, and property keys. Because this is an
 * interface, every field is implicitly public, static and final, and a class that implements it
 * can use the names without qualification.
 */
package com.zallador.cloudstreams.conn.impl;

public interface ConnectionConstants {
    
	/**
	 * Field keys for a keystore alias and a key alias.
	 */
	public static final String CONNECTION_KEYSTORE_ALIAS = "keyStoreAlias";
    public static final String CONNECTION_KEY_ALIAS = "keyAlias";

    /**
     * Config group aliases; lookups such as getConfigFieldValues(groupAlias) compare strings
     * exactly, so spelling and case must stay as written.
     */
    public static final String CONNECTION_GROUP_ALIAS = "connection";
    public static final String CREDENTIALS_GROUP_ALIAS = "credentials";
    public static final String REQUEST_HEADER_GROUP_ALIAS = "requestHeaders";
    public static final String PROTOCOL_GROUP_ALIAS = "protocol";
    public static final String CUSTOM_GROUP_ALIAS = "custom";
    public static final String OAUTH_GROUP_ALIAS = "oauth";
    public static final String OAUTH_V10a_GROUP_ALIAS = "oauth_v10a";
    /**
     * OAuth 2.0 has separate aliases for the authorization code, JWT and JWT client assertion
     * variants.
     */
    public static final String OAUTH_V20_GROUP_ALIAS = "oauth_v20";
    public static final String OAUTH_V20_AUTH_CODE_GROUP_ALIAS = "oauth_v20_authorization_code";
    public static final String OAUTH_V20_JWT_GROUP_ALIAS = "oauth_v20_jwt";
    public static final String OAUTH_V20_JWT_CLIENT_ASSERTION_GROUP_ALIAS = "oauth_v20_jwt_client_assertion";
    public static final String AWS_V2_GROUP_ALIAS = "aws_v2";
    public static final String AWS_S3_GROUP_ALIAS = "aws_s3";
    public static final String AWS_V4_GROUP_ALIAS = "aws_v4";
    public static final String AZURE_ACCOUNT_SAS_ALIAS = "azure_account_sas";
    public static final String AZURE_SERVICE_SAS_ALIAS = "azure_service_sas";
    public static final String AZURE_USER_DELEGATION_SAS_ALIAS = "azure_user_delegation_sas";
    public static final String HTTP_PARAMS_GROUP_ALIAS = "httpParams";
    public static final String BAYEUX_GROUP_ALIAS = "bayeux";
    public static final String ERROR_HANDLER_GROUP_ALIAS = "errorHandler";
    public static final String LOGGER_GROUP_ALIAS = "bayeux";
    
    /**
     * Factory aliases are hyphenated identifiers, distinct from the group aliases above.
     */
    public static final String HC_HTTP_CLIENT_FACTORY_ALIAS = "hc-httpClient";
    public static final String JETTY_HTTP_CLIENT_COMETD_BAYEUX_CLIENT_FACTORY_ALIAS = "jetty-httpClient-cometd-bayeuxClient";	
    public static final String JETTY_HTTP_CLIENT_FACTORY_ALIAS = "jetty-httpClient";
    public static final String HTTP_METHOD = "httpMethod";


    /**
     * The default provider URL is the loopback address over plain HTTP.
     */
    public static final String PROVIDER_URL_DEFAULT = "http://127.0.0.1";
    public static final String SESSION_ENDPOINT = "session.endpoint";
    /**
     * Holds the same value as OAUTH_GROUP_ALIAS.
     */
    public static final String OAUTH_GROUP = "oauth";
    // HttpClient Default Values
    public static final String PR_HTTP_ELEMENT_CHARSET_DEFAULT = "US-ASCII";
    public static final String PR_HTTP_CONTENT_CHARSET_DEFAULT = "ISO-8859-1";
    /**
     * Two user-agent defaults that differ only in capitalization, so they do not match in an exact
     * comparison.
     */
    public static final String PR_USER_AGENT_DEFAULT = "Cloudstreams";
    public static final String HP_USER_AGENT_DEFAULT = "CloudStreams";

    /**
     * TLS, PKIX and JKS are standard Java names for an SSLContext protocol, a TrustManagerFactory
     * algorithm and a KeyStore type.
     */
    public static final String DEFAULT_SECURITY_ALGORITHM = "TLS";
    public static final String DEFAULT_SECURITY_TRUST_ALGORITHM = "PKIX";
    public static final String ENTRUST_SECURITY_ALGORITHM = "Entrust";
    public static final String ENTRUST_SECURITY_PROVIDER = "com.entrust.toolkit.security.provider.Entrust";
    public static final String DEFAULT_SECURITY_STORE_TYPE = "JKS";

    //HttpClient Factory Property Keys
    public static final String USE_APACHE_DEFAULT_FACTORY = "cls.connfactory.useApacheFactory";
    public static final String APACHE_HOST_VERIFIER = "cls.connfactory.apacheHostVerifier";  

    /**
     * Full dotted setting names, looked up as whole keys.
     */
    public static final String TRUST_BY_DEFAULT_WATT_KEY = "watt.security.cert.wmChainVerifier.trustByDefault";    
    public static final String IS_JSSE_ENABLED_KEY = "watt.net.ssl.client.useJSSE";
    /**
     * Short keys for keystore, truststore and automatic handshake settings, separate from the
     * dotted keys above.
     */
    public static final String JSSE_KEY_STORE_KEY = "keyStore";
    public static final String JSSE_TRUST_STORE_KEY = "trustStore";
    public static final String JSSE_AUTO_HANDSHAKE_KEY = "autoHandshake";
    
    /**
     * Two more group aliases kept outside the main block, following its lowercase naming.
     */
    public static final String CONNECTION_MANAGER_GROUP_ALIAS = "connectionManager";
    
    public static final String OAUTH_V21_GROUP_ALIAS = "oauth_v21";
}
