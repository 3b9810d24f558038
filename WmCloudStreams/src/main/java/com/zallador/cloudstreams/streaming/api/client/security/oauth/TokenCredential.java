/*
 * Holds a single token string as a credential, returned unchanged by getToken.
 */
package com.zallador.cloudstreams.streaming.api.client.security.oauth;

import com.zallador.cloudstreams.streaming.api.client.security.ICredential;

public class TokenCredential implements ICredential {
    String token;

    public TokenCredential(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
