package com.zallador.cloudstreams.streaming.api.events;

/**
 * The event bus. It is a decorator for {@link com.google.common.eventbus.EventBus}
 * 
 * 
 * @see com.google.common.eventbus.EventBus
 * 
 */
public class EventBus {
	public static final String DEFAULT_BUS_NAME = EventBus.class.getSimpleName();

	/**
	 * Lets a shared Guava bus be injected through the second constructor.
	 */
	com.google.common.eventbus.EventBus bus;

	public EventBus() {
		this(new com.google.common.eventbus.EventBus(DEFAULT_BUS_NAME));
	}

	public EventBus(com.google.common.eventbus.EventBus bus) {
		this.bus = bus;
	}

	/**
	 * Registers subscriber to receive events.
	 * 
	 * @param subscriber object whose subscriber methods should be registered.
	 */
	public void register(Object subscriber) {
		// Guava registers the methods annotated with @Subscribe on this object.
		bus.register(subscriber);
	}

	/**
	 * Unregisters all subscribers on the given object.
	 * 
	 * @param subscriber object whose subscriber methods should be unregistered.
	 */
	public void unregister(Object subscriber) {
		bus.unregister(subscriber);
	}

	/**
	 * Posts an event to all registered subscribers.
	 * 
	 * @param event event to post.
	 */
	public void post(Event event) {
		// Guava delivers the event to subscribers of its type and its supertypes. An event nobody
		// handles is posted again wrapped in a DeadEvent.
		bus.post(event);
	}
}
