/* Stand-in for the host integration server's API: the outbound password store, one in-memory store per package (and one shared). */
package com.wm.app.b2b.server;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OutboundPasswordManager {
    private static final String SHARED = "";
    private static final Map<String, PasswordManager> STORES = new ConcurrentHashMap<>();

    /** The store of the package (the shared store for a null package). */
    public static PasswordManager getPasswordManager(String pkg) {
        return STORES.computeIfAbsent(pkg == null ? SHARED : pkg, p -> new PasswordManager());
    }

    public static void storePassword(String pkg, String handle, WmSecureString password) throws PasswordManagerException {
        getPasswordManager(pkg).storePassword(handle, password);
    }

    public static WmSecureString retrievePassword(String pkg, String handle) throws PasswordManagerException {
        return getPasswordManager(pkg).retrievePassword(handle);
    }

    /** Without a package: the shared store, else the store of the package that keeps the handle. */
    public static WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        WmSecureString s = getPasswordManager(null).retrievePassword(handle);
        for (java.util.Iterator<PasswordManager> i = STORES.values().iterator(); s == null && i.hasNext(); ) s = i.next().retrievePassword(handle);
        return s;
    }

    public static void removePassword(String pkg, String handle) throws PasswordManagerException {
        getPasswordManager(pkg).removePassword(handle);
    }
}
