/*
 * Builds the Jetty client SSL context factory from the options' SSL settings, using the keystore
 * manager bean to resolve the key store and trust store by alias. Without SSL settings it returns
 * a factory with Jetty defaults that does not trust all certificates.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.config.SSLConfig;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class SslContextFactoryCreator {
	
	public SslContextFactory.Client configSSL(ClientOptions clientOpts) {
    	
		// do not trust all certificates
		SslContextFactory.Client sslCtxFac = new SslContextFactory.Client(false);
		// A null SSL config skips all store setup.
		SSLConfig sslCfg = clientOpts.getSslConfig();
		if (sslCfg != null) {

			String tsalias = sslCfg.getTrustStoreAlias();
			String ksalias = sslCfg.getKeyStoreAlias();
			// Aliases are passed to the manager before init is called; an empty alias leaves that
			// handle unchanged.
			IKeystoreManager ksMgr = getKeystoreManager();
			if (StringUtils.isNotEmpty(tsalias)) {
				ICloudStreamsLogger.streamingLogger.debug("0103.0087", tsalias);
				ksMgr.setTrustStoreHandle(tsalias);
			}
			if (StringUtils.isNotEmpty(ksalias)) {
				ICloudStreamsLogger.streamingLogger.debug("0103.0088", ksalias);
				ksMgr.setKeyStoreHandle(ksalias);
			}
			ksMgr.init();

			// explicitly set keystore
			File ksFile = ksMgr.getKeyStoreFile();
			// The key store, and the client certificate alias within it, are applied only when the
			// manager returns a file that exists.
			if (ksFile != null && ksFile.exists()) {
				sslCtxFac.setKeyStorePath(ksFile.getAbsolutePath());
				sslCtxFac.setKeyStorePassword(ksMgr.getKeyStorePwd());
				sslCtxFac.setKeyStoreType(ksMgr.getKeyStoreType());

				// certificate from key store to be used for client
				// authentication
				String clientKeyAlias = sslCfg.getClientKeyAlias();
				if (StringUtils.isNotEmpty(clientKeyAlias)) {
					ICloudStreamsLogger.streamingLogger.debug("0103.0089", clientKeyAlias);
					sslCtxFac.setCertAlias(clientKeyAlias);
				}
			}

			// explicitly set truststore
			File tsFile = ksMgr.getTrustStoreFile();
			// The trust store is set both as a loaded object and by path, password and type, again
			// only when its file exists.
			if (tsFile != null && tsFile.exists()) {
				sslCtxFac.setTrustStore(ksMgr.getTrustStore());
				sslCtxFac.setTrustStorePath(tsFile.getAbsolutePath());
				sslCtxFac.setTrustStorePassword(ksMgr.getTrustStorePwd());
				sslCtxFac.setTrustStoreType(ksMgr.getTrustStoreType());
			}

			// Certificate validation follows the config flag whenever an SSL config is present.
			sslCtxFac.setValidateCerts(sslCfg.isValidateCerts());
		}
		return sslCtxFac;
	}

	/**
	 * This is a hook for dependency injection.
	 */
	protected IKeystoreManager getKeystoreManager() {
		// Looks up the keystore manager bean by name on each call.
		return  (IKeystoreManager) ConfigUtil.getInstance().getBean("streamingSslConfigManager");
	}
}
