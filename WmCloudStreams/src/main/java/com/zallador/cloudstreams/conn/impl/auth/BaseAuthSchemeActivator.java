package com.zallador.cloudstreams.conn.impl.auth;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Lookup;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;

/**
 * Each scheme extends this class. The constructor prepares a provider registry with Basic and NTLM
 * already registered when the context has a registry.
 */
public abstract class BaseAuthSchemeActivator {
    /** The connection configuration. */
    protected HCConnectionConfiguration hcConnConfig = null;

    /** The Apache HttpContext. */
    protected HttpClientContext httpClientContext = null;
    
    /**
     * Null until setActivatorInterceptor is called; preActivate and postActivate dereference it.
     */
    protected  ActivatorInterceptor activatorInterceptor;

    /** The builder for AuthSchemeProvider objects **/
    protected RegistryBuilder<AuthSchemeProvider> registryBuilder = null;

    /**
     * Construct a base authentication scheme activator with a connection configuration and HttpClient context.
     * 
     * @param hcConnConfig
     *            Connection configuration information.
     * @param httpClientContext
     *            The Apache HTTP context.
     */
    public BaseAuthSchemeActivator(HCConnectionConfiguration hcConnConfig, HttpClientContext httpClientContext) {
        this.hcConnConfig = hcConnConfig;
        this.httpClientContext = httpClientContext;

        // The builder must exist before initAuthProviderRegistry runs, because that method
        // registers into it.
        registryBuilder = RegistryBuilder.<AuthSchemeProvider> create();
        initAuthProviderRegistry();
    }
    
    public abstract boolean skipAuthentication(HttpRequest request);
    
   

    /**
     * Activate the request with any authentication.
     * 
     * @param httpRequest
     *            The client request.
     * @param targetUri
     *            The client request URI.
     * 
     * @throws Exception
     *             Raised by Exception.
     */
    public abstract void activate(HttpRequest httpRequest, URI targetUri) throws Exception;


    /**
     * Retrieves {@link #activatorInterceptor}
     * 
     * @return the activatorInterceptor
     */
    public ActivatorInterceptor getActivatorInterceptor() {
        return activatorInterceptor;
    }

    /**
     * Get a Apache HttpClientContext attributed using the specified name.
     * 
     * @param attributeName
     *            The name of the HttpClientContext attribute.
     * 
     * @return The HttpClientContext.
     */
    protected Object getContextAttribute(String attributeName) {
        // Get the attribute value.
        Object attributeValue = httpClientContext.getAttribute(attributeName);

        return attributeValue;
    }

    /**
     * Get a Apache HttpClientContext attributed using the specified name.
     * 
     * @param attributeName
     *            The name of the HttpClientContext attribute.
     * 
     * @return The HttpClientContext attribute string value..
     */
    protected String getContextAttributeAsString(String attributeName) {
        String attributeStringValue = null;

        // The attribute.
        Object attributeValue = getContextAttribute(attributeName);

        if (attributeValue != null && attributeValue instanceof String) {
            // Cast to string.
            attributeStringValue = (String) attributeValue;
        }

        return attributeStringValue;
    }

    /**
     * Register the given scheme provider and build the AuthSchemeProvider registry.
     * 
     * @param authSchemeName
     *            The auth scheme name.
     * @param authSchemeProvider
     *            The auth scheme provider.
     * 
     * @return The built registry.
     */
    protected Registry<AuthSchemeProvider> buildAuthProviderRegistry(String authSchemeName, AuthSchemeProvider authSchemeProvider) {
        // Registrations accumulate across calls. Each built registry holds every earlier entry
        // plus the Basic and NTLM defaults.
        registryBuilder.register(authSchemeName, authSchemeProvider);
        
        return registryBuilder.build();
    }

    /**
     * Initialize the AuthSchemeProvider registry
     */
    private void initAuthProviderRegistry() {
        // Only the presence of the context's registry is checked; its entries are not copied into
        // the builder.
        Lookup<AuthSchemeProvider> authSchemeRegistry = httpClientContext.getAuthSchemeRegistry();
        if (authSchemeRegistry != null) {
            registryBuilder.register((new BasicScheme()).getSchemeName(), new BasicSchemeFactory());
            registryBuilder.register((new NTLMScheme()).getSchemeName(), new NTLMSchemeFactory());
        }

    }
    
    /**
     * Override this method in Activator implementation to define any post-processing logic that should be applied after the 
     * Activator has performed successful request authentication
     * 
     * @param response
     * @throws Exception
     */
    public void postActivate(HttpResponse response) throws Exception {
        // The interceptor must be set beforehand. The response is unused here and is left to
        // overriding activators.
        activatorInterceptor.postActivateInterceptor();
    }
    
    /**
     * Override this method in Activator implementation to define any pre-processing logic that should be executed before the 
     * Activator should attempt the request authentication
     * 
     * @param response
     * @param uriRequest
     * @param uri
     * 
     * @throws Exception
     */
    public void preActivate(HttpResponse response, HttpUriRequest uriRequest, URI uri) throws Exception {
        // The interceptor must be set beforehand. The arguments are unused here and are left to
        // overriding activators.
        activatorInterceptor.preActivateInterceptor();
    }

    /**
     * sets {@link #activatorInterceptor}
     * @param activatorInterceptor the activatorInterceptor to set
     */
    public void setActivatorInterceptor(ActivatorInterceptor activatorInterceptor) {
        this.activatorInterceptor = activatorInterceptor;
    }
    
    /**
     * Read the request entity content as a UTF-8 string; raises an error if the entity or its content is missing.
     */
    protected String getRequestWithDefaultEncoding(String requestBody, HttpEntityEnclosingRequest entityRequest) throws IOException, UnsupportedEncodingException {
        // A non-repeatable entity is buffered and set back first, so the request still sends the
        // content that is read here.
        HttpEntity entity = entityRequest.getEntity();
        if (entity!=null && !entity.isRepeatable()) {
            entity = new BufferedHttpEntity(entity);
            entityRequest.setEntity(entity);
        }
        InputStream content = entity!=null ? entity.getContent() : null;
        if (content!=null) {
            // The content is always decoded as UTF-8, whatever charset the entity declares. The
            // passed-in requestBody is replaced.
            try {
                requestBody = new String(IOUtils.toByteArray(content),"UTF-8");
            } finally {
                content.close();
            }
        } else {
            ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0139", new String[]{"Request Entity or its content can not be null"});
        }
        return requestBody;
    }
}
