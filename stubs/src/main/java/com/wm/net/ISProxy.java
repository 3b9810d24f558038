/* Stand-in for the host integration server's API: a proxy server by host and port. */
package com.wm.net;

public class ISProxy {
    private final String alias, host;
    private final int port;

    public ISProxy(String alias, String host, int port) { this.alias = alias; this.host = host; this.port = port; }

    public String getAlias() { return alias; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public java.net.Proxy toProxy() { return new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(host, port)); }
}
