package com.zallador.cloudstreams.streaming.client.security;

import com.zallador.pg.security.ISPGKeystoreManager;

import org.apache.commons.lang.StringUtils;

/**
 * Initializes the keystore and truststore when their handles are configured.
 *
 */
public class StreamingSSLConfigManager extends ISPGKeystoreManager {
	
	/**
	 * Each store is initialized only when its handle is non-empty, so with neither handle set this
	 * does nothing.
	 */
	public void init(){
		if (StringUtils.isNotEmpty(getKeyStoreHandle())) {
			initKeyStore();
		}
		if (StringUtils.isNotEmpty(getTrustStoreHandle())) {
			initTrustStore();
		}
	}
}
