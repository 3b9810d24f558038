/*
 * Validates a WSDL for a SOAP connector service and caches accepted WSDL content, reading its
 * inputs from a pipeline and reporting through a "result" record in that same pipeline. The public
 * validateWsdl first looks up a cache keyed from the pipeline. On a miss it uses the caller's
 * wsdlUrl or wsdlAsStr. If both are empty, it resolves the service's configured wsdlLocation by
 * filling {placeholders} from the connection configuration, then downloads the content. The WSDL
 * is checked against the connector's interactions for the service and, on success, cached. Helpers
 * share state by writing wsdlAsStr and resolvedWsdlUrl into the pipeline, which callers then read
 * back.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.wsdl11.SOAPConnectorImpl;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.util.WSDLCache;
import com.zallador.cloudstreams.util.WSDLHelper;
import com.zallador.cloudstreams.util.WsdlCacheEntry;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.wsdl.WSDLException;

public class WsdlValidator {





	/**
	 * A cache hit ends the call at once, because checkAndGet has already written a success result.
	 * isUsergiven becomes false only when the WSDL came from the connector's own wsdlLocation
	 * rather than from the caller.
	 */
	public static final void validateWsdl (IData pipeline) {
		if ( checkAndGet(pipeline) )  
			return; 
		String wsdlUrl = ValuesEmulator.getString(pipeline,"wsdlUrl");		
		String wsdlAsStr = ValuesEmulator.getString(pipeline,"wsdlAsStr");
		String resolvedWsdlUrl = "";
		boolean isUsergiven = true;

		if ( StringUtil.isEmpty(wsdlUrl) && StringUtil.isEmpty(wsdlAsStr) ) {   
			try {
				resolvedWsdlUrl = resolveAndGetWsdl(pipeline);
				wsdlUrl = resolvedWsdlUrl;
				// resolveAndGetWsdl stores the downloaded content in the pipeline instead of
				// returning it, so it has to be read back here.
				wsdlAsStr = ValuesEmulator.getString(pipeline,"wsdlAsStr");
				isUsergiven = false;
			}
			catch (Exception e) {
				// resolveAndGetWsdl writes resolvedWsdlUrl before its unresolved-placeholder
				// check, so a failure at that point can still report the partly resolved URL.
				resolvedWsdlUrl = ValuesEmulator.getString(pipeline,"resolvedWsdlUrl");
				prepareOutPipeline(pipeline,resolvedWsdlUrl,false,e.getLocalizedMessage(),wsdlAsStr);
				return;
			}
		}

		boolean validated = validateWsdl(pipeline,wsdlUrl, wsdlAsStr, resolvedWsdlUrl, isUsergiven);
		if( !validated ) {
			return;
		}
		// Caching happens only after validation succeeded, so a rejected WSDL is never stored.
		putInCache(pipeline,wsdlAsStr,resolvedWsdlUrl,isUsergiven);
	}


	/**
	 * Returns true only on a cache hit, after writing a success result with the cached URL and
	 * content. An error while reading the cache is logged and treated as a miss, so validation
	 * proceeds normally.
	 */
	private static boolean checkAndGet(IData pipeline) {
		String key = "";
		try {
			key =  WSDLCache.getKey(pipeline);
		} catch (Exception e) {
			String userMsg = "Some internal error happened"; 
			String err = e.getLocalizedMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260",new String[]{"Got this error '"+err+"' while forming the wsdl cache key while getting entry from wsdl cache: "+err});
			prepareOutPipeline(pipeline, "", false,userMsg, "");	
			return false;
		}
		try {
			WsdlCacheEntry  entry = WSDLCache.getFromCache(key);
			if ( entry != null ) {
				ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260","Cache Hit. Got an wsdl cache entry for key: "+key);
				String wsdlUrl = entry.getWsdlUrl();
				String wsdlAsStr = entry.getWsdlAsStr();
				prepareOutPipeline(pipeline, wsdlUrl,true,null,wsdlAsStr);
				return true;					
			}
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260","Cache Miss. No entry for key: "+key);	
			return false;
		} catch (Exception e1) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260","Error "+ e1.getLocalizedMessage() + " occurred while accessing "+WSDLCache.CACHE_NAME+" for key: "+key);
			return false;
		}		
	}


	/**
	 * The key is recomputed from the pipeline in the same way as in checkAndGet, so a later call
	 * with the same pipeline inputs finds this entry. For user-given input, the values are re-read
	 * from the pipeline because validation may have filled wsdlAsStr by fetching an unreachable
	 * URL through a custom service.
	 */
	private static void putInCache(IData pipeline,String wsdlAsStr,String resolvedWsdlUrl, boolean isUsergiven) {
		String key = "";
		try {
			key =  WSDLCache.getKey(pipeline);
		} catch (Exception e) {
			String userMsg = "Some internal error happened"; 
			String err = e.getLocalizedMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260",new String[]{"Got this error '"+err+"' while forming the wsdl cache key while putting into wsdl cache: "});
			prepareOutPipeline(pipeline, "",false,userMsg,"");
			return;
		}
		if ( isUsergiven ) {
			resolvedWsdlUrl =  ValuesEmulator.getString(pipeline,"wsdlUrl");		
			wsdlAsStr = ValuesEmulator.getString(pipeline,"wsdlAsStr");

		}
		// A user who supplied only a reachable URL leaves wsdlAsStr empty, so in that case nothing
		// is cached and the next call validates again.
		if ( StringUtil.isEmpty(wsdlAsStr) ) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260","No wsdl content found for key: "+key + " won't put anything in the cache ");
			return;
		}
		
		WsdlCacheEntry cacheEntry = new WsdlCacheEntry (resolvedWsdlUrl,wsdlAsStr);
		try {
			// Logs the full WSDL content at trace level.
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260","Going to put wsdl cache entry for wsdlUrl: "+resolvedWsdlUrl +" and  wsdlAsStr: "+wsdlAsStr + " for key: " +key + " into cache ");
			WSDLCache.putIntoCache(key, cacheEntry);			
		} catch (Exception e) {
			 ICloudStreamsLogger.cloudServiceLogger.error("0503.0260","Error "+ e.getLocalizedMessage() + " occurred while putting entries in "+WSDLCache.CACHE_NAME+" for key: "+key);
		}						
	}


	/**
	 * Returns true without writing a result when neither a URL nor content is present. Otherwise
	 * the result is always written: success or failure after the check, or the error message from
	 * whichever exception occurred.
	 */
	private static boolean validateWsdl(IData pipeline, String wsdlUrl, String wsdlAsStr, String resolvedWsdlUrl,boolean isUsergiven)  {
		if ( StringUtil.isEmpty(wsdlUrl) && StringUtil.isEmpty(wsdlAsStr) ) {
			return true;
		}
		String providerName = ValuesEmulator.getString(pipeline, "providerName");
		String connectorID = ValuesEmulator.getString(pipeline,"connectorID");
		String serviceName = ValuesEmulator.getString(pipeline, "serviceName");
		try {
			CloudStreamsConnectorType connectorModel = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName, connectorID);
			List<InteractionType> serviceOperations = CloudstreamModelAccessor.getServiceOperations(connectorModel, serviceName); 
			// The operation names defined by the connector for this service are what the WSDL must
			// cover.
			List<String> interactions = serviceOperations.stream().map(n -> n.getName()).collect(Collectors.toList());

			boolean isValid = false;
			String message = "";
			// Inline content takes priority over a URL. The service is first checked to exist in
			// the content, and then its operations are checked.
			if ( !StringUtil.isEmpty(wsdlAsStr) ) {  
				WSDLHelper.validateServiceFromContent(wsdlAsStr, serviceName);
				isValid = WSDLHelper.validateOnOperations("", wsdlAsStr, interactions,serviceName); 
			}
			else if (isUsergiven) {      
				// For an unreachable user URL, the content is fetched through the service's custom
				// WSDL access service, then read back from the pipeline and validated as content.
				// Any exception from the reachability check falls into the generic catch and fails
				// the result.
				if ( isUrlReachable(wsdlUrl) ) {   
					ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",new String[] {"Looks like user has pointed a public url"});
					isValid = WSDLHelper.validateOnOperations(wsdlUrl,"", interactions,serviceName);
				}
				else {						
					ICloudStreamsLogger.cloudServiceLogger.warn("0503.0260",new String[] {"The wsdl url: "+ wsdlUrl +" given by user is not reachable "});
					String connectionAlias = ValuesEmulator.getString(pipeline, "connectionAlias");
					IData[] servicesInfo = CloudStreamsProviderManager.getInstance().getServicesInfo(providerName, connectorID);
					getWsdlContent(pipeline, connectionAlias, serviceName, servicesInfo, wsdlUrl); 
					wsdlAsStr = ValuesEmulator.getString(pipeline, "wsdlAsStr");
					isValid = WSDLHelper.validateOnOperations("",wsdlAsStr, interactions, serviceName);
				}
			}	
			else {   
				// Reached only for a resolved WSDL whose content is empty, so validation goes by
				// URL.
				isValid = WSDLHelper.validateOnOperations(wsdlUrl,"", interactions,serviceName); 
			}
			message =  isValid ? "" : "Wsdl validation fails";
			prepareOutPipeline(pipeline,wsdlUrl, isValid,message,wsdlAsStr);
			if ( !isValid ) return false;
		} catch (CloudStreamsConnectorException e) {
			// On errors the result carries resolvedWsdlUrl, which is empty for user-given input.
			prepareOutPipeline(pipeline,resolvedWsdlUrl,false,e.getLocalizedMessage(),wsdlAsStr);
			return false;
		} catch (WSDLException e) {
			String error = e.getLocalizedMessage();
			// Parser-type failures are replaced with a readable message only for user-given WSDLs.
			// For resolved WSDLs the raw exception message is kept.
			if ( isUsergiven && (error.contains("PARSER_ERROR") || error.contains("Content is not allowed in prolog")) ){
				error = "Invalid wsdl. Please check the content of the wsdl file";
			}else if ( isUsergiven && ( e.getFaultCode() !=null ) )  {
				String faultCode = e.getFaultCode();
				if ( faultCode.contains("INVALID_WSDL")) {
					error = "Invalid wsdl. Please check the content of the wsdl file";
				}
			}
			prepareOutPipeline(pipeline,resolvedWsdlUrl,false,error,wsdlAsStr);
			return false;
		} catch (Exception e) {
			prepareOutPipeline(pipeline,resolvedWsdlUrl,false,e.getLocalizedMessage(),wsdlAsStr);
			return false;
		}
		return true;	
	}


	/**
	 * Replaces any earlier "result" in the pipeline, so the last call decides what the caller
	 * sees.
	 */
	private static void prepareOutPipeline(IData pipeline, String resolvedWsdlUrl, boolean isSuccess, String msg, String wsdlAsStr) {
		IData result = IDataFactory.create();
		ValuesEmulator.put(result,"isSuccess", isSuccess);
		ValuesEmulator.put(result,"msg", msg);
		ValuesEmulator.put(result,"wsdlUrl", resolvedWsdlUrl);
		ValuesEmulator.put(result,"wsdlAsStr", wsdlAsStr);
		ValuesEmulator.put(pipeline, "result", result);
	}


	/**
	 * Requires all four pipeline inputs, then finds the service's wsdlLocation. It substitutes
	 * each {name} placeholder with the matching connection property and downloads the WSDL from
	 * the resolved URL. It returns the URL and leaves the content in the pipeline.
	 */
	private static String resolveAndGetWsdl(IData pipeline)  throws Exception {
		String connectionAlias = ValuesEmulator.getString(pipeline, "connectionAlias");
		String providerName = ValuesEmulator.getString(pipeline, "providerName");
		String connectorID = ValuesEmulator.getString(pipeline,"connectorID");
		String serviceName = ValuesEmulator.getString(pipeline, "serviceName");

		if ( StringUtil.isEmpty(providerName) || StringUtil.isEmpty(connectorID) || StringUtil.isEmpty(connectionAlias) || StringUtil.isEmpty(serviceName) ) {
			throw new Exception("Connection alias or Provider name or connector ID or serviceName is null or empty");
		}

		IData[] servicesInfo = CloudStreamsProviderManager.getInstance().getServicesInfo(providerName, connectorID);  
		if ( servicesInfo == null || servicesInfo.length == 0 ) {
				throw new Exception("No service information was found. Please check the provider name or connector Id");
		}

		String wsdlLocation = "";
		// The first entry whose name equals serviceName wins. Any entry with an empty name met
		// before that match aborts the whole resolution.
		for ( IData serviceInfo : servicesInfo ) {
			String name = ValuesEmulator.getString(serviceInfo, "name");
			if (StringUtil.isEmpty(name)) {
				throw new Exception("Empty wsdl in service");
			}
			if ( name.equals(serviceName) ) {
				wsdlLocation = ValuesEmulator.getString(serviceInfo, "wsdlLocation");
				break;
			}
		}
		if (StringUtil.isEmpty(wsdlLocation) ) {
			throw new Exception("No wsdl location found");
		}
		// A location that fails SOAPConnectorImpl.isMatch is rejected here, before any placeholder
		// work.
		if ( !SOAPConnectorImpl.isMatch(wsdlLocation) ) {
			throw new Exception("With iDynamic as true and no wsdlUrl and no wsdlString the wsdllocation should point to a web url");
		}

		List<String> evalList = getEvalList(wsdlLocation);
		if ( evalList.isEmpty() ) {
			throw new Exception("The evalutaion list is empty");
		}

		// Hidden fields are requested so that every connection property can fill a placeholder,
		// not just the visible ones.
		NSName nsName = NSName.create("wm.cloudstreams.connection.ui:getConfiguration");
		IData invokePipe = IDataFactory.create();
		ValuesEmulator.put(invokePipe,"connectionAlias", connectionAlias);
		ValuesEmulator.put(invokePipe,"includeHiddenFields", true);
		IData result = Service.doInvoke(nsName, invokePipe);

		IDataMap map = new IDataMap(result);
		Object connGrpProps = map.get("connectionGroupProperties");

		String resolved = wsdlLocation;

		if ( connGrpProps instanceof IData[]) {
			IData[] groups = (IData[]) connGrpProps;
			for ( IData eachGroup: groups) {
				IDataMap grp = new IDataMap(eachGroup);
				IData[] fieldObjects = (IData[]) grp.get("fields");
				for ( IData fieldIData : fieldObjects ) {
					String key = ValuesEmulator.getString(fieldIData, "propertyKey");
					String val = ValuesEmulator.getString(fieldIData, "propertyValue");
					if ( evalList.contains(key) && !StringUtil.isEmpty(val) ) {
						resolved = resolved.replace("{"+key+"}", val);
						evalList.removeIf(key::equals);
					}	
				}
			}
		}
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",new String[] {"After wsdl url resolution: "+resolved});
		ValuesEmulator.put(pipeline,"resolvedWsdlUrl", resolved);
		// Any name still in the list had no non-empty property, so the URL cannot be used and the
		// call fails.
		if ( evalList.size() > 0 ) {
			throw new Exception("Some evalutaion expression in the wsdl url could not be resolved. Please check the server url or version");
		}
		getWsdlContent(pipeline, connectionAlias, serviceName, servicesInfo, resolved);
		return resolved;
	}


	/**
	 * Downloads the content directly when the URL answers HTTP 200. Otherwise it uses the custom
	 * access service named in the service settings, and throws if there is none. In both cases the
	 * content is written to the pipeline key wsdlAsStr.
	 */
	private static void getWsdlContent(IData pipeline, String connectionAlias,
			String serviceName, IData[] servicesInfo, String wsdlUrl) throws Exception {
		if ( !isUrlReachable(wsdlUrl) ) {
			String customWsdlService = getCustomWsdlAccess(servicesInfo, serviceName);
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",new String[] {"The custom service to access wsdl: "+customWsdlService});
			if ( StringUtil.isEmpty(customWsdlService) ) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0260",new String[] {"The wsdl url: "+ wsdlUrl +" is not accessible also no custom service was mentioned"});
				throw new Exception("The resolved url"+wsdlUrl+ " is not accessible");
			}
			else {  
				String wsdlAsStr =  accessCustomWsdl(customWsdlService,connectionAlias,wsdlUrl,serviceName);
				ValuesEmulator.put(pipeline, "wsdlAsStr", wsdlAsStr);
			}
		}else {
			getWsdlFromWsdlUrl( pipeline, wsdlUrl);
		}
	}

	/**
	 * The custom service is first checked against the accessWsdlSpec signature. It is then invoked
	 * with connectionAlias and wsdlUrl and must return wsdlAsStr. Empty content, or content with
	 * no operations for serviceName, is rejected.
	 */
	private static String accessCustomWsdl(String customWsdlService, String connectionAlias, String wsdlUrl,String serviceName) throws Exception {
		String spec = "wm.cloudstreams.service.soap:accessWsdlSpec";
		WSDLHelper.validateWsdlSpec(customWsdlService,spec);  
		IData input = IDataFactory.create();
		ValuesEmulator.put(input,"connectionAlias", connectionAlias);
		ValuesEmulator.put(input,"wsdlUrl", wsdlUrl);
		String wsdlAsStr = "";
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",new String[] {"Going to access "+wsdlUrl+ " using custom service "+customWsdlService+ " and connection alias "+connectionAlias});
		try {	
			IData output  = Service.doInvoke(NSName.create(customWsdlService), input);  
			wsdlAsStr = ValuesEmulator.getString(output,"wsdlAsStr");
			if ( StringUtil.isEmpty(wsdlAsStr) ) {
				throw new Exception("Custom service returned empty wsdl content");
			}
			List<String> operations = WSDLHelper.getOperationsFromContent(wsdlAsStr, serviceName);
			if ( operations.size() == 0 ) {
				throw new Exception ("No wsdl operation was found for service "+serviceName +" with "+wsdlUrl+" and custom service "+customWsdlService);
			}
			return wsdlAsStr;
		}catch (WSDLException e ) {
			throw e;
		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Only the first service matching serviceName is examined. The result is the value of its
	 * customWsdlAccessService setting, or an empty string if the service or that setting is
	 * absent.
	 */
	private static String getCustomWsdlAccess(IData[] servicesInfo,String serviceName) {
		String customWsdl = "";
		try {
			for ( IData serviceInfo : servicesInfo ) {
				String name = ValuesEmulator.getString(serviceInfo, "name");
				if( serviceName.equals(name) ) {
					IData[] settings = (IData[]) ValuesEmulator.get(serviceInfo, "settings");
					for ( IData setting : settings ) {
						String settingName = ValuesEmulator.getString(setting,"name");
						if ( "customWsdlAccessService".equals(settingName) ) {
							customWsdl = ValuesEmulator.getString(setting,"value");
							return customWsdl;	
						}		
					}
					return customWsdl;
				}
			}
			return customWsdl;
		}catch (Exception	e) {
			throw e;
		}
	}

	/**
	 * The reluctant .*? makes each brace pair its own match, so "{a}{b}" gives [a, b]. A greedy
	 * pattern would give "a}{b". Repeated names appear once per occurrence.
	 */
	private static List<String> getEvalList(String wsdlLocation) throws Exception{
		List<String> evalList = new ArrayList<>();
		String pattern = "\\{(.*?)\\}";
		try {
			Pattern patt = Pattern.compile(pattern);
			Matcher matcher = patt.matcher(wsdlLocation);
			while (matcher.find()) {
				evalList.add(matcher.group(1));
			}
			return evalList;
		}catch (Exception e) {
			throw e;
		}	
	}

	/**
	 * Sends a GET and counts only HTTP 200 as reachable; codes such as 404 or 500 return false. An
	 * unknown host becomes an exception with a readable message, and other I/O or URL errors
	 * propagate. The connection is disconnected in every case.
	 */
	private static boolean isUrlReachable(String urlAsStr) throws Exception  {	
		HttpURLConnection connection = null;
		try {
			URL aUrl = new URL (urlAsStr);
			connection = (HttpURLConnection)aUrl.openConnection();
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			return  (responseCode == HttpURLConnection.HTTP_OK)?true:false;
		}catch (MalformedURLException e ) {
			throw e;
		}catch (UnknownHostException unExc) {
			unExc.getLocalizedMessage();
			throw new Exception("Please check the server url as the host is not reachable");
		}catch(IOException e) {
			throw e;
		}finally {
			if ( connection != null ) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Fetches the URL through pub.client:http as bytes and converts body/bytes to a string with
	 * pub.string:bytesToString. The result is stored in the pipeline as wsdlAsStr.
	 */
	static void getWsdlFromWsdlUrl(IData pipeline,String wsdlUrl) throws Exception {  
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",new String[] {"Going to get a public wsdl: "});		
		IDataMap httpIDataMap = new IDataMap();
		httpIDataMap.put("url", wsdlUrl);
		httpIDataMap.put("method", "get");
		httpIDataMap.put("loadAs", "bytes");

		IData httpIDataMapOutput = null;
		try {
			httpIDataMapOutput = Service.doInvoke(NSName.create("pub.client:http"), httpIDataMap.getIData());		
			IDataMap bytesMap = new IDataMap();
			Object bytes = IDataWmPathProcessor.getNode(httpIDataMapOutput,"body/bytes");
			bytesMap.put("bytes", bytes);
			IData bytesToStringOutput = Service.doInvoke(NSName.create("pub.string:bytesToString"), bytesMap.getIData());
			String wsdlAsStr =  ValuesEmulator.getString(bytesToStringOutput,"string");
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",new String[] {"Got this wsdl as string: "+wsdlAsStr});
			ValuesEmulator.put(pipeline,"wsdlAsStr",wsdlAsStr);
		}catch (Exception e) {  
			// Unknown-host and refused-connection failures are turned into the resource messages
			// 0503.0554 and 0503.0555. Any other failure is rethrown with its original message
			// only.
			String errMsg = "";
			String localErrMsg = e.getLocalizedMessage();
			if (localErrMsg.contains("UnknownHostException")) {
				errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0554",new String [] {localErrMsg}).getMessage();
				throw new Exception(errMsg);
			}
			if ( localErrMsg.contains("java.net.ConnectException")) {
				errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0555",new String [] {localErrMsg}).getMessage();
				throw new Exception(errMsg);
			}				
			throw new Exception(localErrMsg);  
		}
	}

}
