package com.zallador.cloudstreams.conn.impl.auth.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.config.oauth.OauthV10aAccessDetails;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.BaseAuthSchemeActivator;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * The OAuthActivator is responsible for activating the OAuth authentication scheme.
 */
public class OAuthActivator extends BaseAuthSchemeActivator {

	/**
	 * Constructor.
	 *
	 * @param hcConnConfig The httpclient connection configuration.
	 * @param httpClientContext The httpclient context.
	 */
	public OAuthActivator(HCConnectionConfiguration hcConnConfig, HttpClientContext httpClientContext) {
		super(hcConnConfig, httpClientContext);
	}

	/**
	 * Registers the OAuth scheme and credentials for the target and adds the
	 * Authorization header to the request.
	 *
	 * @param httpRequest The http request to be executed.
	 * @param targetUri The target URI of the request.
	 * @throws Exception if the alias cannot be resolved or the header cannot be built
	 */
	public void activate(HttpRequest httpRequest, URI targetUri) throws Exception {

		// if a custom authorization header exists then skip authentication
		if(skipAuthentication(httpRequest) == false) {
			// get the oauth alias
			String aliasName = getContextAttributeAsString("oa.alias_key");

			// get the scheme provider
			OAuthAliasHelperFactory factory = new OAuthAliasHelperFactory(aliasName);

			// The realm stays null for every version except 1.0a. A null realm in AuthScope
			// matches any realm.
			String domain = null;

			// getDetails() caches the lookup, so the second call below does not resolve the alias
			// again.
			if(factory.getDetails() instanceof OauthV10aAccessDetails)
				domain = ((OauthV10aAccessDetails)factory.getDetails()).getRealm();

			// The scheme name from this provider keys both the registry entry and the AuthScope
			// below, so the two always agree.
			AuthSchemeProvider oauthProvider = factory.getSchemeProvider();
			// create the parameterized version of an auth scheme using the provider
			ContextAwareAuthScheme oauthScheme = (ContextAwareAuthScheme)oauthProvider.create(httpClientContext);

			// set the auth scheme registry
			httpClientContext.setAuthSchemeRegistry(this.buildAuthProviderRegistry(oauthScheme.getSchemeName(), oauthProvider));

			// create the credentials
			OAuthCredentials creds = factory.newCredentials();
			// build the oauth authentication scope
			AuthScope oauthScope = new AuthScope(targetUri.getHost(), targetUri.getPort(), domain, oauthScheme.getSchemeName());
            // set the credentials for the httpclient context
			httpClientContext.getCredentialsProvider().setCredentials(oauthScope, creds);

			// setup the headers in the request
			Header authorizationHeader = oauthScheme.authenticate(creds, httpRequest, httpClientContext);
			// The header is attached up front, so the first request is already signed instead of
			// waiting for a server challenge.
			httpRequest.addHeader(authorizationHeader);
			// print the authorization header after masking the confidential data
			ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0139", "OAuth Authorization Header " + StringUtil.maskSensitiveString(authorizationHeader.getValue()));
		}
	}

	/**
	 * Return the flag indicating if the authentication can be skipped or not
	 *
	 * @param httpRequest The request object
	 * @return boolean The flag indicating if the authentication can be skipped or not
	 */
	public boolean skipAuthentication(HttpRequest httpRequest) {
		// A non-blank Authorization header means the caller supplied its own credentials.
		Header[] headers = httpRequest.getHeaders("Authorization");

		// Blank headers are removed as a side effect. Scanning stops at the first non-blank one,
		// so blank headers after it are left in place.
		if((headers != null) && (headers.length > 0)) {
			for(Header header : headers) {
			    if (header.getValue() != null && header.getValue().trim().length() > 0)
				    return true;
				else httpRequest.removeHeader(header);
			}
		}
		// This is reached when there is no header or when every header was blank and has been
		// removed.
		return false;
	}
}
