/* Stand-in for the host integration server's API: the host's HTTP client and keystore services that the package's
 * token flows call (pub.client:http, pub.security.keystore:getKeyAndChain / setKeyAndChain, pub.security:clearKeyAndChain);
 * register() puts them at the server's start. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.webmethods.sc.WmSecureString;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

/**
 * Maps four host service names onto this class's static methods through register(). http builds
 * one HttpURLConnection request from the pipeline's url, method, timeout, auth, headers and data,
 * then writes the response status, header lines and body back into the same pipeline.
 * getKeyAndChain looks up the named keystore, unlocks the key with the password found for the key
 * alias or, failing that, for the keystore, and returns the key with its certificate chain. The
 * set and clear pair store the whole given pipeline in a per-thread slot or remove it.
 */
public class HostClientServices {
    private static final ThreadLocal<IData> KEY_AND_CHAIN = new ThreadLocal<>();

    public static void register() {
        reg("pub.client:http", "http");
        reg("pub.security.keystore:getKeyAndChain", "getKeyAndChain");
        reg("pub.security.keystore:setKeyAndChain", "setKeyAndChain");
        reg("pub.security:clearKeyAndChain", "clearKeyAndChain");
    }

    private static void reg(String name, String method) {
        JavaService.registerHostService(name, HostClientServices.class, method);
    }

    /** url, method, data (string | bytes | args), headers, auth (type Basic with user, pass | type Bearer with token), timeout, loadAs (stream | bytes) -> header {status, statusMessage, lines}, body {stream | bytes}. */
    public static void http(IData pipe) throws Exception {
        IDataCursor c = pipe.getCursor();
        String url = IDataUtil.getString(c, "url"), method = IDataUtil.getString(c, "method"), loadAs = IDataUtil.getString(c, "loadAs");
        IData data = IDataUtil.getIData(c, "data"), headers = IDataUtil.getIData(c, "headers");
        String timeout = IDataUtil.getString(c, "timeout");
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method == null ? "GET" : method.toUpperCase());
        if (timeout != null && !timeout.isEmpty()) { con.setConnectTimeout(Integer.parseInt(timeout)); con.setReadTimeout(Integer.parseInt(timeout)); }
        IData auth = IDataUtil.getIData(c, "auth");
        if (auth != null) {
            IDataCursor a = auth.getCursor();
            String type = IDataUtil.getString(a, "type"), user = IDataUtil.getString(a, "user"), pass = IDataUtil.getString(a, "pass"), token = IDataUtil.getString(a, "token");
            a.destroy();
            if ("Bearer".equalsIgnoreCase(type) && token != null) con.setRequestProperty("Authorization", "Bearer " + token);
            else if (user != null) con.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + (pass == null ? "" : pass)).getBytes(StandardCharsets.UTF_8)));
        }
        if (headers != null) for (IDataCursor h = headers.getCursor(); h.next(); ) con.setRequestProperty(h.getKey(), String.valueOf(h.getValue()));
        byte[] body = data == null ? null : body(data);
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) { out.write(body); }
        }
        int status = con.getResponseCode();
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
        IData header = IDataFactory.create(), lines = IDataFactory.create(), res = IDataFactory.create();
        IDataUtil.put(header.getCursor(), "status", String.valueOf(status));
        IDataUtil.put(header.getCursor(), "statusMessage", con.getResponseMessage());
        for (String k : con.getHeaderFields().keySet()) if (k != null) IDataUtil.put(lines.getCursor(), k, con.getHeaderField(k));
        IDataUtil.put(header.getCursor(), "lines", lines);
        if ("stream".equals(loadAs)) IDataUtil.put(res.getCursor(), "stream", new ByteArrayInputStream(bytes));
        else IDataUtil.put(res.getCursor(), "bytes", bytes);
        IDataUtil.put(c, "header", header);
        IDataUtil.put(c, "body", res);
        c.destroy();
    }

    private static byte[] body(IData data) throws Exception {
        IDataCursor d = data.getCursor();
        Object bytes = IDataUtil.get(d, "bytes");
        String string = IDataUtil.getString(d, "string");
        IData args = IDataUtil.getIData(d, "args");
        if (bytes instanceof byte[]) return (byte[]) bytes;
        if (string != null) return string.getBytes(StandardCharsets.UTF_8);
        if (args == null) return null;
        StringBuilder sb = new StringBuilder();
        for (IDataCursor a = args.getCursor(); a.next(); )
            sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(a.getKey(), "UTF-8")).append('=')
              .append(URLEncoder.encode(String.valueOf(a.getValue()), "UTF-8"));
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** keyStoreAlias, keyAlias -> privateKey, certChain (the key's password: its own handle, else the keystore's). */
    public static void getKeyAndChain(IData pipe) throws Exception {
        IDataCursor c = pipe.getCursor();
        String ks = IDataUtil.getString(c, "keyStoreAlias"), alias = IDataUtil.getString(c, "keyAlias");
        KeyStore store = ISKeyStoreManager.getInstance().getKeyStore(ks);
        PasswordManager pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager();
        WmSecureString pw = pm.retrievePassword("wm.security.keystore." + ks + "." + alias);
        if (pw == null) pw = pm.retrievePassword("wm.security.keystore." + ks);
        Key key = store.getKey(alias, pw == null ? new char[0] : pw.getChars());
        if (key == null) throw new ServiceException("Key alias not found: " + alias + " in keystore " + ks);
        Certificate[] chain = store.getCertificateChain(alias);
        IDataUtil.put(c, "privateKey", key);
        IDataUtil.put(c, "certChain", chain);
        c.destroy();
    }

    /** Keeps the keystore and key alias that the current thread's outbound TLS calls present. */
    public static void setKeyAndChain(IData pipe) { KEY_AND_CHAIN.set(pipe); }

    public static void clearKeyAndChain(IData pipe) { KEY_AND_CHAIN.remove(); }
}
