/*
 * Shared base for request and response messages that keeps HTTP headers in a name-to-value map,
 * exposed through getProperties, next to an optional HttpEntity set by subclasses.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.IMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * A container class for request and response messages.
 * 
 */

abstract class HCBaseMessage implements IMessage
{

	protected Map<String, String> headersMap = null;	
	protected HttpEntity httpEntity = null;
	
	HCBaseMessage() {
		headersMap = new HashMap<String, String>();		
	}

	
	@Override
	public Map<String, String> getProperties() {
		return headersMap;
	}
	
	/**
	 * The map keeps one value per name, so a later header overwrites an earlier one with the same
	 * name. Each overwrite is logged at debug with the name, the old value and the new value. A
	 * null array leaves the map unchanged.
	 */
	protected void setHeaders(Header[] headers) {
		if (headers != null) {
			String oldVal = null;
			for (Header hdr: headers) {				
				oldVal = headersMap.put(hdr.getName(), hdr.getValue());
				if (oldVal != null) {
					ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0018", new Object[]{hdr.getName(), oldVal, hdr.getValue()});
				}
			}
		}
	}
	
	HttpEntity getEntity() {
		return httpEntity;
	}
	

}
