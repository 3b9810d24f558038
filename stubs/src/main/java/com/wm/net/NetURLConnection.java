/* Stand-in for the host integration server's API: an HTTP connection to a URL (over the JDK's HTTP client). */
package com.wm.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class NetURLConnection extends HttpURLConnection {
    private HttpURLConnection delegate;

    public NetURLConnection(URL url) { super(url); }

    private HttpURLConnection d() throws IOException {
        if (delegate == null) {
            delegate = (HttpURLConnection) url.openConnection();
            delegate.setRequestMethod(method);
            delegate.setDoOutput(doOutput);
            delegate.setDoInput(doInput);
            delegate.setUseCaches(useCaches);
            delegate.setInstanceFollowRedirects(instanceFollowRedirects);
            delegate.setConnectTimeout(getConnectTimeout());
            delegate.setReadTimeout(getReadTimeout());
            for (Map.Entry<String, List<String>> e : super.getRequestProperties().entrySet())
                for (String v : e.getValue()) delegate.addRequestProperty(e.getKey(), v);
        }
        return delegate;
    }

    public void connect() throws IOException { d().connect(); connected = true; }
    public InputStream getInputStream() throws IOException { return d().getInputStream(); }
    public InputStream getErrorStream() { return delegate == null ? null : delegate.getErrorStream(); }
    public OutputStream getOutputStream() throws IOException { return d().getOutputStream(); }
    public int getResponseCode() throws IOException { return d().getResponseCode(); }
    public String getResponseMessage() throws IOException { return d().getResponseMessage(); }
    public String getHeaderField(String name) { try { return d().getHeaderField(name); } catch (IOException e) { return null; } }
    public String getHeaderField(int n) { try { return d().getHeaderField(n); } catch (IOException e) { return null; } }
    public String getHeaderFieldKey(int n) { try { return d().getHeaderFieldKey(n); } catch (IOException e) { return null; } }
    public Map<String, List<String>> getHeaderFields() { try { return d().getHeaderFields(); } catch (IOException e) { return null; } }
    public boolean usingProxy() { return delegate != null && delegate.usingProxy(); }
    public void disconnect() { if (delegate != null) delegate.disconnect(); connected = false; }
    public void close() { disconnect(); }
}
