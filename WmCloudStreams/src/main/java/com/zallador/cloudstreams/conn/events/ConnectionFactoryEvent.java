/*
 * Pairs a required event type with an optional payload and a received flag that callers set and
 * read themselves.
 */
package com.zallador.cloudstreams.conn.events;

/**
 * Event to represent a sharable event with the connection factory
 *
 * 
 */
public class ConnectionFactoryEvent {
	protected ConnectionFactoryEventType eventType = null;
	protected Object eventValue = null;
	protected boolean received = false;//class used for "async" handling mechanisms
	
	@SuppressWarnings("unused")
	private ConnectionFactoryEvent() {
	}

	public ConnectionFactoryEvent(ConnectionFactoryEventType eventType, Object eventValue) {
		super();
		// A null type is rejected here, while the payload may be null.
		if(eventType == null) {
			throw new IllegalArgumentException();
		}
		this.eventType = eventType;
		this.eventValue = eventValue;
	}

	public Object getEventValue() {
		return eventValue;
	}

	public ConnectionFactoryEventType getEventType() {
		return eventType;
	}

	public boolean isReceived() {
		return received;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}
	
	@Override
	public String toString() {
		// Renders as the type and value joined by a slash, for example Test_Event/null.
		return eventType + "/" + eventValue;
	}
	


}
