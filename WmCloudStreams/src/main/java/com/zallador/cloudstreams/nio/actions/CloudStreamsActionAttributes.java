package com.zallador.cloudstreams.nio.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * Data object holding the parameters of an action used by CloudStreams
 */
public class CloudStreamsActionAttributes {

	/**
	 * Adding an existing key replaces its value; keys have no order.
	 */
	Map<String, Object> eventParams = new HashMap<String, Object>();
	
	public void add(String key, Object value) {
		eventParams.put(key, value);
	}
	
	public void remove(String key) {
		eventParams.remove(key);
	}

	/**
	 * The live map is returned, so changes to it show up in get and add.
	 */
	public Map<String, Object> getEventParams() {
		return eventParams;
	}

	public Object get(String key) {
		return eventParams.get(key);
	}
}
