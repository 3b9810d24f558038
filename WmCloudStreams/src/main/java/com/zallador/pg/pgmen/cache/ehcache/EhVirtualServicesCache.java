/*
 * Stores DeployedVsInfo values under their service names in the ehcache cache
 * VirtualServicesCache. Add and remove run under the name's write lock from the base class;
 * listEntries reads every key without locking.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.integration.deployment.DeployedVsInfo;
import com.zallador.pg.integration.deployment.cluster.VirtualServicesCacheListener;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import java.util.HashSet;
import java.util.Set;
import net.sf.ehcache.Element;

/** The deployed virtual services of the cluster, in an ehcache cache keyed by service name. */
public class EhVirtualServicesCache extends EhcacheCacheImplementationBase implements VirtualServicesCache {
    public static final String CACHE_NAME = "VirtualServicesCache";

    public EhVirtualServicesCache(CacheManager inFacade) {
        super(inFacade, CACHE_NAME);
    }

    @Override
    public void add(String inServiceName, DeployedVsInfo inInfo) {
        executeWithWriteLock(new KeyedOperation<String>(inServiceName) {
            // A put on an existing name replaces its info, and ehcache reports it to listeners as
            // an update rather than an insert.
            public void run() { getCache().put(new Element(inServiceName, inInfo)); }
        });
    }

    @Override
    public void remove(String inServiceName) {
        executeWithWriteLock(new KeyedOperation<String>(inServiceName) {
            public void run() { getCache().remove(inServiceName); }
        });
    }

    @Override
    public Set<DeployedVsInfo> listEntries() {
        Set<DeployedVsInfo> infos = new HashSet<DeployedVsInfo>();
        for (Object key : getCache().getKeys()) {
            // A key whose entry has gone since getKeys, or whose value is not a DeployedVsInfo, is
            // skipped. The result is a set, so equal infos collapse to one.
            DeployedVsInfo info = getElementValue(getCache().get(key), DeployedVsInfo.class);
            if (info != null) infos.add(info);
        }
        return infos;
    }

    @Override
    public GenericEntryListener addCacheListener(VirtualServicesCacheListener inListener) {
        return super.addCacheListener(inListener);
    }
}
