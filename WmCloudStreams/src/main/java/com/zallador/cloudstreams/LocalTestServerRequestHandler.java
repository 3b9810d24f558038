package com.zallador.cloudstreams;

import com.zallador.cloudstreams.conn.impl.BaseHCRuntime;

/**
 * Registers the request handlers of a local provider with the provider's server, and removes them
 * again. Subclasses put their handlers on the server in registerHandlers.
 */
public abstract class LocalTestServerRequestHandler {

	protected final BaseHCRuntime runtime;

	protected LocalTestServerRequestHandler(BaseHCRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * Registers the handlers; called by register.
	 */
	protected abstract void registerHandlers();

	public void register() {
		registerHandlers();
	}

	/**
	 * Removes every handler of the provider's server and stops it.
	 */
	public void unregister() {
		runtime.getLocalServer().unregisterAll();
	}
}
