package com.zallador.cloudstreams.conn.impl.is;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.ConnectionFactoryClientChainVerifier;
import com.zallador.cloudstreams.conn.impl.KeystoreWrapper;
import com.webmethods.core.util.StringUtils;
import com.wm.security.wmTrustDecider;

import iaik.security.ssl.SSLCertificate;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.ArrayList;

public class ConnectionFactoryTrustDecider  extends wmTrustDecider {

	private ConnectionFactoryClientChainVerifier cf_verifier = null; // chain verifier backed by the given truststore
	private boolean trustAll = false;
	
	public ConnectionFactoryTrustDecider(KeystoreWrapper trustWrapper) {
		super();
		
		cf_verifier = new ConnectionFactoryClientChainVerifier(trustWrapper);

		String path = ((trustWrapper == null || trustWrapper.getKeystoreFile() == null) ? "" : trustWrapper.getKeystoreFile().getAbsolutePath());
		
		this.trustAll = isTrustAllEnabled();
		
		// log that this wmTrustDecider was initialized with the specified params
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0098", new Object[]{path, "watt.security.cert.wmChainVerifier.trustByDefault", this.trustAll});
		
	} /* end Constructor */


	/**
	  This method <b>must</b> be called before this TrustDecider is 
	  ready to be used.
	 */
	public void init() {
		super.init();

		return;
	} /* end of init method */
  
	
	/**
	  Return true if this is a trusted peer, false otherwise.
	  @param peer the peer who we wish to know if we trust.
	 */
	public boolean isTrustedPeer(SSLCertificate peer) {
		boolean is_trusted = false;

		if (peer != null) {
			
			try {
				// obtain the peer certificate chain
				java.security.cert.X509Certificate[] cert_chain = peer.getCertificateChain();
				
				// convert the cert chain to IAIK certificates
				X509Certificate[] iaik_chain = Util.convertCertificateChain(cert_chain);

				// keep track of the size of the chain we received
				int sz = (iaik_chain == null ? 0 : iaik_chain.length);

				// the chain must contain elements to process it appropriately
				if (sz > 0) {
					
					if(this.trustAll){
						is_trusted = true;
					}
					else{
						
						int idx = 0;
						// iterate through the received certificate chain
						for (X509Certificate x : iaik_chain) {
							if (ConnectionFactoryLogger.getInstance().getLogger().isTraceEnabled()) {
								// obtain certain values from the certificate
								String subj_dn = (x.getSubjectDN() == null ? "" : x.getSubjectDN().getName());
								String issuer_dn_hx = (x.getIssuerDN() == null ? "" : x.getIssuerDN().getName());
								String serial = (x.getSerialNumber() == null  ? "" : x.getSerialNumber().toString(16));
								
								// log some details about the certificate
								ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0095", new Object[]{idx, X509Certificate.isCertIssuingCaCert(x, true), x.isSelfIssued(), x.isSelfSigned(), subj_dn, issuer_dn_hx, serial});
							}

							idx++;
						} // end for

						// See if the first element in the chain is a possible candidate for being a root cert
						X509Certificate certificate = iaik_chain[0];
						boolean reversed = X509Certificate.isCertIssuingCaCert(iaik_chain[0], true);

						// Verify the cert chain.
						is_trusted = cf_verifier.verifyChain(iaik_chain, reversed);

						// index of the end-entity certificate in the chain
						idx = (reversed ? (sz - 1) : 0);

						// log the result of the trust verification.
						ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0097", new Object[]{is_trusted});
					}
				}
			}
			catch (Exception e) {
				// collect the subject dn of each certificate in the chain
				ArrayList<String> names = new ArrayList<String>();
				java.security.cert.X509Certificate[] chain = peer.getCertificateChain();
				if (chain != null) {
					for (java.security.cert.X509Certificate xc : chain) {
						String name = (xc.getSubjectDN() == null ? "" : xc.getSubjectDN().toString());
						names.add(name);
					} // end for
				} // end if

				ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0096", new Object[]{names, e.getMessage()}, e);	
			}

		}

		return is_trusted;
	}


	/**
	 * Check the property to decide if we automatically trust all endpoints.
	 * 
	 * @return true if we should trust by default
	 */
	public boolean isTrustAllEnabled(){
		boolean trust_me = false; // assume False
		
		// retrieve the value of the property
		String val = System.getProperty("watt.security.cert.wmChainVerifier.trustByDefault");

		if (StringUtils.isNotEmpty(val)) {
			try {
				trust_me = Boolean.parseBoolean(val);
			} catch (Exception e) {}
		}

		return trust_me;
	}
}
