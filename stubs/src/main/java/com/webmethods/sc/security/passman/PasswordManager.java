/* Stand-in for the host integration server's API: a password store that keeps secrets in memory by handle. */
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PasswordManager {
    private static final class Entry {
        final WmSecureString secret;
        final String code;
        Entry(WmSecureString secret, String code) { this.secret = secret; this.code = code; }
    }

    private final Map<String, Entry> store = new ConcurrentHashMap<>();

    public boolean storePassword(String handle, WmSecureString password) { return storePassword(handle, password, null); }

    public boolean storePassword(String handle, WmSecureString password, String encryptionCode) {
        if (handle == null) return false;
        store.put(handle, new Entry(new WmSecureString(password), encryptionCode));
        return true;
    }

    public WmSecureString retrievePassword(String handle) {
        Entry e = handle == null ? null : store.get(handle);
        return e == null ? null : new WmSecureString(e.secret);
    }

    public String retrieveEncryptionCode(String handle) {
        Entry e = handle == null ? null : store.get(handle);
        return e == null ? null : e.code;
    }

    public boolean removePassword(String handle) { return handle != null && store.remove(handle) != null; }

    public boolean handleInUse(String handle) { return handle != null && store.containsKey(handle); }
}
