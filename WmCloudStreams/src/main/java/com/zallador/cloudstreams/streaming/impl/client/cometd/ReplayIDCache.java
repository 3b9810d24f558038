/*
 * Reads, writes, removes and lists replay ID entries in one named cache under one cache manager,
 * by calling the server's pub.cache get, put, remove, getKeys and getAll services. Every cache
 * method first builds an input pipeline holding the cache manager name and the cache name, then
 * the key, value or keys it needs. It then invokes the service as the Administrator user with
 * access checks turned off, and its finally block puts back the caller's user and access-check
 * flag. getFromCache and putIntoCache exchange ReplayIDCacheEntry values as the two-key HashMap
 * from getMap, and keys are listener aliases as built by getKey. Keys from getAllKeys can be
 * passed to getAllEntries, which turns each cached element into a listenerAlias and replayID
 * record.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @name ReplayIDCache
 * @description This class is a facade for all the integrations to access the CloudStreams Replay ID Cache
 */
public class ReplayIDCache {
	/**
	 * Field name for the replay ID in each record that getAllEntries builds.
	 */
	public static final String REPLAY_ID = "replayID";
	/**
	 * Pipeline field that holds the key array, both in getKeys output and in getAll input.
	 */
	private static final String KEYS = "keys";
	/**
	 * Pipeline field in getAll output that holds the cached elements, each an IData with key and
	 * value.
	 */
	private static final String ELEMENTS= "elements";
	
	/**
	 * Sent as cacheManagerName on every cache call, together with CACHE_NAME, so all methods here
	 * reach the same cache.
	 */
	private static String CACHE_MANAGER_NAME = "ZallaDor.IS.CloudStreams"	;
	private static String CACHE_MANAGER_NAME_KEY = "cacheManagerName";
	/**
	 * Public and not final; besides the cacheName input, it is used in log messages.
	 */
	public static String CACHE_NAME = "ReplayIDCache"	;	
	private static String CACHE_NAME_KEY = "cacheName";
	private static String KEY = "key";
	private static String VALUE = "value";

	
	/**
	 * Returns the entry stored under key, or null when the cache has no value for it or the value
	 * is not a HashMap. For example, a stored map {REPLAY_ID_KEY="42", CHANNEL_ID_KEY="/c"} comes
	 * back as an entry with replay ID "42" and channel "/c". Errors from the cache call are logged
	 * and rethrown.
	 */
	@SuppressWarnings("unchecked")
	public static ReplayIDCacheEntry getFromCache(String key) throws Exception{
		// Build the input var
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, CACHE_MANAGER_NAME_KEY, CACHE_MANAGER_NAME);
		IDataUtil.put(inputCursor, CACHE_NAME_KEY, CACHE_NAME);
		IDataUtil.put(inputCursor, KEY, key);
	
		// The cursor is no longer needed once the three fields are in place, because the values
		// stay in the input IData.
		inputCursor.destroy();
		
		// Build the cache get pipeline to access the cached data
		IData	output = IDataFactory.create();
		// Kept so the caller's user and access check setting are put back in the finally block,
		// even when the cache call throws.
		User currentUser = InvokeState.getCurrentUser();
		// Uses the thread's current invoke state, or a new one when there is none, so that the
		// access-check flag can be read and set below.
		InvokeState invokeState = (InvokeState.getCurrentState()==null?InvokeState.create():InvokeState.getCurrentState());
		// Saved so the finally block can restore exactly what the caller had.
		boolean checkAccess = invokeState.needAccessCheck();
		try{
			// Access checks are off and the user is Administrator only for the length of the
			// doInvoke call. The finally block undoes both, even when the call throws.
			invokeState.setCheckAccess(false);
			InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	 		output = Service.doInvoke("pub.cache", "get", input);
			
		}catch(Exception e){
			String err = e.getLocalizedMessage();
			// Logged here and rethrown unchanged, so callers see the original exception.
			ICloudStreamsLogger.streamingLogger.error("0103.0054", "Got this error: " +err+" while getting ReplayID entry for key: " +key +" in "+CACHE_NAME);
			throw e;
		}finally{
			invokeState.setCheckAccess(checkAccess);
			InvokeState.setCurrentUser(currentUser);
         }
		// process the result
		ReplayIDCacheEntry entry = null;
	        
		IDataCursor outputCursor = output.getCursor();
     	  	
			   // A cache miss leaves value absent, so entry stays null.
			   Object value = IDataUtil.get(outputCursor, VALUE);
			   if(null!= value)
			   {
			   		// Only a HashMap value, which is what putIntoCache stores, is turned into an
			   		// entry. Other value types also yield null.
			   		if(value instanceof HashMap)
			   		{
			   			HashMap<String, String> map = (HashMap) value;
			   			String replayIDVal = map.get(ReplayIDCacheEntry.REPLAY_ID_KEY);
			   			String channel = map.get(ReplayIDCacheEntry.CHANNEL_ID_KEY);
			   			entry = new ReplayIDCacheEntry(replayIDVal, channel);

			   			ICloudStreamsLogger.streamingLogger.debug("0103.0054", new String[] { "Got a HIT in "+CACHE_NAME+" for key: " +key });
			   			ICloudStreamsLogger.streamingLogger.trace("0103.0054", new String[] { "The key: " +key +" The entry: " +entry });
			   		}
			   } 
			    
		outputCursor.destroy();
	
		return entry;
	}

	/**
	 * Stores a fresh copy of the entry's two-key map under key, replacing any earlier value. A
	 * null entry throws NullPointerException at getMap, before the cache is called.
	 */
	public static void putIntoCache(String key, ReplayIDCacheEntry entry) throws Exception{
		// Build the input var
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, CACHE_MANAGER_NAME_KEY, CACHE_MANAGER_NAME);
		IDataUtil.put(inputCursor, CACHE_NAME_KEY, CACHE_NAME);
		IDataUtil.put(inputCursor, KEY, key);
		HashMap<String, String> map = entry.getMap();
		IDataUtil.put(inputCursor, VALUE, map);
 
			// Built once and reused in both the trace message and the success message.
			String cacheInfo = String.format("The Key: %s . The entry: %s ", key, entry);

		ICloudStreamsLogger.streamingLogger.trace("0103.0054", "Attempt to put: " +cacheInfo);
		
		// Call the cache put service to store the entry
		IData	output = IDataFactory.create();
		User currentUser = InvokeState.getCurrentUser();
		InvokeState invokeState = (InvokeState.getCurrentState()==null?InvokeState.create():InvokeState.getCurrentState());
		boolean checkAccess = invokeState.needAccessCheck();
		try{
			invokeState.setCheckAccess(false);
			InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	 		output = Service.doInvoke("pub.cache", "put", input);
			
		}catch(Exception e){
			String err = e.getLocalizedMessage();
			ICloudStreamsLogger.streamingLogger.error("0103.0054", "Got this error: " +err+" while putting ReplayID entry for key: " +key +" in "+CACHE_NAME);
			throw e;
		}finally{
			invokeState.setCheckAccess(checkAccess);
			InvokeState.setCurrentUser(currentUser);
         }
		
		// The put output is only logged. The success message is written whenever doInvoke returns
		// without throwing.
		ICloudStreamsLogger.streamingLogger.debug("0103.0054", "Printing put cache output: " +output);

               	   String successMsg = String.format("Successful Insert: %s", cacheInfo);
                   ICloudStreamsLogger.streamingLogger.debug("0103.0054", successMsg);

		inputCursor.destroy();
	}

	/**
	 * Removes key from the cache and discards the remove output. removeReplayEntryFromCache does
	 * the same but returns it.
	 */
	public static void removeEntryFromCache(String key) throws Exception{
		// Build the input var
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, CACHE_MANAGER_NAME_KEY, CACHE_MANAGER_NAME);
		IDataUtil.put(inputCursor, CACHE_NAME_KEY, CACHE_NAME);
		IDataUtil.put(inputCursor, KEY, key);
		ICloudStreamsLogger.streamingLogger.trace("0103.0054", "Attempt to remove: " +key);
		
		// Build the cache remove pipeline to call
		IData	output = IDataFactory.create();
		User currentUser = InvokeState.getCurrentUser();
		InvokeState invokeState = (InvokeState.getCurrentState()==null?InvokeState.create():InvokeState.getCurrentState());
		boolean checkAccess = invokeState.needAccessCheck();
		try{
			invokeState.setCheckAccess(false);
			InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	 		output = Service.doInvoke("pub.cache", "remove", input);
			
		}catch(Exception e){
			String err = e.getLocalizedMessage();
			ICloudStreamsLogger.streamingLogger.error("0103.0054", "Got this error: " +err+" while removing ReplayID entry for key: " +key +" in "+CACHE_NAME);
			throw e;
		}finally{
			invokeState.setCheckAccess(checkAccess);
			InvokeState.setCurrentUser(currentUser);
         }

		ICloudStreamsLogger.streamingLogger.debug("0103.0054", "Printing remove cache output: " +output);

		inputCursor.destroy();
	}

	
	/**
	 * Builds the cache key from the pipeline's listenerAlias string and throws when
	 * StringUtil.isEmpty reports it empty. The key equals the alias.
	 */
	public static String getKey(IData pipeline) throws Exception {
		String key = "";
		String connAlias = ValuesEmulator.getString(pipeline, "listenerAlias");
		
		if (StringUtil.isEmpty(connAlias)) {
			throw new Exception("Connection alias or service name is mandatory");
		}	
 		key = formKey(connAlias);
		return key;
	}

	/**
	 * Invokes getConfiguration for the alias with hidden fields included. It scans every group
	 * whose groupType is "custom" for a field whose propertyKey is "cx.version" and returns that
	 * field's defaultValue, or "" when none matches. The break only leaves the field loop, so a
	 * match in a later custom group overrides an earlier one. Unlike the cache methods, this call
	 * runs under the caller's own user.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	private static String getVersion(String connectionAlias) throws Exception {
		String version = "";
		// Call the getConfiguration service
		NSName nsName = NSName.create("wm.cloudstreams.connection.ui:getConfiguration");
		IData invokePipe = IDataFactory.create();
		ValuesEmulator.put(invokePipe, "connectionAlias", connectionAlias);
		ValuesEmulator.put(invokePipe, "includeHiddenFields", true);
		
		try 
		{
			IData result = Service.doInvoke(nsName, invokePipe);
			IDataMap map = new IDataMap(result);
			
			Object connGrpProps = map.get("connectionGroupProperties");
			if (connGrpProps instanceof IData[]) {
				for (IData eachGroup:(IData[])connGrpProps) {
					IDataMap grp = new IDataMap(eachGroup);	
					String type = (String)grp.get("groupType");
					if("custom".equals(type)) {
						IData[] fieldObjects = (IData[])grp.get("fields");
						for (IData fieldIData : fieldObjects) {
							String fieldKey = ValuesEmulator.getString(fieldIData,"propertyKey");
							String val = ValuesEmulator.getString(fieldIData,"defaultValue");
							if(fieldKey.equals("cx.version")){
								version = val;
								break;
							}
						}
					}
				}
			}
			return version;
			
		} catch (Exception e) {
			throw e;
		}
        }
	/**
	 * Returns the alias unchanged as the key, for example "myListener" gives "myListener".
	 */
	private static String formKey(String connAlias) 
        {
		StringBuffer sb = new StringBuffer(""); //$NON-NLS-1$
		sb.append(connAlias); 
		return sb.toString();
        }

	/**
	 * This service removes an entry from Cache and returns the output of the remove call.
	 * The key is the listenerAlias.
	 */
	public static IData removeReplayEntryFromCache(String key) throws Exception {
		// Build the input var
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, CACHE_MANAGER_NAME_KEY, CACHE_MANAGER_NAME);
		IDataUtil.put(inputCursor, CACHE_NAME_KEY, CACHE_NAME);
		IDataUtil.put(inputCursor, KEY, key);
		ICloudStreamsLogger.streamingLogger.trace("0103.0054", "Attempt to remove: " +key);
		
		// Build the cache remove pipeline to call
		IData	output = IDataFactory.create();
		User currentUser = InvokeState.getCurrentUser();
		InvokeState invokeState = (InvokeState.getCurrentState()==null?InvokeState.create():InvokeState.getCurrentState());
		boolean checkAccess = invokeState.needAccessCheck();
		try{
			invokeState.setCheckAccess(false);
			InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	 		output = Service.doInvoke("pub.cache", "remove", input);
			
		}catch(Exception e){
			String err = e.getLocalizedMessage();
			ICloudStreamsLogger.streamingLogger.error("0103.0054", "Got this error: " +err+" while removing ReplayID entry for key: " +key +" in "+CACHE_NAME);
			throw e;
		}finally{
			invokeState.setCheckAccess(checkAccess);
			InvokeState.setCurrentUser(currentUser);
         }

		ICloudStreamsLogger.streamingLogger.debug("0103.0054", "Printing remove cache output: " +output);
		inputCursor.destroy();
		// Returns the raw remove output so the caller can inspect the result of the removal.
		return output;
	}

	/**
	 * Fetches every key in the cache and checks whether key is among them. It returns false when
	 * getKeys reports no keys at all. Each key is cast to String, so a key of any other type makes
	 * the cast throw.
	 */
	public static boolean isKeyExists(String key) throws Exception {
		// Build the input var
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, CACHE_MANAGER_NAME_KEY, CACHE_MANAGER_NAME);
		IDataUtil.put(inputCursor, CACHE_NAME_KEY, CACHE_NAME);
		ICloudStreamsLogger.streamingLogger.trace("0103.0054", "Accessing all keys for cache : " +CACHE_NAME);
		
		// Call the cache getKeys service
		IData	output = IDataFactory.create();
		User currentUser = InvokeState.getCurrentUser();
		boolean keyExists;
		InvokeState invokeState = (InvokeState.getCurrentState()==null?InvokeState.create():InvokeState.getCurrentState());
		boolean checkAccess = invokeState.needAccessCheck();
		try{
			invokeState.setCheckAccess(false);
			InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	 		output = Service.doInvoke("pub.cache", "getKeys", input);
	 		
	 		// getKeys takes no key input, only the cache manager and cache names.
	 		Object keys = ValuesEmulator.get(output, KEYS);
	 		if(keys == null) {
	 			ICloudStreamsLogger.streamingLogger.debug("0103.0054", "No keys found in the cache");
	 			// Returning from inside try still runs the finally block, so the caller's user and
	 			// access-check flag are restored on this path too.
	 			return false;
	 		}
	 		
	 		Object[] objKeys = (Object[])keys;
	 		ArrayList<String> keysList = new ArrayList<String>();
			for (Object obj : objKeys) {
				keysList.add((String)obj);
			}
			// contains uses equals, so the match is exact and case-sensitive: "Listener1" does not
			// match a cached "listener1".
			keyExists = keysList.contains(key);
			String message = (keyExists) ? " exists in: " +CACHE_NAME : " does not exists in: " +CACHE_NAME;
	 		ICloudStreamsLogger.streamingLogger.debug("0103.0054", "The key: " +key +message);
	 		
		}catch(Exception e){
			String err = e.getLocalizedMessage();
			ICloudStreamsLogger.streamingLogger.error("0103.0054", "Got this error: " +err+" while Accessing all keys for cache : " +CACHE_NAME);
			throw e;
		}finally{
			invokeState.setCheckAccess(checkAccess);
			InvokeState.setCurrentUser(currentUser);
         }
		inputCursor.destroy();
		return keyExists;
	}
	
	/**
	 * Returns the raw key array from getKeys, or null when the output has no keys field.
	 */
	public static Object[] getAllKeys() throws Exception {
		Object[] objKeys = null;
		List<String> keysList = new ArrayList<String>();
		// Build the input var
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, CACHE_MANAGER_NAME_KEY, CACHE_MANAGER_NAME);
		IDataUtil.put(inputCursor, CACHE_NAME_KEY, CACHE_NAME);
		ICloudStreamsLogger.streamingLogger.trace("0103.0054", "Accessing all keys for cache : " +CACHE_NAME);
		
		// Call the cache getKeys service
		IData	output = IDataFactory.create();
		User currentUser = InvokeState.getCurrentUser();
		InvokeState invokeState = (InvokeState.getCurrentState()==null?InvokeState.create():InvokeState.getCurrentState());
		boolean checkAccess = invokeState.needAccessCheck();
		try{
			invokeState.setCheckAccess(false);
			InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	 		output = Service.doInvoke("pub.cache", "getKeys", input);
	 		
	 		Object keys = ValuesEmulator.get(output, KEYS);
	 		if(keys == null) {
	 			ICloudStreamsLogger.streamingLogger.debug("0103.0054", "No keys found in the cache");
				return objKeys;
			}
	 		objKeys = (Object[])keys;
	 		
		}catch(Exception e){
			String err = e.getLocalizedMessage();
			ICloudStreamsLogger.streamingLogger.error("0103.0054", "Got this error: " +err+" while Accessing all keys for cache : " +CACHE_NAME);
			throw e;
		}finally{
			invokeState.setCheckAccess(checkAccess);
			InvokeState.setCurrentUser(currentUser);
         }
		inputCursor.destroy();
		return objKeys;
	}

	/**
	 * Fetches the cached elements for the given keys with getAll. Each element becomes a record
	 * holding listenerAlias, taken from the element's key, and replayID, taken from its stored
	 * map. The channel is not copied into these records.
	 */
	public static IData[] getAllEntries(Object[] keysAsObj) throws Exception {
		// This array is returned unchanged when getAll yields no elements, so the caller then gets
		// length 1 with a null slot.
		IData[] elements = new IData[1];
		List<IData> elementsList = new ArrayList<IData>();
		
		// Build the input var
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, CACHE_MANAGER_NAME_KEY, CACHE_MANAGER_NAME);
		IDataUtil.put(inputCursor, CACHE_NAME_KEY, CACHE_NAME);
		IDataUtil.put(inputCursor, KEYS, keysAsObj);
		ICloudStreamsLogger.streamingLogger.trace("0103.0054", "Accessing all entries for cache : " +CACHE_NAME);
		
		// Call the cache getAll service
		IData	output = IDataFactory.create();
		User currentUser = InvokeState.getCurrentUser();
		InvokeState invokeState = (InvokeState.getCurrentState()==null?InvokeState.create():InvokeState.getCurrentState());
		boolean checkAccess = invokeState.needAccessCheck();
		try{
			invokeState.setCheckAccess(false);
			InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	 		output = Service.doInvoke("pub.cache", "getAll", input);
	 		
	 		Object objElems = ValuesEmulator.get(output, ELEMENTS);
	 		if(objElems == null) {
	 			ICloudStreamsLogger.streamingLogger.debug("0103.0054", "No keys found in the cache");
				return elements;
			}
	 		Object[] objKeys = (Object[])objElems;
			for (Object obj : objKeys) {
				IData idataEntry = (IData)obj;
				// convert each cache element into a listenerAlias / replayID record
				String key = ValuesEmulator.getString(idataEntry, KEY);
				// Casts the value to the HashMap form that putIntoCache stores. A value of another
				// type makes the cast throw, and that exception is logged and rethrown by the
				// catch below.
				HashMap<String, String> valIData = (HashMap<String, String>) ValuesEmulator.get(idataEntry, VALUE);
				String replayID = valIData.get(ReplayIDCacheEntry.REPLAY_ID_KEY);
				IDataMap idataMap = new IDataMap();
				idataMap.put("listenerAlias", key);
				idataMap.put(REPLAY_ID, replayID);
				elementsList.add(idataMap.getIData());
			}
			
			ICloudStreamsLogger.streamingLogger.debug("0103.0054", "The replay cache entry list is : " +elementsList);
	 		// The result has one record per element, in the order getAll returned them.
	 		elements = elementsList.toArray(new IData[elementsList.size()]);
	 		
		}catch(Exception e){
			String err = e.getLocalizedMessage();
			ICloudStreamsLogger.streamingLogger.error("0103.0054", "Got this error: " +err+" while Accessing all entries for ReplayID cache");
			throw e;
		}finally{
			invokeState.setCheckAccess(checkAccess);
			InvokeState.setCurrentUser(currentUser);
         }
		
		inputCursor.destroy();
	 	return elements;
	}

	
}
