/*
 * Implements Clusterable on the Integration Server: isClustered asks the server's ClusterManager
 * only while the caller-set active flag is true, and cache managers are looked up by name through
 * CacheManagerUtil. init saves an ehcache configuration only when no manager with the configured
 * name exists. It takes the configured path as a file first and then as a ConfigUtil resource.
 * Both setters therefore need to run before init.
 */
package com.zallador.pg.cluster.is;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cluster.ClusterManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.sf.ehcache.CacheManager;

public class ISClusterManager implements Clusterable{

	protected static PGLoggingResources LOG_RES = new PGLoggingResources(
			ISClusterManager.class,
			PGLoggingResources.LoggingFacility.MEN_CACHE);

	protected static final WmJournalLogger logger = LOG_RES.logger();
	protected boolean _active = false;
	
	private String ehCacheConfigFilePath;
	private String cacheManagerName = "ZallaDor.IS.CloudStreams";
	
	public void init() throws Exception {
		checkAndInitEhcacheConfig();
	}
	
	/**
	 * Deletes the cache config file from the server's caching directory if it is present.
	 */
	private void shutdown() {
		File IsCacheDir = Server.getResources().getCachingDir();
		File mediatorCacheConfigFileInIS = new File(IsCacheDir, "ZallaDor-IS-CloudStreams.xml");
		if(mediatorCacheConfigFileInIS.exists())
			mediatorCacheConfigFileInIS.delete();
	}
	
	protected void checkAndInitEhcacheConfig() throws Exception {
		CacheManager cacheMgr = getDefaultCacheManager();
		// A config is saved only when no manager of this name exists, so an existing manager is
		// left as is. An IOException from the save is logged, not thrown.
		if (cacheMgr == null) {
			File cacheCfgFile = getEhCacheConfigFilePath();
			if (cacheCfgFile != null && cacheCfgFile.exists()) {
				try {
					CacheManagerUtil.saveConfiguration(cacheCfgFile, true);
				} catch (IOException e) {
					logger.error("0200.0045", e);
				}
			}
		}
	}
	
	protected File getEhCacheConfigFilePath() throws Exception {
		File cfgFile = null;
		// With no path set this returns null and the caller skips loading. A path that neither
		// exists as a file nor resolves through ConfigUtil throws FileNotFoundException.
		if (CollectionUtils.neitherNullNorEmpty(ehCacheConfigFilePath)) {
			cfgFile = new File(ehCacheConfigFilePath);
			if (!cfgFile.exists()) {
				String cfgFilePath = ConfigUtil.getInstance().getResourceByPath(
						ehCacheConfigFilePath);
				cfgFile = new File(cfgFilePath);
				if (!cfgFile.exists()) {
					throw new FileNotFoundException(LOG_RES.newMessage("0200.0046",
							new Object[] { ehCacheConfigFilePath })
							.getMessage());
				}
			}
		}
		return cfgFile;
	}
	
	@Override
	public boolean isClustered() {
		boolean flag = false;
		try {
			// An inactive manager reports not clustered without asking ClusterManager. Any
			// Throwable from the check is logged and yields false.
			if (isActive()) {
				flag = ClusterManager.isClusterAware();
			}
		} catch (Throwable t) {
			LOG_RES.logger().error("0203.0017",
					new Object[] { t.getMessage() }, t);
		}
		LOG_RES.logger().trace("0203.0016", new Object[] { Boolean.valueOf(flag) });
		return flag;
	}

	public boolean isActive() {
		return _active;
	}

	public void setActive(boolean flag) {
		_active = flag;
	}
	
	public CacheManager getCacheManager(String inManagerName) {
		CacheManager cacheMgr = null;
		// A null or empty name gives null without a lookup.
		if (CollectionUtils.neitherNullNorEmpty(inManagerName)) {
			cacheMgr = CacheManagerUtil.getCacheManager(inManagerName);
		}
		return cacheMgr;
	}
	
	public CacheManager getDefaultCacheManager() {
		return getCacheManager(cacheManagerName);
	}

	public void shutdownCacheManager(String inManagerName) {
		throw new UnsupportedOperationException("Shutdown via IS not yet supported");
	}

	public ClassLoader getServerClassLoader() {
		return ServerClassLoader.getCurrent();
	}
	
	public void setEhCacheConfigFilePath(String ehCacheConfigFilePath) {
		this.ehCacheConfigFilePath = ehCacheConfigFilePath;
	}
	
	public void setCacheManagerName(String cacheManagerName) {
		this.cacheManagerName = cacheManagerName;
	}

}
