/*
 * Shared base for alias-based OAuth providers. It keeps the alias and resolves it to access
 * details through the OauthAccessDetailsManager bean on every call, so subclasses see the
 * manager's current details rather than a cached copy.
 */
package com.zallador.cloudstreams.streaming.api.client.security.oauth;

import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.OauthAccessDetailsManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.pg.util.ConfigUtil;

public abstract class AbstractOAuthAliasAuthProvider
    implements IAuthnProvider<TokenCredential>, ICloudStreamsLogger
{
    String oauthAlias;

    protected AbstractOAuthAliasAuthProvider(String oauthAlias)
    {
        super();
        this.oauthAlias = oauthAlias;
    }

    protected OauthAccessDetailsManager getOAuthManager()
    {
        return (OauthAccessDetailsManager)ConfigUtil.getInstance().getBean(OauthAccessDetailsManager.DEFAULT_NAME);
    }


    protected String getAccessToken()
    {
        BaseOauthAccessDetails details = getOAuthDetails();
        // No details for the alias yields an empty token rather than null.
        return (details != null ? details.getAccessToken() : "");
    }

    protected BaseOauthAccessDetails getOAuthDetails()
    {
        OauthAccessDetailsManager mgr = getOAuthManager();
        // A missing manager bean yields null, which getAccessToken treats as no details.
        return (mgr != null ? mgr.lookupDetails(oauthAlias) : null);
    }

    public String getOAuthAlias()
    {
        return oauthAlias;
    }
}
