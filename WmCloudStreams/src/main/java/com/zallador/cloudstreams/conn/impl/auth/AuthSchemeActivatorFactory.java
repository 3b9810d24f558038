package com.zallador.cloudstreams.conn.impl.auth;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.ContextPropertyConstants;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.aws.AWSAccessKeyS3Activator;
import com.zallador.cloudstreams.conn.impl.auth.aws.AWSAccessKeyV2Activator;
import com.zallador.cloudstreams.conn.impl.auth.aws.AWSAccessKeyV4Activator;
import com.zallador.cloudstreams.conn.impl.auth.azure.AzureAccountSASActivator;
import com.zallador.cloudstreams.conn.impl.auth.azure.AzureServiceSASActivator;
import com.zallador.cloudstreams.conn.impl.auth.basic.BasicAuthActivator;
import com.zallador.cloudstreams.conn.impl.auth.oauth.OAuthActivator;
import com.zallador.cloudstreams.conn.impl.auth.oauth.OAuthAliasHelperFactory;
import com.zallador.cloudstreams.conn.impl.auth.spnego.SPNegoActivator;
import com.zallador.pg.util.CollectionUtils;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.client.protocol.HttpClientContext;

/** Factory class for creating AuthSchemeActivator objects. */
public class AuthSchemeActivatorFactory implements ContextPropertyConstants {
    /** The connection configuration information. */
    private HCConnectionConfiguration hcConnConfig = null;

    /** The Apache HttpContext. */
    private HttpClientContext httpClientContext = null;

    /**
     * Create an auth scheme activator factory to build a new BaseAuthSchemeActivator object specific to the connection's authentication
     * scheme.
     * 
     * @param hcConnConfig
     *            HttpClient Connection configuration.
     * @param httpContext
     *            The Apache HTTP context.
     */
    public AuthSchemeActivatorFactory(HCConnectionConfiguration hcConnConfig, HttpClientContext httpContext) {
        this.hcConnConfig = hcConnConfig;
        httpClientContext = httpContext;
    }

    /**
     * Activate an auth scheme activator based on the auth scheme property.
     * 
     * @param httpRequest
     *            Request to activate.
     * @param targetUri
     *            Target URI.
     * 
     * @throws ConnectionFactoryException
     *             Raised by ConnectionFactoryException.
     */
    public void activate(HttpRequest httpRequest, URI targetUri) throws ConnectionFactoryException {
        // Declared outside the try so the catch block can name the scheme in its report.
        AuthSchemeType authSchemeType = null;

        try {
            // Determine the auth scheme to use.
            authSchemeType = getSchemaType();

            // With no scheme resolved, the request is sent unchanged and only a trace entry is
            // written.
            if (authSchemeType != null) {
                // Create the authentication scheme activator.
                BaseAuthSchemeActivator activator = getActivator(authSchemeType);

                // Activate the request.
                activator.activate(httpRequest, targetUri);
            } else
                ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0053",
                        new Object[] { httpClientContext, CR_AUTH_SCHEME_TYPE });
        } catch (Exception e) {
            // The name is empty when the failure occurred before a scheme type was resolved, for
            // example when valueOf rejected an unknown name.
            String auth_name = (authSchemeType == null ? "" : authSchemeType.name());
            ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0044", new Object[] { auth_name, hcConnConfig.getAlias(),
                    e.getMessage() }, e);
        }
    }

    /**
     * Get the auth scheme activator based on the auth scheme property.
     * 
     * @return The auth scheme activator.
     */
    public BaseAuthSchemeActivator getActivator() {
        // Returns null when no context attribute selects a scheme.
        BaseAuthSchemeActivator activator = null;
        AuthSchemeType authSchemeType = null;

        // Get the scheme type.
        authSchemeType = getSchemaType();

        if (authSchemeType != null) {
            // Create the auth scheme activator.
            activator = getActivator(authSchemeType);
        }

        return activator;
    }

    /**
     * Get the auth type associated with the client request.
     * 
     * @return The client request authentication type.
     */
    private AuthSchemeType getSchemaType() {
        AuthSchemeType returnType = null;
        String authType = (String) httpClientContext.getAttribute(CR_AUTH_SCHEME_TYPE);
        String oauth_alias = (String) httpClientContext.getAttribute(OA_ALIAS_KEY);
        String aws_authType = (String) httpClientContext.getAttribute(AWS_AUTH_SCHEME_TYPE);
        String azure_sas_authType = (String) httpClientContext.getAttribute(AZURE_SAS_AUTH_SCHEME_TYPE);

        // Precedence order: an OAuth alias wins over cr.authSchemeType, which wins over the AWS
        // attribute, which wins over the Azure attribute.
        if (CollectionUtils.neitherNullNorEmpty(oauth_alias)) {
            // OAuth based authentication scheme, for example 2.0, 1.0a.
            OAuthAliasHelperFactory oFactory = new OAuthAliasHelperFactory(oauth_alias);
            returnType = oFactory.getAuthSchemeType();
        } else if (CollectionUtils.neitherNullNorEmpty(authType) && "ntlm".equals(authType)) {
            returnType = AuthSchemeType.basic;
        } else if (CollectionUtils.neitherNullNorEmpty(authType) && !"none".equals(authType)) {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
            // activate() catches it and reports it as 0300.0044.
            returnType = AuthSchemeType.valueOf(authType);
        } else if (CollectionUtils.neitherNullNorEmpty(aws_authType)) {
            // AWS signature authentication.
            returnType = AuthSchemeType.valueOf(aws_authType);

            if (returnType == null) {
                // Invalid auth scheme type.
                ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0123", new Object[] { aws_authType }, null);
            }
        } else if (CollectionUtils.neitherNullNorEmpty(azure_sas_authType)) {
            // Azure SAS token authentication
            returnType = AuthSchemeType.valueOf(azure_sas_authType);

            if (returnType == null) {
                // Invalid auth scheme type.
                ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0123", new Object[] { aws_authType }, null);
            }
        }

        // Null when no attribute selects a scheme.
        return returnType;
    }

    /**
     * Create the appropriate AuthSchemeActivator based on the client request's authentication.
     * 
     * @param inType
     *            Client request authentication scheme type.
     * 
     * @return The client request authentication scheme activator.
     */
    private BaseAuthSchemeActivator getActivator(AuthSchemeType inType) {
        BaseAuthSchemeActivator returnActivator = null;

        // inType must not be null, or the switch throws NullPointerException; both callers check
        // for null first.
        switch (inType) {
        case basic:
            returnActivator = new BasicAuthActivator(hcConnConfig, httpClientContext);
            break;

        // All three OAuth versions share one activator.
        case oauth1_0a:
        case oauth2_0:
        case oauth2_1:
            returnActivator = new OAuthActivator(hcConnConfig, httpClientContext);
            break;

        case aws_v2:
            returnActivator = new AWSAccessKeyV2Activator(hcConnConfig, httpClientContext);
            break;

        case aws_s3:
            returnActivator = new AWSAccessKeyS3Activator(hcConnConfig, httpClientContext);
            break;
            
        case aws_v4:
            returnActivator = new AWSAccessKeyV4Activator(hcConnConfig, httpClientContext);
            break;

        case spnego:
            returnActivator = new SPNegoActivator(hcConnConfig, httpClientContext);
            break;

        case azure_account_sas:
            returnActivator = new AzureAccountSASActivator(hcConnConfig, httpClientContext);
            break;

        case azure_service_sas:
            returnActivator = new AzureServiceSASActivator(hcConnConfig, httpClientContext);
            break;

        // azure_user_delegation_sas ends here. getActivator() lets the unchecked exception
        // through, while activate() catches and reports it.
        default:
            throw new UnsupportedOperationException(inType.name() + " auth scheme type has not been implemented yet.");
        }

        return returnActivator;
    }
}
