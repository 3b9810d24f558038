package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;

import java.util.HashMap;

/**
 * ValueMapper used to map source value to target 
 */
public interface ValueMapper {
	
	/**
	 * Description: Set target value
	 * @param targetValueType for mapping
	 * @param targetValue for mapping
	 * @throws MappingException if invalid mapping is done or mapping failed 
	 */
	public void setValue(ValueType targetValueType, Object targetValue) throws MappingException;
	/**
	 * Description: Get source value
	 * @param sourceValueType for mapping
	 * @return source value
	 * @throws MappingException if invalid mapping is done or mapping failed
	 */
	public Object getValue(ValueType sourceValueType) throws MappingException;
	
	/**
	 * get properties
	 * @return properties
	 */
	public HashMap<String, String> getProperties();

	/**
	 * set target type
	 * @param targetType
	 */
	public void setTargetType(String targetType);
	
}
