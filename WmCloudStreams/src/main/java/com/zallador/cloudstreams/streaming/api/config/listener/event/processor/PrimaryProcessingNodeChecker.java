package com.zallador.cloudstreams.streaming.api.config.listener.event.processor;

import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ListenerNodeCache;

import java.util.Map;

/**
 * Single-node mode: only one cluster node processes a listener's events. The first node to
 * register itself in the listener node cache becomes the primary.
 */
public class PrimaryProcessingNodeChecker implements Processor {

	String listenerAlias;

	public PrimaryProcessingNodeChecker(String listenerAlias) {
		this.listenerAlias = listenerAlias;
	}

	@Override
	public boolean process(Map<String, Attribute> attributes) {

		// Must not be null, because equals is called on it at the end.
		String localMemberUid = CacheManager.inst().getLocalMemberUid();
		
		//Log local node UID.
		logger.debug("9999.9999", "[" + listenerAlias + "]- Local node id: " + localMemberUid);

		// Without a node cache no primary is known, so every event is rejected.
		ListenerNodeCache listenerNodeCache = CacheManager.inst().getListenerNodeCache();

		String primaryProcessingNodeId = null;

		if (listenerNodeCache != null) {

			//Get the primary processing node uid from cache
			primaryProcessingNodeId = listenerNodeCache.getNodeUID(listenerAlias);

			//If primary processing node id is not present in the cache
			if (primaryProcessingNodeId == null) {
				logger.debug("9999.9999", "[" + listenerAlias + "]- No primary processing node registered!");
				//then try to set current node as the primary processing node
				boolean nodeUIDAdded = listenerNodeCache.addNodeUID(listenerAlias, localMemberUid);

				// If another node registers first, the add fails and the id stays null. This event
				// is then rejected, and the next event reads the winner from the cache.
				if(nodeUIDAdded) {
					//log that current node as to be registered as the primary processing node
					logger.debug("9999.9999", "[" + listenerAlias + "]- Registered \"" + localMemberUid + "\" as primary processing node");

					primaryProcessingNodeId = localMemberUid;
				}
			} 
		}

		//Log the registered primary processing node 
		logger.debug("9999.9999", "[" + listenerAlias + "]- Registered primary processing node: " + primaryProcessingNodeId);

		return localMemberUid.equals(primaryProcessingNodeId);
	}

	@Override
	public String getName() {
		return PROCESSOR_NAME_PRIMARY_PROCESSOR_NODE_CHECKER;
	}

}
