/*
 * Holds the connection group's settings as annotated fields that start from defaults, each with a
 * plain getter and setter. BaseConfigurableGroup.bind writes the values configured for this
 * group's alias into these properties by property name and then calls onBind. onBind initialises
 * the hostname verifier, fills in the SNI server name from the provider URL when none is given,
 * and logs the result through toString. sniServerName therefore holds its resolved value only
 * after onBind has run; before that it may still be null. The getters return values as stored, and
 * masking is applied only when the object is printed.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * Configurable group holding the "cn.*" connection settings. isAlwaysIncluded returns true
 * unconditionally, so this group is not optional.
 */
public class ConnectionConfig extends BaseConfigurableGroup implements ConnectionConstants, ConnectionFieldConstants, IConfigurableGroup{
    
    /**
     * Each FieldType key doubles as the label in toString, so renaming a key means editing both
     * places.
     */
    @FieldType(key=CN_PROVIDER_URL, schemaType="anyURI", isRequired=true, modelType=FieldModelType.Basic, fieldClassType = URL.class, isContextProperty = true, isOverride=true,isFormattable=true)
    protected URL providerUrl = null;
    
    /**
     * The defaults give a pool of 1 to 5 connections. The setters accept any int without comparing
     * minimum and maximum.
     */
    @FieldType(key=CN_MIN_CONNECTION_POOL , schemaType="int", isRequired=true, modelType=FieldModelType.Advanced,isHidden=true) 
    protected int minPoolConnections = 1;
    
    @FieldType(key=CN_MAX_CONNECTION_POOL, schemaType="int", isRequired=true, modelType=FieldModelType.Advanced,isHidden=true)
    protected int maxPoolConnections = 5;
    
    /**
     * Connect and read timeouts both default to 30000. The setters store any int as given.
     */
    @FieldType(key=CN_SOCKET_CONNECTION_TIMEOUT, schemaType="int",isFormattable = true)
    protected int connectTimeout = 30000;
    
    /**
     * Unlike connectTimeout, this timeout carries isOverride, as retryCount and
     * retryOnResponseFailure do.
     */
    @FieldType(key=CN_SOCKET_READ_TIMEOUT, schemaType="int",isOverride=true, isFormattable = true)
    protected int readTimeout = 30000;
    
    @FieldType(key=CN_SOCKET_STALE_CHECKING, schemaType="boolean", isDevProperty=true)
    protected boolean useStaleChecking = true;
    
    /**
     * Defaults to 1000, and it is the one field that toString leaves out, so the debug output of
     * onBind never shows it.
     */
    @FieldType(key=CN_VALIDATE_AFTER_INACTIVITY, schemaType="int", isDevProperty=true,isFormattable=true)
    protected int validateAfterInactivity = 1000;
    
    @FieldType(key=CN_RETRY_COUNT, schemaType="int",isOverride=true,isFormattable = true)
    protected int retryCount = 1;
    
    /**
     * The key speaks of a request sent successfully while the field speaks of response failure;
     * bind matches values by property name, and toString labels this entry with the key.
     */
    @FieldType(key=CN_RETRY_IF_REQUEST_SENT_OK, schemaType="boolean",isOverride=true)
    protected boolean retryOnResponseFailure = true;
    
    @FieldType(key=CN_SOCKET_TCP_NODELAY, schemaType="boolean", isDevProperty=true)
    protected boolean useTcpNoDelay = false;
    
    /**
     * Defaults to -1, and setLinger stores any int, including other negative values, without a
     * check.
     */
    @FieldType(key=CN_SOCKET_LINGER, schemaType="int", isDevProperty=true,isFormattable = true)
    protected int linger = -1;
    
    /**
     * Defaults to 8192; setBufferSize stores zero or negative values as given.
     */
    @FieldType(key=CN_SOCKET_BUFFER_SIZE, schemaType="int", isDevProperty=true,isFormattable = true)
    protected int bufferSize = 8192;
    
    /**
     * Off by default, like useTcpNoDelay; both are development-only socket flags.
     */
    @FieldType(key=CN_SOCKET_REUSE_ADDR, schemaType="boolean", isDevProperty=true)
    protected boolean reuseAddr = false;
    
    /**
     * sessionToken and clientKeyPassword are the only values masked in toString. clientKeyPassword
     * is also marked isEncrypted.
     */
    @FieldType(key=CN_SESSION_TOKEN, isRequired=false, isHidden=true, isContextProperty=true) // internal dev field
    protected String sessionToken = null;
    
    /**
     * Hidden context property with no default; toString prints it as stored, unlike sessionToken.
     */
    @FieldType(key=CN_SERVICE_CONTEXT, schemaType="string", isHidden=true, isContextProperty=true) // internal dev field
    protected String serviceContext = null;
    
    /**
     * Optional and null by default; like the keystore and client key aliases, it is a context
     * property that can be overridden.
     */
    @FieldType(key=CN_WEBPROXY_ALIAS, isRequired=false, schemaType="string", isContextProperty=true, isOverride=true)
    protected String webproxyAlias = null;
    
    /**
     * The field and accessor are spelled truststoreAlas, but the configuration key and the
     * toString label are "cn.truststoreAlias".
     */
    @FieldType(key=CN_TRUSTSTORE_ALIAS, isRequired=false, schemaType="string", isOverride=true)
    protected String truststoreAlas = null;
    
    @FieldType(key=CN_KEYSTORE_ALIAS, isContextProperty=true, isOverride=true)
    protected String keystoreAlias = null;
    
    @FieldType(key=CN_CLIENTKEY_ALIAS, isContextProperty=true, isOverride=true)
    protected String clientKeyAlias = null;
    
    @FieldType(key=CN_CLIENTKEY_PASSWORD, isHidden = true, isEncrypted=true, isContextProperty=true,isFormattable = true)
    protected String clientKeyPassword = null;
    
    /**
     * The default is the first of the two allowed verifier class names.
     */
    @FieldType(key=CN_HOSTNAME_VERIFIER, isRequired=false, schemaType="string", isOverride=true, allowedValues={"org.apache.http.conn.ssl.DefaultHostnameVerifier","org.apache.http.conn.ssl.NoopHostnameVerifier"})
    protected String hostnameVerifier = "org.apache.http.conn.ssl.DefaultHostnameVerifier" ;
    
    /**
     * Both this and idleTimeout default to -1 and are printed as stored; this one is held as a
     * long, and its setter takes a long.
     */
    @FieldType(key=CN_KEEP_ALIVE_INTERVAL, schemaType="int",isFormattable=true) // Time in milliseconds between keep alive requests 
    protected long keepAliveInterval = -1;
    
    @FieldType(key=CN_IDLE_TIMEOUT, schemaType="int",isFormattable=true) // Time in milliseconds before connection factory cleans up an idle connection 
    protected int idleTimeout = -1;
    
    @FieldType(key=CN_ENABLE_COMPRESSION,isContextProperty = true, schemaType="boolean", isOverride=true, isDevProperty=true) // Internal dev field, enables request compression
    protected boolean enableCompression=false;
    
    /**
     * onBind resolves sniServerName whether this flag is true or false, so turning SNI off still
     * leaves a resolved name in place.
     */
    @FieldType(key=CN_ENABLE_SNI, schemaType="boolean", isOverride=true)
    protected boolean enableSNI = true;
    
    @FieldType(key=CN_SNI_SERVER_NAME, schemaType="string", isOverride=true, isFormattable = true)
    protected String sniServerName = null;
    
    /**
     * providerUrl starts at PROVIDER_URL_DEFAULT. Unless setProviderUrl later passes null, onBind
     * always has a host to fall back on.
     */
    public ConnectionConfig(){
        try {
            // The catch is empty because the constant parses. Changing PROVIDER_URL_DEFAULT to a
            // malformed value would leave providerUrl null without any error.
            this.providerUrl = new URL(PROVIDER_URL_DEFAULT);
        } catch (MalformedURLException mue) {       
            // the default URL is well-formed
        }
    }
    // Configurable Methods
    @Override
    public ConfigGroup getGroup() {return ConfigGroup.CONNECTION_GROUP;}
    @Override
    public boolean isAlwaysIncluded() {return true;}
    public URL getProviderUrl() {
        return providerUrl;
    }
    public void setProviderUrl(URL providerUrl) {
        // Setting null here makes onBind depend on sniServerName being set.
        this.providerUrl = providerUrl;
    }
    public int getConnectTimeout() {
        return connectTimeout;
    }
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
    public int getReadTimeout() {
        return readTimeout;
    }
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    public boolean isUseStaleChecking() {
        return useStaleChecking;
    }
    public void setUseStaleChecking(boolean useStaleChecking) {
        this.useStaleChecking = useStaleChecking;
    }
    public boolean isUseTcpNoDelay() {
        return useTcpNoDelay;
    }
    public void setUseTcpNoDelay(boolean useTcpNoDelay) {
        this.useTcpNoDelay = useTcpNoDelay;
    }
    public int getLinger() {
        return linger;
    }
    public void setLinger(int useLinger) {
        this.linger = useLinger;
    }
    public int getBufferSize() {
        return bufferSize;
    }
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
    public boolean isReuseAddr() {
        return reuseAddr;
    }
    public void setReuseAddr(boolean reuseAddr) {
        this.reuseAddr = reuseAddr;
    }
    public int getRetryCount() {
        return retryCount;
    }
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
    public int getMinPoolConnections() {
        return minPoolConnections;
    }
    public void setMinPoolConnections(int minPoolConnections) {
        this.minPoolConnections = minPoolConnections;
    }
    public int getMaxPoolConnections() {
        return maxPoolConnections;
    }
    public void setMaxPoolConnections(int maxPoolConnections) {
        this.maxPoolConnections = maxPoolConnections;
    }
    public boolean isRetryOnResponseFailure() {
        return retryOnResponseFailure;
    }
    public void setRetryOnResponseFailure(boolean retryOnResponseFailure) {
        this.retryOnResponseFailure = retryOnResponseFailure;
    }
    public String getSessionToken() {
        // Returned as stored; only toString masks it, through StringUtil.maskSensitiveString.
        return sessionToken;
    }
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
    public String getServiceContext() {
        return serviceContext;
    }
    public void setServiceContext(String serviceContext) {
        this.serviceContext = serviceContext;
    }
    public String getWebproxyAlias() {
        return webproxyAlias;
    }
    public void setWebproxyAlias(String webproxyAlias) {
        this.webproxyAlias = webproxyAlias;
    }
    public String getTruststoreAlas() {
        return truststoreAlas;
    }
    public void setTruststoreAlas(String truststoreAlas) {
        this.truststoreAlas = truststoreAlas;
    }
    public String getKeystoreAlias() {
        return keystoreAlias;
    }
    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }
    public String getClientKeyAlias() {
        return clientKeyAlias;
    }
    public void setClientKeyAlias(String clientKeyAlias) {
        this.clientKeyAlias = clientKeyAlias;
    }
    public String getClientKeyPassword() {
        // Like the session token, the stored password is returned unmasked.
        return clientKeyPassword;
    }
    public void setClientKeyPassword(String clientKeyPassword) {
        this.clientKeyPassword = clientKeyPassword;
    }
    public String getHostnameVerifier() {
        return hostnameVerifier;
    }
    /**
     * Any string is stored here, and the allowedValues list is not checked in this setter; the
     * name reaches initVerifier only when onBind next runs.
     */
    public void setHostnameVerifier(String hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }
    public boolean isEnableCompression() {
        return enableCompression;
    }
    public void setEnableCompression(boolean enableCompression) {
        this.enableCompression = enableCompression;
    }
    public int getValidateAfterInactivity() {
        return validateAfterInactivity;
    }
    public void setValidateAfterInactivity(int validateAfterInactivity) {
        this.validateAfterInactivity = validateAfterInactivity;
    }
    public long getKeepAliveInterval() {
        return keepAliveInterval;
    }
    public void setKeepAliveInterval(long keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }
    
    public int getIdleTimeout() {
        return idleTimeout;
    }
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }
    
    public boolean isEnableSNI() {
        return enableSNI;
    }
    public void setEnableSNI(boolean enableSNI) {
        this.enableSNI = enableSNI;
    }  
    public String getSniServerName() {
        return sniServerName;
    }
    /**
     * A name set after onBind stays as given; a blank one is replaced by the provider host only on
     * the next onBind.
     */
    public void setSniServerName(String sniServerName) {
        this.sniServerName = sniServerName;
    }
    
    /**
     * The steps run in a fixed order: verifier, then SNI name, then logging. This order means both
     * debug messages show the resolved SNI name rather than the configured one.
     */
    @Override
    public void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException {
        
        // The verifier is initialised only for a non-empty name. allowedValues limits it to the
        // two Apache HttpClient verifier class names, and onBind passes the name through as given.
        if (StringUtils.isNotEmpty(hostnameVerifier)){
                // Only the class name is passed, and a null or "" name never reaches this call.
                BaseSSLFactoryLoader.initVerifier(hostnameVerifier);
        }
        
        // A null or blank name, such as "   ", takes providerUrl's host. The trim only tests for
        // blankness, so " name " keeps its spaces. With providerUrl null and no name, getHost is
        // called on null and a NullPointerException leaves onBind.
        sniServerName = ((sniServerName != null && !sniServerName.trim().isEmpty()) ? sniServerName : providerUrl.getHost());
        // Logged after the fallback, so the message shows the host-derived name when none was
        // configured.
        ConnectionFactoryLogger.getInstance().getLogger().debug("9999.9999", "SNI ServerName : " + sniServerName);
        // toString runs sessionToken and clientKeyPassword through StringUtil.maskSensitiveString,
        // so this debug line does not print them as stored.
        ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0146", new Object[]{"Connection", toString()});
    }

    /**
     * Every field except validateAfterInactivity is printed, labelled by its FieldType key
     * constant. sessionToken and clientKeyPassword go through StringUtil.maskSensitiveString, and
     * all other values, nulls included, are appended as they are, so an unset alias shows as
     * "null".
     */
    @Override
    public String toString(){
        // The pairs are written as key=value, joined by ", " and wrapped in square brackets, in
        // field declaration order.
        StringBuffer connConfigSb = new StringBuffer();
        connConfigSb.append("[")
        .append(CN_PROVIDER_URL).append("=").append(this.providerUrl).append(", ")
        .append(CN_MIN_CONNECTION_POOL).append("=").append(this.minPoolConnections).append(", ")
        .append(CN_MAX_CONNECTION_POOL).append("=").append(this.maxPoolConnections).append(", ")
        .append(CN_SOCKET_CONNECTION_TIMEOUT).append("=").append(this.connectTimeout).append(", ")
        .append(CN_SOCKET_READ_TIMEOUT).append("=").append(this.readTimeout).append(", ")
        .append(CN_SOCKET_STALE_CHECKING).append("=").append(this.useStaleChecking).append(", ")
        .append(CN_RETRY_COUNT).append("=").append(this.retryCount).append(", ")
        .append(CN_RETRY_IF_REQUEST_SENT_OK).append("=").append(this.retryOnResponseFailure).append(", ")
        .append(CN_SOCKET_TCP_NODELAY).append("=").append(this.useTcpNoDelay).append(", ")
        .append(CN_SOCKET_LINGER).append("=").append(this.linger).append(", ")
        .append(CN_SOCKET_BUFFER_SIZE).append("=").append(this.bufferSize).append(", ")
        .append(CN_SOCKET_REUSE_ADDR).append("=").append(this.reuseAddr).append(", ")
        .append(CN_SESSION_TOKEN).append("=").append(StringUtil.maskSensitiveString(this.sessionToken)).append(", ")
        .append(CN_SERVICE_CONTEXT).append("=").append(this.serviceContext).append(", ")
        .append(CN_WEBPROXY_ALIAS).append("=").append(this.webproxyAlias).append(", ")
        .append(CN_TRUSTSTORE_ALIAS).append("=").append(this.truststoreAlas).append(", ")
        .append(CN_KEYSTORE_ALIAS).append("=").append(this.keystoreAlias).append(", ")
        .append(CN_CLIENTKEY_ALIAS).append("=").append(this.clientKeyAlias).append(", ")
        .append(CN_CLIENTKEY_PASSWORD).append("=").append(StringUtil.maskSensitiveString(this.clientKeyPassword)).append(", ")
        .append(CN_HOSTNAME_VERIFIER).append("=").append(this.hostnameVerifier).append(", ")
        .append(CN_KEEP_ALIVE_INTERVAL).append("=").append(this.keepAliveInterval).append(", ")
        .append(CN_IDLE_TIMEOUT).append("=").append(this.idleTimeout).append(", ").append(CN_ENABLE_COMPRESSION).append("=").append(this.enableCompression).append(", ")
        .append(CN_ENABLE_SNI).append("=").append(this.enableSNI).append(", ").append(CN_SNI_SERVER_NAME).append("=").append(this.sniServerName).append("]");
        return connConfigSb.toString();
    }
    
}
