/*
 * Caches WSDL URL and content pairs through the Integration Server pub.cache get and put services,
 * always in one fixed cache manager and cache. Callers first build a key with getKey from the
 * pipeline's connection alias and service name. The version part of that key comes from the
 * connection's configuration, and from connector metadata when the configuration gives none.
 * getFromCache rebuilds a WsdlCacheEntry from the stored HashMap, and putIntoCache stores the
 * entry's map. Failures of the cache services are logged and rethrown to the caller.
 */
package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.util.HashMap;

/**
 * Reads and writes WSDL entries in the "WsdlCache" cache of the "ZallaDor.IS.CloudStreams" cache
 * manager through the pub.cache services, keyed by alias, service name and connector version.
 */
public class WSDLCache {

    private static String CACHE_MANAGER_NAME = "ZallaDor.IS.CloudStreams";
    private static String CACHE_MANAGER_NAME_KEY = "cacheManagerName";
    public static String CACHE_NAME = "WsdlCache";
    private static String CACHE_NAME_KEY = "cacheName";
    
    private static String KEY = "key";
    private static String VALUE = "value";
    
    /**
     * Returns null on a miss, so callers must check the result before using it.
     */
    public static WsdlCacheEntry getFromCache(String key) throws Exception {
	IData input = IDataFactory.create();
	IDataCursor inputCursor = input.getCursor();
	IDataUtil.put(inputCursor, CACHE_MANAGER_NAME_KEY, CACHE_MANAGER_NAME);
	IDataUtil.put(inputCursor, CACHE_NAME_KEY, CACHE_NAME);
	IDataUtil.put(inputCursor,KEY, key );
	// The cursor is released before the invoke, and the input IData still holds the three values
	// just put.
	inputCursor.destroy();
	
	// This empty IData is replaced by the service result; if the invoke throws, it is never read.
	IData output = IDataFactory.create();
	try{
	    output = Service.doInvoke("pub.cache", "get", input);
	}catch(Exception e){
	    String err = e.getLocalizedMessage();
	    ICloudStreamsLogger.cloudServiceLogger.error("0503.0260","Got this error: " + err + " while getting wsdl entry for key: " + key + " in " + CACHE_NAME );
	    throw e;
	}
	
	WsdlCacheEntry entry = null;
	IDataCursor outputCursor = output.getCursor();
	Object value = IDataUtil.get(outputCursor, VALUE);
	// Only a HashMap value counts as a hit; a missing or differently typed value leaves entry null
	// and is treated as a miss.
	if(value != null && value instanceof HashMap){
	    @SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) value;
	    // putIntoCache reads these same two keys from entry.getMap(), so a stored map without one
	    // of them gives a null url or content here.
	    String url = map.get("WSDL_URL_KEY");
	    String content = map.get("WSDL_CONTENT_KEY");
	    entry = new WsdlCacheEntry(url, content);
	    ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Got a HIT in " + CACHE_NAME + " for key: " + key});
	    ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[]{"The key: " + key + " The entry: " + entry});
	}
	outputCursor.destroy();
	return entry;
    }
    
    /**
     * entry must not be null, because getMap() is called on it directly, and its map object is
     * what goes into the cache.
     */
    public static void putIntoCache(String key,WsdlCacheEntry entry) throws Exception {
	IData input = IDataFactory.create();
	IDataCursor inputCursor = input.getCursor();
	IDataUtil.put(inputCursor, CACHE_MANAGER_NAME_KEY, CACHE_MANAGER_NAME);
	IDataUtil.put(inputCursor, CACHE_NAME_KEY, CACHE_NAME);
	IDataUtil.put(inputCursor,KEY, key);
	HashMap<String,String> map = entry.getMap();

	IDataUtil.put(inputCursor,VALUE, map);
	String url = map.get("WSDL_URL_KEY");
	String content = map.get("WSDL_CONTENT_KEY");
	ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", "Going to put wsdl entry for key: " + key + " in " + CACHE_NAME);
	ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[]{"The key: " + key + " The entry: " + entry});
	try{
	    Service.doInvoke("pub.cache", "put", input);
	}catch(Exception e){
	    String err = e.getLocalizedMessage();
	    ICloudStreamsLogger.cloudServiceLogger.error("0503.0260","Got this error: " + err + " while putting wsdl entry for key: " + key + " in " + CACHE_NAME );	
	    // The cursor is released on the failure path too, before the exception is rethrown.
	    inputCursor.destroy();
	    throw e;
	}
	inputCursor.destroy();
    }

    	
    /**
     * Get key from pipeline
     * @param pipeline pipeline holding the connection alias and service name
     * @return the cache key
     * @throws Exception if missing mandatory para
     */
    public static String getKey(IData pipeline) throws Exception {
	// For example, alias "sfAlias", service "query" and version "2" give the key
	// "sfAlias_query_2".
	String key = "";
	String connectionAlias = ValuesEmulator.getString(pipeline, "connectionAlias");
	String serviceName = ValuesEmulator.getString(pipeline, "serviceName");
	// A null or empty alias or service name fails here, before any service is invoked.
	if(StringUtil.isEmpty(connectionAlias) || StringUtil.isEmpty(serviceName))
	    throw new Exception("Connection alias or service name is mandatory");
	String version = getVersion(connectionAlias);
	key = formKey(connectionAlias, serviceName, version);
	return key;
    }
    
    private static String getVersion(String connectionAlias) throws Exception {
	String version = "";
	// Hidden fields are requested as well, so that the cx.version property can be found among the
	// returned fields.
	NSName nsName = NSName.create("wm.cloudstreams.connection.ui:getConfiguration");
	IData invokePipe = IDataFactory.create();
	ValuesEmulator.put(invokePipe, "connectionAlias", connectionAlias);
	ValuesEmulator.put(invokePipe, "includeHiddenFields", true);
	try{
	    IData result = Service.doInvoke(nsName, invokePipe);
	    IDataMap map = new IDataMap(result);
	    Object connGrpProps = map.get("connectionGroupProperties");
	    // If the configuration has no connectionGroupProperties array, the loop is skipped,
	    // version stays empty, and the metadata fallback below is used.
	    if(connGrpProps instanceof IData[]){
		IData[] groups = (IData[]) connGrpProps;
		for(IData eachGroup: groups){
		    IDataMap grp = new IDataMap(eachGroup);
		    String type = (String) grp.get("groupType");
		    if("custom".equals(type)){
			IData[] fieldObjects = (IData[]) grp.get("fields");
			for(IData fieldIData: fieldObjects){
			    String fieldKey = ValuesEmulator.getString(fieldIData, "propertyKey");
			    String val = ValuesEmulator.getString(fieldIData, "defaultValue");
			    // The break leaves only the field loop, so when several custom groups hold
			    // cx.version, the last one read wins.
			    if(fieldKey.equals("cx.version")){
				version = val;
				break;	
			    }
			}
		    }
		}
	    }
	}catch(Exception e){
	    throw e; 
	}			
	// A null, empty or blank configured version falls back to the version from the connector
	// metadata.
	if(StringUtil.isNullEmptyOrBlankString(version)){
	    version = getVersionFromConnectorMetadata(connectionAlias);
	}
	return version;
    }
    
    private static String formKey(String connAlias,String service,String version){
	StringBuffer sb = new StringBuffer("");
	// The parts are joined with underscores; an empty version yields a key ending in "_", such as
	// "sfAlias_query_".
	sb.append(connAlias).append("_").append(service).append("_").append(version);
	return sb.toString();
    }
    
    /**
     * Reads the connector version from the connector metadata of the given connection
     * @param connectionAlias
     * @return the connector version, or an empty string if the connection data node is not found
     */
    private static String getVersionFromConnectorMetadata(String connectionAlias) throws DetailedException, CloudStreamsConnectorException{
	String version = "";
        /**
         * Get connector ID and provider name from connection Alias
         */
	CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
        /**
         * Get CloudStreamsConnectorType from (providerName and connectorID)
         */
        if (connectionDataNode==null){
            ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]{"Unable to retrieve connection data node for connection: " + connectionAlias + "returning empty string as version"});
            return "";
        }
        String providerName = connectionDataNode.getProviderName();
	String connectorID = connectionDataNode.getConnectorID();
        // The provider name and connector ID from the data node select the connector model whose
        // version is returned.
        CloudStreamsConnectorType providerInstance = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName,connectorID);

	version = providerInstance.getVersion();
        ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]{"Returning connector version as: " + version + " as got from connector metadata"});
	return version;
    }

}
