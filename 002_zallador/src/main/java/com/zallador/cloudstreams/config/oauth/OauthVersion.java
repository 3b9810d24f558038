package com.zallador.cloudstreams.config.oauth;

/**
 * The supported versions of OAuth.
 */
public enum OauthVersion {
    /**
     * OAuth version 1.0a.
     */
    V10a,
    
    /**
     * OAuth version 2.0.
     */
    V20;
}
