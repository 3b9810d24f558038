/*
 * Chooses how an event listener runs. On a cluster member, the given ListenerClusterMode is mapped
 * by constant name; otherwise the mode is STANDALONE. toString gives camel-case labels.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.client.common.ListenerClusterMode;
import com.zallador.pg.pgmen.cache.CacheManager;

public enum SubscribeEventListenerMode {
	MULTINODE, SINGLENODE, STANDALONE;

    public static SubscribeEventListenerMode getProcessingMode(ListenerClusterMode clusterProcessingMode)
    {
    	if(CacheManager.isClusterMember()) {
    		// The cluster mode's name must equal MULTINODE, SINGLENODE or STANDALONE, or valueOf
    		// throws IllegalArgumentException.
    		return SubscribeEventListenerMode.valueOf(clusterProcessingMode.name());
    	} else {
    		return STANDALONE;
    	}
    }
    
    public String toString() {
	    switch(this) {
	      case MULTINODE: return "multiNode";
	      case SINGLENODE: return "singleNode";
	      case STANDALONE: return "standalone";
	      // Returns null only in a case that none of the three constants reaches.
	      default: return null;
	      }
    }
}
