/*
 * Lists the lifetimes a context variable may be scoped to.
 */
package com.zallador.pg.ctxvar;

public enum ScopeType {
	SESSION,
	SERVICE,
	APPLICATION
}
