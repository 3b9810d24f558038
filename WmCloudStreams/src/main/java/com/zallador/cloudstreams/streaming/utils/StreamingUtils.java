/*
 * Checks, in the current server namespace, whether a listener node is marked enabled, and logs why
 * when the node or its properties are missing.
 */
package com.zallador.cloudstreams.streaming.utils;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSNode;

import java.util.Objects;

public class StreamingUtils implements ICloudStreamsLogger {
	
	
	/**
	 * Returns true only when the node exists, has a cloudNodeProperties record, and its "enabled"
	 * value is "true" in any case. Boolean.parseBoolean turns null or any other text into false,
	 * so "TRUE" gives true and "yes" gives false.
	 */
	public static boolean listenerEnabled(String listenerAlias){
		boolean enabled = false;
		Namespace serverNS = Namespace.current();
		NSNode nsNode = serverNS.getNode(listenerAlias);
		
		if(Objects.nonNull(nsNode) && Objects.nonNull(nsNode.getValues())){
			IData iData = (IData) nsNode.getValues().get("cloudNodeProperties");
			if(Objects.nonNull(iData)){
				IDataMap iDataMap = new IDataMap(iData);
				enabled = Boolean.parseBoolean((String) iDataMap.get("enabled"));
				streamingLogger.debug("9999.9999", "Listener "+listenerAlias+" is found with enabled state as "+enabled);
			}else{
				streamingLogger.warn("9999.9999", "Listener node "+listenerAlias+" is found while checking enabled state, but cloudNodeProperties are not found");
			}
			
		}else{
			streamingLogger.warn("9999.9999", "Listener node "+listenerAlias+" is not found while checking enabled state");
		}
		return enabled;
	}

}
