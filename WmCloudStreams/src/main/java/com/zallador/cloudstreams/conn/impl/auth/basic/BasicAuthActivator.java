/*
 * Sets up HttpClient credentials for either NTLM or Basic authentication from the domain,
 * username, password and scheme type stored as context attributes. The value "ntlm" selects NTLM
 * credentials that carry the local host name as workstation. Any other value selects Basic
 * username/password credentials, which can also be sent preemptively as an Authorization header on
 * the request. In both cases the chosen scheme name and its factory are then installed as the
 * context's auth scheme registry through the inherited buildAuthProviderRegistry.
 */
package com.zallador.cloudstreams.conn.impl.auth.basic;

import com.zallador.cloudstreams.conn.impl.ContextPropertyConstants;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.BaseAuthSchemeActivator;

import java.net.InetAddress;
import java.net.URI;

import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;

/**
 * Supports both Basic and NTLM schemes
 */
public class BasicAuthActivator extends BaseAuthSchemeActivator implements
		ContextPropertyConstants {

	public BasicAuthActivator(HCConnectionConfiguration hcConnConfig,
            HttpClientContext httpClientContext) {
		super(hcConnConfig, httpClientContext);
	}

	@Override
	public void activate(HttpRequest httpRequest, URI targetUri) throws Exception {
		String domain = getContextAttributeAsString(CR_DOMAIN);
		String username = getContextAttributeAsString(CR_USERNAME);
		String password = getContextAttributeAsString(CR_PASSWORD);
		String authSchemeType = getContextAttributeAsString(CR_AUTH_SCHEME_TYPE);

		String schemeName = null;
		AuthSchemeProvider authSchemeProvider = null;
		//CHECKSTYLE:OFF
		String workstation = null;
		// The lookup runs before the scheme is known, so an UnknownHostException propagates out of
		// activate for Basic as well as NTLM; an empty host name leaves the workstation null.
		String hostName = InetAddress.getLocalHost().getHostName();
		if (hostName != null && hostName.length() > 0) {
			workstation = hostName;
		}
		//CHECKSTYLE:ON
		if (authSchemeType.equals("ntlm")) {
            // This NTLMScheme instance only supplies the scheme name, which is used in the second
            // AuthScope and in the registry.
            NTLMScheme ntlmScheme = new NTLMScheme();
			schemeName = ntlmScheme.getSchemeName();
			authSchemeProvider = new NTLMSchemeFactory();
			NTCredentials ntCreds = new NTCredentials(username, password,
					workstation, domain);

			
			// NTLM credentials are registered both for the target host and port with any realm
			// and scheme, and for the target host, port, realm and scheme.
			httpClientContext.getCredentialsProvider().setCredentials(new AuthScope(targetUri.getHost(),
					targetUri.getPort()), ntCreds);
			httpClientContext.getCredentialsProvider().setCredentials(new AuthScope(targetUri.getHost(),
					targetUri.getPort(), domain, schemeName), ntCreds);

		}else {
            // Could be Basic scheme
            BasicScheme basic = new BasicScheme();
			// An empty domain becomes null, which AuthScope treats as any realm, so the
			// credentials match whatever realm the server's challenge names.
			if (StringUtils.isEmpty(domain)) {
				domain = null;
			}
			schemeName = basic.getSchemeName();
			authSchemeProvider = new BasicSchemeFactory();
			UsernamePasswordCredentials userCreds = new UsernamePasswordCredentials(
					username, password);

			httpClientContext.getCredentialsProvider().setCredentials(
					new AuthScope(targetUri.getHost(), targetUri.getPort(), domain,
							schemeName), userCreds);
			// When preemptive, the Basic header is computed now and added to the request, so
			// credentials go out on the first request instead of after a 401 challenge.
			boolean isPreemptive = Boolean.valueOf(
					hcConnConfig.getCredConfig().isPreemptive()).booleanValue();
			if (isPreemptive) {
				Header authorizationHeader = basic.authenticate(userCreds,
						httpRequest, httpClientContext);
				httpRequest.addHeader(authorizationHeader);
			}			
		}
		// Set the AuthSchemeRegistry now
		httpClientContext.setAuthSchemeRegistry(buildAuthProviderRegistry(
				schemeName, authSchemeProvider));
	}

	@Override
	public boolean skipAuthentication(HttpRequest httpRequest) {
		return false;
	}

}
