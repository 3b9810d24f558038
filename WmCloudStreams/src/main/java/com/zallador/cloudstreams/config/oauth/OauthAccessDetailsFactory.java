/*
 * Turns one stored OauthFileDetails record into the BaseOauthAccessDetails subclass that matches
 * its OAuth version. newInstance picks a builder by version. Each builder resolves the stored
 * handles to secret values, copies the connection properties and returns the new object. A handle
 * is looked up in the secured store for the record's packageName, or through the record's own
 * getSecureToken, depending on the builder. When the lookup finds nothing, the handle string
 * itself is used as the value. setTokenRefreshDetails is called only by the V2.0 builder, and only
 * when the refresh flag parses as true.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.webmethods.sc.WmSecureString;

/**
 * Factory for creating concrete OAuth Access Details instances from an OauthFileDetails instance
 *
 */
abstract class OauthAccessDetailsFactory {

    /**
     * factory method, generates a subclass based on oauth spec to use
     *
     * @param inDetails - the details to create the instance from
     * @return the details for the specified version of oauth
     */
    static BaseOauthAccessDetails newInstance(OauthFileDetails inDetails) {
        // Stays null when the version matches no case, so callers must handle a null result as
        // well as the exception below.
        BaseOauthAccessDetails returnDetails = null;

        // A null record is rejected with an IllegalArgumentException that has no message.
        if (inDetails == null) {
            throw new IllegalArgumentException();
        }

        // Switching on an enum throws NullPointerException if getOauthVersion returns null.
        switch (inDetails.getOauthVersion()) {
            case V10a:
                returnDetails = newV10aDetails(inDetails);
                break;
            case V20:
                returnDetails = newV20Details(inDetails);
                break;
            case V20_JWT:
                returnDetails = newV20JWTDetails(inDetails);
                break;
            case V20_JWT_CLIENT_ASSERTION:
                returnDetails = newV20JWTClientAssertionDetails(inDetails);
                break;
            case V21:
                // V2.1 hands the whole record to its constructor, so no handle resolution happens
                // in this class for that version.
                returnDetails = new OauthV21AccessDetails(inDetails);
                break;
            default:
                break;
        }

        return returnDetails;
    }

    /**
     * helper method to create a V1_0a subclass
     *
     * @param inDetails - the details to create the instance from
     * @return the created instance
     */
    private static OauthV10aAccessDetails newV10aDetails(OauthFileDetails inDetails) {
        String packageName = inDetails.getProp("packageName");

        String clientSecretHandle = inDetails.getClientSecretHandle();
        // Resolves the client secret handle inside the package's secured store. If the store
        // returns null, the handle text is used as the secret.
        WmSecureString secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, clientSecretHandle);
        String clientSecret = (secureString == null ? clientSecretHandle : secureString.toString());

        String accessTokenHandle = inDetails.getAccessTokenHandle();
        secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, accessTokenHandle);
        String accessToken = (secureString == null ? accessTokenHandle :secureString.toString());

        // Passes both each resolved secret and its handle, so the object receives the store handle
        // as well as the value.
        OauthV10aAccessDetails oauthV10AccessDetails = new OauthV10aAccessDetails(inDetails.getKey(), inDetails.getProviderId(), inDetails
            .getClientId(), clientSecret, clientSecretHandle, accessToken, accessTokenHandle, inDetails.getProp("realm"),
            inDetails.getProp("signing.algorithm"));
        oauthV10AccessDetails.setProperty("packageName", packageName);
        // The token secret is optional. The secret and its handle are set only when the
        // token.secret property exists.
        String accessTokenSecretHandle = inDetails.getProp("token.secret");
        if (accessTokenSecretHandle != null) {
            secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, accessTokenSecretHandle);
            String accessTokenSecret = (secureString == null ? accessTokenSecretHandle :secureString.toString());
            oauthV10AccessDetails.setAccessTokenSecret(accessTokenSecret);
            oauthV10AccessDetails.setAccessTokenSecretHandle(accessTokenSecretHandle);
        }

        return oauthV10AccessDetails;
    }

    /**
     * helper method to create a V2_0 subclass
     *
     * @param inDetails - the details to create the instance from
     * @return the created instance
     */
    private static OauthV20AccessDetails newV20Details(OauthFileDetails inDetails) {
        String packageName = inDetails.getProp("packageName");

        String clientSecretHandle = inDetails.getClientSecretHandle();
        WmSecureString secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, clientSecretHandle);
        String clientSecret = (secureString == null ? clientSecretHandle : secureString.toString());

        String accessTokenHandle = inDetails.getAccessTokenHandle();
        // Drops the first "com.zallador.cloudstream.".length() characters (25) to get the record's
        // token name. For example, "com.zallador.cloudstream.myAlias.token" becomes
        // "myAlias.token". The prefix is not checked, and a handle shorter than 25 characters
        // throws StringIndexOutOfBoundsException.
        secureString = inDetails.getSecureToken(accessTokenHandle.substring("com.zallador.cloudstream.".length()));
        if (secureString == null) secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, accessTokenHandle); // aliases of the aliases file keep it in the password store
        String accessToken = (secureString == null ? accessTokenHandle : secureString.toString());

        // The key is read exactly as spelled. If it is missing the flag stays false.
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such as
        // "yes" gives false.
        String refreshTokenKey = inDetails.getProp("refresh.acess.token");
        Boolean isRefreshAccessToken = false;
        if (refreshTokenKey != null)
            isRefreshAccessToken = Boolean.parseBoolean(refreshTokenKey);
        OauthV20AccessDetails oauthV20AccessDetails = new OauthV20AccessDetails(inDetails.getKey(), inDetails.getProviderId(), inDetails.getClientId(),
                clientSecret, clientSecretHandle, accessToken, accessTokenHandle, isRefreshAccessToken);
        oauthV20AccessDetails.setProperty("packageName", packageName);

        // Without the flag, the refresh token, refresh URL and refresh request type are never set
        // on the result.
        if (isRefreshAccessToken) {
            setTokenRefreshDetails(inDetails, oauthV20AccessDetails);
        }

        // These properties are copied as read, so an absent key passes null to the setter.
        oauthV20AccessDetails.setInstanceUrl(inDetails.getProp("cloudstreamsOauth.instance.url"));
        oauthV20AccessDetails.setAuthorizationHeaderPrefix(inDetails.getAuthHeaderPrefix());
        oauthV20AccessDetails.setProperty("sslKeyStoreAlias", inDetails.getProp("cn.keystoreAlias"));
        oauthV20AccessDetails.setProperty("sslKeyAlias", inDetails.getProp("cn.clientKeyAlias"));
        oauthV20AccessDetails.setProperty("sslTrustStoreAlias", inDetails.getProp("cn.truststoreAlias"));
        // Copy extra properties
        oauthV20AccessDetails.getOtherProperties().addAll(inDetails.otherProps);
        return oauthV20AccessDetails;
    }


    /**
     * helper method to create a V2_0 JWT subclass
     *
     * @param inDetails - the details to create the instance from
     * @return the created instance
     */
    private static OAuthV20JWTAccessDetails newV20JWTDetails(OauthFileDetails inDetails) {
        // V20_JWT records must be OAuthJWTFileDetails. Any other record type throws
        // ClassCastException here.
        OAuthJWTFileDetails jwtDetails = (OAuthJWTFileDetails) inDetails;
        String packageName = jwtDetails.getProp("packageName");

        String issuer = jwtDetails.getIssuer();
        String subject = jwtDetails.getSubject();

        String accessTokenHandle = jwtDetails.getAccessTokenHandle();
        // Unlike the V2.0 builder, the token is looked up only through getSecureToken, with no
        // secured store fallback. The same 25-character prefix rule applies.
        WmSecureString secureString = inDetails.getSecureToken(accessTokenHandle.substring("com.zallador.cloudstream.".length()));
        String accessToken = (secureString == null ? accessTokenHandle : secureString.toString());

        OAuthV20JWTAccessDetails oauthV20AccessDetails = new OAuthV20JWTAccessDetails(jwtDetails.getKey(), jwtDetails.getProviderId(), issuer,
                subject, accessToken, accessTokenHandle);
        oauthV20AccessDetails.setProperty("packageName", packageName);

        oauthV20AccessDetails.setInstanceUrl(jwtDetails.getProp("cloudstreamsOauth.instance.url"));
        oauthV20AccessDetails.setAuthorizationHeaderPrefix(jwtDetails.getAuthHeaderPrefix());
        oauthV20AccessDetails.setRefreshTokenRequestCustomService(jwtDetails.getRefreshRequestTypeCustomService());
        oauthV20AccessDetails.setPassmanHandles(inDetails.getPassmanHandles());

        // The four other jwt.* settings are copied only when a non-blank keystore alias exists,
        // and are ignored without one.
        if (!StringUtil.isNullEmptyOrBlankString(jwtDetails.getProp("jwt.keystoreAlias"))) {
            oauthV20AccessDetails.setAuthenticationServerUrl(jwtDetails.getProp("jwt.authenticationServerUrl"));
            oauthV20AccessDetails.setOmitPadding(jwtDetails.getProp("jwt.omitPadding"));
            oauthV20AccessDetails.setKeystoreAlias(jwtDetails.getProp("jwt.keystoreAlias"));
            oauthV20AccessDetails.setKeyAlias(jwtDetails.getProp("jwt.keyAlias"));
            oauthV20AccessDetails.setProxyAlias(jwtDetails.getProp("jwt.proxyAlias"));
        }

        // Every extra property is copied by key, with no prefix filter.
        TokenDetailsPair[] entries = jwtDetails.otherProps.toArray(new TokenDetailsPair[jwtDetails.otherProps.size()]);
        for (TokenDetailsPair entry : entries) {
            oauthV20AccessDetails.setProperty(entry.getKey(), entry.getValue());
        }

        // These are set after the loop, so an extra property named sslKeyStoreAlias, sslKeyAlias
        // or sslTrustStoreAlias is followed by this value under the same key.
        oauthV20AccessDetails.setProperty("sslKeyStoreAlias", inDetails.getProp("cn.keystoreAlias"));
        oauthV20AccessDetails.setProperty("sslKeyAlias", inDetails.getProp("cn.clientKeyAlias"));
        oauthV20AccessDetails.setProperty("sslTrustStoreAlias", inDetails.getProp("cn.truststoreAlias"));
        return  oauthV20AccessDetails;
    }

    /**
     * helper method to create a V2_0 JWT Client Assertion subclass
     *
     * @param inDetails - the details to create the instance from
     * @return the created instance
     */
    private static OAuthV20JWTClientAssertionAccessDetails newV20JWTClientAssertionDetails(OauthFileDetails inDetails) {
        // V20_JWT_CLIENT_ASSERTION records must be OAuthJWTClientAssertionFileDetails, otherwise
        // ClassCastException is thrown.
        OAuthJWTClientAssertionFileDetails jwtDetails = (OAuthJWTClientAssertionFileDetails) inDetails;
        String packageName = jwtDetails.getProp("packageName");

        String issuer = jwtDetails.getIssuer();
        String subject = jwtDetails.getSubject();

        String accessTokenHandle = jwtDetails.getAccessTokenHandle();
        // This builder resolves the access token only through the package's secured store, not
        // through getSecureToken as the JWT builder does.
        WmSecureString secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, accessTokenHandle);
        String accessToken = (secureString == null ? accessTokenHandle : secureString.toString());

        OAuthV20JWTClientAssertionAccessDetails oauthV20AccessDetails = new OAuthV20JWTClientAssertionAccessDetails(jwtDetails.getKey(), jwtDetails.getProviderId(), issuer,
                subject, accessToken, accessTokenHandle);
        oauthV20AccessDetails.setProperty("packageName", packageName);

        oauthV20AccessDetails.setInstanceUrl(jwtDetails.getProp("cloudstreamsOauth.instance.url"));
        oauthV20AccessDetails.setAuthorizationHeaderPrefix(jwtDetails.getAuthHeaderPrefix());
        oauthV20AccessDetails.setRefreshTokenRequestCustomService(jwtDetails.getRefreshRequestTypeCustomService());
        oauthV20AccessDetails.setPassmanHandles(inDetails.getPassmanHandles());

        // As in the JWT builder, the jwt.* settings depend on a non-blank keystore alias.
        if (!StringUtil.isNullEmptyOrBlankString(jwtDetails.getProp("jwt.keystoreAlias"))) {
            oauthV20AccessDetails.setAuthenticationServerUrl(jwtDetails.getProp("jwt.authenticationServerUrl"));
            oauthV20AccessDetails.setOmitPadding(jwtDetails.getProp("jwt.omitPadding"));
            oauthV20AccessDetails.setKeystoreAlias(jwtDetails.getProp("jwt.keystoreAlias"));
            oauthV20AccessDetails.setKeyAlias(jwtDetails.getProp("jwt.keyAlias"));
            oauthV20AccessDetails.setProxyAlias(jwtDetails.getProp("jwt.proxyAlias"));
        }

        // Copies all extra properties unfiltered before the SSL aliases below are set.
        TokenDetailsPair[] entries = jwtDetails.otherProps.toArray(new TokenDetailsPair[jwtDetails.otherProps.size()]);
        for (TokenDetailsPair entry : entries) {
            oauthV20AccessDetails.setProperty(entry.getKey(), entry.getValue());
        }

        // Set last, so these keys follow any same-named extra property.
        oauthV20AccessDetails.setProperty("sslKeyStoreAlias", inDetails.getProp("cn.keystoreAlias"));
        oauthV20AccessDetails.setProperty("sslKeyAlias", inDetails.getProp("cn.clientKeyAlias"));
        oauthV20AccessDetails.setProperty("sslTrustStoreAlias", inDetails.getProp("cn.truststoreAlias"));
        return  oauthV20AccessDetails;
    }

    /**
     * Sets the refresh token details from the file details into the destination access details
     *
     * @param inDetails
     * @param oauthV20AccessDetails
     */
    private static void setTokenRefreshDetails(OauthFileDetails inDetails, OauthV20AccessDetails oauthV20AccessDetails) {
        String packageName = inDetails.getProp("packageName");
        // The refresh.token property must be present and at least 25 characters long. A missing
        // one throws NullPointerException on substring, and a shorter one throws
        // StringIndexOutOfBoundsException.
        String refreshTokenHandle = inDetails.getProp("refresh.token");
        WmSecureString secureString = inDetails.getSecureToken(refreshTokenHandle.substring("com.zallador.cloudstream.".length()));
        // Falls back to the password store when the record holds no secure token under the
        // stripped name.
        if (secureString == null) secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, refreshTokenHandle);
        String refreshToken = (secureString == null ? refreshTokenHandle : secureString.toString());
        // The handle is stored as read from the property, while the resolved value goes to
        // setRefreshToken.
        oauthV20AccessDetails.setRefreshTokenHandle(inDetails.getProp("refresh.token"));
        oauthV20AccessDetails.setRefreshToken(refreshToken);
        oauthV20AccessDetails.setRefreshUrl(inDetails.getProp("cloudstreamsOauth.refresh.url"));
        String refreshAccessMethodType = inDetails.getProp("refreshAccessType");
        oauthV20AccessDetails.setRefreshUrlRequestType(refreshAccessMethodType);
        // The custom service is copied only when the request type equals the ESB constant's name
        // exactly. A null or other type leaves it unset.
        if (OAuthTokenRefreshRequestTypes.ESB.name().equals(refreshAccessMethodType)) {
            oauthV20AccessDetails.setRefreshUrlRequestCustomService(inDetails.getProp("refreshRequestTypeCustomService"));
        }

        // Set extra properties if any exist
        TokenDetailsPair[] entries = inDetails.otherProps.toArray(new TokenDetailsPair[inDetails.otherProps.size()]);
        // An empty extra property list skips the loop.
        if ((entries != null) && (entries.length > 0)) {
            for (TokenDetailsPair entry : entries) {
                // Only keys starting with "oauth_v20.cx." are copied. For example,
                // "oauth_v20.cx.scope" is set and "scope" is skipped, whereas newV20Details adds
                // every extra property to getOtherProperties.
                if (entry.getKey().startsWith("oauth_v20.cx."))
                    oauthV20AccessDetails.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }
}
