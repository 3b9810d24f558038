package com.zallador.cloudstreams.config.oauth;

/**
 * Contains all the OAuth token versions.
 *
 */
public enum OauthVersion {
	/**
	 * Only the two JWT values select their own refresh spec; the others use the default specs.
	 */
	V10a,V20,V20_JWT,V20_JWT_CLIENT_ASSERTION,V21
}
