package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * Enumeration of policy scopes.
 */
public enum PolicyScope implements Serializable
{
	/**
	 * handleDeploy passes the service's default scope when registering its policies.
	 */
	Service, 
	CollectionKey
}
