/*
 * Lifecycle hooks the transport sender calls on its request and response senders.
 */
package com.zallador.cloudstreams.axis2.transport;

public interface ICloseable {
	void cleanup();
	void stop();
}
