/* Stand-in for the host integration server's API: a package's outbound passwords seen through the shared password-manager API. */
package com.wm.app.b2b.server;

import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;

public class OutboundPasswordAdministrator {

    /** A view of the package's store in OutboundPasswordManager (looked up at each call, in the server's folder of the time):
     * what is stored through one is seen through the other. */
    public static PasswordManager getPkgPassMan(String pkg) {
        return new PasswordManager() {
            private com.wm.passman.PasswordManager store() { return OutboundPasswordManager.getPasswordManager(pkg); }
            @Override public boolean storePassword(String handle, WmSecureString pw, String code) {
                try { return store().storePassword(handle, pw == null ? null : new com.wm.util.security.WmSecureString(pw.getChars()), code); }
                catch (PasswordManagerException e) { throw new IllegalArgumentException(e.getMessage(), e); }
            }
            @Override public WmSecureString retrievePassword(String handle) {
                try {
                    com.wm.util.security.WmSecureString s = store().retrievePassword(handle);
                    return s == null ? null : new WmSecureString(s.toCharArray());
                } catch (PasswordManagerException e) { return null; }
            }
            @Override public String retrieveEncryptionCode(String handle) {
                try { return store().retrieveEncryptionCode(handle); } catch (PasswordManagerException e) { return null; }
            }
            @Override public boolean removePassword(String handle) {
                try { return store().removePassword(handle); } catch (PasswordManagerException e) { return false; }
            }
            @Override public boolean handleInUse(String handle) { return store().handleInUse(handle); }
        };
    }
}
