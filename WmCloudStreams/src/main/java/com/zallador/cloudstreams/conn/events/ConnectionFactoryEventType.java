package com.zallador.cloudstreams.conn.events;

/**Event types are indentifiers associated with certain publish and subscribe operations.
 * Each event type has its own Eventbus instance which can be associated with a listener of that type.
 * Guards are applied to listeners and the bus types so only certain items can be passed.
 * Events appear out of scope until they can be exclusively passed using a type field.
 *
 */
public enum ConnectionFactoryEventType {
	/**
	 * The constant name becomes the bus name. The flag is only exposed through isGuarded.
	 */
	Test_Event(false)
	,Guarded_Test_Event(true)
	,Keystore_Refreshed(true)
	,Truststore_Refreshed(true);
	boolean guarded = false;

	private ConnectionFactoryEventType(boolean guarded) {
		this.guarded = guarded;
	}
	
	public boolean isGuarded() {
		return guarded;
	}
}
