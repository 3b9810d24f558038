/* Stand-in for the host integration server's API: makes connected sockets. */
package com.wm.net.socket;

import com.wm.util.Values;
import java.io.IOException;
import java.net.Socket;

public interface ISocketFactory {
    Socket createSocket(String host, int port, int timeout) throws IOException;
    /** props may hold "timeout" (ms) and, for TLS, "clientSecurityCredentials". */
    Socket createSocket(String host, int port, Values props) throws IOException;
    void setAutoHandshake(boolean autoHandshake);
}
