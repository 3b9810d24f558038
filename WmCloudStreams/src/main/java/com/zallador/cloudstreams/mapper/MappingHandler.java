package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;

/**
 * Interface to intercept fetching and storing of values when processing the maps in a
 * {@link com.zallador.cloudstreams.vs.api.MapValue}.
 *
 */
public interface MappingHandler {

	/**
	 * Reads the value for one mapping of the given type; failures surface as MappingException.
	 */
	public Object fetchMappingValue(ValueType valueType) throws MappingException;

	/**
	 * Counterpart of fetchMappingValue that stores a value for the given type.
	 */
	public void applyMappingValue(ValueType valueType, Object value) throws MappingException;

}
