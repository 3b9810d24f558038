/*
 * Enumerates HTTP verbs as IMethod values; getName returns the constant's identifier unchanged,
 * such as "PATCH".
 */
package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.conn.api.IMethod;

public enum HttpMethods implements IMethod
{
	POST, PUT, OPTIONS, HEAD, TRACE, GET, DELETE, PATCH;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.conn.api.IMethod#getName()
	 */
	@Override
	public String getName()
	{
		return this.name();
	}
}
