package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.webmethods.sc.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.protocol.HttpContext;

/**
 * Socket factory for HTTPS built from an SSLContext over the given trust and identity keystores.
 * After connecting, it checks the host name when a verifier is set.
 */
public class HCSSLSocketFactory implements LayeredConnectionSocketFactory {

	// Reference to the SocketFactory derived from the SSL Context
	private SSLSocketFactory sslSocketFactory = null;

	// Reference to the HostnameVerifier
	protected HostnameVerifier hostnameVerifier = null;

	// Reference to the KeyStore
	protected KeystoreWrapper keyWrapper = null;

	// Reference to the TrustStore
	protected KeystoreWrapper trustWrapper = null;

	/**
	 * Default constructor. Put protected as a derived class is expected to call init().
	 */
	protected HCSSLSocketFactory(){		
	}
	
	/**
	 * Initializes an HCSSLSocketFactory.
	 * 
	 * @param trustWrapper KeystoreWrapper containing trusted certificates.
	 * @param identityWrapper KeystoreWrapper containing the client's private keys.
	 * @param sslProtocol String which provides the SSL protocol (or dialect) with
	 *                    which to initialize the SSLContext. Defaults to TLS if empty.
	 *                    
	 * @throws ConnectionFactoryException
	 */
	public HCSSLSocketFactory(String sslProtocol,
								KeystoreWrapper trustWrapper, 
								KeystoreWrapper identityWrapper) throws ConnectionFactoryException {
		// No provider or random source is passed; the default host name verifier is used.
		this(sslProtocol, null, trustWrapper, identityWrapper, new DefaultHostnameVerifier(), null);

	}
	
	/**
	 * Initializes an HCSSLSocketFactory.
	 * 
	 * @param sslProtocol String which provides the SSL protocol (or dialect) with
	 *                    which to initialize the SSLContext. Defaults to TLS if empty.
	 * @param sslProviderClassName String name of provider class
	 * @param trustWrapper KeystoreWrapper containing trusted certificates.
	 * @param identityWrapper KeystoreWrapper containing the client's private keys.
	 * @param random SecureRandom; not used, the default source of randomness is taken
	 * @param  hostnameVerifier Hostname verifier.
	 * @throws ConnectionFactoryException
	 */
	public HCSSLSocketFactory( String sslProtocol,
								String sslProviderClassName,
								KeystoreWrapper trustWrapper, 
								KeystoreWrapper identityWrapper,
								HostnameVerifier hostnameVerifier,
								SecureRandom random) throws ConnectionFactoryException{

		this.hostnameVerifier = hostnameVerifier;
		this.keyWrapper = identityWrapper;
		this.trustWrapper = trustWrapper;
		try{
			//Default to TLS
			if(StringUtils.isEmpty(sslProtocol)){
				sslProtocol = "TLS";
			}
			if(StringUtils.isNotEmpty(sslProviderClassName)){
				// The provider is registered before init so that SSLContext.getInstance can find a
				// protocol it supplies.
				SSLUtils.registerProvider(sslProviderClassName);
			}
			init(sslProtocol, trustWrapper, identityWrapper);
		}
		catch (Exception e) {
			// Any failure, including an unknown protocol name, is passed to raiseExceptionAndLog
			// together with the protocol name.
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog(
					"0300.0066", new Object[] {sslProtocol}, e);
		}
		
	}
	
	/**
	 * Prepares the SSLContext required for this class, using the parameters
	 */
	protected void init(String sslProtocol, KeystoreWrapper trustWrapper, KeystoreWrapper identityWrapper) throws Exception{

		SecureRandom random = null;
		//Get SSL Context
		SSLContext sslContext = SSLContext.getInstance(sslProtocol);
	
		// A null random source makes the SSLContext use its default SecureRandom.
		sslContext.init(SSLUtils.createKeyManagers(identityWrapper),
						SSLUtils.createTrustManagers(trustWrapper),
						random);
		
		//Get SSLSocketFactory
		sslSocketFactory = sslContext.getSocketFactory();
	}

    /**
     * @see LayeredConnectionSocketFactory#createSocket(HttpContext) 
     */
	@Override
	public Socket createSocket(HttpContext context) throws IOException {
		SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket();
		return socket;

	}

    /**
     * @see LayeredConnectionSocketFactory#createLayeredSocket(Socket, String, int, HttpContext)
     */
	@Override
	public Socket createLayeredSocket(Socket socket, String host, int port,
			HttpContext context) throws IOException, UnknownHostException {
		
        if (host == null) {
            throw new IllegalArgumentException("Target host may not be null.");
        }
        if (context == null) {
            throw new IllegalArgumentException("context may not be null.");
        }
        
		// With autoClose true, closing the SSL socket also closes the underlying plain socket.
		boolean autoClose = true;
		SSLSocket sslSocket = (SSLSocket) sslSocketFactory
				.createSocket(socket, host, port, autoClose);

		return sslSocket;
	}

    /**
     * @see LayeredConnectionSocketFactory#connectSocket(int, Socket, HttpHost, InetSocketAddress, InetSocketAddress, HttpContext)
     */
	@Override
	public Socket connectSocket(int connectTimeout, Socket socket,
			HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context)
			throws IOException {
		SSLSocket sslSock = (SSLSocket) (socket!=null?socket:createSocket(
				context));
		int localPort = localAddress == null ? 0 : localAddress.getPort();
		if (localPort < 0){ 
			localPort = 0; 
		}
		
		// Binding must happen before connect, since a connected socket cannot be bound.
		if (localAddress != null){
			sslSock.bind(localAddress);
		}
		
		// The read timeout comes from the RequestConfig in the context, so per-request values take effect.
		RequestConfig requestConfig = HttpClientContext.adapt(context).getRequestConfig();
		int connTimeout = connectTimeout;
		int soTimeout = requestConfig.getSocketTimeout();
		
		// A socket that is already connected is used as is and keeps its current read timeout.
		if (!sslSock.isConnected()) {
			sslSock.connect(remoteAddress, connTimeout);
			if (soTimeout >= 0) {
				sslSock.setSoTimeout(soTimeout);
			}
		}
		// Verify the host name and force the handshake
		if(hostnameVerifier!=null)
		{
			// getSession forces the handshake if it has not happened yet, so the peer certificate
			// can be checked. On a mismatch the socket is closed before throwing.
			if(!hostnameVerifier.verify(remoteAddress.getHostName(),sslSock.getSession())){
				sslSock.close();
				throw new SSLPeerUnverifiedException("Host name '" + remoteAddress.getHostName()
						+ "' does not match the certificate subject provided by the peer");
			}
		}
		 
		return sslSock;
	}
}
