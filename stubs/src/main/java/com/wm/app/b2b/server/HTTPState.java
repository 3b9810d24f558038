/* Stand-in for the host integration server's API: the HTTP request a service was called through. */
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

public class HTTPState {
    private final String protocol;
    private final String localHost;
    private final int port;
    private final HttpHeader reqHdr;

    public HTTPState(String protocol, String localHost, int port, HttpHeader reqHdr) {
        this.protocol = protocol; this.localHost = localHost; this.port = port; this.reqHdr = reqHdr;
    }

    public String getProtocol() { return protocol; }
    public String getLocalHost() { return localHost; }
    public int getPort() { return port; }
    public HttpHeader getReqHdr() { return reqHdr; }
}
