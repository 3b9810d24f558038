/*
 * Starts, tracks and stops streaming subscribers. init reads every subscriber from the config
 * manager and starts each one, in a background task when an executor provider is set. Starting
 * registers the subscriber's handlers on the event bus and then subscribes through the COMET or
 * HTTP channel subscriber bean. Two concurrent maps keyed by subscriber name hold the registered
 * handlers and the active channel subscribers, and disableSubscriber clears both. The bus and
 * config manager must be set before init, which creates the maps that the other methods use.
 */
package com.zallador.cloudstreams.streaming.impl;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.client.IChannelSubscriber;
import com.zallador.cloudstreams.streaming.api.client.IExecutorServiceProvider;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.StreamingConfigManager;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.api.config.listener.ListenerNodeSubscriberConfig;
import com.zallador.cloudstreams.streaming.api.events.EventBus;
import com.zallador.pg.util.ConfigUtil;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriberManager implements ICloudStreamsLogger {

	public static final String BEAN_NAME = "subscriberManager";

	/**
	 * Optional: when null, initSubscriber starts every subscriber on the calling thread.
	 */
	IExecutorServiceProvider executorServiceProvider;
	StreamingConfigManager configMgr;
	EventBus bus;
	/**
	 * Once a name is in this map, later registrations for that name are skipped.
	 */
	Map<String,Iterable<Object>> evtHandlers;
	/**
	 * Holds only subscribers whose subscribe call returned normally.
	 */
	Map<String,IChannelSubscriber> subscribers;
	
	public void init(){
		evtHandlers = new ConcurrentHashMap<String,Iterable<Object>>();
		subscribers = new ConcurrentHashMap<String, IChannelSubscriber>();
		Iterable<SubscriberConfig> allSubs = configMgr.getAllSubscribers();
		if(allSubs != null){
			for(SubscriberConfig sub : allSubs){
				try{
					// Every subscriber loaded at startup is marked for async start. So this catch
					// sees synchronous failures only when no executor provider is set, or when
					// submitting the task fails.
					sub.setInitAsync(true);
					initSubscriber(sub);
				} catch(Exception e) {
					streamingLogger.error("0103.0032", sub.getName(), e);
				}
			}
		}
	}
	
	public void initSubscriber(final SubscriberConfig sub){
		// In the async case a failure is logged inside the task and never reaches the caller. In
		// the sync case the RuntimeException from SubscriberInitializer propagates to the caller.
		if (sub.isInitAsync() && executorServiceProvider != null) {
			executorServiceProvider.get().submit(new Runnable() {
				public void run() {
					try{
						new SubscriberInitializer(sub).init();
					} catch(Exception e) {
						streamingLogger.error("0103.0032", sub.getName(), e);
					}
				}
			});
			
		} else {
			new SubscriberInitializer(sub).init();
		}
	}
	
	class SubscriberInitializer {
		
		SubscriberConfig config = null;
		
		SubscriberInitializer(SubscriberConfig config) {
			this.config = config;
		}
		
		public void init(){
			// Null or disabled configs are skipped without logging.
			if(config != null && config.isEnabled()){
				String name = config.getName();
				streamingLogger.info("0103.0038", name);
				try{
					// Handlers are placed on the bus before the channel subscription starts. If
					// either step fails, the catch below undoes both.
					registerDestinationHandlers(config);
					subscribeToChannel(config);
				} catch(Exception e){
					
					// Unregisters any handlers, drops any recorded channel subscriber and sets
					// enabled to false. Non-listener configs are then saved back through the
					// config manager with that flag.
					disableSubscriber(config);
					
					if(! (config instanceof ListenerNodeSubscriberConfig) ){
						configMgr.saveSubscriber(config.getName(), config);
					}
					
					throw new RuntimeException(e);
				}
			}
		}
		
		private void subscribeToChannel(SubscriberConfig config) throws URISyntaxException{
			if(config != null){
				final DefaultChannel channel = config.getChannel();
				ProviderConfig provCfg = config.getProviderConfig();
				// A null client type, or one other than COMET or HTTP, yields no subscriber, so
				// the subscription is skipped without an error.
				IChannelSubscriber chSub = getChannelSubscriber(provCfg.getType());
				if(chSub != null){
					streamingLogger.info("0103.0035", new Object[]{channel.getEndpoint(), config.getName()});
					try {
						chSub.subscribe(config);
					} catch(Throwable e) {
						streamingLogger.error("9999.9999", "Error occurred while subscribing for listener = " + config.getName(), e);
						// Unsubscribes before rethrowing, and the put below is never reached, so a
						// failed subscriber never enters the subscribers map.
						chSub.unsubscribe(config);
						throw e;
					}
					subscribers.put(config.getName(), chSub);
				}
			}
		}
		
		protected IChannelSubscriber getChannelSubscriber(ClientType type){
			IChannelSubscriber subscriber = null;
			if(type != null){
				switch(type){
				case COMET : subscriber = (IChannelSubscriber) ConfigUtil.getInstance().getBean("cometdChannelSubscriber"); break;
				case HTTP : subscriber = (IChannelSubscriber) ConfigUtil.getInstance().getBean("httpChannelSubscriber"); break;
				}
			}
			return subscriber;
		}
		
		private void registerDestinationHandlers(SubscriberConfig config){
			Iterable<Object> handlers = new ClientTypeDestinationHandlersFactory().getHandlers(config);
			if(handlers != null){
				String cfgName = config.getName();
				// For a name that already has handlers, the new list is discarded and the existing
				// handlers stay registered, so calling init again does not register them on the
				// bus twice.
				if(!SubscriberManager.this.evtHandlers.containsKey(cfgName)){
					SubscriberManager.this.evtHandlers.put(cfgName, handlers);
					for(Object handler: handlers){
						SubscriberManager.this.bus.register(handler);
					}
				}
			}
		}
	}
	
	public void setBus(EventBus bus){
		this.bus = bus;
	}
	
	public void setConfigMgr(StreamingConfigManager configMgr){
		this.configMgr = configMgr;
	}

	public void setExecutorServiceProvider(IExecutorServiceProvider executorServiceProvider) {
		this.executorServiceProvider = executorServiceProvider;
	}
	
	public void disableSubscriber(SubscriberConfig config){
		if(config != null){
			String subName = config.getName();
			streamingLogger.info("0103.0036", subName);
			// Removing the entry before unsubscribing means a second call for the same name finds
			// nothing and does not unsubscribe again.
			IChannelSubscriber chSub = subscribers.remove(subName);
			if(chSub != null){
				streamingLogger.info("0103.0039", subName);
				chSub.unsubscribe(config);
			}
			Iterable<?> handlers = evtHandlers.remove(subName);
			if(handlers != null){
				for(Iterator<?> it = handlers.iterator(); it.hasNext();){
					Object handler = it.next();
					bus.unregister(handler);
					// Also empties the handler collection itself, which is the list built by
					// ClientTypeDestinationHandlersFactory.
					it.remove();
				}
			}
			// Marked disabled even when the name was in neither map, for example when the failure
			// happened before registration.
			config.setEnabled(false);
		}
	}
	
}
