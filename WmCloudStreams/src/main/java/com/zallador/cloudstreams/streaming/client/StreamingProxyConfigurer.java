/*
 * Works out which proxy a streaming connection should use from its ProxyConfig. A named alias
 * comes first, and if none is named the server's default HTTP or HTTPS proxy is used when the
 * config allows it. A named alias that is missing or disabled fails with a ConnectionException,
 * but a disabled default alias only logs a warning and gives no proxy. The chosen alias is turned
 * into a ProxyInfo from ISProxyManager's host, port, user and password.
 */
package com.zallador.cloudstreams.streaming.client;

import com.zallador.cloudstreams.streaming.api.client.IProxyConfigurer;
import com.zallador.cloudstreams.streaming.api.config.ProxyConfig;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.wm.util.ISProxyManager;

import org.apache.commons.lang.StringUtils;

public  class StreamingProxyConfigurer implements IProxyConfigurer  {

	@Override 
	public ProxyInfo getProxyInfo(ProxyConfig proxyCfg) throws ConnectionException {
		// Stays null when there is no config or no usable alias is chosen, and null is what the
		// caller gets back.
		ProxyInfo proxyInfo = null;
		String proxyAlias = null;
		if(proxyCfg != null){
			proxyAlias = proxyCfg.getProxyAlias();
			if(!StringUtils.isEmpty(proxyAlias)){
				if(!ISProxyManager.aliasExists(proxyAlias)){
					throw new ConnectionException(STREAMING_LOG_RES.newMessage("0103.0090", new String[]{proxyAlias}).getMessage());
				}
				if(!ISProxyManager.isProxyEnabled(proxyAlias)){
					throw new ConnectionException(STREAMING_LOG_RES.newMessage("0103.0091", new String[]{proxyAlias}).getMessage());
				} else {
					streamingLogger.debug("0103.0043", proxyAlias);
				}
			}
			
			// Only runs when no alias was named, since a named alias either threw above or was
			// accepted. When both defaults are set, the HTTP default wins over the HTTPS one.
			if(StringUtils.isEmpty(proxyAlias) && proxyCfg.isUseDefaultProxy()){
				proxyAlias = !StringUtils.isEmpty(ISProxyManager.getDefaultHTTPProxyAlias()) ? ISProxyManager.getDefaultHTTPProxyAlias(): ISProxyManager.getDefaultHTTPSProxyAlias();
				if(StringUtils.isNotEmpty(proxyAlias)){
					if(ISProxyManager.isProxyEnabled(proxyAlias)){
						streamingLogger.debug("0103.0044", proxyAlias);
					} else {
						streamingLogger.warn("0103.0091", proxyAlias);
						proxyAlias = null;
					}
				}
			}
			
			if(!StringUtils.isEmpty(proxyAlias)){
				proxyInfo = getProxyInfoForAlias(proxyAlias);
			}
		}
		return proxyInfo;
	}
	
	
	protected ProxyInfo getProxyInfoForAlias(String alias){
		ProxyInfo proxyInfo = new ProxyInfo();
		proxyInfo.host = ISProxyManager.getProxyHost(alias);
		try {
			// A port that is null or not a number makes parseInt throw NumberFormatException,
			// which is swallowed, so port keeps ProxyInfo's own initial value.
			proxyInfo.port = Integer.parseInt(ISProxyManager.getProxyPort(alias));
		} catch(NumberFormatException e){}
		proxyInfo.username = ISProxyManager.getProxyUser(alias);
		proxyInfo.password = ISProxyManager.getProxyPassword(ISProxyManager.getPasswordHandle(alias));
		return proxyInfo;
	}
	

}
