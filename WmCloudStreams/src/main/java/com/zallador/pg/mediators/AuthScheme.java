package com.zallador.pg.mediators;

/**
 * The authentication scheme the gateway uses towards a native service.
 */
public enum AuthScheme {
	NONE, BASICAUTH, NTLM, OAUTH2
}
