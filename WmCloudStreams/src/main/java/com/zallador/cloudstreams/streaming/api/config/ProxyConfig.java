/*
 * Names a proxy alias and says whether the default proxy is used, which is true unless set
 * otherwise.
 */
package com.zallador.cloudstreams.streaming.api.config;

import javax.xml.bind.annotation.XmlType;

@XmlType
public class ProxyConfig {
    String proxyAlias;
    /**
     * A new ProxyConfig, such as ConnectionConfig returns when none is set, uses the default
     * proxy.
     */
    boolean isUseDefaultProxy = true;

    public String getProxyAlias() {
        return proxyAlias;
    }

    public void setProxyAlias(String proxyAlias) {
        this.proxyAlias = proxyAlias;
    }

    public boolean isUseDefaultProxy() {
        return isUseDefaultProxy;
    }

    public void setUseDefaultProxy(boolean useDefaultProxy) {
        this.isUseDefaultProxy = useDefaultProxy;
    }
}
