/* Stand-in for the host integration server's API: a password store that keeps secrets in memory by handle. */
package com.wm.passman;

import com.wm.util.security.WmSecureString;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PasswordManager {
    private static final class Entry {
        final WmSecureString secret;
        final String code;
        Entry(WmSecureString secret, String code) { this.secret = secret; this.code = code; }
    }

    private final Map<String, Entry> store = new ConcurrentHashMap<>();

    private static void check(String handle) throws PasswordManagerException {
        if (handle == null || handle.isEmpty()) throw new PasswordManagerException("No password handle given");
    }

    public boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        return storePassword(handle, password, null);
    }

    public boolean storePassword(String handle, WmSecureString password, String encryptionCode) throws PasswordManagerException {
        check(handle);
        store.put(handle, new Entry(password, encryptionCode));
        return true;
    }

    public WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        check(handle);
        Entry e = store.get(handle);
        return e == null ? null : e.secret;
    }

    public String retrieveEncryptionCode(String handle) throws PasswordManagerException {
        check(handle);
        Entry e = store.get(handle);
        return e == null ? null : e.code;
    }

    public boolean removePassword(String handle) throws PasswordManagerException {
        check(handle);
        return store.remove(handle) != null;
    }

    public boolean handleInUse(String handle) { return handle != null && store.containsKey(handle); }
}
