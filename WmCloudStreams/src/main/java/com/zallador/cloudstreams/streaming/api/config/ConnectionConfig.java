/*
 * Carries connection settings: connect and read timeouts, backoff and message-size limits, debug
 * and cookie flags, plus nested authentication and proxy settings.
 */
package com.zallador.cloudstreams.streaming.api.config;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ConnectionConfigType")
public class ConnectionConfig {
    boolean debugEnabled;
    boolean cookiesEnabled;
    /**
     * Defaults are 30 * 1000 = 30000 for connect and 300 * 1000 = 300000 for read, so the read
     * wait is ten times the connect wait.
     */
    long connectTimeout = 30 * 1000;
    long readTimeout = 300 * 1000;
    /**
     * Transient fields are skipped by JAXB. They never come from or go to the XML, and they keep
     * these defaults unless a setter changes them in code.
     */
    @XmlTransient long backoffIncrement = 1000;
    @XmlTransient long maxBackoff = 30 * 1000;
    /**
     * Default limit is 1024 * 1024 = 1048576.
     */
    @XmlTransient long maxMessageSize = 1024 * 1024;
    AuthnConfig authnConfig;
    ProxyConfig proxyConfig;

    public ProxyConfig getProxyConfig() {
        // With no proxy set, each call returns a new default ProxyConfig that is not stored, so
        // changes made to it are lost; call setProxyConfig to keep one.
        return (proxyConfig == null ? new ProxyConfig() : proxyConfig);
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public AuthnConfig getAuthnConfig() {
        return authnConfig;
    }

    public void setAuthnConfig(AuthnConfig authnCfg) {
        this.authnConfig = authnCfg;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isCookiesEnabled() {
        return cookiesEnabled;
    }

    public void setCookiesEnabled(boolean cookiesEnabled) {
        this.cookiesEnabled = cookiesEnabled;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public long getBackoffIncrement() {
        return backoffIncrement;
    }

    public void setBackoffIncrement(long backoffIncrement) {
        this.backoffIncrement = backoffIncrement;
    }

    public long getMaxBackoff() {
        return maxBackoff;
    }

    public void setMaxBackoff(long maxBackoff) {
        this.maxBackoff = maxBackoff;
    }

    public long getMaxMessageSize()
    {
        return maxMessageSize;
    }

    public void setMaxMessageSize(long maxMessageSize)
    {
        this.maxMessageSize = maxMessageSize;
    }
}
