/*
 * Maps an authentication scheme to the shared handler for it through one factory instance, and
 * hands out each handler's own getInstance() result rather than building a new handler.
 */
package com.zallador.pg.authmode.handlers.factory;

import com.zallador.pg.authmode.handlers.BasicAuthModeHandler;
import com.zallador.pg.authmode.handlers.IAuthModeHandler;
import com.zallador.pg.authmode.handlers.NoAuthModeHandler;
import com.zallador.pg.authmode.handlers.NtlmAuthModeHandler;
import com.zallador.pg.authmode.handlers.OAuth2ModeHandler;
import com.zallador.pg.mediators.AuthScheme;

/**
 * Gives the authentication handler of an authentication scheme; no scheme (or NONE) gets the
 * handler that adds no credentials.
 */
public class AuthenticationModeHandlerFactory {

	private static final AuthenticationModeHandlerFactory INSTANCE = new AuthenticationModeHandlerFactory();

	/**
	 * Protected rather than private, so a subclass can still be created, while callers normally go
	 * through getInstance().
	 */
	protected AuthenticationModeHandlerFactory() {
	}

	public static AuthenticationModeHandlerFactory getInstance() {
		return INSTANCE;
	}

	public IAuthModeHandler createAuthModeHandler(AuthScheme scheme) {
		if (scheme == null) {
			return NoAuthModeHandler.getInstance();
		}
		switch (scheme) {
		case BASICAUTH:
			return BasicAuthModeHandler.getInstance();
		case NTLM:
			return NtlmAuthModeHandler.getInstance();
		case OAUTH2:
			return OAuth2ModeHandler.getInstance();
		// Any other scheme value gets the same no-credentials handler as null, so a new enum
		// constant without its own case here means no authentication.
		default:
			return NoAuthModeHandler.getInstance();
		}
	}
}
