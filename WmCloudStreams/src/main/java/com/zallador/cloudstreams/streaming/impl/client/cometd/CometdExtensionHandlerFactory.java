/*
 * Builds a CometD extension handler from an extension ID: only "replayExt" yields a
 * CometdReplayExtensionHandler given the ID and properties; any other ID returns an empty
 * Optional.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import java.util.Optional;

public final class CometdExtensionHandlerFactory {

	private CometdExtensionHandlerFactory() {
	}

	public static final Optional<ICometdExtensionHandler> createCometdExtensionHandler(final String extId, final String properties) {
		Optional<ICometdExtensionHandler> extHandler = Optional.empty();
		if (extId.equals("replayExt")) {
			CometdReplayExtensionHandler cometdReplayExtensionHandler = new CometdReplayExtensionHandler(extId, properties);
			extHandler = Optional.of(cometdReplayExtensionHandler);
		}
		return extHandler;
	}
}
