/*
 * Holds one WSDL location and its text content in a private map under two public key constants;
 * the constructor fills both keys, the getters read them, and toString prints both.
 */
package com.zallador.cloudstreams.util;

import java.util.HashMap;

public class WsdlCacheEntry{
	public static final String WSDL_URL_KEY = "WSDL_URL_KEY";
	public static final String WSDL_CONTENT_KEY = "WSDL_CONTENT_KEY";

	private HashMap<String,String> map = new HashMap<String,String>();
	
	
	public WsdlCacheEntry(String wsdlUrl, String wsdlAsStr) {
		map.put(WSDL_URL_KEY, wsdlUrl);
		map.put(WSDL_CONTENT_KEY,wsdlAsStr);
	}
	
	public String getWsdlUrl() {
		return map.get(WSDL_URL_KEY);
	}
	
	public String getWsdlAsStr() {
		return map.get(WSDL_CONTENT_KEY);
	}
	
	/**
	 * Builds a new map on each call, so changes the caller makes to it never reach this entry's
	 * own map; both keys are always present, even when their values are null.
	 */
	public HashMap<String, String> getMap() {
		HashMap<String, String> safeMap = new HashMap<String,String>();
		safeMap.put(WSDL_URL_KEY,map.get(WSDL_URL_KEY));
		safeMap.put(WSDL_CONTENT_KEY,map.get(WSDL_CONTENT_KEY));
		return safeMap;
	}
	
	
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String wsdlUrl = map.get(WSDL_URL_KEY);
		String wsdlContent = map.get(WSDL_CONTENT_KEY);
		sb.append("WSDL URL: "+wsdlUrl).append(" WSDL Content: "+wsdlContent);
		return sb.toString();
	}
	
}
