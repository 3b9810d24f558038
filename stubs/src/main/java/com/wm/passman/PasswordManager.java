/* Stand-in for the host integration server's API: a password store that keeps secrets by handle in a file of its own. */
package com.wm.passman;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PasswordManager {
    private static final class Entry {
        final WmSecureString secret;
        final String code;
        Entry(WmSecureString secret, String code) { this.secret = secret; this.code = code; }
    }

    private final Map<String, Entry> store = new ConcurrentHashMap<>();
    private final File file;

    /** A store kept in the file (handle -> password, code), read when it is made and written on each change. */
    public PasswordManager(File file) {
        this.file = file;
        if (!file.isFile()) return;
        try {
            com.wm.data.IDataCursor c = new XMLCoder().readFromFile(file).getCursor();
            for (boolean more = c.first(); more; more = c.next()) {
                IData e = (IData) c.getValue();
                String pw = ValuesEmulator.getString(e, "password");
                store.put(c.getKey(), new Entry(pw == null ? null : new WmSecureString(pw), ValuesEmulator.getString(e, "code")));
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Cannot read the password store " + file, e);
        }
    }

    private synchronized void save() throws PasswordManagerException {
        IData all = IDataFactory.create();
        for (Map.Entry<String, Entry> e : store.entrySet()) {
            IData d = IDataFactory.create();
            if (e.getValue().secret != null) ValuesEmulator.put(d, "password", e.getValue().secret.toString());
            if (e.getValue().code != null) ValuesEmulator.put(d, "code", e.getValue().code);
            ValuesEmulator.put(all, e.getKey(), d);
        }
        try {
            file.getParentFile().mkdirs();
            new XMLCoder(true).writeToFile(file, all);
        } catch (IOException e) {
            throw new PasswordManagerException("Cannot write the password store " + file, e);
        }
    }

    private static void check(String handle) throws PasswordManagerException {
        if (handle == null || handle.isEmpty()) throw new PasswordManagerException("No password handle given");
    }

    public boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        return storePassword(handle, password, null);
    }

    public boolean storePassword(String handle, WmSecureString password, String encryptionCode) throws PasswordManagerException {
        check(handle);
        store.put(handle, new Entry(password, encryptionCode));
        save();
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
        if (store.remove(handle) == null) return false;
        save();
        return true;
    }

    public boolean handleInUse(String handle) { return handle != null && store.containsKey(handle); }
}
