/*
 * Read-only handler for literal map values: getValue returns the value stored in the MapValue, and
 * any attempt to set a value throws UnsupportedOperationException.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;

/**
 * MapValue handler for literal values
 *
 */
public class LiteralMapValueHandler extends BaseMapValueHandler {

	/**
	 * Create a new LiteralMapValueHandler
	 * @param mapValue
	 */
	public LiteralMapValueHandler(MapValue mapValue) {
		super(mapValue);
	}
	
	@Override
	protected Object getValue() throws VirtualServiceRuntimeException {
		return mapValue.getValue();
	}

	@Override
	protected void setValue(Object value) throws VirtualServiceRuntimeException {
		// Literals cannot be assigned, so callers must not send writes to this handler.
		throw new UnsupportedOperationException("LiteralMapValue#setValue()");
	}
}
