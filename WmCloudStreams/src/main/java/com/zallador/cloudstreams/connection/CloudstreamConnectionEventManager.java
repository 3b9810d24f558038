package com.zallador.cloudstreams.connection;

import com.wm.app.b2b.server.jca.WmConnectionEvent;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;

/**
 * Utility for the creation of <i>ConnectionEvent</i>s to notify about the changes on the Connection.
 *
 */
class CloudstreamConnectionEventManager {

	/**
	 * Will create a <i>ConnectionEvent</i> notification.
	 * 
	 * @param source
	 *            The generator of the event.
	 * @param eid
	 *            The event type.
	 * @param connectionHandle
	 *            The handle generated for the Consumer.
	 * @return The created <i>ConnectionEvent</i>.
	 */
	public static ConnectionEvent createEvent(ManagedConnection source, int eid, Object connectionHandle) {
		// The handle is set so listeners can tell which consumer handle the event concerns.
		ConnectionEvent event = new ConnectionEvent(source, eid);
		event.setConnectionHandle(connectionHandle);
		return event;
	}

	/**
	 * Carries the exception that caused the event.
	 */
	public static ConnectionEvent createEvent(ManagedConnection source, int eid, Exception exception, Object connectionHandle) {
		ConnectionEvent event = new ConnectionEvent(source, eid, exception);
		event.setConnectionHandle(connectionHandle);
		return event;
	}

	/**
	 * Uses the server's WmConnectionEvent so the fatal flag travels with the event. The other
	 * overloads build a plain ConnectionEvent.
	 */
	public static ConnectionEvent createEvent(ManagedConnection source, int eid, Exception exception, Object connectionHandle, boolean isFatal) {
		WmConnectionEvent event = new WmConnectionEvent(source, eid, exception, isFatal);
		event.setConnectionHandle(connectionHandle);
		return event;
	}
}
