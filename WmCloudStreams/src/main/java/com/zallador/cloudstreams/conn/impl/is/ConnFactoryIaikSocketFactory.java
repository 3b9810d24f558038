/*
 * Opens IAIK SSL client sockets whose certificate trust is decided by a
 * ConnectionFactoryTrustDecider built from the supplied truststore wrapper. Every newSocket
 * overload follows the same steps. It builds a fresh decider and calls init on it. It copies the
 * inherited gClientContext and attaches the decider to that copy. It then wraps or opens an
 * SSLSocket and applies the inherited gAutoHandshake setting. The overloads differ only in how the
 * connection is reached: by wrapping an existing socket, by connecting directly with an optional
 * timeout, or by tunnelling over a proxy socket, with an optional client key and certificate.
 */
package com.zallador.cloudstreams.conn.impl.is;

import com.zallador.cloudstreams.conn.impl.KeystoreWrapper;
import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.net.ISProxy;
import com.wm.net.socket.TCPSocketFactory;
import com.wm.util.Values;

import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.net.Socket;

public class ConnFactoryIaikSocketFactory extends IaikSecureSocket {
	/**
	 * Handed to each new trust decider; it may be null, in which case the decider logs an empty
	 * truststore path.
	 */
	KeystoreWrapper trustWrapper = null;
			
	public ConnFactoryIaikSocketFactory(Values props, KeystoreWrapper trustWrapper){
		super(props);
		this.trustWrapper = trustWrapper;
	}

	public Socket newSocket(Socket sock) throws IOException{
		ConnectionFactoryTrustDecider td = new ConnectionFactoryTrustDecider(trustWrapper);
		td.init();

		// per-socket copy of the shared client context, using our own trust decider
	    SSLClientContext clientContext = new SSLClientContext(gClientContext);
	    // The decider goes on the new context, not on gClientContext itself.
	    clientContext.setTrustDecider( td);

		SSLSocket sslsock = null;		
		// A null socket returns null instead of throwing, so callers must check the result.
		if (sock != null){		
		    sslsock = new SSLSocket(sock, clientContext);
			sslsock.setAutoHandshake(gAutoHandshake);
		}
		
		return sslsock;
	}
	
	public Socket newSocket(String host, int port, int timeout, ISProxy proxy) throws IOException{
		
		ConnectionFactoryTrustDecider td = new ConnectionFactoryTrustDecider(trustWrapper);
		td.init();
		
	    SSLClientContext clientContext = new SSLClientContext(gClientContext);
	    clientContext.setTrustDecider( td);
	    
		SSLSocket iaikClientSock = null;
		// A positive timeout opens the TCP connection through TCPSocketFactory with that timeout
		// and then layers SSL on it; zero or negative lets SSLSocket connect by itself with no
		// timeout given.
		if (timeout > 0){
			//use socket factory
			TCPSocketFactory fac = new TCPSocketFactory(new Values());
			Socket socket = fac.createSocket(host, port, timeout);

			iaikClientSock = new SSLSocket(socket, clientContext);
		}else{
			iaikClientSock = new SSLSocket(host, port, clientContext);
		}
		iaikClientSock.setAutoHandshake(gAutoHandshake);
		return iaikClientSock;
	}
	
	public Socket newSocket(String host, int port, KeyAndCert keyAndCert) throws IOException{
		SSLSocket iaikClientSock = null;
		ConnectionFactoryTrustDecider td = new ConnectionFactoryTrustDecider(trustWrapper);
		// setKeyAndCert has to happen before init below; a null keyAndCert just skips it and the
		// decider is otherwise set up as in the other overloads.
		if (keyAndCert != null){
			td.setKeyAndCert(keyAndCert);
		}
		td.init();
	    SSLClientContext clientContext = new SSLClientContext(gClientContext);
	    clientContext.setTrustDecider( td);

		iaikClientSock = new SSLSocket(host, port, clientContext);
		iaikClientSock.setAutoHandshake(gAutoHandshake);
		
		return iaikClientSock;
	}
	
	public Socket newSocket(Socket proxySocket, String host, int port) throws IOException{
		SSLSocket iaikClientSock = null;
		ConnectionFactoryTrustDecider td = new ConnectionFactoryTrustDecider(trustWrapper);
		td.init();
	    SSLClientContext clientContext = new SSLClientContext(gClientContext);
	    clientContext.setTrustDecider( td);

		// The proxy socket carries the bytes, while host and port name the target server behind
		// the tunnel.
		iaikClientSock = new SSLSocket(proxySocket, clientContext, host, port);
		iaikClientSock.setAutoHandshake(gAutoHandshake);
		return iaikClientSock;
	}

	public Socket newSocket(Socket proxySocket, String host, int port, KeyAndCert keyAndCert) throws IOException{
		SSLSocket iaikClientSock = null;
		ConnectionFactoryTrustDecider td = new ConnectionFactoryTrustDecider(trustWrapper);
		if (keyAndCert != null){
			td.setKeyAndCert(keyAndCert);
		}
		td.init();
	    SSLClientContext clientContext = new SSLClientContext(gClientContext);
	    clientContext.setTrustDecider( td);

		iaikClientSock = new SSLSocket(proxySocket, clientContext, host, port);
		iaikClientSock.setAutoHandshake(gAutoHandshake);
		return iaikClientSock;
	}
}
