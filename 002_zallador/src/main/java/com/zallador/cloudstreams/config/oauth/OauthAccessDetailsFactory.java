/*
 * Turns the stored form of an OAuth alias into a version-specific details object. newInstance
 * switches on the stored version and hands the record to a builder for 1.0a or 2.0. Each builder
 * reads the package name, resolves every handle through the secured store, and uses the handle
 * text itself as the value when the store returns null. The 2.0 builder adds refresh settings only
 * when the refresh flag parses as true, and then always sets the instance URL and header prefix.
 */
package com.zallador.cloudstreams.config.oauth;

import com.webmethods.sc.WmSecureString;

/**
 * Converts from the file format to the object instance format.
 */
abstract class OauthAccessDetailsFactory {

    /**
     * Switches based on the version and returns a new instance.
     * 
     * @param inDetails The information stored in the property file.
     * @return A new instance.
     */
    static BaseOauthAccessDetails newInstance(OauthFileDetails inDetails) {
        // Stays null when the version matches neither case, so the caller receives null rather
        // than an exception for an unhandled version.
        BaseOauthAccessDetails returnDetails = null;

        // A null record is rejected before getOauthVersion is reached; the exception carries no
        // message.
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
        default:
            break;
        }

        return returnDetails;
    }

    /**
     * Creates an Oauth 1.0a instance.
     * 
     * @param inDetails The on-disk details.
     * @return The object.
     */
    private static OauthV10aAccessDetails newV10aDetails(OauthFileDetails inDetails) {

        String packageName = inDetails.getProp("packageName");
        // Client secret retrieve
        String clientSecretHandle = inDetails.getClientSecretHandle();
        // The package name scopes the lookup, so the same handle can resolve differently for
        // different packages.
        WmSecureString secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, clientSecretHandle);
        // Fallback: if the store has no entry for the handle, the handle string is passed on as
        // the secret unchanged.
        String clientSecret = (secureString == null)?clientSecretHandle:secureString.toString();
        
        // Access token retrieve
        String accessTokenHandle = inDetails.getAccessTokenHandle();
        secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, accessTokenHandle);
        String accessToken = (secureString == null)?accessTokenHandle:secureString.toString();
        
        OauthV10aAccessDetails oauthV10AccessDetails = new OauthV10aAccessDetails(
                inDetails.getKey(), 
                inDetails.getProviderId(),
                inDetails.getClientId(),
                clientSecret,
                clientSecretHandle,
                accessToken,
                accessTokenHandle);
        
        // The package name is kept on the instance as a property alongside the resolved values.
        oauthV10AccessDetails.setProperty("packageName", packageName);
        
        // The token secret is optional; when this property is absent, neither the secret nor its
        // handle is set on the instance.
        String accessTokenSecretHandle = inDetails.getProp("token.secret");
        String accessTokenSecret;
        
        // Access token secret retrieval
        if (accessTokenSecretHandle != null) {
            secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, accessTokenSecretHandle);
            accessTokenSecret = (secureString == null)?accessTokenSecretHandle:secureString.toString();
            
            oauthV10AccessDetails.setAccessTokenSecret(accessTokenSecret);
            oauthV10AccessDetails.setAccessTokenSecretHandle(accessTokenSecretHandle);
        }
        
        return oauthV10AccessDetails;
    }

    private static OauthV20AccessDetails newV20Details(OauthFileDetails inDetails) {
        
        String packageName = inDetails.getProp("packageName");
        // Client secret retrieve
        String clientSecretHandle = inDetails.getClientSecretHandle();
        WmSecureString secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, clientSecretHandle);
        String clientSecret = (secureString == null)?clientSecretHandle:secureString.toString();
        
        // Access token retrieve
        String accessTokenHandle = inDetails.getAccessTokenHandle();
        secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, accessTokenHandle);
        String accessToken = (secureString == null)?accessTokenHandle:secureString.toString();

        // Check if refresh token is available
        String refreshTokenKey = inDetails.getProp("refresh.acess.token");
        // Defaults to false. Boolean.parseBoolean returns true only for "true" in any letter case,
        // so "TRUE" turns refresh on while "yes" or "1" leave it off.
        Boolean isRefreshAccessToken = false;
        if (refreshTokenKey != null){
            isRefreshAccessToken = Boolean.parseBoolean(refreshTokenKey);
        }
        
        OauthV20AccessDetails oauthV20AccessDetails = new OauthV20AccessDetails(
                inDetails.getKey(), 
                inDetails.getProviderId(),
                inDetails.getClientId(),
                clientSecret,
                clientSecretHandle,
                accessToken,
                accessTokenHandle,
                isRefreshAccessToken.booleanValue());
        
        oauthV20AccessDetails.setProperty("packageName", packageName);
        
        if (isRefreshAccessToken){
            // Refresh token, URL and request type are read only in this case; otherwise they stay
            // unset on the instance.
            setTokenRefreshDetails(inDetails, oauthV20AccessDetails);
        }

        // Set for every 2.0 record, whether or not refresh is enabled; the header factory appends
        // a space to the prefix when building the Authorization header.
        oauthV20AccessDetails.setInstanceUrl(inDetails.getProp("cloudstreamsOauth.instance.url")); 
        oauthV20AccessDetails.setAuthorizationHeaderPrefix(inDetails.getAuthHeaderPrefix());

        return oauthV20AccessDetails;
    }

    /**
     * Resolves the refresh token with the same handle-or-value fallback and copies the refresh URL
     * and request type from the record.
     */
    private static void setTokenRefreshDetails(OauthFileDetails inDetails, OauthV20AccessDetails oauthV20AccessDetails) {
        // refresh Access token retrieve
        String packageName = inDetails.getProp("packageName");

        String refreshTokenHandle =  inDetails.getProp("refresh.token");
        WmSecureString secureString = BaseOauthAccessDetails.retrieveFromSecuredStore(packageName, refreshTokenHandle);
        String refreshToken = (secureString == null)?refreshTokenHandle:secureString.toString();

        // The raw handle is stored separately from the resolved token, so both forms stay
        // available on the instance.
        oauthV20AccessDetails.setRefreshTokenHandle(inDetails.getProp("refresh.token"));
        oauthV20AccessDetails.setRefreshToken(refreshToken);
        oauthV20AccessDetails.setRefreshUrl(inDetails.getProp("cloudstreamsOauth.refresh.url"));
        String refreshAccessMethodType = inDetails.getProp("refreshAccessType");
        // The custom service below is read only when this value equals the ESB constant's name
        // exactly; any other value, including null, leaves it unset.
        oauthV20AccessDetails.setRefreshUrlRequestType(refreshAccessMethodType);
        /*
         * in case of ESB, get the required ESB based details
         */
        if (OAuthTokenRefreshRequestTypes.ESB.name().equals(refreshAccessMethodType)){
            // get the esb service to use to perform refresh access 
            oauthV20AccessDetails.setRefreshUrlRequestCustomService(inDetails.getProp("refreshRequestTypeCustomService"));
        }
    }

}
