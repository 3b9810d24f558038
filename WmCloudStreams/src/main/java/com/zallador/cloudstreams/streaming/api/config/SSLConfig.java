package com.zallador.cloudstreams.streaming.api.config;

import javax.xml.bind.annotation.XmlType;

/**
 * The TLS settings of a streaming provider: the aliases of the trust store, the key store and the
 * client key, and whether server certificates are validated.
 */
@XmlType(name = "SSLConfigType")
public class SSLConfig {
    String trustStoreAlias;
    String keyStoreAlias;
    String clientKeyAlias;
    boolean validateCerts;

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    public void setTrustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }

    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    public void setKeyStoreAlias(String keyStoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
    }

    public String getClientKeyAlias() {
        return clientKeyAlias;
    }

    public void setClientKeyAlias(String clientKeyAlias) {
        this.clientKeyAlias = clientKeyAlias;
    }

    public boolean isValidateCerts() {
        return validateCerts;
    }

    public void setValidateCerts(boolean validateCerts) {
        this.validateCerts = validateCerts;
    }
}
