package com.zallador.pg.mediators;

/**
 * Where the credentials sent to a native service come from: credentials configured for the
 * service (NEW), those of the incoming request (INCOMING), none (ANONYMOUS), or the incoming
 * request's authorization passed through unchanged (TRANSPARENT).
 */
public enum AuthMode {
	NEW, INCOMING, ANONYMOUS, TRANSPARENT
}
