/*
 * Represents one CloudStreams OAuth token alias as a deployable asset. The Element constructor
 * copies an alias element's attributes and selected detailPair entries into assetData, then builds
 * variable-substitution properties from them, resolving stored secret handles to values through
 * offlinePassmanAccess and marking those secure. Which properties appear depends on oauthVersion:
 * V20 adds the instance URL and, when refresh is enabled, the refresh settings; V10a adds the
 * access token secret. The other constructors rebuild the asset from a deployment component or
 * from just a name, and delete removes the alias through the cloudstreams.oauth deleteAlias
 * service.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.zallador.cloudstreams.deployer.ns.assets.rt.utils.CloudStreamsConfigDataAccessor;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CloudStreamsOAuthTokenAsset extends CloudStreamsConfigAsset {

    CloudStreamsOAuthTokenAsset(ComponentConfig component, FileHandler fileHandler)
            throws CloudStreamsDeployerException {
        super(component, fileHandler);
    }

    /**
     * The asset's name is the element's aliasKey attribute; setAssetData must run before
     * setPropertiesForVarSub, which reads what it stored.
     */
    CloudStreamsOAuthTokenAsset(Element assetElement) throws CloudStreamsDeployerException {
        super(CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getPrefix(),
                assetElement.getAttribute("aliasKey"), CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS
                        .getImplementationType());
        setAssetData(assetElement);
        setPropertiesForVarSub();
    }

    /**
     * Name-only form loads no data or properties; delete needs only the name.
     */
    CloudStreamsOAuthTokenAsset(String assetName) {
        super(CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getPrefix(), assetName,
                CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getImplementationType());
    }

    public void delete() throws CloudStreamsDeployerException {
        IData data = IDataFactory.create();
        // Alias is the text after the last dot of the name; for a.b.myAlias that is myAlias, and
        // with no dot lastIndexOf gives -1, so the whole name is used.
        ValuesEmulator.put(data, "aliasName", name.substring(name.lastIndexOf(".") + 1));
        try {
            // The service can report failure through an errorMessage output instead of throwing,
            // so that output is checked after the call.
            Service.doInvoke("cloudstreams.oauth", "deleteAlias", data);
            String errorMessage = ValuesEmulator.getString(data, "errorMessage");
            if (errorMessage != null && !errorMessage.isEmpty()) {
                throw new CloudStreamsDeployerException(errorMessage);
            }
        } catch (Exception ex) {
            // Any failure, including the errorMessage case just above, leaves this method as a
            // CloudStreamsDeployerException wrapping the cause.
            throw new CloudStreamsDeployerException(ex);
        }
    }

    void setAssetData(Element assetElement) {
        String aliasKey = assetElement.getAttribute("aliasKey");
        // origAliasName and aliasName both receive the same aliasKey value.
        ValuesEmulator.put(assetData, "origAliasName", aliasKey);
        ValuesEmulator.put(assetData, "aliasName", aliasKey);
        ValuesEmulator.put(assetData, "oauthVersion", assetElement.getAttribute("oauthVersion"));
        ValuesEmulator.put(assetData, "providerId", assetElement.getAttribute("providerId"));
        ValuesEmulator.put(assetData, "clientId", assetElement.getAttribute("clientId"));
        // Handles, not the secrets themselves, are stored here; setPropertiesForVarSub resolves
        // them later through offlinePassmanAccess.
        ValuesEmulator.put(assetData, "clientSecret", assetElement.getAttribute("clientSecretHandle"));
        ValuesEmulator.put(assetData, "accessToken", assetElement.getAttribute("accessTokenHandle"));
        // Only the seven keys matched below are copied, each under its own assetData name; every
        // other detailPair entry is ignored.
        NodeList detailPairNodes = CloudStreamsConfigDataAccessor.getChildElementNodes(assetElement,
                "detailPair");
        int detailPairCount = detailPairNodes.getLength();
        if (null != detailPairNodes && detailPairCount > 0) {
            for (int i = 0; i < detailPairCount; i++) {
                Element detailPairElement = (Element) detailPairNodes.item(i);
                String propertyKey = detailPairElement.getAttribute("propertyKey");
                String propertyValue = detailPairElement.getAttribute("propertyValue");
                if ("cloudstreamsOauth.instance.url".equals(propertyKey)) {
                    ValuesEmulator.put(assetData, "instanceUrl",
                            propertyValue);
                }
                // Key is matched exactly as written; its value is later compared with "true" to
                // decide whether refresh properties are produced.
                if ("refresh.acess.token".equals(propertyKey)) {
                    ValuesEmulator.put(assetData, "refreshTokenCheck",
                            propertyValue);
                }
                if ("refresh.token".equals(propertyKey)) {
                    ValuesEmulator.put(assetData, "refreshToken",
                            propertyValue);
                }
                if ("cloudstreamsOauth.refresh.url".equals(propertyKey)) {
                    ValuesEmulator.put(assetData, "refreshUrl", propertyValue);
                }
                if ("refreshAccessType".equals(propertyKey)) {
                    ValuesEmulator.put(assetData, "refreshAccessType",
                            propertyValue);
                }
                if ("refreshRequestTypeCustomService".equals(propertyKey)) {
                    ValuesEmulator.put(assetData, "refreshRequestTypeCustomService",
                            propertyValue);
                }
                // Stored as accessTokenSecret, a handle that is resolved only when the version is
                // V10a.
                if ("token.secret".equals(propertyKey)) {
                    ValuesEmulator.put(assetData, "accessTokenSecret", propertyValue);
                }
            }
        }

    }

    /**
     * No references are recorded for an OAuth token alias.
     */
    protected void setAssetReferences() {
    }

    protected void setPropertiesForVarSub() throws CloudStreamsDeployerException {

        PropertyConfig propclientId;
        PropertyConfig propConsumerSecret;
        PropertyConfig propAccessToken;
        PropertyConfig propInstanceURL;
        PropertyConfig propRefreshToken;
        PropertyConfig propRefreshURL;
        try {
            // Consumer ID, Consumer Secret and Access Token are added for every version before any
            // version check.
            propclientId = new PropertyConfig("clientId", ValuesEmulator.getString(assetData, "clientId"));
            propclientId.setDisplayName("Consumer ID");
            propertiesForVarSub.add(propclientId);

            String clientSecretHandle = ValuesEmulator.getString(assetData, "clientSecret");
            // The resolved value, not the stored handle, becomes the property value; setSecure
            // marks it as secret.
            propConsumerSecret = new PropertyConfig("clientSecret", offlinePassmanAccess(clientSecretHandle));
            propConsumerSecret.setDisplayName("Consumer Secret");
            propConsumerSecret.setSecure(true);
            propertiesForVarSub.add(propConsumerSecret);

            String accessTokenHandle = ValuesEmulator.getString(assetData, "accessToken");
            propAccessToken = new PropertyConfig("accessToken", offlinePassmanAccess(accessTokenHandle));
            propAccessToken.setDisplayName("Access Token");
            propAccessToken.setSecure(true);
            propertiesForVarSub.add(propAccessToken);

            String oauthVersion = ValuesEmulator.getString(assetData, "oauthVersion");
            // Comparison ignores case, so v20 also matches; a version other than V20 or V10a gets
            // only the three common properties.
            if ("V20".equalsIgnoreCase(oauthVersion)) {
                propInstanceURL = new PropertyConfig("instanceUrl", ValuesEmulator.getString(assetData, "instanceUrl"));
                propInstanceURL.setDisplayName("Instance URL");

                propertiesForVarSub.add(propInstanceURL);

                String refreshTokenCheck = ValuesEmulator.getString(assetData, "refreshTokenCheck");
                // Refresh flag must equal "true" exactly, case included; otherwise no refresh
                // token, refresh URL or custom service property is added.
                if ("true".equals(refreshTokenCheck)) {

                    String refreshTokenHandle = ValuesEmulator.getString(assetData, "refreshToken");
                    String refreshTokenValue = null;
                    // A missing or empty handle skips the lookup, so the Refresh Token property is
                    // still added but with a null value.
                    if (refreshTokenHandle != null && !refreshTokenHandle.isEmpty()) {
                        refreshTokenValue = offlinePassmanAccess(refreshTokenHandle);
                    }

                    propRefreshToken = new PropertyConfig("refreshToken", refreshTokenValue);
                    propRefreshToken.setDisplayName("Refresh Token");
                    propRefreshToken.setSecure(true);
                    propertiesForVarSub.add(propRefreshToken);

                    propRefreshURL = new PropertyConfig("refreshUrl", ValuesEmulator.getString(assetData, "refreshUrl"));
                    propRefreshURL.setDisplayName("Refresh URL");

                    propertiesForVarSub.add(propRefreshURL);

                    String refreshAccessType = ValuesEmulator.getString(assetData, "refreshAccessType");
                    // Custom refresh service is exposed only when the access type is ESB, compared
                    // ignoring case.
                    if ("ESB".equalsIgnoreCase(refreshAccessType)) {
                        PropertyConfig propRefreshRequestTypeCustomService = new PropertyConfig(
                                "refreshRequestTypeCustomService", ValuesEmulator.getString(assetData,
                                        "refreshRequestTypeCustomService"));
                        propRefreshRequestTypeCustomService.setDisplayName("Custom Refresh Service");
                        propertiesForVarSub.add(propRefreshRequestTypeCustomService);

                    }

                }

            }
//  oauth version V1 requires Access TokenSecret also when the token or aliase is used
            if ("V10a".equalsIgnoreCase(oauthVersion)) {
                String accessTokenSecretHandle = ValuesEmulator.getString(assetData, "accessTokenSecret");
                PropertyConfig propAccessTokenSecret = new PropertyConfig("accessTokenSecret",
                        offlinePassmanAccess(accessTokenSecretHandle));
                propAccessTokenSecret.setSecure(true);
                propAccessTokenSecret.setDisplayName("Access Token Secret");
                propertiesForVarSub.add(propAccessTokenSecret);
            }
        } catch (Exception e) {
            // Any failure, such as one from offlinePassmanAccess, stops the list and is rethrown
            // wrapped; properties added before it stay in propertiesForVarSub.
            throw new CloudStreamsDeployerException(e);
        }
    }
}
