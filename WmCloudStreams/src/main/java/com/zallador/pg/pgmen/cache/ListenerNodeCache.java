package com.zallador.pg.pgmen.cache;

import java.util.List;
import java.util.Set;

/**
 * Associates consumer names with node UIDs; removeEntries drops every node UID held for one
 * consumer.
 */
public interface ListenerNodeCache 
{
	/**
	 * Same name as ListenerEventsCache.LE_CACHE_STATE_KEY but a different value; refer to it
	 * qualified by the interface.
	 */
	public static final String LE_CACHE_STATE_KEY = "listener.node.cache.state";
	
	/**
    Adds a new entry to the Listener Node cache.
    <br/><b>Note:</b><br/>
    All enteries to the cache must be transactional, meaning
    that if a commit/release is not made in the caller, no modified 
    state will be transferred to the other nodes in a cluster.

    @param  consumerName  The consumer name
    @param  nodeUID  	  The nodeUID to add to the consumer key
    @return true if successful
  */

	 public boolean addNodeUID(String consumerName, String nodeUID);
	 
	  /**
	    Fetches an entry from the Cache based on the Key

	     @return nodeUID String value from the cache
	     ---------
	     @param  consumerName  The consumer name
	  */
	 public String getNodeUID(String consumerName);
	 
	  /**
	    Removes an entry from the Cache based on the Key

	    ---------
	    @param  nodeUID  	  The key of the entry to remove
	   	@return String 		  The nodeUID associated with the key
	  */
	 public String removeNodeUID(String nodeUID);
	 
	 
	  /**
	    Show all the enteries in the cache
	    ---------
	   */
	 public Set<String> listNodeUIDs();
	 /**
	  * Returns a List rather than a Set, so the interface places no uniqueness rule on the names.
	  */
	 public List<String> listSubscriberNames();
	 
	  /**
	    Releases all resources associated with this cache
	    ---------
	   */
	 public void release();
	 
	  /**
	   Removes all nodeUIDs for a particular Key
	    ---------
	   	@param  consumerName  	  The consumerName
	   */
	 public void removeEntries(String consumerName);
}
