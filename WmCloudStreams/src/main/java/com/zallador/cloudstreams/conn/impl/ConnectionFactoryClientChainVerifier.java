package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;

import iaik.x509.ChainVerifier;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * <p>ConnectionFactoryClientChainVerifier loads trusted certificates from the given trust store and from the 
 * JVM default trust store. A certificate is trusted when its public key matches the public key of one of the 
 * loaded trusted certificates.</p>
 */
public class ConnectionFactoryClientChainVerifier extends ChainVerifier{


	/**
	 * Shared by all instances. It is filled on the first call to getJvmTrustCerts and never
	 * reloaded afterwards.
	 */
	static List<X509Certificate> jvmTrusts = null;
	/**
	 * Keyed by encoded public key. Certificates sharing a key overwrite each other, and the last
	 * one added wins.
	 */
	Map<String,X509Certificate> trustMap = null;
	
	KeystoreWrapper trustWrapper = null;

	/**
	 * <p>ConnectionFactoryClientChainVerifier constructor initializes to load all
	 *  public certificates from given truststore wrapper i.e. <code>trustWrapper</code> and from 
	 * JVM trust store for the algorithm supported</p> 
	 * 
	 * @param trustWrapper 
	 * @throws ConnectionFactoryException
	 */
	public ConnectionFactoryClientChainVerifier(KeystoreWrapper trustWrapper) throws ConnectionFactoryException {
		super();
		this.trustWrapper = trustWrapper ;
		trustMap = new HashMap<String, X509Certificate>();
		addTrustedCerts();	
	}

	
	/**
	 * <p> Adds Certificates from 2 sources to trust store <UL> <LI> Load all certificates from 
	 * <code> TrustWrapper </code> specified. If no <code> TrustWrapper </code> is specified,
	 * only JVM trusts are added </LI> <br> <LI> 
	 * Load all certificates from the JVM default trust store.</LI>
	 *  </UL> </p>
	 * 
	 * @throws ConnectionFactoryException if it fails to load any of the above trust stores
	 */
	private void addTrustedCerts() throws ConnectionFactoryException {
		int count = 0;
		// step 1: add trusted certificates from trustWrapper
		if(trustWrapper != null)
		{
			try
			{
				List<Certificate[]> certs = trustWrapper.getCertsInStore() ;
				if(certs!= null)
				{
					// Every certificate of every chain is added, not only the roots. A chain of
					// three adds three entries.
					for (Certificate[] chain : certs) {
						if((chain != null) && (chain.length > 0))
						{
							for (Certificate cert : chain) 
							{
								if(cert instanceof X509Certificate)
								{
									X509Certificate xc = (X509Certificate) cert ;
									addTrustedCertificate(xc);
									count++;
								}
							}
						}
					}
				}
				// An empty path is logged when the wrapper has no keystore file.
				String path =  trustWrapper.getKeystoreFile() ==null?"":trustWrapper.getKeystoreFile().getAbsolutePath();
				ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0094", new Object [] {count, path });
			}catch(Exception e) {
				
				String path =  trustWrapper.getKeystoreFile() ==null?"":trustWrapper.getKeystoreFile().getAbsolutePath();
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0093", new Object [] {path, e.getMessage() }, e);
			}
		}
		// step 2: add JVM Trusts
		try{
			 // count is reassigned rather than added to, so each trace reports its own source's
			 // total.
			 count  = getJvmTrustCerts().size();
			for(X509Certificate cert: getJvmTrustCerts())
			{
				addTrustedCertificate(cert); 
			}
			ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0094", new Object [] {count, "cacerts" });
		}catch(Exception e) {
			
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0093", new Object [] {"cacerts", e.getMessage() }, e);
		}

	}
	
	
	/**
	 * <p>Adds X509Certificate to the trust map, keyed by its encoded public key</p>
	 * @param x509Cert is  X509Certificate to add into trust store
	 */
	private void  addTrustedCertificate(X509Certificate x509Cert)
	{
		if(x509Cert != null)
		{
			// new String uses ISO-8859-1, which maps every byte to its own char. isTrustedCertificate
			// must build its key the same way, or lookups miss.
			String key= new String( x509Cert.getPublicKey().getEncoded(), Charset.forName("ISO-8859-1")) ;
			trustMap.put(key, x509Cert);
		}
	}
	
	/**
	 *<p> Checks the validity period of <code>cert</code> and searches the loaded trusted 
	 * certificates for one with the same public key.</p>
	 *
	 * @param  cert - The certificate to check.
	 * @return This method returns <code>true</code> if the supplied certificate is trusted.
	 * returns <code>false</code> in other cases
	 * @exception CertificateException if the supplied certificate is not valid
	 */
	public boolean isTrustedCertificate(X509Certificate cert) throws CertificateException{

	
		boolean is_trusted = false;
		X509Certificate trustCert = null;
		String key= null ;
		if(cert != null){
			// Expired or not-yet-valid certificates throw here before any lookup. A null cert
			// returns false.
			cert.checkValidity();
			key= new String( cert.getPublicKey().getEncoded(), Charset.forName("ISO-8859-1")) ;
			// Only the public key is compared. Issuer, subject and signature play no part in the
			// match.
			trustCert = trustMap.get(key) ;	
			is_trusted= (trustCert != null) ;
		}
		return is_trusted;
	}
	
	/**
	 * <p> Get JVM trust certificates from the default trust store.</p>
	 * 
	 * @return All trusted certificates available in the JVM default trust store.
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 */
	private static synchronized List<X509Certificate> getJvmTrustCerts() throws NoSuchAlgorithmException, KeyStoreException
	{
		if(jvmTrusts == null)
		{
			// Assigned only after the trust managers are read. If loading throws, later calls
			// retry.
			List<X509Certificate> loaded = new ArrayList<X509Certificate>() ;

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance( ConnectionConstants.DEFAULT_SECURITY_TRUST_ALGORITHM );
			
			// A null KeyStore makes the factory load the JVM's default trust store.
			KeyStore ks = null ;
			tmf.init( ks  );

			tmf.getAlgorithm();
			TrustManager[] tms = tmf.getTrustManagers();
			if(tms != null && tms.length > 0)
			{
				for (TrustManager tm : tms) {
					if(tm instanceof X509TrustManager)
					{
						X509TrustManager xtm = (X509TrustManager)tm;
						X509Certificate[] ca_Issuers = xtm.getAcceptedIssuers();
						if(ca_Issuers != null)
						{
							for (X509Certificate cert : ca_Issuers) {
								loaded.add(cert) ;
							}
						}
					}
				}
			}
			jvmTrusts = loaded;
		}
		return jvmTrusts;
	}
}
