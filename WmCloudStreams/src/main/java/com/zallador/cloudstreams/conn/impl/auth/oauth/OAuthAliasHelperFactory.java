/*
 * Turns an OAuth alias name into its stored access details and, from the OAuth version in those
 * details, builds the credentials and the HttpClient scheme provider used to sign requests. The
 * details are fetched lazily through the configured details manager bean on first use and cached
 * in the instance, so one factory serves getDetails, getSchemeProvider and newCredentials with a
 * single lookup. The activator calls these in that order for each request it authenticates. A bad
 * alias, a missing manager or an unsupported version is reported as an IllegalArgumentException
 * carrying a localized resource message.
 */
package com.zallador.cloudstreams.conn.impl.auth.oauth;

import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.EncodedParam;
import com.zallador.cloudstreams.config.oauth.OAuthV20JWTAccessDetails;
import com.zallador.cloudstreams.config.oauth.OAuthV20JWTClientAssertionAccessDetails;
import com.zallador.cloudstreams.config.oauth.OauthAccessDetailsManager;
import com.zallador.cloudstreams.config.oauth.OauthV10aAccessDetails;
import com.zallador.cloudstreams.config.oauth.OauthVersion;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.IConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.auth.AuthSchemeType;
import com.zallador.pg.util.ConfigUtil;

import org.apache.http.auth.AuthSchemeProvider;

/**
 * Resolves an OAuth alias to its access details and builds the matching
 * credentials and auth scheme provider for the HttpClient.
 */
public class OAuthAliasHelperFactory { 
    private String aliasName;
    /**
     * Cached result of lookupAlias; stays null until getDetails is first called.
     */
    private BaseOauthAccessDetails details;

    /**
     * Only the null or empty check happens here; an unknown alias is not detected until the
     * details are first looked up.
     */
    public OAuthAliasHelperFactory(String inAliasName) {
        if (eitherNullOrEmpty(inAliasName)) {
            String msg = getFactoryLogger().getResourceMessage("0300.0056", new Object[0]);
            throw new IllegalArgumentException(msg);
        }
        this.aliasName = inAliasName;
    }

    public OAuthCredentials newCredentials() {
        OAuthCredentials returnCreds = null;
        BaseOauthAccessDetails details = getDetails();

        if(details != null){
        	OauthVersion version=details.getOauthVersion();
        	switch (version) {
			case V10a:
                OauthV10aAccessDetails v10aDetails = (OauthV10aAccessDetails) details;
                // The signing key is the encoded client secret and the encoded access token secret
                // joined by an ampersand, and it is passed as the credentials password, which
                // OAuthV10aScheme reads back as its signing key.
                String signingKey = EncodedParam.encode(v10aDetails.getClientSecret()) + "&" + EncodedParam.encode(v10aDetails.getAccessTokenSecret());
                returnCreds = new OAuthCredentials(null, v10aDetails.getClientId(), v10aDetails.getAccessToken(), signingKey);
				break;
			case V20:
			case V21:
				returnCreds = new OAuthCredentials(null, details.getClientId(), details.getAccessToken(), null);
				break;
			case V20_JWT:
				// For the JWT variants the issuer, not the client id, goes in the user name slot
				// of the credentials.
				returnCreds = new OAuthCredentials(null, ((OAuthV20JWTAccessDetails)details).getIssuer(), details.getAccessToken(), null);
				break;
			case V20_JWT_CLIENT_ASSERTION:
				returnCreds = new OAuthCredentials(null, ((OAuthV20JWTClientAssertionAccessDetails)details).getIssuer(), details.getAccessToken(), null);
				break;
			default:
        		Object[] params = { version.name() };
				String msg = getFactoryLogger().getResourceMessage("0300.0054", params);
				throw new IllegalArgumentException(msg);
			}
        }
        
        return returnCreds;
    }
    
    public AuthSchemeProvider getSchemeProvider(){
    	BaseOauthAccessDetails details = getDetails();

    	OauthVersion version=details.getOauthVersion();
        AuthSchemeProvider schemeProvider = null;
        
    	switch(version){
    		case V10a:
    			// Scheme providers receive the key of the details rather than the alias name;
    			// OAuthV10aScheme later hands that value to the header factory as its alias.
    			schemeProvider = new OAuthV10aSchemeProvider(details.getKey());
    			break;
    		case V20:
			case V21:
			case V20_JWT:
			case V20_JWT_CLIENT_ASSERTION:
    			schemeProvider = new OAuthV20SchemeProvider(details.getKey());
    			break;
    		default:
        		Object[] params = { version.name() };
                String msg = getFactoryLogger().getResourceMessage("0300.0055", params);
                throw new IllegalArgumentException(msg);
    	}
    	
		return schemeProvider;
    }

	public  AuthSchemeType getAuthSchemeType() {
		AuthSchemeType authSchemeType = null;
		// Unlike the other methods this does a fresh lookup and does not fill the cached details.
		// V10a maps to oauth1_0a, V21 to oauth2_1, and every other version, the JWT ones included,
		// to oauth2_0.
		BaseOauthAccessDetails details = lookupAlias(this.aliasName);
		if ( details != null ) {
			OauthVersion version=details.getOauthVersion();
			if(OauthVersion.V10a == version) {
				authSchemeType = AuthSchemeType.oauth1_0a;
			}else if(OauthVersion.V21 == version) {
				authSchemeType = AuthSchemeType.oauth2_1;
			} else {
				authSchemeType = AuthSchemeType.oauth2_0;
			}
		}
		return authSchemeType;
	}
    
	private static BaseOauthAccessDetails lookupAlias(String inAliasName) {
		OauthAccessDetailsManager mgr = getOauthDetailsManager();
		
        BaseOauthAccessDetails newDetails = mgr.lookupDetails(inAliasName);
        
		if (newDetails == null) {
			Object[] params = { inAliasName };
            String msg = getFactoryLogger().getResourceMessage("0300.0057", params);
			throw new IllegalArgumentException(msg);
		}
		return newDetails;
	}

	private static OauthAccessDetailsManager getOauthDetailsManager() {
		// The manager is taken from the configuration bean registry by name; a missing bean is
		// reported as an argument error.
		Object mgrObj = ConfigUtil.getInstance().getBean("oauthDetailsManager");

		if(mgrObj == null){
            String msg = getFactoryLogger().getResourceMessage("0300.0058", new Object[0]);
			throw new IllegalArgumentException(msg);
		}
		
		return (OauthAccessDetailsManager) mgrObj;
	}

	protected BaseOauthAccessDetails getDetails() {
        if (details == null) {
            details = lookupAlias(aliasName);
        }
        return details;
    }

	private static boolean eitherNullOrEmpty(String inString) {
        return inString == null || inString.length() == 0;
    }
	
	private static IConnectionFactoryLogger getFactoryLogger(){
        return ConnectionFactoryLogger.getInstance();
    }

}
