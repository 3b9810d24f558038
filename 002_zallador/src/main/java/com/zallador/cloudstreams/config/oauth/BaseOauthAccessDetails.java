/*
 * Holds one OAuth alias's access details, keeping the plain values (key, version, provider ID,
 * client ID, secret and token handles, extra properties) in a wrapped OauthFileDetails, and the
 * client secret and access token as WmSecureString fields outside it. The two secrets go to the
 * password manager bean "passman", scoped by the "packageName" property and keyed by handles made
 * from fixed prefixes plus the alias key. toFileDetails saves them there before handing back the
 * file details; getClientSecret and getAccessToken load them lazily on first read, and cleanUp
 * removes both handles. Equality and hash code use only the file details, so instances that differ
 * only in secrets or header prefix compare equal.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.WmSecureString;

import java.io.Serializable;

/**
 * An abstract base class to support commonality of OAuth access details and generalization for collections.
 */
@SuppressWarnings({"ClassWithoutLogger"})
public abstract class BaseOauthAccessDetails implements Serializable {

    /** serial version uid */
    private static final long serialVersionUID = 1L;

    /** constant - prefix value for secret handle */
    private static final String CLIENT_SECRET_HANDLE_PREFIX = "cloudstreamsOauth.client.secret.handle.";


    /** constant - prefix value for access token handle */
    private static final String ACCESS_TOKEN_HANDLE_PREFIX = "cloudstreamsOauth.access.token.handle.";

    // Candidate values for authorizationHeaderPrefix; nothing in this class assigns them to the
    // field.
    protected static final String AUTHORIZATION_HEADER_PREFIX_OAUTH = "OAuth";
    protected static final String AUTHORIZATION_HEADER_PREFIX_BEARER = "Bearer";


    /**
     * The fields and properties and mutators of this class are really just a thin layer on top of the generic OauthFileDetails
     * instance which this contains.
     */
    OauthFileDetails fileDetails;

    /**
     * The client secret.
     */
    WmSecureString clientSecret;

    /**
     * The access token.
     */
    WmSecureString accessToken;

    /**
     * The prefix that has to be used in the authorization header.
     */
    String authorizationHeaderPrefix;

    // The handles are the prefixes plus the key, so key "sf1" gives
    // "cloudstreamsOauth.client.secret.handle.sf1" and
    // "cloudstreamsOauth.access.token.handle.sf1". The setters then re-check the values: a null or
    // empty provider ID, client ID or access token, or a null version, throws
    // IllegalArgumentException. The key itself is not checked here, unlike in setKey.
    protected BaseOauthAccessDetails(String inKey, OauthVersion inVersion, String inProviderId, String inClientId, String inClientSecret, String inAccessToken) {

        this.fileDetails = new OauthFileDetails(inKey, inVersion, inProviderId, inClientId, CLIENT_SECRET_HANDLE_PREFIX + inKey, ACCESS_TOKEN_HANDLE_PREFIX + inKey);
        this.setProviderId(inProviderId);
        this.setClientId(inClientId);
        this.setOauthVersion(inVersion);
        this.setClientSecret(inClientSecret);
        this.setAccessToken(inAccessToken);

    }

    // A null source throws IllegalArgumentException. The copy gets its own file details and secret
    // wrappers, but authorizationHeaderPrefix is not copied, so it starts out null.
    BaseOauthAccessDetails(BaseOauthAccessDetails inDetails) {
        if (inDetails == null) throw new IllegalArgumentException();
        this.fileDetails = new OauthFileDetails(inDetails.fileDetails);
        this.clientSecret = new WmSecureString(inDetails.clientSecret);
        this.accessToken = new WmSecureString(inDetails.accessToken);
    }

    /**
     * Parameterless constructor; leaves all fields unset.
     */
    protected BaseOauthAccessDetails() {
    }

    /**
     * Stores the secure fields in the password store and returns the underlying file details.
     *
     * @return the file details backing this instance
     */
    protected OauthFileDetails toFileDetails() {
        // deposit the secure fields in a different location
        storeSecureFields();
        // The secrets are saved first so that the store holds values under the handles carried by
        // the returned details.
        return this.fileDetails;
    }

    /**
     * Stores the secure fields using the password manager operations, while all other fields are stored in the
     * OauthFileDetails instance.
     */
    protected void storeSecureFields() {
        // A null secret is skipped, so a secret that was never set or loaded leaves any stored
        // value under its handle as it is.
        if (this.clientSecret != null) {
            saveToSecuredStore(getProperty("packageName"), this.getClientSecretHandle(), this.clientSecret.toString());
        }
        if (this.accessToken != null) {
            saveToSecuredStore(getProperty("packageName"), this.getAccessTokenHandle(), this.accessToken.toString());
        }
    }

    // Properties live in the file details, so they are persisted with it; "packageName" is the one
    // that scopes every password-store call.
    protected String getProperty(String inKey) {
        return this.fileDetails.getProp(inKey);
    }

    protected void setProperty(String inKey, String inValue) {
        this.fileDetails.addProp(inKey, inValue);
    }


    public String getKey() {
        return this.fileDetails.getKey();
    }

    @SuppressWarnings("boxing")
    void setKey(String inKey) {
        // Rejects a null or empty key with logged message 0101.0065. Changing the key does not
        // rebuild the secret and token handles, which keep the key given at construction.
        if (CollectionUtils.eitherNullOrEmpty(inKey)) {
            Object[] params = {"alias name"};
            ICloudStreamsLogger.coreLogger.error("0101.0065", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
            throw new IllegalArgumentException(msg.getMessage());

        }
        this.fileDetails.setKey(inKey);
    }

    public OauthVersion getOauthVersion() {
        return this.fileDetails.getOauthVersion();
    }

    @SuppressWarnings("boxing")
    void setOauthVersion(OauthVersion inVersion) {
        if (inVersion == null) {
            Object[] params = {"OAuth version"};
            ICloudStreamsLogger.coreLogger.error("0101.0065", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
            throw new IllegalArgumentException(msg.getMessage());
        } else {
            this.fileDetails.setOauthVersion(inVersion);
        }
    }

    public String getProviderId() {
        return this.fileDetails.getProviderId();
    }

    @SuppressWarnings("boxing")
    void setProviderId(String inId) {
        if (CollectionUtils.eitherNullOrEmpty(inId)) {
            Object[] params = {"provider ID"};
            ICloudStreamsLogger.coreLogger.error("0101.0065", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
            throw new IllegalArgumentException(msg.getMessage());

        } else {
            this.fileDetails.setProviderId(inId);
        }
    }

    public String getClientId() {
        return this.fileDetails.getClientId();
    }

    @SuppressWarnings("boxing")
    void setClientId(String inId) {
        if (CollectionUtils.eitherNullOrEmpty(inId)) {
            Object[] params = {"client ID"};
            ICloudStreamsLogger.coreLogger.error("0101.0065", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
            throw new IllegalArgumentException(msg.getMessage());

        } else {
            this.fileDetails.setClientId(inId);
        }
    }

    // Loads from the store only while the field is null. A null from retrieveFromSecuredStore
    // means the lookup threw; the field then stays null and the next call tries again.
    public String getClientSecret() {
        if (clientSecret == null) {

            clientSecret = BaseOauthAccessDetails.retrieveFromSecuredStore(
                    getProperty("packageName"),
                    this.fileDetails.getClientSecretHandle());
        }

        if (clientSecret == null) {
            return "";
        }

        return clientSecret.toString();
    }

    // Left to subclasses; the constructor calls it with the raw secret it was given.
    abstract void setClientSecret(String inSecret);


    public String getClientSecretHandle() {
        return this.fileDetails.getClientSecretHandle();
    }

    // Changes only where the secret is later saved or looked up; a secret already held in memory
    // is not reloaded.
    public void setClientSecretHandle(String clientSecretHandle) {
        this.fileDetails.setClientSecretHandle(clientSecretHandle);
    }


    public String getAccessToken() {
        if (accessToken == null) {

            // Same lazy load as the client secret, using the access token handle.
            accessToken = BaseOauthAccessDetails.retrieveFromSecuredStore(getProperty("packageName"), this.fileDetails.getAccessTokenHandle());
        }

        if (accessToken == null) {
            return "";
        }

        return accessToken.toString();
    }

    @SuppressWarnings("boxing")
    void setAccessToken(String inString) {
        // Null or empty tokens are rejected, so every instance built through the public
        // constructor starts with a token.
        if (CollectionUtils.eitherNullOrEmpty(inString)) {
            Object[] params = {"access token"};
            ICloudStreamsLogger.coreLogger.error("0101.0065", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0065", params);
            throw new IllegalArgumentException(msg.getMessage());

        } else {
            accessToken = new WmSecureString(inString);
        }
    }

    public String getAccessTokenHandle() {
        return this.fileDetails.getAccessTokenHandle();
    }

    public void setAccessTokenHandle(String accessTokenHandle) {
        this.fileDetails.setAccessTokenHandle(accessTokenHandle);
    }

    public String getAuthorizationHeaderPrefix() {
        return authorizationHeaderPrefix;
    }

    public void setAuthorizationHeaderPrefix(String authorizationHeaderPrefix) {
        // a null value keeps the existing prefix
        if (authorizationHeaderPrefix != null){
            this.authorizationHeaderPrefix = authorizationHeaderPrefix;
        }
    }

    @Override
    public boolean equals(Object inObj) {
        boolean rc = false;
        if (inObj instanceof BaseOauthAccessDetails) {
            BaseOauthAccessDetails candidate = (BaseOauthAccessDetails) inObj;
            // Only the file details are compared; the secrets and header prefix are ignored,
            // matching hashCode.
            rc = candidate.fileDetails.equals(this.fileDetails);
        }
        return rc;
    }

    @Override
    public int hashCode() {
        return fileDetails.hashCode();
    }

    /**
     * Removes the secure fields of this instance from the password store.
     */

    public void cleanUp() {
        // Clears only the store; the in-memory secret fields keep their values. Failures are
        // logged inside removeFromSecuredStore and not thrown.
        removeFromSecuredStore(getProperty("packageName"), this.fileDetails.getClientSecretHandle());
        removeFromSecuredStore(getProperty("packageName"), this.fileDetails.getAccessTokenHandle());


    }

    // Returns null only when the lookup throws, including the PGException from a missing "passman"
    // bean. When the store has no password for the handle, the handle text itself is wrapped and
    // returned.
    static WmSecureString retrieveFromSecuredStore(String pkgName, String inHandle) {

        String pwStr = null;
        WmSecureString returnStr = null;
        try {
            pwStr = getPassMan().retrievePassword(pkgName, inHandle);

            if (pwStr != null) {
                returnStr = new WmSecureString(pwStr);
            } else {
                returnStr = new WmSecureString(inHandle);
            }
        } catch (Exception e) {
            Object[] params = {"retrieve", inHandle, e.getMessage()};
            ICloudStreamsLogger.coreLogger.error("0101.0063", params, e);
        }
        return returnStr;
    }

    // Failures are only logged, so toFileDetails still returns normally even when a secret was not
    // saved.
    static void saveToSecuredStore(String pkgName, String inHandle, String inSecret) {
        try {
            getPassMan().storePassword(pkgName, inHandle, inSecret, null);

        } catch (Exception e) {
            Object[] params = {"store", inHandle, e.getMessage()};
            ICloudStreamsLogger.coreLogger.error("0101.0063", params, e);

        }
    }

    static void removeFromSecuredStore(String pkgName, String inHandle) {
        try {
            getPassMan().removePassword(pkgName, inHandle);
        } catch (Exception e) {
            Object[] params = {"remove", inHandle, e.getMessage()};
            ICloudStreamsLogger.coreLogger.error("0101.0063", params, e);

        }
    }

    // Looks the bean up on every call; a missing bean logs 0101.0064 and throws PGException, which
    // each of the three store helpers catches and logs.
    private static IPasswordManager getPassMan() {
        Object pmObject = ConfigUtil.getInstance().getBean("passman");

        if (pmObject == null) {
            ICloudStreamsLogger.coreLogger.error("0101.0064");
            throw new PGException(ICloudStreamsLogger.CORE_LOG_RES.bundleName(), "0101.0064");

        }

        return (IPasswordManager) pmObject;
    }


}
