/*
 * Keeps the providers registered by name and hides tenant-bound ones from callers whose tenant and
 * stage differ. Two maps share the same keys: registry holds every provider, and tenantRegistry
 * also records the tenant and stage of tenant providers. Each read, count or listing compares that
 * record with a key built from the current invocation state. The public methods synchronize on the
 * registry, so both maps change together.
 */
package com.zallador.cloudstreams.plm;

import com.zallador.cloudstreams.plm.provider.CloudStreamsTenantProviderImpl;
import com.wm.app.b2b.server.InvokeState;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

class ProviderRegistry {

    /**
     * Holds every provider, tenant-bound or not. Its keys are a superset of tenantRegistry's keys.
     */
    private final Map<String, CloudStreamsProvider> registry = new HashMap<String, CloudStreamsProvider>();

    /**
     * Has an entry only for providers whose isTenantProvider is true, and it decides who can see
     * that provider.
     */
    private final Map<String, TenantInfo> tenantRegistry = new HashMap<String, TenantInfo>();

    static final ProviderRegistry create() {
        return new ProviderRegistry();
    }

    private ProviderRegistry() {
    }

    public synchronized void put(String providerName, CloudStreamsProvider provider) {
        // The cast assumes every provider reporting isTenantProvider is a
        // CloudStreamsTenantProviderImpl; any other type throws ClassCastException.
        if (provider.isTenantProvider()) {
            CloudStreamsTenantProviderImpl tenantProvider = (CloudStreamsTenantProviderImpl)provider;
            TenantInfo key = new TenantInfo(providerName, tenantProvider.getTenantId(), tenantProvider.getStageId());
            tenantRegistry.put(providerName, key);
        } else {
            // Replacing a tenant provider with a plain one under the same name drops the old
            // tenant binding, so everyone can see the new provider.
            tenantRegistry.remove(providerName);
        }
        registry.put(providerName, provider);
    }

    public synchronized boolean remove(String providerName) {
        Object o = registry.remove(providerName);
        tenantRegistry.remove(providerName);
        return o != null;
    }

    /**
     * Checks whether the registry contains the provider, for current user.
     */
    private boolean containsEntry(String providerName) {
        // Returns a plain entry as present, while a tenant entry counts only when tenant, stage
        // and name all equal the current user's.
        boolean exists = registry.containsKey(providerName);
        if (tenantRegistry.containsKey(providerName)) {
            TenantInfo currentUserInfo = createCurrentUserKey(providerName);
            TenantInfo registryEntry = tenantRegistry.get(providerName);
            return registryEntry.equals(currentUserInfo);
        }
        return exists;
    }

    public synchronized int size() {
        if (tenantRegistry.isEmpty()) {
            return registry.size();
        }
        // Counts plain providers plus the tenant providers visible to the caller. With 5
        // registered, 2 of them tenant-bound and 1 matching, this returns (5 - 2) + 1 = 4.
        return (registry.size() - tenantRegistry.size()) + tenantOnlySize();
    }

    private int tenantOnlySize() {
        int count = 0;
        Iterator<TenantInfo> iterator = tenantRegistry.values().iterator();
        while (iterator.hasNext()) {
            TenantInfo iteInfo = iterator.next();
            TenantInfo currentTenant = createCurrentUserKey(iteInfo.key);
            if (currentTenant.equals(iteInfo)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null for a tenant-bound name when the caller's tenant or stage does not match. It
     * also returns null when the stored provider is not a CloudStreamsTenantProviderImpl.
     */
    public synchronized CloudStreamsProvider get(String providerName) {
        CloudStreamsProvider provider = registry.get(providerName);
        if (tenantRegistry.containsKey(providerName)) {
            TenantInfo key = createCurrentUserKey(providerName);
            if (provider instanceof CloudStreamsTenantProviderImpl) {
                CloudStreamsTenantProviderImpl impl = (CloudStreamsTenantProviderImpl)provider;
                if (impl.matches(key.tenantId, key.stageId)) {
                    return provider;
                }
            }
            return null;
        }
        return provider;
    }

    /**
     * Builds a new list snapshot under the lock, filtered by the same visibility rule as get, so
     * callers can iterate it without holding the registry.
     */
    public synchronized Collection<CloudStreamsProvider> values() {
        Collection<CloudStreamsProvider> list = new LinkedList<CloudStreamsProvider>();
        Iterator<Map.Entry<String, CloudStreamsProvider>> iterator = registry.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CloudStreamsProvider> next = iterator.next();
            String key = next.getKey();
            CloudStreamsProvider provider = next.getValue();
            if (tenantRegistry.containsKey(key)) {
                TenantInfo tenantInfo = createCurrentUserKey(key);
                if (provider instanceof CloudStreamsTenantProviderImpl) {
                    CloudStreamsTenantProviderImpl impl = (CloudStreamsTenantProviderImpl)provider;
                    if (impl.matches(tenantInfo.tenantId, tenantInfo.stageId)) {
                        list.add(provider);
                    }
                }
            } else {
                list.add(provider);
            }
        }
        return list;
    }

    /**
     * Outside an invocation there is no current state, so tenant and stage stay null. Such a key
     * never equals a registered TenantInfo.
     */
    private static TenantInfo createCurrentUserKey(String providerName) {
        String stageId = null;
        String tenantId = null;
        InvokeState current = InvokeState.getCurrentState();
        if (current != null) {
            stageId = current.getStageID();
            tenantId = current.getTenantID();
        }
        return new TenantInfo(providerName, tenantId, stageId);
    }

    /**
     * Identifies a registration by provider name plus tenant and stage, and serves as both the
     * stored record and the current-user lookup key.
     */
    static class TenantInfo {

        protected String key;

        protected String tenantId;

        protected String stageId;

        public TenantInfo(String key, String tenantId, String stageId) {
            this.key = key;
            this.tenantId = tenantId;
            this.stageId = stageId;
        }

        public int hashCode() {
            final int prime = 31;
            int result = tenantKeyCode();
            result = prime * result + key.hashCode();
            return result;
        }

        private String tenantKey() {
            return tenantId + ":" + stageId;
        }

        private int tenantKeyCode() {
            // A null tenant or stage contributes -1, so null ids still hash without throwing.
            return (tenantId == null ? -1 : tenantId.hashCode()) + (stageId == null ? -1 : stageId.hashCode());
        }

        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TenantInfo other = (TenantInfo)obj;
            // A null tenantId or stageId makes equals false against any other instance, even one
            // holding the same nulls. Only the identity check above can match such a record.
            if (tenantId != null && tenantId.equals(other.tenantId)) {
                if (stageId != null && stageId.equals(other.stageId)) {
                    return key.equals(other.key);
                } else {
                    return false;
                }
                }
            return false;
        }

        public String toString() {
            // Renders as "tenant:stage#name", with "null" for missing ids.
            return tenantKey() + "#" + key;
        }

    }

}
