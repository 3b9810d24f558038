/*
 * Builds OAuth 1.0a authorization headers for a configured alias. Each header call looks up the
 * alias's access details through the base class and derives a signing key from the client and
 * token secrets. It then hands both to OAuthorizationHeaderFactory. Credentials carry the current
 * access token, and refresh does nothing.
 */
package com.zallador.cloudstreams.streaming.api.client.security.oauth;

import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.EncodedParam;
import com.zallador.cloudstreams.config.oauth.OAuthorizationHeaderFactory;
import com.zallador.cloudstreams.config.oauth.OauthV10aAccessDetails;
import com.zallador.cloudstreams.config.oauth.RequestInfo;

public class OAuth10AliasAuthnProvider
    extends AbstractOAuthAliasAuthProvider
{
    public OAuth10AliasAuthnProvider(String oauth10Alias)
    {
        super(oauth10Alias);
    }

    @Override public TokenCredential getCredential()
    {
        return new TokenCredential(getAccessToken());
    }

    @Override public void refresh()
    {
    }

    @Override public String getAuthorizationHeader(final RequestInfo reqInfo)
    {
        // Stays empty when no details exist for the alias, or when header building throws; the
        // exception is logged, not rethrown.
        String authzHdr = "";
        final BaseOauthAccessDetails details = getOAuthDetails();
        if (details != null) {
            String signKey = getOAuth10SigningKey(details);
            // the signing key holds the client and token secrets, so it is masked in the log
            streamingLogger.trace("0103.0060", "********");
            try {
                // The anonymous subclass hands the factory the details fetched above, so the
                // header is built from the same details the signing key came from.
                authzHdr = new OAuthorizationHeaderFactory(getOAuthAlias()) {
                    @Override protected BaseOauthAccessDetails getDetails() {
                        return details;
                    }
                }.headerFor(reqInfo, signKey);
            }
            catch (Exception e) {
                streamingLogger.error("0103.0059", e);
            }
            
        }
        streamingLogger.trace("0103.0061", authzHdr);
        return authzHdr;
    }

    protected String getOAuth10SigningKey(BaseOauthAccessDetails details)
    {
        String signingKey = "";
        // Only OAuth 1.0a details carry both secrets; any other details type yields an empty key.
        if (details instanceof OauthV10aAccessDetails) {
            OauthV10aAccessDetails oauthDetails = (OauthV10aAccessDetails)details;
            // Each secret is encoded before joining with an ampersand, so secrets s1 and s2 give
            // encode(s1) + "&" + encode(s2).
            signingKey = String.format("%s&%s", EncodedParam.encode(oauthDetails.getClientSecret()),
                EncodedParam.encode(oauthDetails.getAccessTokenSecret()));
        }
        return signingKey;
    }
}
