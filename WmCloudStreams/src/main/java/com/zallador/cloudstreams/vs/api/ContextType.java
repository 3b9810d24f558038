/*
 * Two-value direction tag, IN or OUT, carried by each MessageMap.
 */
package com.zallador.cloudstreams.vs.api;

public enum ContextType
{
	IN,
	OUT
}
