/* Stand-in for the host integration server's API: keystores and truststores by alias, loaded from JKS (or other type) files with java.security.KeyStore.
 * Stores are defined in code (defineKeyStore/defineTrustStore) or by properties, from the file named by the system property
 * "watt.security.keystores" (default: config/keystores.cnf of the package home "watt.packages.home") and from system properties:
 *   keystore.<alias>.location, .type, .password, .key.<keyAlias>.password;  truststore.<alias>.location, .type, .password
 * The host's default keystore DEFAULT_IS_KEYSTORE is there unless defined otherwise. */
package com.wm.security.keystore;

import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ISKeyStoreManager {
    private static final String HANDLE = "wm.security.keystore.";
    /** The alias of the host's default keystore, defined at the first load unless a definition names it. */
    public static final String DEFAULT_KEYSTORE = "DEFAULT_IS_KEYSTORE";
    private static ISKeyStoreManager instance;

    private static final class Store {
        final String alias, location, type;
        final boolean trust;
        KeyStore keyStore;
        Store(String alias, String location, String type, boolean trust) {
            this.alias = alias; this.location = location; this.type = type == null || type.isEmpty() ? "JKS" : type; this.trust = trust;
        }
    }

    public boolean isStoresLoaded = false;
    private final Map<String, Store> keyStores = new ConcurrentHashMap<>();
    private final Map<String, Store> trustStores = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> listeners = new ConcurrentHashMap<>();

    public static synchronized ISKeyStoreManager getInstance() {
        if (instance == null) instance = new ISKeyStoreManager();
        return instance;
    }

    private static PasswordManager passman() { return ISKeyStoreAccessorUtil.getKeystorePasswordManager(); }

    public void defineKeyStore(String alias, String location, String type, String password) { define(alias, location, type, password, false); }

    public void defineTrustStore(String alias, String location, String type, String password) { define(alias, location, type, password, true); }

    private void define(String alias, String location, String type, String password, boolean trust) {
        (trust ? trustStores : keyStores).put(alias, new Store(alias, location, type, trust));
        if (password != null) passman().storePassword(HANDLE + alias, new WmSecureString(password));
    }

    /** Reads the store definitions (file, then system properties) and loads every store. */
    public synchronized void loadAllStores() {
        Properties p = new Properties();
        String file = System.getProperty("watt.security.keystores");
        if (file == null && System.getProperty("watt.packages.home") != null)
            file = new File(System.getProperty("watt.packages.home"), "config/keystores.cnf").getPath();
        if (file != null && new File(file).isFile()) {
            try (InputStream in = new FileInputStream(file)) { p.load(in); } catch (Exception e) { /* no definitions from the file */ }
        }
        for (String k : System.getProperties().stringPropertyNames())
            if (k.startsWith("keystore.") || k.startsWith("truststore.")) p.setProperty(k, System.getProperty(k));
        for (String k : p.stringPropertyNames()) {
            boolean trust = k.startsWith("truststore.");
            if (!k.endsWith(".location") || !(trust || k.startsWith("keystore."))) continue;
            String prefix = k.substring(0, k.length() - ".location".length());
            String alias = prefix.substring(prefix.indexOf('.') + 1);
            define(alias, p.getProperty(k), p.getProperty(prefix + ".type"), p.getProperty(prefix + ".password"), trust);
        }
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("keystore.") && k.endsWith(".password") && k.contains(".key.")) {
                int i = k.indexOf(".key.");
                String alias = k.substring("keystore.".length(), i), key = k.substring(i + 5, k.length() - ".password".length());
                passman().storePassword(HANDLE + alias + "." + key, new WmSecureString(p.getProperty(k)));
            }
        }
        if (!keyStores.containsKey(DEFAULT_KEYSTORE)) defineDefaultKeyStore();
        for (Store s : keyStores.values()) tryLoad(s);
        for (Store s : trustStores.values()) tryLoad(s);
        isStoresLoaded = true;
    }

    /** The host's own keystore, which every server has: an empty JKS under the server's config folder. */
    private void defineDefaultKeyStore() {
        try {
            File f = new File(com.wm.app.b2b.server.Server.getResources().getConfigDir(), "security/keystore/" + DEFAULT_KEYSTORE + ".jks");
            f.getParentFile().mkdirs();
            String password = UUID.randomUUID().toString();
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null, null);
            try (OutputStream out = new FileOutputStream(f)) { ks.store(out, password.toCharArray()); }
            define(DEFAULT_KEYSTORE, f.getPath(), "JKS", password, false);
        } catch (Exception e) { /* no default keystore */ }
    }

    private void tryLoad(Store s) {
        try { load(s); } catch (Exception e) { s.keyStore = null; }
    }

    private KeyStore load(Store s) throws Exception {
        if (s.keyStore == null) {
            KeyStore ks = KeyStore.getInstance(s.type);
            WmSecureString pw = passman().retrievePassword(HANDLE + s.alias);
            try (InputStream in = new FileInputStream(s.location)) { ks.load(in, pw == null ? null : pw.getChars()); }
            s.keyStore = ks;
        }
        return s.keyStore;
    }

    private Store store(String alias, boolean trust) throws Exception {
        if (!isStoresLoaded) loadAllStores();
        Store s = alias == null ? null : (trust ? trustStores : keyStores).get(alias);
        if (s == null) throw new Exception((trust ? "Truststore" : "Keystore") + " alias not found: " + alias);
        return s;
    }

    public KeyStore getKeyStore(String alias) throws Exception { return load(store(alias, false)); }

    public KeyStore getTrustStore(String alias) throws Exception { return load(store(alias, true)); }

    public IData getKeyStoreAsIData(String alias) throws Exception { return asIData(store(alias, false)); }

    public IData getTrustStoreAsIData(String alias) throws Exception { return asIData(store(alias, true)); }

    private IData asIData(Store s) {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "keyStoreName", s.alias);
        IDataUtil.put(c, "keyStoreLocation", s.location);
        IDataUtil.put(c, "keyStoreType", s.type);
        IDataUtil.put(c, "isLoaded", String.valueOf(s.keyStore != null));
        if (!s.trust && s.keyStore != null) {
            List<IData> keys = new ArrayList<>();
            try {
                for (String a : Collections.list(s.keyStore.aliases())) {
                    if (!s.keyStore.isKeyEntry(a)) continue;
                    IData k = IDataFactory.create();
                    IDataCursor kc = k.getCursor();
                    IDataUtil.put(kc, "keyAlias", a);
                    IDataUtil.put(kc, "nullPassword", String.valueOf(!passman().handleInUse(HANDLE + s.alias + "." + a)
                            && !passman().handleInUse(HANDLE + s.alias)));
                    kc.destroy();
                    keys.add(k);
                }
            } catch (Exception e) { /* no key list */ }
            IDataUtil.put(c, "configuredKeyAliases", keys.toArray(new IData[0]));
        }
        c.destroy();
        return d;
    }

    /** Drops the loaded store, loads it again and tells its listeners. */
    public void refresh(String alias, boolean trust) throws Exception {
        Store s = store(alias, trust);
        s.keyStore = null;
        load(s);
        for (Object l : listeners.getOrDefault((trust ? "t:" : "k:") + alias, Collections.emptyList())) {
            if (trust && l instanceof ISTruststoreListenerIf) ((ISTruststoreListenerIf) l).trustStoreRefreshed(alias);
            else if (!trust && l instanceof ISKeystoreListenerIf) ((ISKeystoreListenerIf) l).keyStoreRefreshed(alias);
        }
    }

    public void registerKeystoreListener(ISKeystoreListenerIf l, String alias) { listeners.computeIfAbsent("k:" + alias, x -> new CopyOnWriteArrayList<>()).add(l); }

    public void registerTruststoreListener(ISTruststoreListenerIf l, String alias) { listeners.computeIfAbsent("t:" + alias, x -> new CopyOnWriteArrayList<>()).add(l); }

    public void unregisterKeystoreListener(ISKeystoreListenerIf l, String alias) { listeners.getOrDefault("k:" + alias, new ArrayList<>()).remove(l); }

    public void unregisterTruststoreListener(ISTruststoreListenerIf l, String alias) { listeners.getOrDefault("t:" + alias, new ArrayList<>()).remove(l); }
}
