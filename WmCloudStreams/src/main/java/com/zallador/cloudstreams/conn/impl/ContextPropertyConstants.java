package com.zallador.cloudstreams.conn.impl;

/**
 * Many names here repeat ConnectionFieldConstants with identical strings, so both address the same
 * fields. A class implementing both interfaces cannot use such a name unqualified, because the
 * reference is ambiguous even though the values are equal.
 */
public interface ContextPropertyConstants {

    // Framework Context Properties
    static final String CF_CONN_CONFIG_ALIAS = "cf.connConfigAlias";

    // Connection Context Properties - provider
    static final String CN_PROVIDER_URL = "cn.providerUrl";
    static final String CN_SESSION_TOKEN = "cn.sessionToken";
    static final String CN_SERVICE_CONTEXT = "cn.serviceContext";

    // Connection Context Properties - global
    static final String CN_WEBPROXY_ALIAS = "cn.webproxyAlias";
    static final String CN_ENABLE_COMPRESSION = "cn.enableCompression";
    
    // TLS Key alias and passwords
    static final String CN_KEYSTORE_ALIAS = "cn.keystoreAlias";
    // TLS Client key alias and Password
    static final String CN_CLIENTKEY_ALIAS = "cn.clientKeyAlias";
    static final String CN_CLIENTKEY_PASSWORD = "cn.clientKeyPassword";

    // Connection Context Properties - Basic/NTLM Authentication
    static final String CR_DOMAIN = "cr.securityRealm";
    static final String CR_USERNAME = "cr.username";
    static final String CR_PASSWORD = "cr.password";

    static final String CR_AUTH_SCHEME_TYPE = "cr.authSchemeType";
    static final String CR_AUTH_SCHEME_ACTIVATOR_FACTORY = "cr.authSchemeFactory";

    // Connection Context Properties - OAuth
    // 'oa' means OAuth
    static final String OA_ALIAS_KEY = "oa.alias_key";

    // OAuth credential fields
    static final String OAUTH_ACCESS_TOKEN = "oauth.accessToken";

    static final String OAUTH_CONSUMER_SECRET = "oauth.consumerSecret";
    static final String OAUTH_CONSUMER_ID = "oauth.consumerId";

    // OAuth JWT AuthenticationServer Issuer 
    static final String OAUTH_JWT_CLAIM_ISSUER = "oauth_v20.iss";

    // Connection Context Properties - Amazon Web Services

    static final String AWS_AUTH_TOKENS = "aws.authTokens";
    /**
     * The AWS keys match ConnectionFieldConstants string for string, so they must change in both
     * places together.
     */
    static final String AWS_ACCESS_KEY = "aws.accessKey";
    static final String AWS_SECRET_KEY = "aws.secretKey";
    static final String AWS_AUTH_SCHEME_TYPE = "aws.authSchemeType";
    static final String AWS_REGION = "aws.region";

    // Connection Context Properties - Azure

    static final String AZURE_SAS_AUTH_SCHEME_TYPE = "azure.sasAuthSchemeType";

    // Connection Context Properties - Request Headers
    static final String RH_REQUEST_HEADERS = "rh.requestHeaders";

    // SNI Server name 
    static final String CN_SNI_SERVER_NAME = "cn.sniServerName";
}
