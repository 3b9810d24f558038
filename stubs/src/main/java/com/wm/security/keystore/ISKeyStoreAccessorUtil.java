/* Stand-in for the host integration server's API: access to the keystores by alias and to their passwords. */
package com.wm.security.keystore;

import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import java.security.KeyStore;

public class ISKeyStoreAccessorUtil {
    /** The keystore passwords are kept in the server's outbound password store. */
    private static final PasswordManager KEYSTORE_PASSMAN = com.wm.security.OutboundPasswordStore.getSCPasswordManager();

    /** Keystore passwords by handle: "wm.security.keystore.&lt;store&gt;" and "wm.security.keystore.&lt;store&gt;.&lt;key&gt;". */
    public static PasswordManager getKeystorePasswordManager() { return KEYSTORE_PASSMAN; }

    /** The password of a key in a keystore; empty when none is kept. */
    public static char[] getAliasPassword(String keyStoreAlias, String keyAlias) {
        WmSecureString s = KEYSTORE_PASSMAN.retrievePassword("wm.security.keystore." + keyStoreAlias + "." + keyAlias);
        return s == null ? new char[0] : s.getChars();
    }

    public static KeyStore getKeyStore(String alias) throws Exception { return ISKeyStoreManager.getInstance().getKeyStore(alias); }

    public static KeyStore getTrustStore(String alias) throws Exception { return ISKeyStoreManager.getInstance().getTrustStore(alias); }
}
