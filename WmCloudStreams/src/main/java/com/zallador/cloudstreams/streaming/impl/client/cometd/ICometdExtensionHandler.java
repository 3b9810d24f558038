/*
 * Contract for a handler that validates a CometD extension option and builds the matching client
 * extension from it.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.wm.data.IData;

import java.util.Optional;

import org.cometd.bayeux.client.ClientSession;

public interface ICometdExtensionHandler {
	
	boolean validateProperties (String properties) throws Exception;
	 
	Optional<ClientSession.Extension> initAndGetReplayExtension(String property, IData pipeline) throws Exception;

}
