/*
 * Defines the four authentication modes a handler serves for a Synapse message; each method
 * reports success as a boolean.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.security.IPasswordManager;

import org.apache.synapse.MessageContext;

public interface IAuthModeHandler {

	public boolean handleNewMode (MessageContext synCtx, IPasswordManager passman, String user, String domain);
	public boolean handleAnonymousMode (MessageContext synCtx);
	public boolean handleIncomingMode(MessageContext synCtx);
	public boolean handleTransparentMode(MessageContext synCtx);

}
