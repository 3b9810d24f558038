/*
 * Wraps one Guava EventBus per event type, named after that type, and counts the posts along with
 * the time of the last one. publish posts an event and updates both figures. register and
 * unregister pass subscribers straight to the bus. toString reports the type, the count and the
 * time since the last post.
 */
package com.zallador.cloudstreams.conn.events;

import com.google.common.eventbus.EventBus;

public class BusEventWrapper {
	private ConnectionFactoryEventType eventType = null;
	private EventBus bus = null;
	private long lastEventReceived = 0;
	private long eventCount = 0;

	@SuppressWarnings("unused")
	private BusEventWrapper() {
	}

	public BusEventWrapper(final ConnectionFactoryEventType eventType) {
		this.eventType = eventType;
	    if(eventType.isGuarded()) {}
		bus = new EventBus(eventType.name());
	}

	public EventBus getBus() {
		return bus;
	}

	public void setBus(EventBus bus) {
		this.bus = bus;
	}

	public long getLastEventReceived() {
		return lastEventReceived;
	}

	public void setLastEventReceived(long lastEventReceived) {
		this.lastEventReceived = lastEventReceived;
	}

	public long getEventCount() {
		return eventCount;
	}

	public void setEventCount(long eventCount) {
		this.eventCount = eventCount;
	}

	public void publish(final Object event) {
		if(bus == null) {
			throw new IllegalArgumentException("bus");
		}
		
		try {
			bus.post(event);
		} finally {
			// Updated in finally, so the count and timestamp change even when post throws.
			++eventCount;
			lastEventReceived = System.currentTimeMillis();
		}
	}
	
	public void register(final Object subscriber) {
		bus.register(subscriber);
	}
	
	public void unregister(final Object subscriber) {
		bus.unregister(subscriber);
	}
	
	private String delta() {
		long delta = System.currentTimeMillis() - lastEventReceived;
		String val = null;
		if(delta > (60*1000)) {
			// For example, 125000 ms gives "2 min, 5 secs ago"; a delta of 60000 ms or less is
			// shown in milliseconds.
			val = (delta/(60*1000)) + " min, "  + ((delta % (60*1000)) / 1000)  + " secs ago";
		} else {
			val = delta + " msecs ago";
		}
		return val;
	}
	
	@Override
	public String toString() {
		return eventType.name() + ": " + eventCount + " events/" + delta();
	}
}
