package com.zallador.cloudstreams.conn.impl.auth;

/**
 * Enumeration of the supported authentication scheme for an HTTP client adapter.
 */
public enum AuthSchemeType {
    /**
     * Constant names are matched exactly by AuthSchemeType.valueOf against context attribute
     * values, so renaming one breaks existing configurations.
     */
    azure_account_sas,     // Azure SAS Token or Account SAS authentication.
    azure_service_sas,     // Azure SAS Token or Service SAS authentication.
    azure_user_delegation_sas, // Azure User Delegation SAS authentication, not supported
    oauth1_0a,  // OAuth 1.0a authentication.
    oauth2_0,   // OAuth 2.0 authentication.
    oauth2_1,   // OAuth 2.1 authentication
    aws_v2,     // AWS Signature V2 authentication
    aws_s3,     // AWS S3 authentication
    aws_v4,     // AWS Signature V4 authentication
    spnego,     // SPNEGO authentication
    basic;      // Basic authentication.
}
