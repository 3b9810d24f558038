/*
 * Decides the replay ID that a CometD replay extension starts from, and prepares the extensions
 * that are handed to a client session. getExtensions walks a map from extension id to instance.
 * For the replay entry it resolves the ID through decideAndSetReplayID and only then calls init
 * with the channel endpoint. A runtime replay ID from the client options takes precedence and is
 * blanked once applied. Otherwise the extension's configured value selects one of four sources:
 * the last received ID (from the cache or the database), a custom service's result, or the fixed
 * values -1 and -2.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cometd.bayeux.client.ClientSession;

public class CometdExtensionManager implements ICloudStreamsLogger{
	public static final String REPLAY_EXT = "replayExt";
	public static final String REPLAY_EXT_PROVIDER_NAME = ReplayExtension.class.getCanonicalName();

	public static final String REPLAY_OPTION_NEW = "NEW";
	public static final String REPLAY_OPTION_ALL = "ALL";
	public static final String REPLAY_OPTIONS = "REPLAY_OPTIONS";
	public static final String REPLAY_OPTION_NEW_VAL = "-1l";
	public static final String REPLAY_OPTION_ALL_VAL = "-2l";
	public static final String REPLAY_OPTION_LAST_RECEIVED = "LAST-RECEIVED";
	public static final String REPLAY_OPTION_CUSTOM = "CUSTOM";
	
	public static final String RUNTIME_VARIBALES = "runtimeVariables";
	public static final String USER_INPUT_REPLAY_ID = "userInputReplayID";
	public static final String CUSTOM_SERVICE_SPEC = "wm.cloudstreams.listener.metadata.connection.specs:retrieveReplayIDSpec";
	public static final String OUTPUT_COMPUTED_REPLAYID = "computedReplayID";
	
	/**
	 * Maps extension ids to provider class names; the static block below puts its only entry,
	 * replayExt, and nothing else in this class adds to it.
	 */
	private static Map<String, String> cometdExtensionRegistry = new ConcurrentHashMap<String, String>();
	
	static {
		cometdExtensionRegistry.put(REPLAY_EXT, REPLAY_EXT_PROVIDER_NAME);
	}
	
	/**
	 * Returns the provider class name for an id, for example "replayExt" yields the canonical name
	 * of ReplayExtension. An empty id or an unregistered id throws. The lookup is case-sensitive,
	 * unlike the case-insensitive key match in getExtensions.
	 */
	public static String getExtProvider(String extId) throws Exception{
		if(StringUtil.isEmpty(extId)) {
			throw new Exception("Extension Id can not be null or empty");
		}
		if(!cometdExtensionRegistry.keySet().contains(extId)) {
			throw new Exception("The extension Id provided is not valid");
		}
		return cometdExtensionRegistry.get(extId);
	}
	
	/**
	 * Keeps only the entries whose key equals replayExt ignoring case, so an empty map or a map
	 * with other keys gives an empty list. A matching value must be a ReplayExtension, or the cast
	 * throws ClassCastException.
	 */
	public static List<ClientSession.Extension> getExtensions(Map<String, ClientSession.Extension> extIdInstanceMap, String userGivenReplayID, String listenerAlias, ClientOptions clientOpts) throws Exception{
		List<ClientSession.Extension> extensions = new ArrayList<>();
		Set<String> keySet = extIdInstanceMap.keySet();
		String channelEndpoint = clientOpts.getChannel().getEndpoint();
		
		for (String key : keySet) {
			if (REPLAY_EXT.equalsIgnoreCase(key)) {
				ReplayExtension ext = (ReplayExtension) extIdInstanceMap.get(key);
				// The replay ID is settled on the extension before init receives the channel
				// endpoint.
				decideAndSetReplayID(userGivenReplayID, ext, listenerAlias, clientOpts);
				ext.init(channelEndpoint);
				extensions.add(ext);
			}
		}
		return extensions;
	}
	
	/**
	 * A non-blank user value wins; otherwise the configured ID picks the branch. A configured ID
	 * outside -1 to -4 sets nothing, so the extension keeps its current replay ID.
	 */
	private static void decideAndSetReplayID(String userGivenReplayID, ReplayExtension ext, String listenerAlias, ClientOptions clientOpts) throws Exception {
		Long replayID = ext.getReplayId();
		
		if (!StringUtil.isNullEmptyOrBlankString(userGivenReplayID)) {
			// For example "12345" becomes 12345L, while "abc" fails here and is reported as a
			// RuntimeException asking for a valid number.
			try {
				replayID = Long.parseLong(userGivenReplayID);
			}catch (Exception e) {
				throw new RuntimeException("The replay ID provided should be a valid number");
			}
			streamingLogger.info("0103.0054","A runtime replay ID was specified and getting set is: " + replayID + " for listener: " + listenerAlias);
			ext.setReplayId(replayID);
			// Blanks the runtime value after use, so a later getUserGivenReplayID on the same
			// options returns "" and the configured option applies.
			setUserGivenReplayID(clientOpts);
			return;
		}
		
		// Per the log messages, -3 means last received, -4 custom, -1 NEW and -2 ALL.
		if (ext.getConfigReplayID() == -3L) {
			replayID = getLastReceivedReplayID(listenerAlias);
			streamingLogger.info("0103.0054","Replay option was Last received and the replay ID getting set is: " + replayID + " for listener: " + listenerAlias);
			ext.setReplayId(replayID);
			return;
		}else if (ext.getConfigReplayID() == -4L) {
			replayID = getCustomReplayIS(listenerAlias);
			streamingLogger.info("0103.0054","Replay option was Custom and the replay ID getting set is: " + replayID + " for listener: " + listenerAlias);
			ext.setReplayId(replayID);
			return;
		}else if (ext.getConfigReplayID() == -1L) {
			streamingLogger.info("0103.0054","Replay option was NEW and the replay ID getting set is: -1 for listener: " + listenerAlias);
			ext.setReplayId(-1L);
			return;
		} else if (ext.getConfigReplayID() == -2L) {
			streamingLogger.info("0103.0054","Replay option was ALL and the replay ID getting set is: -2 for listener: " + listenerAlias);
			ext.setReplayId(-2L);
			return;
		}
	}	
	
	/**
	 * Reads from the cache or from the database depending on
	 * PGAxisOperationClient.isListenerToUseCache(), then parses the text. A non-numeric stored
	 * value throws NumberFormatException to the caller.
	 */
	private static Long getLastReceivedReplayID(String listenerAlias) throws Exception {
		Long lastReceivedReplayID = -1L;
		String replayID = "-1";
		
		boolean listenerUseCacheConfiguration = PGAxisOperationClient.isListenerToUseCache();
		try {
			if(listenerUseCacheConfiguration) {
				replayID = getReplayIDFromCache(listenerAlias);
			}else {
				replayID = getReplayIDFromPersistence(listenerAlias);
			}
			lastReceivedReplayID = Long.parseLong(replayID);
		}catch (Exception e) {
			throw e;
		}
		
		return lastReceivedReplayID;
	}
	
	private static String getReplayIDFromCache(String listenerAlias) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder = builder.append("Going to retrieve replayID from CACHE for listener: ").append(listenerAlias);
		streamingLogger.info("0103.0054",builder.toString());
		
		ReplayIDCacheEntry cacheEntry = ReplayIDCache.getFromCache(listenerAlias);
		
		// A cache miss yields "-1", the same value the NEW option sets.
		if(cacheEntry== null) {
			streamingLogger.debug("0103.0054", "CACHE MISS key: " + listenerAlias);
			return "-1";
		}
		
		streamingLogger.debug("0103.0054", "CACHE HIT key: " + listenerAlias);
		
		String replayID = cacheEntry.getReplayID();
		String channel = cacheEntry.getChannel();
		String msg = String.format("Got an %s replay ID entry for %s listener alias subscribed to %s channel ", replayID, listenerAlias,channel );

		streamingLogger.debug("0103.0054", msg);
		return replayID;
	}
	
	private static String getReplayIDFromPersistence(String listenerAlias) throws SQLException, Exception {
		StringBuilder builder = new StringBuilder();
		builder = builder.append("Going to retrieve replayID from database for listener: ").append(listenerAlias);
		streamingLogger.info("0103.0054",builder.toString());

		// The database keeps the ID as an Integer, and it is turned back into text only so the
		// caller can parse it the same way as the cache path.
		Integer replayIDFromDB = NotificationPersistenceUtil.retrieveReplayIDEntry(listenerAlias);
		streamingLogger.debug("0103.0054", "DB HIT key: " + listenerAlias + " value: " + replayIDFromDB);

		String replayID = String.valueOf(replayIDFromDB);
		
		return replayID;
	}
	
	/**
	 * The service name comes from the listener node and must be declared with CUSTOM_SERVICE_SPEC
	 * before it is invoked; a non-compliant service throws instead of being called.
	 */
	private static Long getCustomReplayIS(String listenerAlias) throws Exception {
		Long replayID = -1L;		
		String serviceName = getCustomService(listenerAlias);
		
		validateCustomServiceSpec(serviceName, CUSTOM_SERVICE_SPEC);

		replayID = getReplayIDUsingCustomService(serviceName);
		return replayID;
	}
	
	private static Long getReplayIDUsingCustomService(String customService) throws Exception{
		IData input = IDataFactory.create();
		String replayIDStr = "";
		Long replayID = -1L;

		// Saves the current user and access-check flag, then runs the service as the user named
		// Administrator with access checks off. The finally block restores both values whether the
		// invoke succeeds or throws.
		User currentUser = InvokeState.getCurrentUser(); 
		InvokeState invokeState = InvokeState.getCurrentState() == null?InvokeState.create():InvokeState.getCurrentState();
		boolean previousCheckAccess = invokeState.needAccessCheck();
		invokeState.setCheckAccess(false);
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
		try {
			IData output = Service.doInvoke(NSName.create(customService), input);
			// The service must return a String under computedReplayID. An absent or blank value
			// leaves the result at -1.
			replayIDStr = (String)IDataWmPathProcessor.getNode(output, OUTPUT_COMPUTED_REPLAYID);
			String msg = String.format("User computed replayID is : %s", replayIDStr);
			streamingLogger.debug("0103.0054", msg);
			if(!StringUtil.isNullEmptyOrBlankString(replayIDStr)) {
				replayID = Long.parseLong(replayIDStr);
			}
		}catch (Exception e) {
			throw e;
		}finally {
			InvokeState.setCurrentUser(currentUser);
			invokeState.setCheckAccess(previousCheckAccess);
		}
		return replayID;
	}
	
	/**
	 * The listener alias must name an existing namespace node, or getAsData throws
	 * NullPointerException. The result is null when the property path is absent.
	 */
	private static String getCustomService(String listenerAlias) {
		String serviceName = "";
		Namespace serverNS = Namespace.current();
		NSNode listenerNode = serverNS.getNode(listenerAlias);
		serviceName = (String) IDataWmPathProcessor.getNode(listenerNode.getAsData(), "cloudNodeProperties/connectionGroupProperties/cx.customeService");
		
		return serviceName;
	}
	
	private static boolean validateCustomServiceSpec(String serviceName, String customServiceSpec) throws Exception {
		if(!isServiceSpecCompliant(serviceName, customServiceSpec)) {
			Object[] params = {serviceName, customServiceSpec};
			String message = "Invalid custom replay id service '" + serviceName + "'.Ensure that the service follows the specification\\: " + customServiceSpec;
			throw new Exception(message);
		}
		return true;
	}
	
	/**
	 * A blank name throws, a missing node throws, and a null specification returns false.
	 * Otherwise the node must be an NSService whose specification full name equals
	 * specificationType exactly.
	 */
	private static boolean isServiceSpecCompliant(String serviceNsName, String specificationType) {
		if(StringUtil.isNullEmptyOrBlankString(serviceNsName)) {
			throw new RuntimeException("Service name cannot be null or empty. Provide a valid custom service to compute Replay ID.");
		}
		
		if (serviceNsName == null || specificationType == null) {
			return false;
		}
		NSNode node = Namespace.current().getNode(serviceNsName);
		if(node == null) {
			throw new RuntimeException("The service does not exists. Provide a valid custom service to compute Replay ID.");
		}
		if(node instanceof NSService) {
			NSService serviceNode = (NSService) node;
			NSName serviceSpec = serviceNode.getSpecification();
			String serviceSpecName = serviceSpec != null ? serviceSpec.getFullName() : null;
			if ((serviceSpecName != null) && (specificationType.equals(serviceSpecName))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns "" when the runtime variable map is null or empty, or when userInputReplayID is
	 * absent. A present value must be a String, or the cast throws.
	 */
	public static String getUserGivenReplayID(ClientOptions clientOpts) {
		IDataMap runtimeVarMap = clientOpts.getRuntTimeVarMap();
		String userGivenReplayID = "";
		
		if(runtimeVarMap == null || runtimeVarMap.size()<= 0) {
			return userGivenReplayID;
		}
		
		Object valObj = runtimeVarMap.getOrDefault(USER_INPUT_REPLAY_ID, null);

		if (valObj != null) {
			userGivenReplayID = (String) valObj;
			streamingLogger.debug("0103.0054", "User given replay ID found as: " + userGivenReplayID);
		}

		return userGivenReplayID;
	}
	
	/**
	 * Writes "" at userInputReplayID inside the runtime variable IData. A null
	 * map here throws NullPointerException.
	 */
	private static void setUserGivenReplayID(ClientOptions clientOpts) {
		IDataMap addInputMap = clientOpts.getRuntTimeVarMap();
		IDataWmPathProcessor.putNode(addInputMap.getIData(), "", USER_INPUT_REPLAY_ID);

	}
	
	/**
	 * True only when a replayExt entry (matched ignoring case) has a configured replay ID of -3,
	 * the last-received option. The extension map must be non-null.
	 */
	public static boolean isConfiguredWithLastReceived(ClientOptions clientOpts) {
		Map<String, ClientSession.Extension> extIdInstanceMap = clientOpts.getExtIdInstanceMap();
		Set<String> keySet = extIdInstanceMap.keySet();
		
		for (String key : keySet) {
			if (REPLAY_EXT.equalsIgnoreCase(key)) {
				ReplayExtension ext = (ReplayExtension) extIdInstanceMap.get(key);
				if (ext.getConfigReplayID() == -3L) {
					return true;
				}
			}
		}
		return false;
	}
}
