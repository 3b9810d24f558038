/*
 * Carries a listener's event-handling settings on top of the inherited subscriber settings. These
 * are the extractor that pulls attributes from each event, the pre- and post-processor maps keyed
 * by processor name, CometD client extensions keyed by id, a map of runtime variables and a
 * runtime-state callback. It only stores what callers set. Getters return the held objects
 * themselves, so changes made through a returned map are seen by every holder of this config.
 */
package com.zallador.cloudstreams.streaming.api.config.listener;

import com.zallador.cloudstreams.ns.IRuntimeStateCallback;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractor;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.Processor;
import com.zallador.util.IDataMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cometd.bayeux.client.ClientSession;

public class ListenerNodeSubscriberConfig extends SubscriberConfig {
	AttributeExtractor attributeExtractor;
	/**
	 * Null until setPreProcessors is called; the post-processor map and the extractor are likewise
	 * null until set.
	 */
	Map<String, Processor> preProcessors;
	Map<String, Processor> postProcessors;

	/**
	 * Starts empty and concurrent; the setter swaps in whatever map it is given, so concurrent
	 * access afterwards depends on that map.
	 */
	private Map<String, ClientSession.Extension> extIdInstanceMap = new ConcurrentHashMap<>();
	private IDataMap runtTimeVarMap = new IDataMap();//This is the map to hold the runTimeVar

	private IRuntimeStateCallback listenerRuntimeStateCallback;

	public AttributeExtractor getAttributeExtractor() {
		return attributeExtractor;
	}

	public void setAttributeExtractor(AttributeExtractor attributeExtractor) {
		this.attributeExtractor = attributeExtractor;
	}

	public Map<String, Processor> getPreProcessors() {
		return preProcessors;
	}

	public void setPreProcessors(Map<String, Processor> preProcessors) {
		this.preProcessors = preProcessors;
	}

	public Map<String, Processor> getPostProcessors() {
		return postProcessors;
	}

	public void setPostProcessors(Map<String, Processor> postProcessors) {
		this.postProcessors = postProcessors;
	}
	
	public Map<String, ClientSession.Extension> getExtIdInstanceMap() {
		return extIdInstanceMap;
	}

	public void setExtIdInstanceMap(Map<String, ClientSession.Extension> extIdInstanceMap) {
		this.extIdInstanceMap = extIdInstanceMap;
	}

	public IDataMap getRuntTimeVarMap() {
		return runtTimeVarMap;
	}

	public void setRuntTimeVarMap(IDataMap addInputMap) {
		this.runtTimeVarMap = addInputMap;
	}

	public void setRuntimeStateCallback(IRuntimeStateCallback listenerRuntimeStateCallback) {
		this.listenerRuntimeStateCallback = listenerRuntimeStateCallback; 
	}

	public IRuntimeStateCallback getRuntimeStateCallback() {
		return listenerRuntimeStateCallback;
	}
}
