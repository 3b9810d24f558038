/*
 * Holds one replay ID and channel pair in a private map keyed by REPLAY_ID_KEY and CHANNEL_ID_KEY.
 * getMap hands out a new map with just these two keys, which is the form ReplayIDCache stores and
 * from which its getFromCache rebuilds an entry.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import java.util.HashMap;

/**
 * @name ReplayIDCacheEntry
 * @description This class is the Replay ID Cache Entry to hold the REPLAY_ID and CHANNEL values
 */

public class ReplayIDCacheEntry {
	
    public static final String REPLAY_ID_KEY = "REPLAY_ID_KEY";
    public static final String CHANNEL_ID_KEY = "CHANNEL_ID_KEY";

    /**
     * Set once in the constructor and never replaced. Either value may be null.
     */
    private HashMap<String, String> map;
	
	 public ReplayIDCacheEntry(String pReplayID, String pChannel){
		 map = new HashMap<String, String>();
		 map.put(REPLAY_ID_KEY, pReplayID);	map.put(CHANNEL_ID_KEY, pChannel);
	 }
		 
	 public String getReplayID(){
		 return map.get(REPLAY_ID_KEY);
	 }
	 
 	 public String getChannel(){
		 return map.get(CHANNEL_ID_KEY);
	 }

	 /**
	  * Builds a new map on each call, so changes the caller makes to the result never reach this
	  * entry.
	  */
	 public HashMap<String, String> getMap() {
		 HashMap<String, String> safeMap = new HashMap<String, String>();
		 safeMap.put(REPLAY_ID_KEY, map.get(REPLAY_ID_KEY));
		 safeMap.put(CHANNEL_ID_KEY, map.get(CHANNEL_ID_KEY));
		 return safeMap;
	 }
 
	 /**
	  * For replay ID "42" and channel "/c", this gives "REPLAY ID: 42 CHANNEL: /c".
	  */
	 public String toString() {
		 StringBuffer sb = new StringBuffer();
		 String replayID = map.get(REPLAY_ID_KEY);
		 String channel = map.get(CHANNEL_ID_KEY);

		 sb.append("REPLAY ID: "+replayID);
		 sb.append(" CHANNEL: "+channel);
		 return sb.toString();
	 }
}
