/*
 * Supplies OAuth 2.0 credentials and headers for a configured alias. refresh looks up the alias's
 * details, keeps them in a field and asks them to refresh. getExpiresTime reads that kept copy, so
 * it depends on a prior refresh, while credentials go back to the alias lookup on each call.
 */
package com.zallador.cloudstreams.streaming.api.client.security.oauth;

import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.OAuthorizationHeaderFactory;
import com.zallador.cloudstreams.config.oauth.OauthV20AccessDetails;
import com.zallador.cloudstreams.config.oauth.RequestInfo;

public class OAuth2AliasAuthnProvider extends AbstractOAuthAliasAuthProvider
{
    /**
     * Set only by refresh and null until refresh has run; getExpiresTime casts it to OAuth 2.0
     * details.
     */
    BaseOauthAccessDetails details = null;

    public OAuth2AliasAuthnProvider(String oauthAlias)
    {
        super(oauthAlias);
    }

    @Override public void refresh()
    {
        details = getOAuthDetails();
        if (details instanceof OauthV20AccessDetails) {
            try {
                ((OauthV20AccessDetails)details).refresh();
            }
            catch (Exception e) {
                // A refresh failure is logged twice, once with the message text and once with the
                // exception, and is never rethrown.
                streamingLogger.error("0103.0079", new String[] { e.getLocalizedMessage() });
                streamingLogger.error("0103.0050", e);
            }
        }
    }

    @Override public TokenCredential getCredential() {
        return new TokenCredential(getAccessToken());
    }

    @Override
    public String getAuthorizationHeader(RequestInfo reqInfo)
    {
        return new OAuthorizationHeaderFactory(getOAuthAlias()).headerFor();
    }

    public long getExpiresTime()
    {
        return ((OauthV20AccessDetails)details).getExpiresInTime();
    }
}
