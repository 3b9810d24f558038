/*
 * Prepares SPNEGO authentication for one request on a shared HttpClientContext. activate reads the
 * domain, username and password from context attributes. It takes a scheme provider from the
 * context, or falls back to HttpClient's SPNegoSchemeFactory, and installs it as the context's
 * auth scheme registry. It then stores credentials scoped to the target host, port, domain and
 * scheme name. When the credential configuration is preemptive, it also builds the Authorization
 * header at once and adds it to the request.
 */
package com.zallador.cloudstreams.conn.impl.auth.spnego;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.impl.ContextPropertyConstants;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.BaseAuthSchemeActivator;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.message.BasicHeader;

public class SPNegoActivator extends BaseAuthSchemeActivator implements ContextPropertyConstants {

    public SPNegoActivator(HCConnectionConfiguration hcConnConfig, HttpClientContext httpClientContext) {
        super(hcConnConfig, httpClientContext);
    }

    @Override
    public void activate(HttpRequest httpRequest, URI targetUri) throws Exception {
        String domain = getContextAttributeAsString(CR_DOMAIN);
        String username = getContextAttributeAsString(CR_USERNAME);
        String password = getContextAttributeAsString(CR_PASSWORD);
        boolean isPreemptive =  Boolean.valueOf(this.hcConnConfig.getCredConfig().isPreemptive());
        // Stays null, so any NTCredentials below carry no workstation name.
        String workstation = null;
        Object factoryAttribute = getContextAttribute(CR_AUTH_SCHEME_ACTIVATOR_FACTORY);
        // use a configured scheme factory if present, otherwise the default SPNEGO one
        Object schemeProvider = (factoryAttribute instanceof AuthSchemeProvider) ?
            (AuthSchemeProvider)factoryAttribute : new SPNegoSchemeFactory();
            // The result is cast to ContextAwareAuthScheme, so a provider creating any other
            // scheme type fails here with a ClassCastException before the context is touched.
            ContextAwareAuthScheme spnegoScheme = (ContextAwareAuthScheme) ((AuthSchemeProvider) schemeProvider)
                    .create(this.httpClientContext);

            // The registry is keyed by the scheme's own name, so a server challenge under that
            // name resolves to this provider.
            Registry<AuthSchemeProvider> authSchemeRegistry = buildAuthProviderRegistry(spnegoScheme.getSchemeName(), (AuthSchemeProvider) schemeProvider);

            this.httpClientContext.setAuthSchemeRegistry(authSchemeRegistry);

        // A non-empty domain yields NTCredentials carrying it; an empty one yields plain username
        // and password credentials.
        Credentials creds = (StringUtil.isEmpty(domain)) ? new UsernamePasswordCredentials(username, password) : new NTCredentials(username, password, workstation, domain);
        // The domain doubles as the scope's realm. A URI written without a port gives -1, which
        // AuthScope treats as any port on that host.
        this.httpClientContext.getCredentialsProvider().setCredentials(new AuthScope(targetUri.getHost(), targetUri.getPort(), domain, spnegoScheme.getSchemeName()), creds);
        if(isPreemptive){
            if (schemeProvider instanceof SPNegoSchemeFactory) {
                // The default SPNEGO scheme only builds a token after it has seen a challenge, and
                // for the host of the route in the context, which the client sets only on execute.
                spnegoScheme.processChallenge(new BasicHeader(AUTH.WWW_AUTH, spnegoScheme.getSchemeName()));
                this.httpClientContext.setAttribute(HttpClientContext.HTTP_ROUTE,
                        new HttpRoute(new HttpHost(targetUri.getHost(), targetUri.getPort(), targetUri.getScheme())));
            }
            // For the default factory, the token is built from the stored credentials together
            // with the route set just above.
            Header authorizationHeader = spnegoScheme.authenticate(creds, httpRequest, this.httpClientContext);
            httpRequest.addHeader(authorizationHeader);
        }
    }

    /**
     * Always false, so requests passing through this activator are never exempt from
     * authentication.
     */
    @Override
    public boolean skipAuthentication(HttpRequest httpRequest) {
        return false;
    }
}
