package com.zallador.cloudstreams.streaming.impl.client.http.jetty;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.config.SSLConfig;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Create a {@link SslContextFactory} instance and configure the SSL connectivity using the information contained 
 * in the SSL configuration object.
 *
 */
public class SslContextFactoryCreator {

	/**
	 * Configure SSL connection using certificates and keystores. For example if there is a need to have a mutual
	 * authentication between client and server, the client SSL configurator should set the path and password to the
	 * client keystore as well as the path and password to the server truststore. 
	 */
	public SslContextFactory configSSL(ClientOptions clientOpts) {
		// Passing false keeps Jetty from trusting every certificate. With no SSL config, the
		// factory is returned with only this setting.
		SslContextFactory sslCtxFac = new SslContextFactory(false);
		SSLConfig sslCfg = clientOpts.getSslConfig();
		
		if (sslCfg != null) {
			String tsalias = sslCfg.getTrustStoreAlias();
			String ksalias = sslCfg.getKeyStoreAlias();
			IKeystoreManager ksMgr = getKeystoreManager();
			
			// Aliases reach the manager before init(), which runs either way. An empty alias
			// leaves that handle as the manager already has it.
			if (StringUtils.isNotEmpty(tsalias)) {
				ICloudStreamsLogger.streamingLogger.debug("0103.0087", tsalias);
				ksMgr.setTrustStoreHandle(tsalias);
			}
			
			if (StringUtils.isNotEmpty(ksalias)) {
				ICloudStreamsLogger.streamingLogger.debug("0103.0088", ksalias);
				ksMgr.setKeyStoreHandle(ksalias);
			}
			
			ksMgr.init();
			
			File ksFile = ksMgr.getKeyStoreFile();
			
			// Keystore settings, and with them the client key alias, apply only when the keystore
			// file exists. A missing file is skipped without error.
			if ((ksFile != null) && ksFile.exists()) {
				sslCtxFac.setKeyStorePath(ksFile.getAbsolutePath());
				sslCtxFac.setKeyStorePassword(ksMgr.getKeyStorePwd());
				sslCtxFac.setKeyStoreType(ksMgr.getKeyStoreType());
				
				String clientKeyAlias = sslCfg.getClientKeyAlias();
				if (StringUtils.isNotEmpty(clientKeyAlias)) {
					ICloudStreamsLogger.streamingLogger.debug("0103.0089", clientKeyAlias);
					sslCtxFac.setNeedClientAuth(true);
					sslCtxFac.setCertAlias(clientKeyAlias);
				}
			}
			
			File tsFile = ksMgr.getTrustStoreFile();
			
			if ((tsFile != null) && tsFile.exists()) {
				sslCtxFac.setTrustStore(ksMgr.getTrustStore());
				sslCtxFac.setTrustStorePath(tsFile.getAbsolutePath());
				sslCtxFac.setTrustStorePassword(ksMgr.getTrustStorePwd());
				sslCtxFac.setTrustStoreType(ksMgr.getTrustStoreType());
			}
			// Applied even when neither store file was found.
			sslCtxFac.setValidateCerts(sslCfg.isValidateCerts());
		}

		return sslCtxFac;
	}
	
	/**
	 * Retrieves the keystore manager bean used for streaming SSL configuration.
	 */
	protected IKeystoreManager getKeystoreManager() {
		// Looked up on every call; protected, so a subclass can supply its own manager.
		return (IKeystoreManager)ConfigUtil.getInstance().getBean("streamingSslConfigManager");
	}
}
