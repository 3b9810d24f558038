package com.zallador.pg.pgmen.cache;

import java.util.Set;

/**
 * Maps a service key to a destination URL. Changes reach other cluster nodes only once the caller
 * commits or releases.
 */
public interface ListenerEventsCache 
{
	/**
	 * ListenerNodeCache declares a constant with this same name but a different value, so qualify
	 * it with the interface name.
	 */
	public static final String LE_CACHE_STATE_KEY = "listener.events.cache.state";
	
	/**
    Adds a new entry to the Listener Events cache.
    <br/><b>Note:</b><br/>
    All enteries to the cache must be transactional, meaning
    that if a commit/release is not made in the caller, no modified 
    state will be transferred to the other nodes in a cluster.

     @return true if successful
     ---------
     @param  serviceKey The unique service key
     @param  destinationUrl The service's destination endpoint
  */

	 public boolean add(String serviceKey, String destinationUrl);
	 
	  /**
	    Fetches an entry from the Listener Events cache.

	     @return the value stored for this serviceKey
	     ---------
	     @param  serviceKey The unique service key
	  */
	 public String get(String serviceKey);
	 
	  /**
	    Removes an entry from the Listener Events cache.

	     @return the value removed for this serviceKey
	     ---------
	     @param  serviceKey The unique service key
	  */
	 public String remove(String serviceKey);
	 
	 
	  /**
	    Show all the enteries in the cache
	    ---------
	   */
	 public Set<String> listEntries();
	 
	 
	  /**
	    Releases all resources associated with this cache
	    ---------
	   */
	 public void release();
}
