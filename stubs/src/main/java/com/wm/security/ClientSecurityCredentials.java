/* Stand-in for the host integration server's API: names the keystore and key a client authenticates with. */
package com.wm.security;

public class ClientSecurityCredentials implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String keyStoreAlias, keyAlias;

    public ClientSecurityCredentials(String keyStoreAlias, String keyAlias) {
        this.keyStoreAlias = keyStoreAlias;
        this.keyAlias = keyAlias;
    }

    public String getKeyStoreAlias() { return keyStoreAlias; }
    public String getKeyAlias() { return keyAlias; }
}
