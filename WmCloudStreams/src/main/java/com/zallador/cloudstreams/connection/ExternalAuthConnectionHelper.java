/*
 * Decides whether a connection delegates its session management to an external authentication
 * provider, and builds that provider. The provider name comes from the session-management property
 * on the connection type, which the provider manager looks up by provider, connector id and
 * project. A provider is built only for nodes with an OAuth alias and only when that property
 * exists. For the cloud auth server, the connection is identified by project, label, tenant and
 * connector/type.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.conn.impl.auth.AuthSchemeType;
import com.zallador.cloudstreams.conn.impl.auth.oauth.OAuthAliasHelperFactory;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.streaming.api.client.security.external.ExternalAuthDetails;
import com.zallador.cloudstreams.streaming.api.client.security.external.ExternalAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.external.ExternalAuthnProviderFactory;
import com.zallador.cloudstreams.util.CloudStreamUtil;
import com.wm.app.b2b.server.Server;

import java.util.Objects;

public class ExternalAuthConnectionHelper {
    /**
     * Holds only static helpers, so it is not meant to be instantiated.
     */
    private ExternalAuthConnectionHelper(){

    }

    /**
     * Returns null when the node has no OAuth alias or its connection type declares no
     * session-management property. Otherwise it passes the alias, the auth scheme name and the
     * identifier to the provider factory.
     */
    public static ExternalAuthnProvider getExternalAuthnProviderForConnection(CloudstreamConnectionDataNode node) throws DetailedException {
        String oauthAlias = node.getOAuthAlias();
        if (Objects.nonNull(oauthAlias)) {
            OAuthAliasHelperFactory oFactory = new OAuthAliasHelperFactory(oauthAlias);
            AuthSchemeType authSchemeType = oFactory.getAuthSchemeType();
            String externalSessionManagementProvider = getExternalSessionManagementProvider(node);
            if(Objects.nonNull(externalSessionManagementProvider)) {
                ExternalAuthDetails authDetails = new ExternalAuthDetails();
                authDetails.setConnectionAlias(node.getNodeName());
                authDetails.setAuthSchemeType(authSchemeType.name());
                setUniqueIdentifier(externalSessionManagementProvider, node, authDetails);
                return ExternalAuthnProviderFactory.getExternalAuthnProvider(authDetails,externalSessionManagementProvider);
            }
        }
        return null;
    }

    /**
     * Only the cloud auth server gets identifier properties; any other provider name leaves
     * authDetails untouched. The provider value joins connector id and connection type, so "c1"
     * and "t1" give "c1-t1".
     */
    public static void setUniqueIdentifier(String authProvider, CloudstreamConnectionDataNode node, ExternalAuthDetails authDetails) {
        switch(authProvider) {
            case ExternalAuthnProviderFactory.SAG_CLOUD_AUTH_SERVER:
                // set connection identifier
                authDetails.getIdentifier().setProperty("project_uid", CloudStreamUtil.getProjectIdFromFullyQualifiedAlias(node.getNodeName()));
                authDetails.getIdentifier().setProperty("label", CloudStreamUtil
                        .getConnectionNameFromFullyQualifiedAlias(node.getNodeName()));
                authDetails.getIdentifier().setProperty("tenant_uid", CloudStreamUtil
                        .getTenantIdFromFullyQualifiedAlias(node.getNodeName()));
                authDetails.getIdentifier().setProperty("provider", node.getConnectorID() + "-" + node.getConnectionType());
                break;
            default:
                break;
        }
    }

    /**
     * Outside iLive this returns false without any lookup. In iLive, a missing property gives
     * false, the cloud auth server value gives true, and any other or null value throws.
     */
    public static boolean isSessionManagementExternalized(CloudstreamConnectionDataNode node) throws DetailedException {
        if(Server.inILive()) {
            PropertyType propertyType = getExternalSessionManagementProperty(node);
            if(Objects.nonNull(propertyType)){
                String propertyValue = propertyType.getValue();
                if(Objects.nonNull(propertyValue) && propertyValue.equals(ExternalAuthnProviderFactory.SAG_CLOUD_AUTH_SERVER))
                    return true;
                else
                    throw new DetailedException("Wrong or empty value found for session.management.external.provider");
            }
        }
        return false;
    }

    public static String getExternalSessionManagementProvider(CloudstreamConnectionDataNode node) throws DetailedException {
        PropertyType externalSessionManagementProperty = getExternalSessionManagementProperty(node);
        // Passes through the property's value, which may itself be null, or null when no property
        // is defined.
        return Objects.nonNull(externalSessionManagementProperty) ? externalSessionManagementProperty.getValue() : null;
    }

    /**
     * Yields null when there is no provider manager, no connector model, or no connection type
     * equal to the node's. Otherwise it returns the first match's property.
     * CloudStreamsConnectorException is wrapped as DetailedException.
     */
    private static PropertyType getExternalSessionManagementProperty(CloudstreamConnectionDataNode node) throws DetailedException {
        CloudStreamsProviderManager cloudStreamsProviderManager = CloudStreamsProviderManager.getInstance();
        PropertyType result = null;
        if(Objects.nonNull(cloudStreamsProviderManager)) {
            String project = CloudStreamUtil.getProjectIdFromFullyQualifiedAlias(node.getNodeName());
            try {
                CloudStreamsConnectorType connectorType = cloudStreamsProviderManager.getConnectorModel(node.getProviderName(), node.getConnectorID(), project);
                if(Objects.nonNull(connectorType)) {
                    //connectionType
                    for (ConnectionType connectionType : connectorType.getConnections()) {

                        if(connectionType.getType().equals(node.getConnectionType())) {

                            //externalSessionManagementProvider
                            result = connectionType.getProperty(ConnectionConstants.PROPERTY_SESSION_MANAGEMENT);

                            break;
                        }

                    }
                }
            } catch (CloudStreamsConnectorException e) {
                throw new DetailedException(e);
            }
        }
        return result;
    }
}
