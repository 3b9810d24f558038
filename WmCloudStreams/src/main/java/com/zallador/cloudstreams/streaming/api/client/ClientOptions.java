/*
 * Holds the settings for a streaming client connection: endpoint, channel, authentication, SSL and
 * proxy settings, timeouts, backoff, message limits, event extraction and processing hooks, replay
 * position and a runtime state callback. Although the class extends HashMap, the settings live in
 * typed fields, and none of the getters or setters reads or writes the map's entries. Most
 * accessors just store and return. The thread pool getter creates a pool on demand, the message
 * size can come from server configuration, and the replay setting substitutes NONE for null.
 */
package com.zallador.cloudstreams.streaming.api.client;

import com.zallador.cloudstreams.ns.IRuntimeStateCallback;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.config.ProxyConfig;
import com.zallador.cloudstreams.streaming.api.config.SSLConfig;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractor;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.Processor;
import com.zallador.cloudstreams.utils.retry.IRetryAlgorithm;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.client.ClientSession;

public class ClientOptions extends HashMap<String, Object> {
	public static final long DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
	public static final long DEFAULT_READ_TIMEOUT = 300 * 1000;

	long connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	long readTimeout = DEFAULT_READ_TIMEOUT;
	String apiVersion;
	String endpoint;
	String sessionId;
	String subscriberName;
	DefaultChannel channel;
	IAuthnProvider<? extends ICredential> authnProvider;
	boolean isDebugEnabled;
	boolean isAsyncRequest;
	boolean isNotifyMetaEvents;
	boolean useCookies;
	SSLConfig sslConfig;
	ProxyConfig proxyCfg;
	ThreadPoolExecutor threadPoolExecutor;
	IRetryAlgorithm retryAlgorithm;
	/**
	 * Only the values are stored here and nothing in this class applies them. The 30000 cap is
	 * thirty times the 1000 step.
	 */
	long backoffIncrement = 1*1000;
	long maxBackoff = 30 * 1000;
	/**
	 * 1048576 is 1024 * 1024, and getMaxMessageSize returns it only when Server.inILive() is
	 * false.
	 */
	long maxMessageSize = 1048576;
	long maxNetworkDelay = 10000;
	/**
	 * The extractor and both processor maps start null and stay null unless set, so readers must
	 * handle null.
	 */
	AttributeExtractor eventAttributeExtractor;
	Map<String,Processor> eventPreProcessors;
	Map<String,Processor> eventPostProcessors;

	/**
	 * Starts as an empty ConcurrentHashMap. setExtIdInstanceMap swaps the instance, so a map
	 * obtained earlier from the getter will not see entries added to the new one.
	 */
	private Map<String, ClientSession.Extension> extIdInstanceMap = new ConcurrentHashMap<>();


	public Map<String, ClientSession.Extension> getExtIdInstanceMap() {
		return extIdInstanceMap;
	}

	public void setExtIdInstanceMap(Map<String, ClientSession.Extension> extIdInstanceMap) {
		this.extIdInstanceMap = extIdInstanceMap;
	}

	public IRetryAlgorithm getRetryAlgorithm() {
		return retryAlgorithm;
	}

	public void setRetryAlgorithm(IRetryAlgorithm retryAlgorithm) {
		this.retryAlgorithm = retryAlgorithm;
	}

	public String getSubscriberName() {
		return subscriberName;
	}

	public void setSubscriberName(String subscriberName) {
		this.subscriberName = subscriberName;
	}

	public boolean isNotifyMetaEvents() {
		return isNotifyMetaEvents;
	}

	public void setNotifyMetaEvents(boolean notifyMetaEvents) {
		isNotifyMetaEvents = notifyMetaEvents;
	}

	public ClientOptions() {
		super();
	}

	public IAuthnProvider<? extends ICredential> getAuthnProvider() {
		return authnProvider;
	}

	public void setAuthnProvider(IAuthnProvider<? extends ICredential> authnProvider) {
		this.authnProvider = authnProvider;
	}


	public boolean isDebugEnabled() {
		return isDebugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		isDebugEnabled = debugEnabled;
	}

	public void setSessionId(String ssnId){
		this.sessionId = ssnId;
	}
	public String getSessionId(){
		return sessionId;
	}

	public void setEndpoint(String ep) {
		this.endpoint = ep;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setChannel(DefaultChannel ch) {
		this.channel = ch;
	}

	public DefaultChannel getChannel() {
		return channel;
	}

	
	/**
	 * Stored as given with no range check, so zero or negative values pass straight through to
	 * whatever reads them.
	 */
	public void setConnectTimeout(long timeout) {
		this.connectTimeout = timeout;
	}

	public long getConnectTimeout() {
		return this.connectTimeout;
	}

	public void setReadTimeout(long timeout) {
		this.readTimeout = timeout;
	}

	public long getReadTimeout() {
		return this.readTimeout;
	}

	public void setApiVersion(String version) {
		this.apiVersion = version;
	}

	public String getApiVersion() {
		return this.apiVersion;
	}

	public void setUseCookies(boolean useCookies) {
		this.useCookies = useCookies;
	}

	public boolean isUseCookies() {
		return useCookies;
	}

	public void setSslConfig(SSLConfig sslCfg) {
		this.sslConfig = sslCfg;
	}

	public SSLConfig getSslConfig() {
		return sslConfig;
	}

	public ProxyConfig getProxyConfig() {
		return proxyCfg;
	}
	
	public void setProxyConfig(ProxyConfig proxyCfg) {
		this.proxyCfg = proxyCfg;
	}

	public void setThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
		this.threadPoolExecutor = threadPoolExecutor;
	}

	/**
	 * Builds the pool lazily and rebuilds it after a shutdown, so a caller that shuts down the
	 * returned pool gets a fresh one on the next call. Zero core threads, an Integer.MAX_VALUE
	 * maximum and a SynchronousQueue mean a task is never queued: it goes to an idle thread or a
	 * new one is started. Threads idle for 60 seconds end, so an unused pool holds no threads.
	 */
	public ThreadPoolExecutor getThreadPoolExecutor() {
		// create a new thread pool executor if the current one is null or shut down
		if (this.threadPoolExecutor == null || this.threadPoolExecutor.isShutdown()) {
			// 60 seconds
			this.threadPoolExecutor = new ThreadPoolExecutor(
					0, 
					Integer.MAX_VALUE, 
					60L, 
					TimeUnit.SECONDS, 
					new SynchronousQueue<Runnable>());
		}
		return this.threadPoolExecutor;
	}

	public boolean isAsyncRequest() {
		return isAsyncRequest;
	}

	public void setAsyncRequest(boolean asyncRequest) {
		isAsyncRequest = asyncRequest;
	}

	public long getBackoffIncrement() {
		return backoffIncrement;
	}

	public void setBackoffIncrement(long backoffIncrement) {
		this.backoffIncrement = backoffIncrement;
	}

	public long getMaxBackoff() {
		return maxBackoff;
	}

	public void setMaxBackoff(long maxBackoff) {
		this.maxBackoff = maxBackoff;
	}

	/**
	 * When Server.inILive() is true, the stored value and setMaxMessageSize are ignored. The size
	 * then comes from the watt.wst.listener.message.max.size property, with 5 * 1024 * 1024 =
	 * 5242880 passed as the default. Otherwise the field is returned, which is 1048576 unless set.
	 */
	public long getMaxMessageSize() {
	    long maxSize = this.maxMessageSize;
	    if (Server.inILive())
	    	maxSize = Config.getPositiveIntProperty(5*1024*1024, "watt.wst.listener.message.max.size");
	        
		return maxSize;
	}

	/**
	 * Takes effect only when Server.inILive() is false; see getMaxMessageSize.
	 */
	public void setMaxMessageSize(long maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

	public long getMaxNetworkDelay() {
		return maxNetworkDelay;
	}

	public void setMaxNetworkDelay(long maxNetworkDelay) {
		this.maxNetworkDelay = maxNetworkDelay;
	}

	public AttributeExtractor getEventAttributeExtractor() {
		return eventAttributeExtractor;
	}

	public void setEventAttributeExtractor(AttributeExtractor eventAttributeExtractor) {
		this.eventAttributeExtractor = eventAttributeExtractor;
	}

	public Map<String, Processor> getEventPreProcessors() {
		return eventPreProcessors;
	}

	public void setEventPreProcessors(Map<String, Processor> eventPreProcessors) {
		this.eventPreProcessors = eventPreProcessors;
	}

	public Map<String, Processor> getEventPostProcessors() {
		return eventPostProcessors;
	}

	public void setEventPostProcessors(Map<String, Processor> eventPostProcessors) {
		this.eventPostProcessors = eventPostProcessors;
	}
	
	/**
	 * Starts as an empty IDataMap, so the getter returns a usable map until a caller replaces it.
	 */
	private IDataMap runtTimeVarMap = new IDataMap();
    public IDataMap getRuntTimeVarMap() {
		return runtTimeVarMap;
	}

	public void setRuntTimeVarMap(IDataMap addInputMap) {
		this.runtTimeVarMap = addInputMap;
	}
	/**
	 * Defaults to ALL (-2), yet a null passed to the setter and resetLastReceivedReplayIDImplicit
	 * both fall back to NONE (0), not to this default.
	 */
	private LAST_RECEIVED_REPLAYID_IMPLICIT lastReceivedReplayIDImplicit = LAST_RECEIVED_REPLAYID_IMPLICIT.ALL;
	
	/*
	 * Implicit replay ID values to use when no last received replay ID is known.
	 */
	public enum LAST_RECEIVED_REPLAYID_IMPLICIT {
	    NONE (Long.valueOf(0)),
	    NEW (Long.valueOf(-1)),
	    ALL (Long.valueOf(-2));

	    private final Long replayIDVal;

	    LAST_RECEIVED_REPLAYID_IMPLICIT(Long replayIDVal) {
	        this.replayIDVal = replayIDVal;
	    }

	    public Long getReplayIDVal() {
	        return replayIDVal;
	    }
	}

	public LAST_RECEIVED_REPLAYID_IMPLICIT getLastReceivedReplayIDImplicit() {
		return lastReceivedReplayIDImplicit;
	}

	public void setLastReceivedReplayIDImplicit(
			LAST_RECEIVED_REPLAYID_IMPLICIT lastReceivedReplayIDImplicit) {
		// Null never reaches the field: it becomes NONE, so the getter never returns null.
		if (lastReceivedReplayIDImplicit != null)
			this.lastReceivedReplayIDImplicit = lastReceivedReplayIDImplicit;
		else
			this.lastReceivedReplayIDImplicit = LAST_RECEIVED_REPLAYID_IMPLICIT.NONE;
	}
	
	/**
	 * Moves the setting to NONE (0), discarding the ALL default and any value set earlier.
	 */
	public void resetLastReceivedReplayIDImplicit() {
		this.lastReceivedReplayIDImplicit = LAST_RECEIVED_REPLAYID_IMPLICIT.NONE;
	}
	

	/**
	 * Name space state callback instance to make RuntimeState calls.
	 */
	private IRuntimeStateCallback runtimeStateCallback;

	public void setRuntimeStateCallback(IRuntimeStateCallback runtimeStateCallback) {
		this.runtimeStateCallback = runtimeStateCallback;
	}

	/**
	 * Returns null until setRuntimeStateCallback has been called, since the field has no initial
	 * value.
	 */
	public IRuntimeStateCallback getRuntimeStateCallback()
	{
		return this.runtimeStateCallback;
	}
}
