/* Stand-in for the host integration server's API: makes plain TCP sockets. */
package com.wm.net.socket;

import com.wm.util.Values;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPSocketFactory implements ISocketFactory {
    protected final Values props;

    public TCPSocketFactory(Values props) { this.props = props == null ? new Values() : props; }

    public Socket createSocket(String host, int port, int timeout) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
        return s;
    }

    public Socket createSocket(String host, int port, Values p) throws IOException { return createSocket(host, port, timeout(p)); }

    static int timeout(Values p) {
        Object t = p == null ? null : p.get("timeout");
        try { return t == null ? 0 : Integer.parseInt(t.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    public void setAutoHandshake(boolean autoHandshake) { }
}
