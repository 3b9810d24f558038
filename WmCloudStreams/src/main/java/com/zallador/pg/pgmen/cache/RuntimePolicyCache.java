package com.zallador.pg.pgmen.cache;

import com.zallador.pg.pgmen.IPolicyInfo;
import java.util.List;

/** The policies of each service. */
public interface RuntimePolicyCache extends CacheOperations {
    /** The policies of a service; empty, never null. */
    List<IPolicyInfo> getPolicies(String inServiceName);
    /** Adds or replaces the policy (by name and type) of its service. */
    void addPolicy(IPolicyInfo inInfo);
    boolean removePolicy(IPolicyInfo inInfo);
    void removePolicies(String inServiceName);
}
