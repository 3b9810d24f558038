/*
 * Builds the event handler objects for one subscriber, one for each configured destination, picked
 * by the provider's client type (HTTP or COMET) and by whether the config is a
 * ListenerNodeSubscriberConfig. ESB destinations get an invoke-service handler and journal-log
 * destinations get a logging handler. When error handling is enabled, a handler that calls the
 * error ESB service destination is added as well. SubscriberManager registers whatever is returned
 * here on its event bus.
 */
package com.zallador.cloudstreams.streaming.impl;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.config.Destination;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.JournalLogDestination;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.api.config.listener.ListenerNodeSubscriberConfig;
import com.zallador.cloudstreams.streaming.impl.client.cometd.handlers.ListenerInvokeEsbEventHandler;
import com.zallador.cloudstreams.streaming.impl.client.http.handlers.InvokeEsbEventHandler;
import com.zallador.cloudstreams.streaming.impl.client.http.jetty.handlers.LoggingEventHandler;
import com.zallador.cloudstreams.streaming.impl.errorhandler.ListenerInvokeEsbErrorEventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClientTypeDestinationHandlersFactory implements ICloudStreamsLogger{
	
	
	/**
	 * Returns an empty collection when the provider config is null, and also for any client type
	 * that neither case handles.
	 */
	public Iterable<Object> getHandlers(SubscriberConfig config){
		Collection<Object> handlers = new ArrayList<Object>();
		ProviderConfig provCfg = config.getProviderConfig();
		if(provCfg != null){
			ClientType clientType = provCfg.getType();
			switch(clientType){
			case HTTP: handlers.addAll(getHttpHandlers(config)); break;
			case COMET: handlers.addAll(getCometHandlers(config)); break;
			}
		}
		return handlers; 
	}

	
	private Collection<Object> getHttpHandlers(SubscriberConfig config) {
		Collection<Object> handlers = new ArrayList<Object>();
		String subName = config.getName();
		boolean isListener = config instanceof ListenerNodeSubscriberConfig;
		List<Destination> destinations = config.getDestinations();
		// On the HTTP path the error handler is inside this check, so a subscriber with no
		// destinations gets no handlers at all, even with error handling enabled.
		if(destinations != null && !destinations.isEmpty()) {
			for(Destination destination : destinations) {
				Object handler = null;
				switch(destination.getType()) {
				case ESB: 
					if(isListener){
						// Listener-node subscribers use the HTTP handler's constructor that also
						// takes the listener flag, which is always true here.
						handler = new InvokeEsbEventHandler(subName, isListener, (EsbServiceDestination) destination);
					}else{	
						handler = new InvokeEsbEventHandler(subName, (EsbServiceDestination) destination);
					}
					break;
				case JOURNAL_LOG: 
					handler = new LoggingEventHandler(subName, (JournalLogDestination) destination); 
					break;
				}
				handlers.add(handler);
			}
			if(config.isErrorHandlerEnabled()){
				// On the HTTP path the error handler comes after all destination handlers.
				handlers.add(new ListenerInvokeEsbErrorEventHandler(subName, config.getErrorEventESBServiceDestination()));
			}
		}
		return handlers;
	}
	
	
	private Collection<Object> getCometHandlers(SubscriberConfig config)  {
		Collection<Object> handlers = new ArrayList<Object>();
		String subName = config.getName();
		List<Destination> destinations = config.getDestinations();
		// On the COMET path the error handler is added first, and it is added even when there are
		// no destinations.
		if(config.isErrorHandlerEnabled()){
			handlers.add(new ListenerInvokeEsbErrorEventHandler(subName, config.getErrorEventESBServiceDestination()));
		}
		if(destinations != null && !destinations.isEmpty()) {
			for(Destination destination : destinations) {
				Object handler = null;
				switch(destination.getType()) {
				case ESB: 
					if(config instanceof ListenerNodeSubscriberConfig){
						// Listener-node subscribers get the listener-specific cometd ESB handler
						// instead of the plain cometd one below.
						handler = new ListenerInvokeEsbEventHandler(subName, (EsbServiceDestination) destination);
					}else{
						// Fully qualified because the imported InvokeEsbEventHandler is the
						// HTTP-client class, not the cometd one.
						handler = new com.zallador.cloudstreams.streaming.impl.client.cometd.handlers.InvokeEsbEventHandler(subName, (EsbServiceDestination) destination);
					}
					break;
				case JOURNAL_LOG: 
					// Fully qualified for the same reason: the imported LoggingEventHandler is the
					// jetty HTTP one.
					handler = new com.zallador.cloudstreams.streaming.impl.client.cometd.handlers.LoggingEventHandler(subName, (JournalLogDestination) destination); 
					break;
				}
				handlers.add(handler);
			}
		}
		return handlers;
	}
}
