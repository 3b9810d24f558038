/*
 * Scopes a context variable may have; every built-in type uses SESSION.
 */
package com.zallador.cloudstreams.ctxvar;

public enum ScopeType
{
	SESSION,
	SERVICE,
	APPLICATION
}
