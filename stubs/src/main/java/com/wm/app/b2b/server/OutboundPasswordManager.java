/* Stand-in for the host integration server's API: the outbound password store, one store per package (and one shared), each kept in
 * a file of the server's config folder (config/passman/<package>.cnf), so that the passwords outlast a restart. */
package com.wm.app.b2b.server;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OutboundPasswordManager {
    private static final String SHARED = "_shared";
    private static final Map<String, PasswordManager> STORES = new ConcurrentHashMap<>();

    /** The store of the package (the shared store for a null package), read from its file in this server's config folder. */
    public static PasswordManager getPasswordManager(String pkg) {
        File file = new File(Server.getResources().getConfigDir(), "passman" + File.separator + (pkg == null ? SHARED : pkg) + ".cnf");
        return STORES.computeIfAbsent(file.getAbsolutePath(), p -> new PasswordManager(file));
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
        String[] files = new File(Server.getResources().getConfigDir(), "passman").list((d, n) -> n.endsWith(".cnf"));
        for (int i = 0; s == null && files != null && i < files.length; i++) s = getPasswordManager(files[i].substring(0, files[i].length() - 4)).retrievePassword(handle);
        return s;
    }

    public static void removePassword(String pkg, String handle) throws PasswordManagerException {
        getPasswordManager(pkg).removePassword(handle);
    }
}
