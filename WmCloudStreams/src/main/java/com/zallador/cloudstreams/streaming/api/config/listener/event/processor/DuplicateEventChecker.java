package com.zallador.cloudstreams.streaming.api.config.listener.event.processor;

import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.impl.client.cometd.NotificationPersistenceUtil;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ListenerEventsCache;

import java.sql.SQLException;
import java.util.Map;

/**
 * Pre-processor that returns true when an event is new and should be processed, and false when it
 * was already seen. It uses either the cluster cache or the persistence store.
 */
public class DuplicateEventChecker implements Processor {

	String listenerAlias;

	public DuplicateEventChecker(String listenerAlias) {
		this.listenerAlias = listenerAlias;
	}

	@Override
	public boolean process(Map<String, Attribute> attributes) {
		// The setting is read on every call, so a change applies from the next event.
		boolean listenerUseCacheConfiguration = PGAxisOperationClient.isListenerToUseCache();

		// When duplicate then return false else true  
		if (listenerUseCacheConfiguration) {
			return isDuplicateUsingCache(attributes);
		} else {
			// When duplicate then return false else true
			return !isDuplicate(attributes);
		}
	}

	/**
	 * Despite its name, this returns true when the event should be processed.
	 */
	private boolean isDuplicateUsingCache(Map<String, Attribute> attributes) {
		String eventId = getEventId(attributes);
		
		logger.debug("9999.9999", "[" + listenerAlias + "]-  Looking up id \"" + eventId + "\" in the cache.");

		ListenerEventsCache listenerEventsCache = CacheManager.inst().getListenerEventsCache();

		//this will determine if all cluster nodes is offline.
		boolean clusterOffline = false;

		//if entry in not present in the cache
		//then create entry in cache for eventId
		//this will mark entry in cache as received
		boolean duplicate = (listenerEventsCache != null) && (listenerEventsCache.get(eventId) != null);
		
		if (!duplicate) {
			//put the eventId in the cache if not present.
			logger.debug("9999.9999", "[" + listenerAlias + "]- Id \"" + eventId + "\" not found in the cache.");
			
			// add returns false when the id is already present. A second get distinguishes an
			// insert by another node from a cache that cannot be reached.
			boolean addedToCache = (listenerEventsCache != null) && listenerEventsCache.add(eventId, "RECEIVED");
			if (addedToCache) {
				logger.debug("9999.9999", "[" + listenerAlias + "]- Added \"" + eventId + "\" to the cache");
			}
			else {
				if ((listenerEventsCache != null) && (listenerEventsCache.get(eventId) != null)) {
					logger.debug("9999.9999", "[" + listenerAlias + "]- Id \"" + eventId + "\" was added to the cache by a different listener node.Duplicate event detected!");
				}
				else {
					logger.debug("9999.9999", "Cluster offline!");
					clusterOffline = true;
				}
			}
			// If the cluster is offline the event is still processed, so events are not dropped
			// when the cache cannot be written.
			duplicate = !addedToCache;
			
		} 
		else {
			logger.debug("9999.9999", "[" + listenerAlias + "]- Id \"" + eventId + "\" found in the cache.Duplicate event detected!");
		}

		//If duplicate is true but cluster offline,
		//we allow it to be processed.
		return !duplicate || clusterOffline;
	}
	
	/**
	 * concatenates all id attributes to generate message id
	 */
	private String getEventId (Map<String, Attribute> attributes) {
		// The id is the alias followed by each id attribute value, dot-separated in map order. For
		// example, alias "orders" with ids 42 and A gives "orders.42.A".
		StringBuilder messageIdBuilder = new StringBuilder(listenerAlias);
		for (String name : attributes.keySet()) {
			Attribute attribute = attributes.get(name);
			if (attribute.isId()) {				
				messageIdBuilder.append(".").append(attribute.getValue());
			}
		}
		return messageIdBuilder.toString();
	}

	/**
	 * Returns true on any lookup failure, so a store error marks the event as a duplicate and it
	 * is skipped.
	 */
	private boolean isDuplicate(Map<String, Attribute> attributes) {
		String eventID = NotificationPersistenceUtil.getEventId(attributes);
		boolean isEventProcessed = false;
		try {
			isEventProcessed = NotificationPersistenceUtil.isEventAlreadyProcessed(listenerAlias, eventID);

			if (isEventProcessed) {
				logger.debug("9999.9999","Event with eventID: " + eventID + " is duplicate");
			} 
			else {
				logger.debug("9999.9999","Event with eventID: " + eventID + " is not duplicate");
			}

			return isEventProcessed;

		} catch (SQLException e) {
			logger.error("9999.9999","Got this following exception while checking processing state of this listener: " + listenerAlias + " and eventID: " + eventID);
			logger.error("9999.9999",e.getLocalizedMessage());
			return true; //return true so that this will not be pushed to the service as duplicate
		}
		catch (Exception e) {
			logger.error("9999.9999","Got this following exception while checking processing state of this listener: " + listenerAlias + " and eventID: " + eventID);
			logger.error("9999.9999",e.getLocalizedMessage());
			return true; //return true so that this will not be pushed to the service as duplicate
		}
	}

	@Override
	public String getName() {
		return PROCESSOR_NAME_DUPLICATE_CHECKER;
	}

}
