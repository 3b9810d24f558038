package com.zallador.cloudstreams.conn.events;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**The event sink contains all the events that have been
 * register by and are distributed to the event bus for plugged in listeners.
 * Registration is performed using a listener with a class
 * that implements a subscribe method as well as
 * a DeadEvent method for any events that haven't
 * been handled. In some cases the dead event
 * handler implements a plugin to call into trace / logging or audit
 * event handlers.
 *
 */
public class ConnectionFactoryEventSink {
	/**
	 * Lazily created process-wide instance. Access goes through the synchronized getInstance.
	 */
	private static ConnectionFactoryEventSink me = null;
	/**
	 * One bus wrapper per event type, created on the first publish or registration for that type.
	 */
	Map<ConnectionFactoryEventType,BusEventWrapper> busWrappers = null;
	
	private ConnectionFactoryEventSink() {
		busWrappers = new HashMap<ConnectionFactoryEventType, BusEventWrapper>();
	}

	public synchronized static ConnectionFactoryEventSink getInstance() {
		if(me == null) {
			me = new ConnectionFactoryEventSink();
		}
		return me;
	}
	
	/**
	 * Broadcast an event to the association alias and underlying bus association
	 * alias type.
	 * Items can be placed in the bus without type holders for information
	 * relating to a message but then they are not associated with the correct
	 * bus ids.
	 */
	public synchronized void publish(final ConnectionFactoryEventType eventType,final Object event) {
		ConnectionFactoryEvent cfe = null;
		// A ConnectionFactoryEvent passes through unchanged even if its own type differs. The
		// eventType argument alone picks the bus.
		if(event instanceof ConnectionFactoryEvent) {
			cfe = (ConnectionFactoryEvent)event;
		} else {
			cfe = new ConnectionFactoryEvent(eventType, event);
		}
		getEventBus(eventType).publish(cfe);
	}
	
	/**
	 * Creates and stores a wrapper on first use, so registering a listener before any publish
	 * still targets the bus that later events reach.
	 */
	private synchronized BusEventWrapper getEventBus(final ConnectionFactoryEventType eventType) {
		BusEventWrapper wrapper = busWrappers.get(eventType);
		if(wrapper == null) {
			wrapper = new BusEventWrapper(eventType);
			busWrappers.put(eventType, wrapper);
		}
		return wrapper;
	}
	
	/**
	 * Register a subscriber against an event by putting automated listeners
	 * that are non synchronised code into the listener list. Typical connection
	 * factory sinks are instances of listeners for logging an audit transactions
	 * to perform post persistent actions.
	 */
	public void registerListener(final ConnectionFactoryEventType eventType, final Object subscribeListener) {
		try {
			getEventBus(eventType).register(subscribeListener);
		} catch (Exception e) {
			String listener = subscribeListener == null ? "" : subscribeListener.getClass().getName();
			ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0081", new Object[]{listener,eventType,e.getMessage()}, e);
		}
	}
	public void unregisterListener(final ConnectionFactoryEventType eventType, final Object subscribeListener) {
		try {
			getEventBus(eventType).unregister(subscribeListener);
		} catch (Exception e) {
			String listener = subscribeListener == null ? "" : subscribeListener.getClass().getName();
			ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0081", new Object[]{listener,eventType,e.getMessage()}, e);
		}
	}
	
	/**
	 * Drops every bus along with its subscribers. Listeners must register again, and the logged
	 * number is the count before clearing.
	 */
	public synchronized void clearEventTypes() {
		int sz = busWrappers.size();
		busWrappers.clear();
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0074", new Object[]{Integer.valueOf(sz)});
	}
	
	/**
	 * Returns null for anything that is not a ConnectionFactoryEvent.
	 */
	public static ConnectionFactoryEvent getEvent(Object event) {
		ConnectionFactoryEvent connEvent = null;
		
		if(event instanceof ConnectionFactoryEvent) {
			connEvent = (ConnectionFactoryEvent)event;
		}
		return connEvent;
	}
	
	/**
	 * No types given means false. A null event throws NullPointerException.
	 */
	public static boolean isEventType(final ConnectionFactoryEvent connEvent,final ConnectionFactoryEventType ...eventTypes) {
		boolean is_event = false;
		Set<ConnectionFactoryEventType> typesToCheck = new HashSet<ConnectionFactoryEventType>();
		Collections.addAll(typesToCheck, eventTypes);
		
		is_event = typesToCheck.contains(connEvent.getEventType());
		return is_event;
	}
	
}
