/*
 * Wraps an HTTP verb as an IMethod, built either from an enum constant or from a name matched
 * case-insensitively after trimming.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.IMethod;

public class HCMethod implements IMethod {

	public HCMethod(String alias) throws ConnectionFactoryException {
		try {
			// For example, " get " becomes GET. A null alias or an unknown name reaches the catch
			// and is reported through the logger under code 0300.0019.
			method = HttpMethod.valueOf(alias.trim().toUpperCase());
		} catch (Exception e) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0019", new Object[] { alias });
		}
	}

	public HCMethod(HttpMethod method) {
		this.method = method;
	}

	@Override
	public String getName() {
		return method.name();
	}

	public HttpMethod getHttpMethod() {
		return method;
	}

	private HttpMethod method = null;

	public enum HttpMethod {
		POST, PUT, DELETE, GET, TRACE, OPTIONS, PATCH, HEAD;
	}

}
