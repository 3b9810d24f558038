/*
 * Keeps each service's policies as an ArrayList under the service name in the ehcache cache
 * RuntimePolicyCache. Reads return a copy, so callers cannot change the cached list. Each change
 * runs under the service's write lock: it copies the current list, edits it and puts it back.
 * Policies match on type and name.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import java.util.ArrayList;
import java.util.List;
import net.sf.ehcache.Element;

/** The policies of each service, in an ehcache cache keyed by service name. */
public class EhRuntimePolicyCacheImpl extends EhcacheCacheImplementationBase implements RuntimePolicyCache {
    public static final String CACHE_NAME = "RuntimePolicyCache";

    public EhRuntimePolicyCacheImpl(CacheManager inFacade) {
        super(inFacade, CACHE_NAME);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<IPolicyInfo> getPolicies(String inServiceName) {
        // A null name, or a missing or non-ArrayList value, gives an empty list.
        ArrayList<IPolicyInfo> list = (inServiceName == null) ? null : getElementValue(getCache().get(inServiceName), ArrayList.class);
        return list == null ? new ArrayList<IPolicyInfo>() : new ArrayList<IPolicyInfo>(list);
    }

    @Override
    public void addPolicy(IPolicyInfo inInfo) {
        executeWithWriteLock(new KeyedOperation<String>(inInfo.getServiceName()) {
            public void run() {
                ArrayList<IPolicyInfo> list = new ArrayList<IPolicyInfo>(getPolicies(key));
                // Any policy with the same type and name is dropped first. Adding (A, Monitor) to
                // [(A, Monitor), (B, Sla)] gives [(B, Sla), (A, Monitor)].
                list.removeIf(p -> same(p, inInfo));
                list.add(inInfo);
                getCache().put(new Element(key, list));
            }
        });
    }

    @Override
    public boolean removePolicy(IPolicyInfo inInfo) {
        final boolean[] removed = {false};
        executeWithWriteLock(new KeyedOperation<String>(inInfo.getServiceName()) {
            public void run() {
                ArrayList<IPolicyInfo> list = new ArrayList<IPolicyInfo>(getPolicies(key));
                // The one-element array carries the result out of the inner class.
                removed[0] = list.removeIf(p -> same(p, inInfo));
                // Removing the last policy deletes the key rather than storing an empty list.
                if (list.isEmpty()) getCache().remove(key);
                else getCache().put(new Element(key, list));
            }
        });
        return removed[0];
    }

    @Override
    public void removePolicies(String inServiceName) {
        executeWithWriteLock(new KeyedOperation<String>(inServiceName) {
            public void run() { getCache().remove(key); }
        });
    }

    private static boolean same(IPolicyInfo a, IPolicyInfo b) {
        return a.getPolicyType() == b.getPolicyType() && a.getName().equals(b.getName());
    }
}
