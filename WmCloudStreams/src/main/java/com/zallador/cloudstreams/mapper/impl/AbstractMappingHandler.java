/*
 * Base for connection-backed mapping handlers: it holds the client connection that subclasses read
 * and write through, and redeclares fetchMappingValue without the checked MappingException, so
 * subclass reads cannot throw it.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.mapper.MappingHandler;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;

public abstract class AbstractMappingHandler implements MappingHandler {
	IClientConnection connection = null;
	public AbstractMappingHandler(IClientConnection connection) {
		this.connection = connection;
	}
	@Override
	public abstract void applyMappingValue(ValueType target,
			Object value) throws MappingException;

	@Override
	public abstract Object fetchMappingValue(ValueType source);

}
