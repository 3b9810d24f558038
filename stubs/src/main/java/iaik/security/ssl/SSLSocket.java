/* Stand-in for the host integration server's API (iaik TLS): a TLS client socket; a JSSE socket does the work. */
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SSLSocket extends Socket {
    private final javax.net.ssl.SSLSocket tls;
    private boolean autoHandshake = true;

    public SSLSocket(Socket socket, SSLClientContext ctx) throws IOException {
        this(socket, ctx, socket.getInetAddress().getHostName(), socket.getPort());
    }

    public SSLSocket(String host, int port, SSLClientContext ctx) throws IOException {
        this(new Socket(host, port), ctx, host, port);
    }

    public SSLSocket(Socket socket, SSLClientContext ctx, String host, int port) throws IOException {
        try {
            tls = (javax.net.ssl.SSLSocket) (ctx == null ? new SSLClientContext() : ctx).toJsse().getSocketFactory().createSocket(socket, host, port, true);
            tls.setUseClientMode(true);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS set-up failed: " + e.getMessage(), e);
        }
    }

    /** With auto handshake the handshake runs on first use; without it, startHandshake runs it. */
    public void setAutoHandshake(boolean autoHandshake) { this.autoHandshake = autoHandshake; }
    /**
     * The flag is only stored here, since the JSSE socket starts its handshake on first read or
     * write either way, unlike the iaik socket, which waits for startHandshake when auto handshake
     * is off.
     */
    public boolean getAutoHandshake() { return autoHandshake; }
    public void startHandshake() throws IOException { tls.startHandshake(); }
    public javax.net.ssl.SSLSession getSession() { return tls.getSession(); }

    public InputStream getInputStream() throws IOException { return tls.getInputStream(); }
    public OutputStream getOutputStream() throws IOException { return tls.getOutputStream(); }
    public InetAddress getInetAddress() { return tls.getInetAddress(); }
    public int getPort() { return tls.getPort(); }
    public boolean isConnected() { return tls.isConnected(); }
    public boolean isClosed() { return tls.isClosed(); }
    public void setSoTimeout(int timeout) throws SocketException { tls.setSoTimeout(timeout); }
    public int getSoTimeout() throws SocketException { return tls.getSoTimeout(); }
    public void setTcpNoDelay(boolean on) throws SocketException { tls.setTcpNoDelay(on); }
    public void shutdownInput() throws IOException { tls.shutdownInput(); }
    public void shutdownOutput() throws IOException { tls.shutdownOutput(); }
    public synchronized void close() throws IOException { tls.close(); }
}
