package com.zallador.pg.config.endpoints.address;

/**
 * Simple config class to contain SSL related information for address endpoint.
 * 
 */
public class SSLConfig {

    /**
     * May be null. SSLConfigFactory keeps both aliases non-empty, or both empty or null.
     */
    private String keyStoreAlias;
    
    private String keyAlias;

    /**
     * Constructor
     * @param keyStoreAlias keystore alias for the end point
     * @param keyAlias key alias for the endpoint
     */
    public SSLConfig(String keyStoreAlias, String keyAlias) {
        super();
        this.keyStoreAlias = keyStoreAlias;
        this.keyAlias = keyAlias;
    }
    
    /**
     * getter
     * @return keystore alias
     */
    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    /**
     * getter
     * @return key alias
     */
    public String getKeyAlias() {
        return keyAlias;
    }

    /**
     * Overridden to provide a nicer string form.
     */
    @Override
    public String toString() {
        // Used in debug and trace logs, so both aliases appear in log output.
        return "SSLConfig{" + "keyStoreAlias='" + keyStoreAlias + '\'' + ", keyAlias='" + keyAlias + '\'' + '}';
    }
}
